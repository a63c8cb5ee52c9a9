/*
 * Turns query results into model objects: a list for multi-row queries, or one object for key
 * lookups.
 */
package org.solvirix.basedatos.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IEstrategiaMapeoDatos
{
    public ArrayList crearListaResultados( ResultSet rs ) throws SQLException;
    public Object crearObjetoResultado( ResultSet rs ) throws SQLException;
}
