/*
 * Four integer resource amounts with in-place arithmetic and comparisons. Building one from a
 * ResDouble truncates each value toward zero, and toString prints Integer.MAX_VALUE as *.
 */
package com.taldavik.trbuilder.data;

public class ResInt {

    /**
     * l5 is copied only by the ResDouble and ResInt constructors; arithmetic, set, comparisons and
     * toString ignore it.
     */
    public int l1, l2, l3, l4, l5;

    public ResInt() {
        this.l1 = this.l2 = this.l3 = this.l4 = 0;
    }

    public ResInt(int r1, int r2, int r3, int r4) {
        l1 = r1;
        l2 = r2;
        l3 = r3;
        l4 = r4;
    }

    /**
     * The casts truncate toward zero, e.g. 12.9 becomes 12 and -0.5 becomes 0.
     */
    public ResInt(ResDouble r) {
        l1 = (int) r.l1;
        l2 = (int) r.l2;
        l3 = (int) r.l3;
        l4 = (int) r.l4;
        l5 = (int) r.l5;
    }

    public ResInt(ResInt r) {
        l1 = r.l1;
        l2 = r.l2;
        l3 = r.l3;
        l4 = r.l4;
        l5 = r.l5;
    }

    @Override
    public String toString() {
        String ret = "(";
        // Integer.MAX_VALUE prints as *, e.g. (MAX_VALUE, 5, 0, MAX_VALUE) gives "(*,5,0,*)".
        ret += (l1 == Integer.MAX_VALUE ? "*," : l1 + ",");
        ret += (l2 == Integer.MAX_VALUE ? "*," : l2 + ",");
        ret += (l3 == Integer.MAX_VALUE ? "*," : l3 + ",");
        ret += (l4 == Integer.MAX_VALUE ? "*)" : l4 + ")");
        return ret;
    }

    public void add(ResInt opr) {
        l1 += opr.l1;
        l2 += opr.l2;
        l3 += opr.l3;
        l4 += opr.l4;
    }

    public void subtract(ResInt opr) {
        l1 -= opr.l1;
        l2 -= opr.l2;
        l3 -= opr.l3;
        l4 -= opr.l4;
    }

    /**
     * Each compound assignment narrows the double result back to int, e.g. 10 - 2.7 leaves 7.
     */
    public void subtract(ResDouble opr) {
        l1 -= opr.l1;
        l2 -= opr.l2;
        l3 -= opr.l3;
        l4 -= opr.l4;
    }

    public int sum() {
        return (l1 + l2 + l3 + l4);
    }

    /**
     * True if at least one amount falls short of res, e.g. (5,9,9,9) against (6,0,0,0) is true.
     */
    public boolean anyLess(ResInt res) {
        return (l1 < res.l1 || l2 < res.l2
                || l3 < res.l3 || l4 < res.l4);
    }

    /**
     * True if at least one amount exceeds its counterpart, e.g. l1 of 3 against 2.5 is enough.
     */
    public boolean anyGreater(ResDouble res) {
        return (l1 > res.l1 || l2 > res.l2
                || l3 > res.l3 || l4 > res.l4);
    }

    public void set(int r1, int r2, int r3, int r4) {
        l1 = r1;
        l2 = r2;
        l3 = r3;
        l4 = r4;
    }

    /**
     * Raises only negative amounts to zero, e.g. (-3,4,0,-1) becomes (0,4,0,0).
     */
    public void clampNegatives() {
        if (l1 < 0) l1 = 0;
        if (l2 < 0) l2 = 0;
        if (l3 < 0) l3 = 0;
        if (l4 < 0) l4 = 0;
    }
}
