/*
 * SQLException with a fixed message that reports a failed database connection and asks the user to
 * check the service.
 */
package org.solvirix.basedatos.jdbc.excepciones;

import java.sql.SQLException;

public class SinAccesoDatosExcepcion extends SQLException {

    public SinAccesoDatosExcepcion() {
        super("No se pudo establecer la conexión con la base de datos."
                + "\nVerifique que el servicio se está ejecutando e inténtelo de nuevo.");
    }
}
