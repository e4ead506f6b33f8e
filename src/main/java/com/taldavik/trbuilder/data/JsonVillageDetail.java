/*
 * Plain holder of a name, population, two coordinates and a map id.
 */
package com.taldavik.trbuilder.data;

public class JsonVillageDetail {
    public String name;
    public int population;
    public int coordinateX, coordinateY;
    public int mapId;
}
