/*
 * Inserts a record and returns the generated id it produces. The subclass's insert statement is
 * run as a query, and the id is read from the returned row. The connection belongs to the caller
 * and stays open, so this call can take part in the caller's transaction.
 */
package org.solvirix.basedatos.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.solvirix.basedatos.jdbc.excepciones.RegistroDuplicadoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;

public abstract class DAOAutonumerico extends GeneralDAO
{
    protected abstract String getNombreIdAutogenerado();

    public DAOAutonumerico( IEstrategiaMapeoDatos toObjectMapper )
    {
        super(toObjectMapper);
    }

    /**
     * Uses executeQuery, so the statement from prepararSentenciaInsertar must return a row holding
     * the column named by getNombreIdAutogenerado. With no row the result stays 0. A value that is
     * not an integer causes a NumberFormatException, which the generic catch wraps in
     * SistemaExcepcion.
     */
    public int insertarObtenerId( Object objModelo, Connection conn )
            throws RegistroDuplicadoExcepcion
    {
        int intId = 0;
        PreparedStatement pstm = null;

        try
        {
            pstm = prepararSentenciaInsertar(objModelo, conn);
            ResultSet rs = pstm.executeQuery();
            if( rs.next() )
                intId    = Integer.parseInt( rs.getString( getNombreIdAutogenerado() ) );

            return intId;

        }
        catch (SQLException e)
        {
            SQLException ex = e;
            // An exception without a state is replaced by its cause when that is an SQLException.
            if(ex.getSQLState() == null && ex.getCause() instanceof SQLException)
                ex = (SQLException)ex.getCause();

            // State 23505 becomes RegistroDuplicadoExcepcion named after getModelo(); every other
            // SQL error is wrapped in SistemaExcepcion.
            if ( "23505".equals( ex.getSQLState() ) )
                throw new RegistroDuplicadoExcepcion( getModelo() );
            else
                throw new SistemaExcepcion(ex);
        }
        catch (Exception excepcion)
        {
            throw new SistemaExcepcion(excepcion);
        }
        finally
        {
            try
            {
                // Only the statement is closed here; conn is never closed by this method.
                close( pstm );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }
}
