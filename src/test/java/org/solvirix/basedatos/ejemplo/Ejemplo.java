/*
 * Runs the example from start to finish. prepararTablas rebuilds empty autor and libro tables.
 * main then inserts two authors on one shared connection, adds three books, and exercises filters,
 * key lookups, an update and both kinds of delete, printing each result. preparar is the helper
 * both DAOs use to turn SQL plus values into a bound PreparedStatement. The final insert repeats
 * an existing key to show RegistroDuplicadoExcepcion.
 */
package org.solvirix.basedatos.ejemplo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.solvirix.basedatos.jdbc.excepciones.RegistroDuplicadoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;

/**
 * Ejemplo de aplicación: un DAO por tabla, autor (id autonumérico) y libro (llave id_autor|numero).
 */
public class Ejemplo
{
    static PreparedStatement preparar( Connection conn, String sql, Object... valores )
    {
        try
        {
            PreparedStatement pstm = conn.prepareStatement( sql );
            // Values bind in order to placeholders 1, 2, 3 and so on, with the driver choosing the
            // SQL type from each Java value; with no values, nothing is bound.
            for( int i = 0; i < valores.length; i++ )
                pstm.setObject( i + 1, valores[i] );
            return pstm;
        }
        catch ( SQLException ex )
        {
            // Wrapping the SQLException in SistemaExcepcion lets the DAO overrides, which declare
            // no checked exceptions, return the statement directly.
            throw new SistemaExcepcion( ex );
        }
    }

    /**
     * Crea las tablas si faltan y las deja vacías.
     */
    public static void prepararTablas() throws SQLException
    {
        try( Connection conn = new DAOAutor().obtenerConexion(); Statement stm = conn.createStatement() )
        {
            stm.execute( "CREATE TABLE IF NOT EXISTS autor ( id serial PRIMARY KEY, nombre varchar(100) NOT NULL UNIQUE )" );
            stm.execute( "CREATE TABLE IF NOT EXISTS libro ( id_autor int REFERENCES autor, numero int,"
                    + " titulo varchar(100), PRIMARY KEY ( id_autor, numero ) )" );
            // Both tables go in one TRUNCATE because libro references autor. RESTART IDENTITY
            // resets the serial, so the next authors get ids 1 and 2, which the tests hard-code.
            stm.execute( "TRUNCATE libro, autor RESTART IDENTITY" );
        }
    }

    public static void main( String[] args ) throws Exception
    {
        prepararTablas();
        DAOAutor daoAutor = new DAOAutor();
        DAOLibro daoLibro = new DAOLibro();

        int idCervantes, idBorges;
        try( Connection conn = daoAutor.obtenerConexion() )
        {
            idCervantes = daoAutor.insertarObtenerId( new Autor( 0, "Cervantes" ), conn );
            idBorges = daoAutor.insertarObtenerId( new Autor( 0, "Borges" ), conn );
        }
        System.out.println( "insertarObtenerId: Cervantes " + idCervantes + ", Borges " + idBorges );

        daoLibro.insertar( new Libro( idCervantes, 1, "Don Quijote" ) );
        daoLibro.insertar( new Libro( idCervantes, 2, "Novelas ejemplares" ) );
        daoLibro.insertar( new Libro( idBorges, 1, "Ficciones" ) );
        System.out.println( "insertar: " + daoLibro.buscarTodos() );

        // Filters keep applying to later searches on this DAO until they are removed, so each one
        // is cleared before the next query.
        daoLibro.setFiltros( () -> "numero = 1" );
        System.out.println( "buscarTodos con filtro numero = 1: " + daoLibro.buscarTodos() );
        daoLibro.quitarFiltros();
        daoLibro.setFiltrosTerminales( () -> "LIMIT 2" );
        System.out.println( "buscarTodos con filtro terminal LIMIT 2: " + daoLibro.buscarTodos() );
        daoLibro.quitarFiltrosTerminales();

        System.out.println( "buscarPorLlave " + idCervantes + "|2: " + daoLibro.buscarPorLlave( idCervantes + "|2" ) );
        System.out.println( "buscarPorIDPadre " + idCervantes + ": " + daoLibro.buscarPorIDPadre( idCervantes ) );

        daoLibro.actualizar( new Libro( idBorges, 1, "El Aleph" ) );
        System.out.println( "actualizar: " + daoLibro.buscarPorLlave( idBorges + "|1" ) );
        daoLibro.eliminarPorLlave( idCervantes + "|2" );
        System.out.println( "eliminarPorLlave " + idCervantes + "|2: " + daoLibro.buscarTodos() );
        daoLibro.eliminar( new Libro( idBorges, 1, null ) );
        System.out.println( "eliminar " + idBorges + "|1: " + daoLibro.buscarTodos() );

        try
        {
            // Cervantes|1 is still present, since the earlier deletes removed only Cervantes|2 and
            // Borges|1, so this insert clashes on the primary key.
            daoLibro.insertar( new Libro( idCervantes, 1, "Don Quijote" ) );
        }
        catch ( RegistroDuplicadoExcepcion ex )
        {
            System.out.println( "insertar duplicado: " + ex.getMessage() );
        }
    }
}
