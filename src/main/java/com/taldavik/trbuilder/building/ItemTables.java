/*
 * Static lookup tables for fields, buildings, levels, experience and items, read directly as
 * public arrays. Several tables line up by index: each row of fieldCounts tallies the values in
 * the same row of fieldLayouts, and buildingCategories runs parallel to maxLevels. itemNames stays
 * empty until initItemNames fills it, and neither it nor itemKeys is final.
 */
package com.taldavik.trbuilder.building;

import java.util.HashMap;

public final class ItemTables {
    /**
     * Filled only by initItemNames; a lookup made before that call finds no entry.
     */
    public static HashMap<Integer, String> itemNames = new HashMap<>();

    /**
     * Twelve rows of 18 entries, each between 1 and 4; row i is tallied in fieldCounts row i.
     */
    public static final int[][] fieldLayouts = {
            {4, 4, 1, 4, 4, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {3, 4, 1, 3, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {1, 4, 1, 3, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {1, 4, 1, 2, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {1, 4, 1, 3, 1, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {4, 4, 1, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4},
            {1, 4, 4, 1, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {3, 4, 4, 1, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {3, 4, 4, 1, 1, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {3, 4, 1, 2, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2},
            {3, 1, 1, 3, 1, 4, 4, 3, 3, 2, 2, 3, 1, 4, 4, 2, 4, 4},
            {1, 4, 1, 1, 2, 2, 3, 4, 4, 3, 3, 4, 4, 1, 4, 2, 1, 2}
    };

    /**
     * Entry j of row i counts how often the value j+1 appears in fieldLayouts row i, so each of
     * the first twelve rows sums to 18. For example, row 0 of fieldLayouts holds three 1s, three
     * 2s, three 3s and nine 4s, which gives {3, 3, 3, 9}. The thirteenth row is all zeros and has
     * no matching layout row.
     */
    public static final int[][] fieldCounts = {
            {3, 3, 3, 9},
            {3, 4, 5, 6},
            {4, 4, 4, 6},
            {4, 5, 3, 6},
            {5, 3, 4, 6},
            {1, 1, 1, 15},
            {4, 4, 3, 7},
            {3, 4, 4, 7},
            {4, 3, 4, 7},
            {3, 5, 4, 6},
            {4, 3, 5, 6},
            {5, 4, 3, 6},
            {0, 0, 0, 0},
    };

    /**
     * 45 entries with values 1 to 3, the same length as maxLevels.
     */
    public static final int[] buildingCategories =
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1,
                    2, 2, 2, 1, 2, 1, 1, 2, 2,
                    2, 2, 1, 1, 1, 1, 1, 1, 2, 2,
                    2, 2, 2, 1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1};

    /**
     * Seventy pairs drawn from only five combinations, {19, 29}, {20, 30}, {21, 0}, {25, 26} and
     * {0, 0}. The nonzero values are the gids TrainBuildingMgr tracks, and entries 30 to 49 are
     * all {0, 0}.
     */
    public static final int[][] buildingPairs =
            {{19, 29}, {19, 29}, {19, 29},
                    {20, 30}, {20, 30}, {20, 30},
                    {21, 0}, {21, 0},
                    {25, 26}, {25, 26},
                    {19, 29}, {19, 29}, {19, 29}, {19, 29},
                    {20, 30}, {20, 30},
                    {21, 0}, {21, 0},
                    {25, 26}, {25, 26},
                    {19, 29}, {19, 29},
                    {20, 30}, {20, 30}, {20, 30}, {20, 30},
                    {21, 0}, {21, 0},
                    {25, 26}, {25, 26},
                    {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                    {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                    {19, 29}, {19, 29}, {19, 29},
                    {20, 30}, {20, 30}, {20, 30},
                    {21, 0}, {21, 0},
                    {25, 26}, {25, 26},
                    {19, 29}, {19, 29},
                    {20, 30}, {20, 30}, {20, 30}, {20, 30},
                    {21, 0}, {21, 0},
                    {25, 26}, {25, 26}};

    /**
     * Most entries are 20; indices 4 to 8 hold 5, indices 22 and 34 hold 10, and index 39 holds
     * 100.
     */
    public static final int[] maxLevels = {20, 20, 20, 20, 5, 5, 5, 5, 5, 20, 20,
            20, 20, 20, 20, 20, 20, 20, 20, 20,
            20, 20, 10, 20, 20, 20, 20, 20, 20, 20,
            20, 20, 20, 20, 10, 20, 20, 20, 20, 100, 20, 20, 20, 20, 20};

    /**
     * 101 ascending totals starting at 0, where the early gaps grow by 50 each step (0, 50, 150,
     * 300). The last entry, 1000000, jumps far above the 247500 before it.
     */
    public static final int[] experienceThresholds =
            {0, 50, 150, 300, 500, 750, 1050, 1400, 1800, 2250,
                    2750, 3300, 3900, 4550, 5250, 6000, 6800, 7650, 8550, 9500,
                    10500, 11550, 12650, 13800, 15000, 16250, 17550, 18900, 20300, 21750,
                    23250, 24800, 26400, 28050, 29750, 31500, 33300, 35150, 37050, 39000,
                    41000, 43050, 45150, 47300, 49500, 51750, 54050, 56400, 58800, 61250,

                    63750, 66300, 68900, 71550, 74250, 77000, 79800, 82650, 85500, 88500,
                    91500, 94550, 97650, 100800, 104000, 107250, 110550, 113900, 117300, 120750,
                    124250, 127800, 131400, 135050, 138750, 142500, 146300, 150150, 154050, 158000,
                    162000, 166050, 170150, 174300, 178500, 182750, 187050, 191400, 195800, 200250,

                    204750, 209300, 213900, 218550, 223250, 228000, 232800, 237650, 242550, 247500, 1000000};

    /**
     * The last nine keys are exactly the values initItemNames stores; the first six have no id in
     * itemNames.
     */
    public static String[] itemKeys =
            {"helmet", "body", "leftHand", "rightHand", "shoes",
                    "horse", "bandage25", "bandage33", "cage", "scroll",
                    "ointment", "bucketOfWater", "bookOfWisdom", "lawTables", "artWork"};

    /**
     * Ids 106 to 114 do not follow the order of itemKeys: 106 is ointment and 107 is scroll.
     * Calling this again stores the same pairs, so the map does not change.
     */
    public static void initItemNames() {
        itemNames.put(106, "ointment");
        itemNames.put(107, "scroll");
        itemNames.put(108, "bucketOfWater");
        itemNames.put(109, "lawTables");
        itemNames.put(110, "bookOfWisdom");
        itemNames.put(111, "artWork");
        itemNames.put(112, "bandage25");
        itemNames.put(113, "bandage33");
        itemNames.put(114, "cage");
    }
}
