/*
 * Three flags, all false by default, each paired with a village id or a command-list name.
 */
package com.taldavik.trbuilder.data;

public class NewVillageSetting {
    public boolean bResIn = false, bResOut = false, bCmdList = false;
    public int resInVillageId, resOutVillageId;
    public String buildCmdListName;
}
