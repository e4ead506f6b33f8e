/*
 * Maps a tribe id to its drawables, sprite index, troop icon ids, troop names and a global troop
 * numbering. Only ids 1, 2, 3, 6 and 7 are recognised; every method throws
 * IllegalArgumentException for other ids except toLocalTroopIndex, which returns -1. Troops are
 * numbered globally in blocks of ten per tribe, and the two index converters undo each other for
 * known ids.
 */
package com.taldavik.trbuilder.util;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.SampleApplication;

public class TribeUtils {

    public static int tribeDrawableId(int tribe) {
        switch (tribe) {
            case 1:
                return R.drawable.tribe1;
            case 2:
                return R.drawable.tribe2;
            case 3:
                return R.drawable.tribe3;
            case 6:
                return R.drawable.tribe6;
            case 7:
                return R.drawable.tribe7;
        }
        throw new IllegalArgumentException("tribe " + tribe);
    }

    public static int tribeSpriteIndex(int tribe) {
        switch (tribe) {
            case 1:
                return 31;
            case 2:
                return 32;
            case 3:
                return 33;
            case 6:
                return 42;
            case 7:
                return 43;
        }
        throw new IllegalArgumentException("tribe " + tribe);
    }

    public static int tribeIconResId(int tribe, int index) {
        switch (tribe) {
            case 1:
                // Adds index to the tribe's first icon id, so each tribe's icons must have
                // consecutive resource ids in troop order.
                return R.drawable.i1 + index;
            case 2:
                return R.drawable.i2 + index;
            case 3:
                return R.drawable.i3 + index;
            case 6:
                return R.drawable.i6 + index;
            case 7:
                return R.drawable.i7 + index;
        }
        throw new IllegalArgumentException("tribe " + tribe);
    }

    public static int toGlobalTroopIndex(int tribe, int index) {
        switch (tribe) {
            case 1:
                // Local index 0 of tribe 1 becomes 1 and tribe 2 index 3 becomes 14; tribes 6 and
                // 7 start at 51 and 61.
                return index + 1;
            case 2:
                return index + 11;
            case 3:
                return index + 21;
            case 6:
                return index + 51;
            case 7:
                return index + 61;
        }
        throw new IllegalArgumentException("tribe " + tribe);
    }

    public static int toLocalTroopIndex(int tribe, int index) {
        switch (tribe) {
            case 1:
                return index - 1;
            case 2:
                return index - 11;
            case 3:
                return index - 21;
            case 6:
                return index - 51;
            case 7:
                return index - 61;
        }
        return -1;
    }

    // tribe is the tribe id, not an index.
    public static String tribeTroopName(int tribe, int index) {
        switch (tribe) {
            case 1:
                // Tribes 1 to 3 share one array at offsets 0, 10 and 20, while tribes 6 and 7
                // index their own arrays from 0; index is the local troop index.
                return SampleApplication.getInstance().getResources().getStringArray(R.array.troops)[index];
            case 2:
                return SampleApplication.getInstance().getResources().getStringArray(R.array.troops)[index + 10];
            case 3:
                return SampleApplication.getInstance().getResources().getStringArray(R.array.troops)[index + 20];
            case 6:
                return SampleApplication.getInstance().getResources().getStringArray(R.array.egyptian_troops)[index];
            case 7:
                return SampleApplication.getInstance().getResources().getStringArray(R.array.hun_troops)[index];
        }
        throw new IllegalArgumentException("tribe " + tribe);
    }

    public static String tribeTroopNameFromGlobal(int tribe, int index) {
        // Global 14 for tribe 2 becomes local 3 and then troops[13]. For an unknown tribe, the -1
        // from toLocalTroopIndex never indexes an array, because tribeTroopName throws first.
        return tribeTroopName(tribe, toLocalTroopIndex(tribe, index));
    }

}
