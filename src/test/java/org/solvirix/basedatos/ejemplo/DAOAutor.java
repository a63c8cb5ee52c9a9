/*
 * Maps the autor table onto Autor objects for the generic DAO base. Mapeo turns result rows into
 * Autor instances. The overrides supply the table name, the single-column key and each SQL
 * statement, all qualified with getSchema(). The insert ends in RETURNING id, the column that
 * getNombreIdAutogenerado names.
 */
package org.solvirix.basedatos.ejemplo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.solvirix.basedatos.jdbc.DAOAutonumerico;
import org.solvirix.basedatos.jdbc.IEstrategiaMapeoDatos;

public class DAOAutor extends DAOAutonumerico
{
    public static class Mapeo implements IEstrategiaMapeoDatos
    {
        @Override
        public ArrayList crearListaResultados( ResultSet rs ) throws SQLException
        {
            ArrayList lista = new ArrayList();
            while( rs.next() )
                lista.add( new Autor( rs.getInt( "id" ), rs.getString( "nombre" ) ) );
            return lista;
        }

        @Override
        public Object crearObjetoResultado( ResultSet rs ) throws SQLException
        {
            // Reads at most the first row, and an empty result gives null rather than an
            // exception.
            return rs.next() ? new Autor( rs.getInt( "id" ), rs.getString( "nombre" ) ) : null;
        }
    }

    public DAOAutor()
    {
        super( new Mapeo() );
    }

    @Override
    public String getModelo()
    {
        return "autor";
    }

    @Override
    public String getLlave()
    {
        return "id";
    }

    @Override
    protected String getNombreIdAutogenerado()
    {
        return "id";
    }

    @Override
    protected PreparedStatement prepararSentenciaInsertar( Object objModelo, Connection conn )
    {
        Autor autor = (Autor)objModelo;
        // RETURNING id makes the insert yield the new serial id as a result column; the tests
        // expect insertarObtenerId to return 3 after Cervantes and Borges took 1 and 2.
        return Ejemplo.preparar( conn,
                "INSERT INTO " + getSchema() + ".autor ( nombre ) VALUES ( ? ) RETURNING id", autor.nombre );
    }

    @Override
    protected PreparedStatement prepararSentenciaActualizar( Object objModelo, Connection conn )
    {
        Autor autor = (Autor)objModelo;
        // Parameters bind by position, so nombre comes first for SET and id second for WHERE.
        return Ejemplo.preparar( conn,
                "UPDATE " + getSchema() + ".autor SET nombre = ? WHERE id = ?", autor.nombre, autor.id );
    }

    @Override
    protected PreparedStatement prepararSentenciaEliminar( Object objModelo, Connection conn )
    {
        return Ejemplo.preparar( conn, "DELETE FROM " + getSchema() + ".autor WHERE id = ?", ((Autor)objModelo).id );
    }

    @Override
    protected String formarSQLBuscarTodos()
    {
        return "SELECT * FROM " + getSchema() + ".autor ORDER BY id";
    }

    @Override
    protected String formarSQLBuscarObjeto()
    {
        // One placeholder, matching the single key column id.
        return "SELECT * FROM " + getSchema() + ".autor WHERE id = ?";
    }
}
