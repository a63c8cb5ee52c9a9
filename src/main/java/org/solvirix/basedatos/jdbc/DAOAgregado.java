/*
 * Loads the child rows that belong to one parent record. A subclass supplies a SELECT with a
 * single parameter for the parent id. The inherited mapping strategy turns the rows into a list.
 */
package org.solvirix.basedatos.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;

public abstract class DAOAgregado extends GeneralDAO
{
    private Connection conn;

    public DAOAgregado(IEstrategiaMapeoDatos toObjectMapper)
    {
        super(toObjectMapper);
    }

    protected abstract String formarSQLBuscarPorIDPadre();

    /**
     * Opens its own connection and binds valorID as the only parameter, using Types.OTHER. The
     * statement and the connection are closed in finally, after the mapper has already built the
     * list from the ResultSet. Any failure, including one from the mapper, is rethrown as
     * SistemaExcepcion.
     */
    public ArrayList buscarPorIDPadre(final Object valorID){
        PreparedStatement pstm = null;

        try
        {
            conn = getConnection();
            String sql = formarSQLBuscarPorIDPadre();
            pstm = conn.prepareStatement( sql );
            pstm.setObject( 1, valorID, java.sql.Types.OTHER );
            ResultSet rs = pstm.executeQuery();
            return toObjectMapper.crearListaResultados( rs );
        }
        catch (Exception excepcionSistema)
        {
            throw new SistemaExcepcion(excepcionSistema);
        }
        finally
        {
            try{
                close( pstm );
                close( conn );
            }
            catch ( SQLException ex ){
                throw new SistemaExcepcion( ex );
            }
        }
    }

}
