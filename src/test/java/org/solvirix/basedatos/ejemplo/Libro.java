/*
 * A book row keyed by idAutor and numero, printed as "idAutor|numero titulo", the same pipe form
 * the DAO keys use.
 */
package org.solvirix.basedatos.ejemplo;

public class Libro
{
    public int idAutor;
    public int numero;
    public String titulo;

    public Libro( int idAutor, int numero, String titulo )
    {
        this.idAutor = idAutor;
        this.numero = numero;
        this.titulo = titulo;
    }

    @Override
    public String toString()
    {
        return idAutor + "|" + numero + " " + titulo;
    }
}
