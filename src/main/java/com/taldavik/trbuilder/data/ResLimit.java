/*
 * Three ResInt limits: the upper one starts at 85 in each slot, the lower and military ones at
 * zero.
 */
package com.taldavik.trbuilder.data;

public class ResLimit {

    public ResInt upperLimit = new ResInt(85, 85, 85, 85);
    public ResInt lowerLimit = new ResInt(0, 0, 0, 0);
    public ResInt militaryLimit = new ResInt(0, 0, 0, 0);
}
