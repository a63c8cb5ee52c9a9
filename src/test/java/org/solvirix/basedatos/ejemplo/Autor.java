/*
 * An author row whose id and nombre print as "id nombre", the form the tests compare.
 */
package org.solvirix.basedatos.ejemplo;

public class Autor
{
    public int id;
    public String nombre;

    public Autor( int id, String nombre )
    {
        this.id = id;
        this.nombre = nombre;
    }

    @Override
    public String toString()
    {
        return id + " " + nombre;
    }
}
