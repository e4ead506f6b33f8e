/*
 * Collects optional map-search criteria, each switched on by its b flag, and turns them into a
 * select on the mapinfo table, nearest first to a given point. buildQuery appends one " and ..."
 * clause per active criterion, then strips the leading " and" so the clauses follow where.
 */
package com.taldavik.trbuilder.data;

import java.util.Locale;

public class SearchFilter {

    public boolean bType, bTribe, bPopulation, bAlliance, bPlayer;
    public int type, tribe;
    public int populationMin, populationMax;
    public String alliance, player;
    public boolean exclude_own_alliance = false;

    public boolean hasNoFilters() {
        return (!bType && !bTribe && !bPopulation && !bAlliance && !bPlayer);
    }

    // doubles single quotes so the text stays inside its SQL string literal
    private static String escapeSql(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public String buildQuery(int x, int y, int ally) {
        String query;
        // Orders by squared distance from (x, y), which ranks like true distance without a square
        // root; from (10,10) a row at (13,14) scores 9 + 16 = 25.
        String order = String.format(Locale.ENGLISH, " order by (xpos - %d) * (xpos - %d) + "
                + "(ypos - %d) * (ypos - %d)", x, x, y, y);
        String where = "";
        if (bType) where += " and unitStyle = " + type;
        if (bTribe) where += " and tribe = " + tribe;
        if (bPopulation) where += " and population >= " + populationMin
                + " and population <= " + populationMax;
        if (bAlliance) {
            // An empty alliance name matches rows with no alliance; otherwise a substring match.
            if (alliance.length() == 0) where += " and allianceName=''";
            else where += " and allianceName like '%" + escapeSql(alliance) + "%'";
        }
        if (exclude_own_alliance) where += " and allianceId <> " + ally;

        query = "select * from mapinfo where";
        if (bPlayer) where += " and playerName like '%" + escapeSql(player) + "%'";
        // Needs at least one clause: with none, where is empty and substring throws
        // StringIndexOutOfBoundsException. exclude_own_alliance alone also counts, though
        // hasNoFilters ignores it.
        query += where.substring(" and".length());
        query += order;

        return query;
    }

    /**
     * Leaves exclude_own_alliance and the stored criteria values untouched.
     */
    public void clearFilters() {
        bType = bTribe = bPopulation = bAlliance = bPlayer = false;
    }

}
