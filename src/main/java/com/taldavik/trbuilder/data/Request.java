package com.taldavik.trbuilder.data;

public class Request {
    public int gid = 0, level = 0;
    public boolean bDoAdventure = false;
    public boolean bHeroProduction = false;

    /**
     * The constructor and copyFrom are package-private, so only this package can create or copy
     * requests.
     */
    Request() {
    }

    void copyFrom(Request r2) {
        gid = r2.gid;
        level = r2.level;
        bDoAdventure = r2.bDoAdventure;
        bHeroProduction = r2.bHeroProduction;
    }
}
