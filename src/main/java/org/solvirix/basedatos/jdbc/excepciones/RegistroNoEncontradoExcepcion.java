/*
 * Checked exception, not an SQLException, that carries a caller-written message about a missing
 * record.
 */
package org.solvirix.basedatos.jdbc.excepciones;

public class RegistroNoEncontradoExcepcion extends Exception {

    public RegistroNoEncontradoExcepcion(String msg) {
        super(msg);
    }
}
