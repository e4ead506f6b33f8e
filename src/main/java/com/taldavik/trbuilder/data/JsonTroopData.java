/*
 * Plain field holder: a duration string, a ResInt cost, movement and combat ints, SiteInfo
 * dependencies, id, title and description.
 */
package com.taldavik.trbuilder.data;

public class JsonTroopData {
    public String duration;
    public ResInt res;
    public int velocity, carry, upkeep;
    public int def_cavalry, def_infantry;
    public int att_all;
    public SiteInfo[] depends;
    public int id;
    public String title, desc;
}
