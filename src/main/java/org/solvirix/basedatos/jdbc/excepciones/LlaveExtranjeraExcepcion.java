/*
 * Checked SQLException for a record that cannot be changed because other data refers to it.
 */
package org.solvirix.basedatos.jdbc.excepciones;

import java.sql.SQLException;

public class LlaveExtranjeraExcepcion extends SQLException {

    public LlaveExtranjeraExcepcion(String modelo) {
        super("La operación no puede realizarse.\n Este " + modelo+ " está relacionado con otros datos");
    }
}
