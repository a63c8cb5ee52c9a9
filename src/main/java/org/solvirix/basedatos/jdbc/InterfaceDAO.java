/*
 * Declares a data-access contract that inserts, updates, deletes and looks up untyped objects over
 * JDBC. Each write has a form that takes a caller-supplied Connection, and each declares checked
 * exceptions for duplicate, missing or foreign-key-bound records. Queries can be narrowed by
 * ordinary and terminal filter lists, each of which can be set, added to and cleared. Transactions
 * have a no-argument form and a form bound to a given Connection.
 */
package org.solvirix.basedatos.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.solvirix.basedatos.jdbc.excepciones.LlaveExtranjeraExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroDuplicadoExcepcion;
import org.solvirix.basedatos.jdbc.excepciones.RegistroNoEncontradoExcepcion;
import org.solvirix.basedatos.jdbc.util.InterfaceFiltro;

public interface InterfaceDAO {

    public void insertar(Object objeto) throws RegistroDuplicadoExcepcion;

    public void insertar(Object objeto, Connection conexion) throws RegistroDuplicadoExcepcion;

    public void insertarBatch(Object objeto) throws RegistroDuplicadoExcepcion;

    public void actualizar(Object objeto) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    public void actualizar(Object objeto, Connection conexion) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    public void eliminar(Object objeto) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    public void eliminar(Object objeto, Connection conexion) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    public void eliminarPorLlave(Object llave) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    public void eliminarPorLlave(Object llave, Connection conexion) throws RegistroNoEncontradoExcepcion, LlaveExtranjeraExcepcion;

    /**
     * Returns a raw ArrayList, so elements come back as Object and callers must cast them.
     */
    public ArrayList buscarTodos();

    /**
     * Both the key and the result are Object, so callers handle both casts.
     */
    public Object buscarPorLlave(Object llave);

    public void setFiltros(InterfaceFiltro... filtros);

    public void setFiltros(List<InterfaceFiltro> filtros);

    public void adicionarFiltro(InterfaceFiltro filtro);

    public void quitarFiltros();

    /**
     * Terminal filters are kept apart from those given to setFiltros and have their own setter,
     * adder and clearer.
     */
    public void setFiltrosTerminales(InterfaceFiltro... filtros);

    public void setFiltrosTerminales(List<InterfaceFiltro> filtros);

    public void adicionarFiltroTerminal(InterfaceFiltro filtro);

    public void quitarFiltrosTerminales();

    public void iniciarTransaccion();

    public void terminarTransaccion();

    public void cancelarTransaccion();

    public void iniciarTransaccion(Connection conexion);

    public void terminarTransaccion(Connection conexion);

    public void cancelarTransaccion(Connection conexion);

    public Connection obtenerConexion();

    public ResultSet obtenerResultSet();
}
