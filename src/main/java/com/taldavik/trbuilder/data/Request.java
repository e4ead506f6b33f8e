/*
 * Holds a gid, level and two flags, zero or false by default. Its constructor and copyFrom are
 * package-private, so only classes in this package create or copy one.
 */
package com.taldavik.trbuilder.data;

public class Request {
    public int gid = 0, level = 0;
    public boolean bDoAdventure = false;
    public boolean bHeroProduction = false;

    Request() {
    }

    void copyFrom(Request source) {
        gid = source.gid;
        level = source.level;
        bDoAdventure = source.bDoAdventure;
        bHeroProduction = source.bHeroProduction;
    }
}
