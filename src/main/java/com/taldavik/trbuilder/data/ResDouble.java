package com.taldavik.trbuilder.data;

import java.util.Locale;

/**
 * Four fractional resource amounts. add and subtract take a ResInt and return a new ResDouble,
 * leaving this one unchanged, while copyFrom overwrites this object in place.
 */
public class ResDouble {

    public double l1;
    public double l2;
    public double l3;
    public double l4;
    /**
     * Stays at its default 0.0 through the constructor, copyFrom, add and subtract, which handle
     * only l1 to l4.
     */
    public double l5;

    public ResDouble(double r1, double r2, double r3, double r4) {
        l1 = r1;
        l2 = r2;
        l3 = r3;
        l4 = r4;
    }

    public void copyFrom(ResDouble src) {
        l1 = src.l1;
        l2 = src.l2;
        l3 = src.l3;
        l4 = src.l4;
    }

    public ResDouble add(ResInt opr) {
        ResDouble ret = new ResDouble(0, 0, 0, 0);
        ret.l1 = l1 + opr.l1;
        ret.l2 = l2 + opr.l2;
        ret.l3 = l3 + opr.l3;
        ret.l4 = l4 + opr.l4;
        return ret;
    }

    public ResDouble subtract(ResInt opr) {
        ResDouble ret = new ResDouble(0, 0, 0, 0);
        ret.l1 = l1 - opr.l1;
        ret.l2 = l2 - opr.l2;
        ret.l3 = l3 - opr.l3;
        ret.l4 = l4 - opr.l4;
        return ret;
    }

    public double sum() {
        return (l1 + l2 + l3 + l4);
    }

    @Override
    public String toString() {
        // Two decimals per value in the English locale, e.g. 1.5, 2, 3, 4 gives "1.50, 2.00, 3.00,
        // 4.00"; l5 is left out.
        return String.format(Locale.ENGLISH, "%.02f, %.02f, %.02f, %.02f", l1, l2, l3, l4);
    }
}
