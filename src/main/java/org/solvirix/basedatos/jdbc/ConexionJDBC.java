/*
 * Reads the connection settings once, when the class loads, into a shared static Properties. Every
 * subclass then gets fresh PostgreSQL connections built from the url, usuario and clave keys, plus
 * the esquema name for its SQL. The helpers finish what those connections open: endTransaction
 * commits and then closes, and rollbackTransaction rolls back and then closes. The close overloads
 * accept null, so cleanup still runs when a statement or connection was never created.
 */
package org.solvirix.basedatos.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.solvirix.basedatos.jdbc.excepciones.SinAccesoDatosExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;

/**
 * Conexiones a PostgreSQL con los valores del primer conexion.properties del classpath.
 */
public class ConexionJDBC
{
    private static final Properties configuracion = new Properties();

    /**
     * If the resource is missing, getResourceAsStream returns null and load fails. The resulting
     * SistemaExcepcion escapes the static initializer, so the first use of the class fails with
     * ExceptionInInitializerError.
     */
    static
    {
        try( InputStream entrada = ConexionJDBC.class.getResourceAsStream( "/conexion.properties" ) )
        {
            configuracion.load( entrada );
        }
        catch ( Exception ex )
        {
            throw new SistemaExcepcion( ex );
        }
    }

    /**
     * Una conexión nueva, en autocommit. Sin acceso a la base de datos lanza SistemaExcepcion
     * con una SinAccesoDatosExcepcion como causa.
     */
    protected Connection getConnection()
    {
        try
        {
            return DriverManager.getConnection(
                    configuracion.getProperty( "url" ),
                    configuracion.getProperty( "usuario" ),
                    configuracion.getProperty( "clave" )
            );
        }
        catch ( SQLException ex )
        {
            throw new SistemaExcepcion( new SinAccesoDatosExcepcion() );
        }
    }

    protected String getSchema()
    {
        return configuracion.getProperty( "esquema" );
    }

    /**
     * La conexión queda abierta.
     */
    protected ResultSet getResultSet( Connection conn, String sql ) throws SQLException
    {
        return conn.createStatement().executeQuery( sql );
    }

    protected void endTransaction( Connection conn ) throws SQLException
    {
        // The commit must come before the close, because a closed connection can no longer commit.
        conn.commit();
        conn.close();
    }

    protected void rollbackTransaction( Connection conn ) throws SQLException
    {
        conn.rollback();
        conn.close();
    }

    protected void close( PreparedStatement pstm ) throws SQLException
    {
        if( pstm != null )
            pstm.close();
    }

    protected void close( Connection conn ) throws SQLException
    {
        if( conn != null )
            conn.close();
    }
}
