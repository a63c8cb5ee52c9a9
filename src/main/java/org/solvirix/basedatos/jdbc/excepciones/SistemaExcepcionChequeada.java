/*
 * Checked exception with a fixed message telling the user an unexpected error occurred.
 */
package org.solvirix.basedatos.jdbc.excepciones;

public class SistemaExcepcionChequeada extends Exception{

    public SistemaExcepcionChequeada() {
        super("Ha ocurrido un error inesperado.\nPor favor cierre el sistema y consulte a su proveedor");
    }
}
