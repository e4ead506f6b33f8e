/*
 * Plain holder of a village-detail array and four ints; the constructor sets aid to 0.
 */
package com.taldavik.trbuilder.data;

public class JsonSpieler {
    public JsonVillageDetail villages[];
    public int mainVillage, aid, rank, population;

    public JsonSpieler() {  aid = 0;    }
}
