package org.solvirix.basedatos.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.solvirix.basedatos.ejemplo.Autor;
import org.solvirix.basedatos.ejemplo.DAOAutor;
import org.solvirix.basedatos.ejemplo.DAOLibro;
import org.solvirix.basedatos.ejemplo.Ejemplo;
import org.solvirix.basedatos.ejemplo.Libro;
import org.solvirix.basedatos.jdbc.excepciones.LlaveExtranjeraExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroDuplicadoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroNoEncontradoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;

/**
 * Los trabajos de los DAO contra el PostgreSQL de conexion.properties, con los DAO del ejemplo.
 */
public class GeneralDAOTest
{
    /**
     * The three seeded books in key order, each as Libro.toString prints it.
     */
    private static final String TODOS = "[1|1 Don Quijote, 1|2 Novelas ejemplares, 2|1 Ficciones]";
    private static final String CON_ALEPH = "[1|1 Don Quijote, 1|2 Novelas ejemplares, 2|1 Ficciones, 2|2 El Aleph]";

    private DAOAutor daoAutor = new DAOAutor();
    private DAOLibro daoLibro = new DAOLibro();

    /**
     * Yields a real, growable ArrayList, as Arrays.asList gives a fixed-size list of another
     * class.
     */
    @SafeVarargs
    private static <T> ArrayList<T> lista( T... valores )
    {
        return new ArrayList<T>( Arrays.asList( valores ) );
    }

    /** Lo guardado, leído con otro DAO. */
    private static String libros()
    {
        // A fresh DAOLibro carries none of the filters or the transaction set on daoLibro during
        // the test.
        return new DAOLibro().buscarTodos().toString();
    }

    /**
     * Cierra antes las conexiones que un trabajo roto dejó abiertas, que bloquearían las tablas.
     */
    @Before
    public void prepararFilas() throws Exception
    {
        try( Connection conn = daoAutor.obtenerConexion(); Statement stm = conn.createStatement() )
        {
            // Ends every other session on this database, leaving out its own through
            // pg_backend_pid, so leftover locks cannot stall the TRUNCATE that follows.
            stm.execute( "SELECT pg_terminate_backend( pid ) FROM pg_stat_activity"
                    + " WHERE datname = current_database() AND pid <> pg_backend_pid()" );
        }
        Ejemplo.prepararTablas();
        try( Connection conn = daoAutor.obtenerConexion() )
        {
            // With the identities restarted, Cervantes gets id 1 and Borges id 2.
            daoAutor.insertarObtenerId( new Autor( 0, "Cervantes" ), conn );
            daoAutor.insertarObtenerId( new Autor( 0, "Borges" ), conn );
        }
        daoLibro.insertar( new Libro( 1, 1, "Don Quijote" ) );
        daoLibro.insertar( new Libro( 1, 2, "Novelas ejemplares" ) );
        daoLibro.insertar( new Libro( 2, 1, "Ficciones" ) );
    }

    @Test
    public void insertar() throws Exception
    {
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ), daoLibro.obtenerConexion() );
        assertEquals( CON_ALEPH, libros() );

        RegistroDuplicadoExcepcion duplicado = assertThrows( RegistroDuplicadoExcepcion.class,
                () -> daoLibro.insertar( new Libro( 1, 1, "Otro" ) ) );
        // The duplicate's message is expected to name the table.
        assertTrue( duplicado.getMessage().contains( "libro" ) );
        SistemaExcepcion sinAutor = assertThrows( SistemaExcepcion.class,
                () -> daoLibro.insertar( new Libro( 9, 1, "Sin autor" ) ) );
        // Author 9 does not exist, so the foreign key fails, and the failure arrives as the cause
        // of a SistemaExcepcion.
        assertTrue( sinAutor.getCause() instanceof LlaveExtranjeraExcepcion );
    }

    @Test
    public void insertarObtenerId() throws Exception
    {
        try( Connection conn = daoAutor.obtenerConexion() )
        {
            // Ids 1 and 2 are taken after the restart, so the serial hands out 3.
            assertEquals( 3, daoAutor.insertarObtenerId( new Autor( 0, "Quevedo" ), conn ) );
            assertEquals( "3 Quevedo", daoAutor.buscarPorLlave( "3" ).toString() );
            // nombre is UNIQUE, so a second Borges is a duplicate even though the key is
            // generated.
            assertThrows( RegistroDuplicadoExcepcion.class,
                    () -> daoAutor.insertarObtenerId( new Autor( 0, "Borges" ), conn ) );
            // A null nombre breaks NOT NULL and is expected only as a general SistemaExcepcion.
            assertThrows( SistemaExcepcion.class, () -> daoAutor.insertarObtenerId( new Autor( 0, null ), conn ) );
        }
    }

    @Test
    public void actualizar() throws Exception
    {
        daoLibro.actualizar( new Libro( 2, 1, "El Aleph" ) );
        assertEquals( "[1|1 Don Quijote, 1|2 Novelas ejemplares, 2|1 El Aleph]", libros() );
        // No row 9|9 exists, so the update is expected to report it as not found.
        assertThrows( RegistroNoEncontradoExcepcion.class, () -> daoLibro.actualizar( new Libro( 9, 9, "Nada" ) ) );
    }

    @Test
    public void eliminar() throws Exception
    {
        daoLibro.eliminar( new Libro( 2, 1, null ) );
        assertEquals( "[1|1 Don Quijote, 1|2 Novelas ejemplares]", libros() );
        // Author 1 still has books, so removing it violates libro's foreign key.
        assertThrows( LlaveExtranjeraExcepcion.class, () -> daoAutor.eliminar( new Autor( 1, null ) ) );
        assertThrows( RegistroNoEncontradoExcepcion.class, () -> daoLibro.eliminar( new Libro( 9, 9, null ) ) );
    }

    @Test
    public void eliminarPorLlave() throws Exception
    {
        daoLibro.eliminarPorLlave( "1|1" );
        assertEquals( "[1|2 Novelas ejemplares, 2|1 Ficciones]", libros() );
        // A one-part key for the two-column key must fail, and the next check shows that no row
        // was deleted.
        assertThrows( SistemaExcepcion.class, () -> daoLibro.eliminarPorLlave( "1" ) );
        assertEquals( "[1|2 Novelas ejemplares, 2|1 Ficciones]", libros() );
    }

    @Test
    public void buscarTodosConFiltros()
    {
        // Both filters apply together: numero = 1 keeps 1|1 and 2|1, and id_autor = 2 then leaves
        // only 2|1.
        daoLibro.setFiltros( () -> "numero = 1", () -> "id_autor = 2" );
        assertEquals( "[2|1 Ficciones]", daoLibro.buscarTodos().toString() );
        daoLibro.setFiltros( () -> "numero = 1" );
        daoLibro.setFiltrosTerminales( () -> "OFFSET 1" );
        // numero = 1 yields 1|1 and 2|1, and OFFSET 1 skips the first, leaving 2|1.
        assertEquals( "[2|1 Ficciones]", daoLibro.buscarTodos().toString() );
        daoLibro.quitarFiltros();
        // Only the filter is gone, so OFFSET 1 on the three rows drops 1|1.
        assertEquals( "[1|2 Novelas ejemplares, 2|1 Ficciones]", daoLibro.buscarTodos().toString() );
        daoLibro.quitarFiltrosTerminales();
        assertEquals( TODOS, daoLibro.buscarTodos().toString() );

        DAOLibro agrupado = new DAOLibro()
        {
            @Override
            protected String formarSQLBuscarTodos()
            {
                return "SELECT id_autor, MIN( numero ) AS numero, MIN( titulo ) AS titulo FROM libro"
                        + " WHERE titulo IS NOT NULL AND id_autor IN ( 1, 2 ) GROUP BY id_autor ORDER BY id_autor";
            }
        };
        // The filter is expected to join the existing WHERE before GROUP BY. Author 1's rows with
        // numero > 1 reduce to 1|2 Novelas ejemplares, and author 2, having only book 1, drops
        // out.
        agrupado.adicionarFiltro( () -> "numero > 1" );
        assertEquals( "[1|2 Novelas ejemplares]", agrupado.buscarTodos().toString() );
    }

    @Test
    public void buscarPorLlave()
    {
        assertEquals( "1|2 Novelas ejemplares", daoLibro.buscarPorLlave( "1|2" ).toString() );
    }

    @Test
    public void buscarPorIDPadre()
    {
        assertEquals( "[2|1 Ficciones]", daoLibro.buscarPorIDPadre( 2 ).toString() );
    }

    @Test
    public void transaccion() throws Exception
    {
        daoLibro.iniciarTransaccion();
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ) );
        daoLibro.terminarTransaccion();
        daoLibro.iniciarTransaccion();
        daoLibro.insertar( new Libro( 2, 3, "El hacedor" ) );
        assertThrows( RegistroDuplicadoExcepcion.class, () -> daoLibro.insertar( new Libro( 1, 1, "Otro" ) ) );
        // The rollback removes 2|3 despite the failed insert before it, while 2|2, committed
        // earlier, stays.
        daoLibro.cancelarTransaccion();
        assertEquals( CON_ALEPH, libros() );
    }

    @Test
    public void transaccionConConexion() throws Exception
    {
        Connection conn = daoLibro.obtenerConexion();
        daoLibro.iniciarTransaccion( conn );
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ), conn );
        daoLibro.terminarTransaccion( conn );
        conn = daoLibro.obtenerConexion();
        daoLibro.iniciarTransaccion( conn );
        daoLibro.eliminar( new Libro( 1, 1, null ), conn );
        daoLibro.cancelarTransaccion( conn );
        assertEquals( CON_ALEPH, libros() );
    }

    @Test
    public void transaccionCanceladaDeshaceEliminarPorLlave() throws Exception
    {
        daoLibro.iniciarTransaccion();
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ) );
        daoLibro.eliminarPorLlave( "1|1" );
        daoLibro.cancelarTransaccion();
        assertEquals( TODOS, libros() );
    }

    @Test
    public void transaccionTerminadaTrasLecturas() throws Exception
    {
        daoLibro.iniciarTransaccion();
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ) );
        daoLibro.buscarTodos();
        daoLibro.buscarPorLlave( "1|1" );
        daoLibro.obtenerListaResultadoSentencia( "SELECT * FROM libro", null );
        // The reads in between leave the transaction open, so this commit still keeps 2|2.
        daoLibro.terminarTransaccion();
        assertEquals( CON_ALEPH, libros() );
    }

    @Test
    public void transaccionCanceladaDeshaceSentenciasPropias() throws Exception
    {
        daoLibro.iniciarTransaccion();
        daoLibro.insertar( new Libro( 2, 2, "El Aleph" ) );
        daoLibro.ejecutarSentencia( "DELETE FROM libro WHERE id_autor = ? AND numero = ?", lista( 1, 1 ) );
        daoLibro.ejecutarSentenciaBatch( "DELETE FROM libro WHERE id_autor = ? AND numero = ?",
                GeneralDAOTest.<ArrayList>lista( lista( 1, 2 ) ) );
        // Custom statements, both single and batched, are undone along with the insert.
        daoLibro.cancelarTransaccion();
        assertEquals( TODOS, libros() );
    }

    @Test
    public void obtenerResultSet() throws Exception
    {
        ResultSet rs = daoLibro.obtenerResultSet();
        // The ResultSet's connection stays open for the caller, who reaches it through the
        // statement and closes it here.
        try( Connection conn = rs.getStatement().getConnection() )
        {
            assertEquals( TODOS, new DAOLibro.Mapeo().crearListaResultados( rs ).toString() );
        }
    }

    @Test
    public void sentenciasPropias() throws Exception
    {
        String eliminar = "DELETE FROM libro WHERE id_autor = ? AND numero = ?";
        // Both of author 1's titles change, so the count is 2.
        assertEquals( 2, daoLibro.ejecutarSentencia(
                "UPDATE libro SET titulo = upper( titulo ) WHERE id_autor = ?", lista( 1 ) ) );
        // Each batch entry reports its own count: 2|1 deletes one row and 9|9 none.
        assertArrayEquals( new int[]{ 1, 0 }, daoLibro.ejecutarSentenciaBatch(
                eliminar, GeneralDAOTest.<ArrayList>lista( lista( 2, 1 ), lista( 9, 9 ) ) ) );
        assertEquals( "[1|1 DON QUIJOTE, 1|2 NOVELAS EJEMPLARES]",
                daoLibro.obtenerListaResultadoSentencia( "SELECT * FROM libro WHERE numero > ?", lista( 0 ) ).toString() );

        // Batched statements also map key clashes to RegistroDuplicadoExcepcion.
        assertThrows( RegistroDuplicadoExcepcion.class, () -> daoLibro.ejecutarSentenciaBatch(
                "INSERT INTO libro VALUES ( ?, ?, ? )", GeneralDAOTest.<ArrayList>lista( lista( 1, 1, "Otro" ) ) ) );
        assertThrows( LlaveExtranjeraExcepcion.class,
                () -> daoLibro.ejecutarSentencia( "INSERT INTO libro VALUES ( ?, ?, ? )", lista( 9, 1, "Otro" ) ) );
        // "x" cannot become an int column value, a failure expected only as a general
        // SistemaExcepcion.
        assertThrows( SistemaExcepcion.class,
                () -> daoLibro.ejecutarSentencia( "UPDATE libro SET numero = ?", lista( "x" ) ) );
    }
}
