/*
 * Wraps a JsonTroopData array, which stays null until something assigns it.
 */
package com.taldavik.trbuilder.data;

public class JsonTroopDatas {
    public JsonTroopData[] troopData = null;

    public JsonTroopDatas() {
    }
}
