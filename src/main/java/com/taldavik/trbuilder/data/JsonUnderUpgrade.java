/*
 * Pairs an id and level with a time that defaults to the epoch rather than null.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonUnderUpgrade {
    public int id, level;
    public Date time = new Date(0);
}
