/*
 * Plain field holder with ids, coordinates, two strings, a float and a JsonTroop array; changed
 * starts false.
 */
package com.taldavik.trbuilder.data;

public class JsonSlot {
    public int id, lg, p, la, lr;
    public int x, y;
    public String v, lt;
    public float d;
    public JsonTroop t[];
    public String reportId;

    public boolean changed = false;
}
