/*
 * Unchecked exception that carries either a message or a wrapped cause.
 */
package org.solvirix.basedatos.jdbc.excepciones;

public class SistemaExcepcion extends RuntimeException {

    public SistemaExcepcion(String msg) {
        super(msg);
    }
    
    public SistemaExcepcion(Exception e) {
        super(e);
    }

}
