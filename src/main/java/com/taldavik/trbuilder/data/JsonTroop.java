/*
 * Plain pair of ints, id and n, with an empty no-argument constructor.
 */
package com.taldavik.trbuilder.data;

public class JsonTroop {
    public int id, n;

    public JsonTroop() {
    }
}
