/*
 * Groups production, storage capacity and current storage; backup snapshots storage into
 * storageBak and stamps bakDate with the current time.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class ResInfo {
    public ResInt production = new ResInt(0, 0, 0, 0);
    public ResInt maxStorage = new ResInt(0, 0, 0, 0);
    public ResDouble storage = new ResDouble(0, 0, 0, 0);
    public ResDouble storageBak = new ResDouble(0, 0, 0, 0);
    public Date bakDate = new Date();

    /**
     * Each call overwrites the previous snapshot and its time.
     */
    public void backup() {
        storageBak.copyFrom(storage);
        bakDate = new Date();
    }

}
