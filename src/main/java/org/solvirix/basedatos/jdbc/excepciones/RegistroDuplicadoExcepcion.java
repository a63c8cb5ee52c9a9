/*
 * Checked SQLException for a record that already exists; its message includes the given model
 * name.
 */
package org.solvirix.basedatos.jdbc.excepciones;

import java.sql.SQLException;

public class RegistroDuplicadoExcepcion extends SQLException {

    public RegistroDuplicadoExcepcion(String modelo) {
        super("La operación no puede realizarse.\nEste " + modelo + " ya existe");
    }
}
