/*
 * Supplies one filter as a string through getFiltro; the DAO's filter methods take values of this
 * type.
 */
package org.solvirix.basedatos.jdbc.util;

public interface InterfaceFiltro {
    
    public String getFiltro();

}
