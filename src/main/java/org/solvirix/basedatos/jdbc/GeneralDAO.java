/*
 * Base for table DAOs. Subclasses supply the INSERT, UPDATE and DELETE statements, the main
 * SELECT, and the table and key names; an IEstrategiaMapeoDatos turns query results into objects.
 * Writes follow a shared connection field and a transaction state. After iniciarTransaccion() the
 * one-argument write methods reuse the stored connection and leave it open until
 * terminarTransaccion or cancelarTransaccion. Outside a transaction each write opens a connection
 * and closes it after its statement. Reads always open and close their own connection. Filters are
 * spliced into the buscarTodos SQL as literal text.
 */
package org.solvirix.basedatos.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.solvirix.basedatos.jdbc.excepciones.LlaveExtranjeraExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroDuplicadoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroNoEncontradoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.SistemaExcepcion;
import org.solvirix.basedatos.jdbc.util.InterfaceFiltro;

/**
 * @see InterfaceDAO
 * @see DAOAutonumerico
 * @see DAOAgregado
 */

public abstract class GeneralDAO extends ConexionJDBC implements InterfaceDAO
{
    /**
     * Shared by iniciarTransaccion(), the one-argument write methods and
     * terminar/cancelarTransaccion(). Outside a transaction, each write overwrites it with a fresh
     * connection.
     */
    private Connection conn;
    /**
     * Joined with AND into the WHERE part of buscarTodos, while filtrosTerminales are appended
     * after the whole statement.
     */
    private List<InterfaceFiltro> filtros;
    private List<InterfaceFiltro> filtrosTerminales;

    private enum ESTADOS_TRANSACCION {BEGIN, COMMIT, ROLLBACK};
    /**
     * Starts as COMMIT, so until iniciarTransaccion runs, each write takes its own connection and
     * has it closed afterwards.
     */
    private ESTADOS_TRANSACCION estadoTransaccion = ESTADOS_TRANSACCION.COMMIT;

    /**
     * Used by buscarTodos, buscarPorLlave and the list helpers when no other mapper is passed.
     */
    protected IEstrategiaMapeoDatos toObjectMapper;

    public static final String MSG_ERROR_INESPERADO =
            "Ha ocurrido un error inesperado.\n" +
                    "Por favor cierre el sistema y consulte a su proveedor";

    /**
     * Constructor
     * @param toObjectMapper estrategia para mapear los resultados
     */

    public GeneralDAO( IEstrategiaMapeoDatos toObjectMapper )
    {
        this.filtros = new ArrayList<InterfaceFiltro>();
        this.filtrosTerminales = new ArrayList<InterfaceFiltro>();
        this.toObjectMapper = toObjectMapper;
    }

    /**
     * Cambiar estrategia de mapeo
     * @param toObjectMapper estrategia para mapear los resultados
     */

    protected void setEstrategiaMapeoDatos( IEstrategiaMapeoDatos toObjectMapper )
    {
        this.toObjectMapper = toObjectMapper;
    }

    /**
     * Iniciar transacción
     *
     * Comenzar una transacción
     */

    @Override
    public void iniciarTransaccion()
    {
        try
        {
            // The connection is kept in the field so that insertar, actualizar, eliminar and
            // eliminarPorLlave with one argument reuse it instead of opening their own.
            this.conn = getConnection();
            conn.setAutoCommit( false );
            estadoTransaccion = ESTADOS_TRANSACCION.BEGIN;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Iniciar transacción
     *
     * Comenzar una transacción
     */

    @Override
    public void iniciarTransaccion(Connection conn)
    {
        try
        {
            // Only the state changes here; the field keeps its previous connection. The caller
            // must therefore pass this same connection to the two-argument methods.
            conn.setAutoCommit( false );
            estadoTransaccion = ESTADOS_TRANSACCION.BEGIN;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Terminar transacción
     *
     * Confirmar una transacción
     */

    @Override
    public void terminarTransaccion()
    {
        try
        {
            // Uses the stored connection. The state moves to COMMIT only if endTransaction
            // succeeds, so a failure leaves the state at BEGIN.
            endTransaction(conn);
            estadoTransaccion = ESTADOS_TRANSACCION.COMMIT;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Terminar transacción
     *
     * Confirmar una transacción
     */

    @Override
    public void terminarTransaccion(Connection conn)
    {
        try
        {
            endTransaction(conn);
            estadoTransaccion = ESTADOS_TRANSACCION.COMMIT;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Cancelar transacción
     *
     * Cancelar una transacción
     */

    @Override
    public void cancelarTransaccion()
    {
        try
        {
            rollbackTransaction(conn);
            // ROLLBACK, like COMMIT, is not BEGIN, so the next write opens a fresh connection
            // again.
            estadoTransaccion = ESTADOS_TRANSACCION.ROLLBACK;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }


    /**
     * Cancelar transacción
     *
     * Cancelar una transacción
     */

    @Override
    public void cancelarTransaccion(Connection conn)
    {
        try
        {
            rollbackTransaction(conn);
            estadoTransaccion = ESTADOS_TRANSACCION.ROLLBACK;
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Obtener conexion
     *
     * Obtener una conexion
     */

    @Override
    public Connection obtenerConexion()
    {
        try
        {
            return getConnection();
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Obtener el ResultSet
     *
     * Retornar el ResultSet con el SELECT principal
     */
    @Override
    public ResultSet obtenerResultSet()
    {
        try
        {
            // Runs the bare SELECT from formarSQLBuscarTodos, so filters are not applied here,
            // unlike in buscarTodos.
            return getResultSet( getConnection(), formarSQLBuscarTodos() );
        }
        catch (Exception ex)
        {
            throw new SistemaExcepcion(ex);
        }
    }

    public abstract String getModelo();
    public abstract String getLlave();

    /*
        Método: Preparar una sentencia para insertar un registro
        en la tabla que representa el MODELO (modelo=nombreTabla)
    */

    protected abstract PreparedStatement prepararSentenciaInsertar(
            Object objModelo,
            Connection conn
    );

    /*
        Método: Preparar una sentencia para actualizar un registro
        en la tabla que representa el MODELO (modelo=nombreTabla)
    */

    protected abstract PreparedStatement prepararSentenciaActualizar(
            Object objModelo,
            Connection conn
    );

    /*
        Método: Preparar una sentencia para eliminar un registro
        en la tabla que representa el MODELO
    */

    protected abstract PreparedStatement prepararSentenciaEliminar(
            Object objModelo,
            Connection conn
    );

    /*
        Método: Formar el SELECT principal de la tabla
        que representa el MODELO
    */

    protected abstract String formarSQLBuscarTodos();

    /*
        Método: Formar el SELECT que retorna un objeto del MODELO
    */

    protected abstract String formarSQLBuscarObjeto();

    /**
     * Insertar
     *
     * Insertar un registro en la tabla que representa el MODELO
     */

    @Override
    public void insertar( Object objModelo )
            throws RegistroDuplicadoExcepcion
    {
        // Inside a transaction the stored connection is reused. Otherwise a new one replaces the
        // field, and ejecutarSentencia closes it after the statement.
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();

        insertar(objModelo, conn);
    }

    /**
     * Insertar
     *
     * Insertar un registro en la tabla que representa el MODELO
     */

    @Override
    public void insertar( Object objModelo, Connection conn )
            throws RegistroDuplicadoExcepcion
    {
        PreparedStatement pstm = null;

        try
        {
            pstm = prepararSentenciaInsertar( objModelo, conn );
            ejecutarSentencia(pstm,conn);
        }
        catch (LlaveExtranjeraExcepcion ex)
        {
            // insertar declares only RegistroDuplicadoExcepcion, so a foreign-key failure reaches
            // the caller wrapped in SistemaExcepcion.
            throw new SistemaExcepcion(ex);
        }
    }

    /**
     * Insertar Batch
     *
     * Insertar un registro en la tabla que representa el MODELO (BATCH)
     */
    @Override
    public void insertarBatch( Object objModelo )
            throws RegistroDuplicadoExcepcion
    {
        // Sin implementación
    }

    /**
     * Actualizar
     *
     * Actualizar un registro en la tabla que representa el MODELO
     */
    @Override
    public void actualizar( Object objModelo )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();

        actualizar(objModelo, conn);
    }

    /**
     * Actualizar
     *
     * Actualizar un registro en la tabla que representa el MODELO
     */
    @Override
    public void actualizar( Object objModelo, Connection conn )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        PreparedStatement pstm = null;

        try{
            pstm = prepararSentenciaActualizar( objModelo, conn );
            // An update that matches no row returns 0 and is reported as
            // RegistroNoEncontradoExcepcion. A duplicate-key failure is wrapped, because this
            // method does not declare it.
            int intRegistros = ejecutarSentencia(pstm, conn);
            if( intRegistros==0 )
                throw new RegistroNoEncontradoExcepcion("");
        }
        catch (RegistroDuplicadoExcepcion ex)
        {
            throw new SistemaExcepcion( ex );
        }

    }

    /**
     * Eliminar por modelo
     *
     * Eliminar de la tabla que representa el MODELO
     */
    @Override
    public void eliminar( Object objModelo )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();

        eliminar(objModelo, conn);
    }

    /**
     * Eliminar por modelo
     *
     * Eliminar de la tabla que representa el MODELO
     */
    @Override
    public void eliminar( Object objModelo, Connection conn )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        PreparedStatement pstm = null;

        try{
            pstm = prepararSentenciaEliminar( objModelo, conn );
            // Same rule as actualizar: 0 deleted rows means the record was not found.
            int intRegistros = ejecutarSentencia(pstm, conn);
            if( intRegistros==0 )
                throw new RegistroNoEncontradoExcepcion("");
        }
        catch (RegistroDuplicadoExcepcion ex)
        {
            throw new SistemaExcepcion( ex );
        }

    }

    /**
     * Eliminar por campos llaves
     *
     * Eliminar de la tabla que representa el MODELO
     */
    @Override
    public void eliminarPorLlave( Object objLlave )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        // The key is checked before a connection is taken, so a mismatch leaves none open.
        prepararCondicionConLlave( objLlave );
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();
        eliminarPorNLlaves( objLlave, conn );
    }

    /**
     * Eliminar por campos llaves
     *
     * Eliminar de la tabla que representa el MODELO
     */
    @Override
    public void eliminarPorLlave( Object objLlave, Connection conn )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        // The key count is still checked, inside eliminarPorNLlaves, before any statement is
        // prepared.
        eliminarPorNLlaves( objLlave, conn );
    }

    /**
     * Buscar todos
     *
     * Buscar todos los registros de la tabla que representa el MODELO,
     * aplicando los filtros
     */
    @Override
    public ArrayList buscarTodos(){
        Connection conn = getConnection();
        String sql = formarSQLBuscarTodos();
        // No parameters are bound, so every filter must be complete SQL text.
        // obtenerListaResultadoSentencia closes the statement and the connection.
        PreparedStatement pstm = prepararSentencia(
                formarSentenciaSQLConFiltros(sql),
                null, conn
        );
        return obtenerListaResultadoSentencia(
                pstm,
                conn,
                toObjectMapper
        );
    }

    /**
     * Buscar por campo llave
     *
     * Buscar un registro de la tabla que representa el MODELO
     * @return Object
     */
    @Override
    public Object buscarPorLlave( Object valorLlave )
    {
        // valorLlave must be a String of pipe-separated key values (see
        // prepararCondicionConLlave). It is checked before a connection is taken.
        prepararCondicionConLlave( valorLlave );
        Connection conn = getConnection();
        // buscarPorNLlaves maps the result through crearObjetoResultado and closes the connection.
        return buscarPorNLlaves( valorLlave, conn,toObjectMapper );
    }


    /**
     * Helper for subclasses. It follows the same connection rule as the write methods, binds
     * parametros in list order and returns the update count.
     */
    protected int ejecutarSentencia(String sql,ArrayList parametros )
            throws RegistroDuplicadoExcepcion, LlaveExtranjeraExcepcion
    {
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();
        PreparedStatement pstm = prepararSentencia( sql, parametros, conn );
        return ejecutarSentencia( pstm, conn );
    }


    /**
     * Each inner list becomes one batch entry, and the result holds the counts from executeBatch.
     * For example, three parameter rows give an array of three counts.
     */
    protected int[] ejecutarSentenciaBatch(String sql,ArrayList<ArrayList> matrizParametros )
            throws RegistroDuplicadoExcepcion, LlaveExtranjeraExcepcion
    {
        if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN )
            conn = getConnection();
        PreparedStatement pstm = prepararSentenciaBatch( sql, matrizParametros, conn );
        return ejecutarSentenciaBatch( pstm, conn );
    }


    protected ArrayList obtenerListaResultadoSentencia(String sql,ArrayList parametros){
        return obtenerListaResultadoSentencia( sql, parametros, toObjectMapper );
    }

    protected ArrayList obtenerListaResultadoSentencia(String sql,ArrayList parametros, IEstrategiaMapeoDatos mapper)
    {
        // Always takes a fresh connection, even inside a transaction, and closes it after mapping.
        Connection conn = getConnection();
        PreparedStatement pstm = prepararSentencia( sql, parametros, conn );
        return obtenerListaResultadoSentencia( pstm, conn, mapper );
    }

    /**
     * The statement is returned open; whoever executes it is responsible for closing it.
     */
    private PreparedStatement prepararSentencia(String sql, ArrayList parametros, Connection conn)
    {

        try{
            PreparedStatement pstm = conn.prepareStatement( sql );
            adicionarParametrosSentencia(pstm,parametros);

            return pstm;
        }
        catch ( SQLException ex )
        {
            throw new SistemaExcepcion( ex );
        }
    }

    private PreparedStatement prepararSentenciaBatch(String sql, ArrayList<ArrayList> matrizParametros, Connection conn)
    {

        try{

            PreparedStatement pstm = conn.prepareStatement( sql );

            // A null matrix adds no batch entries.
            if(matrizParametros!=null)
            for(int i=0; i<matrizParametros.size();i++){

                ArrayList params = matrizParametros.get(i);
                adicionarParametrosSentencia(pstm,params);
                pstm.addBatch();
            }

            return pstm;
        }
        catch ( SQLException ex )
        {
            throw new SistemaExcepcion( ex );
        }
    }

    private void adicionarParametrosSentencia( PreparedStatement pstm, ArrayList parametros ) throws SQLException{

        if(parametros!=null)
            for(int i=0; i<parametros.size();i++)
            {
                Object parametro = parametros.get(i);
                // JDBC parameters are 1-based, so list index i goes to position i+1. For example,
                // [a, b] binds a to the first ? and b to the second. Every value uses Types.OTHER
                // rather than a type chosen per value.
                pstm.setObject( (i+1), parametro, java.sql.Types.OTHER );
            }


    }

    /**
     * Maps SQL failures to the DAO exceptions and decides in finally whether the connection
     * survives.
     */
    private int ejecutarSentencia( PreparedStatement pstm, Connection conn )
            throws RegistroDuplicadoExcepcion, LlaveExtranjeraExcepcion
    {
        boolean errorSistema = false;
        try
        {
            return pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            // The typed exceptions thrown inside this catch are not caught by the catch
            // (Exception) below, because Java never passes an exception from one catch clause to a
            // sibling clause.
            SQLException ex = e;
            // An exception without a state is replaced by its cause when that is an SQLException.
            if(ex.getSQLState() == null && ex.getCause() instanceof SQLException)
                ex = (SQLException)ex.getCause();

            // State 23505 becomes RegistroDuplicadoExcepcion and 23503 becomes
            // LlaveExtranjeraExcepcion, both named after getModelo(). Any other state is treated
            // as a system error.
            if ( "23505".equals( ex.getSQLState() ) )
                throw new RegistroDuplicadoExcepcion( getModelo() );
            else
                if ( "23503".equals( ex.getSQLState() ) )
                     throw new LlaveExtranjeraExcepcion( getModelo() );
                else
                {
                    errorSistema = true;
                    throw new SistemaExcepcion(ex);
                }
        }
        catch (Exception excepcion)
        {
            errorSistema = true;
            throw new SistemaExcepcion(excepcion);
        }
        finally
        {
            try
            {
                close( pstm );
                // Inside a transaction, the connection survives duplicate-key and foreign-key
                // failures, so the caller can still cancel. A system error closes it even then.
                if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN || errorSistema )
                    close( conn );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }

    /**
     * Same classification and closing rules as ejecutarSentencia. A BatchUpdateException is an
     * SQLException and is judged by its own state.
     */
    private int[] ejecutarSentenciaBatch( PreparedStatement pstm, Connection conn )
            throws RegistroDuplicadoExcepcion, LlaveExtranjeraExcepcion
    {
        boolean errorSistema = false;
        try
        {
            return pstm.executeBatch();
        }
        catch (SQLException e)
        {
            SQLException ex = e;
            if(ex.getSQLState() == null && ex.getCause() instanceof SQLException)
                ex = (SQLException)ex.getCause();

            if ( "23505".equals( ex.getSQLState() ) )
                throw new RegistroDuplicadoExcepcion( getModelo() );
            else
            if ( "23503".equals( ex.getSQLState() ) )
                throw new LlaveExtranjeraExcepcion( getModelo() );
            else
            {
                errorSistema = true;
                throw new SistemaExcepcion(ex);
            }
        }
        catch (Exception excepcion)
        {
            errorSistema = true;
            throw new SistemaExcepcion(excepcion);
        }
        finally
        {
            try
            {
                close( pstm );
                if( estadoTransaccion != ESTADOS_TRANSACCION.BEGIN || errorSistema )
                    close( conn );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }

    /**
     * Closes both the statement and the connection, even when mapping fails.
     */
    private Object obtenerObjetoResultadoSentencia(PreparedStatement pstm, Connection conn, IEstrategiaMapeoDatos mapper)
    {
        try
        {
            ResultSet rs = pstm.executeQuery();
            return mapper.crearObjetoResultado( rs );
        }
        catch (Exception excepcion)
        {
            throw new SistemaExcepcion(excepcion);
        }
        finally
        {
            try
            {
                close( pstm );
                close( conn );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }

    private ArrayList obtenerListaResultadoSentencia(PreparedStatement pstm, Connection conn, IEstrategiaMapeoDatos mapper)
    {
        try
        {
            ResultSet rs = pstm.executeQuery();
            return mapper.crearListaResultados( rs );
        }
        catch (Exception excepcion)
        {
            throw new SistemaExcepcion(excepcion);
        }
        finally
        {
            try
            {
                close( pstm );
                close( conn );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }

    private void eliminarPorNLlaves( final Object objLlave, Connection conn )
            throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion
    {
        // Also checks that the number of keys matches the number of values. For example, getLlave
        // "id|codigo" and objLlave "7|AB" give " WHERE id = ? AND codigo = ?", with "7" and "AB"
        // bound in that order.
        String condition = prepararCondicionConLlave(objLlave);

        PreparedStatement pstm = null;

        try{
            // Schema and table names are concatenated into the SQL; only the key values are
            // parameters.
            pstm = conn.prepareStatement(
                    "DELETE FROM "+getSchema()+"."+getModelo()+condition );
            adicionarParametrosSentencia( pstm, obtenerValoresLlave( objLlave ) );
            int intRegistros = ejecutarSentencia( pstm, conn );
            // 0 deleted rows is reported as RegistroNoEncontradoExcepcion. Inside a transaction
            // the connection stays open after this.
            if( intRegistros==0 )
                throw new RegistroNoEncontradoExcepcion("");
        }
        catch (RegistroDuplicadoExcepcion ex)
        {
            throw new SistemaExcepcion( ex );
        }
        catch ( SQLException ex )
        {
            throw new SistemaExcepcion( ex );
        }
    }

    private Object buscarPorNLlaves( final Object objLlave, Connection conn, IEstrategiaMapeoDatos mapper )
    {
        String condition = prepararCondicionConLlave(objLlave);

        PreparedStatement pstm = null;

        try{
            pstm = conn.prepareStatement(
                    "SELECT * FROM "+getSchema()+"."+getModelo()+condition );
            adicionarParametrosSentencia( pstm, obtenerValoresLlave( objLlave ) );
            // Returns a single object built by crearObjetoResultado, not a list.
            return obtenerObjetoResultadoSentencia(pstm, conn, mapper);
        }
        catch ( Exception excepcion )
        {
            throw new SistemaExcepcion(excepcion);
        }
        finally{

            try
            {
                close( pstm );
                close( conn );
            }
            catch ( SQLException ex )
            {
                throw new SistemaExcepcion( ex );
            }
        }
    }

    private String prepararCondicionConLlave(final Object objLlave){

        // objLlave is cast to String, so a non-String key throws ClassCastException and a null key
        // throws NullPointerException, neither of them wrapped. StringTokenizer skips empty
        // segments, so "1||2" counts as two values.
        StringTokenizer kst = new StringTokenizer( this.getLlave(), "|" );
        StringTokenizer vst = new StringTokenizer( (String)objLlave, "|" );
        if( kst.countTokens() != vst.countTokens() )
            throw new SistemaExcepcion(
                "No coinciden la cantidad de campos llaves y los valores en el modelo '"+getModelo()+"'"
            );

        // The columns keep the order given by getLlave. For example, "a|b" gives " WHERE a = ? AND
        // b = ?".
        String condition = " WHERE ";
        String separator = "";
        while( kst.hasMoreElements() )
        {
            condition += separator+kst.nextToken()+" = ?";
            separator = " AND ";
        }

        return condition;
    }

    private ArrayList obtenerValoresLlave(final Object objLlave){

        // Values stay Strings. Pairing them with the condition depends on both tokenizers
        // splitting the key in the same order.
        ArrayList valores = new ArrayList();
        StringTokenizer vst = new StringTokenizer( (String)objLlave, "|" );
        while( vst.hasMoreTokens() )
            valores.add( vst.nextToken() );

        return valores;
    }

    private String formarSentenciaSQLConFiltros(String sql)
    {
        // Builds the filter clause, places it before GROUP BY or ORDER BY when present, and
        // finally appends the terminal filters.
        String sqlFiltro =  "";

        if( !filtros.isEmpty() )
        {
            // Chooses between WHERE and AND by looking for "where" once every parenthesised part
            // is removed. A WHERE that appears only inside parentheses does not count.
            String sqlSinParentesis = sql;
            // Strips the innermost groups repeatedly until none remain. For example, "(a(b))"
            // becomes "(a)" and then "".
            while( sqlSinParentesis.matches( "(?s).*\\([^()]*\\).*" ) )
                sqlSinParentesis = sqlSinParentesis.replaceAll( "\\([^()]*\\)", "" );
            if( sqlSinParentesis.toLowerCase().contains("where") ){
                sqlFiltro = " AND ";
            }
            else sqlFiltro = " WHERE ";

            for(int i=0;i<filtros.size();i++){

                InterfaceFiltro filtro = filtros.get( i );
                sqlFiltro += " "+filtro.getFiltro()+" AND ";
            }

            // Cuts off the trailing "AND ". For example, filters f1 and f2 give " WHERE  f1 AND
            // f2 AND ", which becomes " WHERE  f1 AND  f2 ".
            sqlFiltro = sqlFiltro.substring(
                    0, (sqlFiltro.length()-4)
            );
        }


        // matches() needs the whole string to match, the pattern is case-sensitive and "." stops
        // at line breaks. So only a single-line SELECT in upper case is rewritten; any other
        // statement gets the filter appended at the end.
        String regexGroupBy = "^SELECT\\s+.+\\s+GROUP\\s+BY\\s+.+";
        String regexOrderBy = "^SELECT\\s+.+\\s+ORDER\\s+BY\\s+.+";

        // GROUP BY is tested first, so in "SELECT a FROM t GROUP BY a ORDER BY a" the filter goes
        // before GROUP BY. With no filters the replacement only normalises the spacing around the
        // keywords.
        if(sql.matches(regexGroupBy))
        {
            sql = sql.replaceAll(
                    "\\s+GROUP\\s+BY\\s+",
                    sqlFiltro+" GROUP BY "
            );
        }
        else if(sql.matches(regexOrderBy))
        {
            sql = sql.replaceAll(
                    "\\s+ORDER\\s+BY\\s+",
                    sqlFiltro+" ORDER BY "
            );
        }
        else sql+= sqlFiltro;



        sqlFiltro = "";

        if( !filtrosTerminales.isEmpty() )
        {
            for(int i=0;i<filtrosTerminales.size();i++){

                InterfaceFiltro filtro = filtrosTerminales.get( i );
                // Appended without any connector. For example, terminal filters x and y add " x y"
                // after everything else.
                sqlFiltro += " "+filtro.getFiltro();
            }
        }

        sql += sqlFiltro;

        return sql;
    }

    @Override
    public void setFiltros( InterfaceFiltro... filtros )
    {
        // Copies into the list currently held. If a caller's list was adopted earlier, that list
        // is the one cleared.
        this.filtros.clear();
        this.filtros.addAll( Arrays.asList( filtros ) );
    }

    @Override
    public void setFiltros( List<InterfaceFiltro> filtros )
    {
        // Adopts the caller's list itself, so later adicionarFiltro and quitarFiltros calls modify
        // that list.
        this.filtros = filtros;
    }

    @Override
    public void adicionarFiltro( InterfaceFiltro filtro )
    {
        this.filtros.add(filtro);
    }

    @Override
    public void quitarFiltros()
    {
        this.filtros.clear();
    }

    @Override
    public void setFiltrosTerminales( InterfaceFiltro... filtros )
    {
        this.filtrosTerminales.clear();
        this.filtrosTerminales.addAll( Arrays.asList( filtros ) );
    }

    @Override
    public void setFiltrosTerminales(List<InterfaceFiltro> filtros) {
        // Adopts the caller's list, as setFiltros(List) does.
        this.filtrosTerminales = filtros;
    }

    @Override
    public void adicionarFiltroTerminal( InterfaceFiltro filtro )
    {
        this.filtrosTerminales.add(filtro);

    }

    @Override
    public void quitarFiltrosTerminales()
    {
        this.filtrosTerminales.clear();
    }
}
