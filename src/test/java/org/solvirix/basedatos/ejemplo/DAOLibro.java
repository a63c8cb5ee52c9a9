/*
 * Maps the libro table, whose key spans id_autor and numero, onto Libro objects for the aggregate
 * DAO base. Mapeo sends every row through crearLibro. The overrides give the composite key as
 * "id_autor|numero" and write the statements with placeholders in that same column order.
 * formarSQLBuscarPorIDPadre lists all the books of one author.
 */
package org.solvirix.basedatos.ejemplo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.solvirix.basedatos.jdbc.DAOAgregado;
import org.solvirix.basedatos.jdbc.IEstrategiaMapeoDatos;

public class DAOLibro extends DAOAgregado
{
    public static class Mapeo implements IEstrategiaMapeoDatos
    {
        @Override
        public ArrayList crearListaResultados( ResultSet rs ) throws SQLException
        {
            ArrayList lista = new ArrayList();
            while( rs.next() )
                lista.add( crearLibro( rs ) );
            return lista;
        }

        @Override
        public Object crearObjetoResultado( ResultSet rs ) throws SQLException
        {
            return rs.next() ? crearLibro( rs ) : null;
        }

        private Libro crearLibro( ResultSet rs ) throws SQLException
        {
            // The column names must match the libro table created in Ejemplo.prepararTablas, since
            // the queries select every column with *.
            return new Libro( rs.getInt( "id_autor" ), rs.getInt( "numero" ), rs.getString( "titulo" ) );
        }
    }

    public DAOLibro()
    {
        super( new Mapeo() );
    }

    @Override
    public String getModelo()
    {
        return "libro";
    }

    @Override
    public String getLlave()
    {
        // Keys are written with a pipe, as in "1|2" for author 1, book 2; the tests expect a
        // one-part key such as "1" to be rejected.
        return "id_autor|numero";
    }

    @Override
    protected PreparedStatement prepararSentenciaInsertar( Object objModelo, Connection conn )
    {
        Libro libro = (Libro)objModelo;
        return Ejemplo.preparar( conn,
                "INSERT INTO " + getSchema() + ".libro ( id_autor, numero, titulo ) VALUES ( ?, ?, ? )",
                libro.idAutor, libro.numero, libro.titulo );
    }

    @Override
    protected PreparedStatement prepararSentenciaActualizar( Object objModelo, Connection conn )
    {
        Libro libro = (Libro)objModelo;
        // Only titulo changes. The two key columns only select the row, so changing idAutor or
        // numero targets another row instead of renaming this one.
        return Ejemplo.preparar( conn,
                "UPDATE " + getSchema() + ".libro SET titulo = ? WHERE id_autor = ? AND numero = ?",
                libro.titulo, libro.idAutor, libro.numero );
    }

    @Override
    protected PreparedStatement prepararSentenciaEliminar( Object objModelo, Connection conn )
    {
        Libro libro = (Libro)objModelo;
        return Ejemplo.preparar( conn,
                "DELETE FROM " + getSchema() + ".libro WHERE id_autor = ? AND numero = ?",
                libro.idAutor, libro.numero );
    }

    @Override
    protected String formarSQLBuscarTodos()
    {
        // Ordering by both key columns keeps the list in the order that the tests' expected
        // strings spell out.
        return "SELECT * FROM " + getSchema() + ".libro ORDER BY id_autor, numero";
    }

    @Override
    protected String formarSQLBuscarObjeto()
    {
        return "SELECT * FROM " + getSchema() + ".libro WHERE id_autor = ? AND numero = ?";
    }

    @Override
    protected String formarSQLBuscarPorIDPadre()
    {
        return "SELECT * FROM " + getSchema() + ".libro WHERE id_autor = ? ORDER BY numero";
    }
}
