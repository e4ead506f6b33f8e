/*
 * Plain holder of an active flag, name, href, id and x/y coordinates.
 */
package com.taldavik.trbuilder.data;

public class JsonVillage {
    public boolean active;
    public String name, href;
    public int id, x, y;
}
