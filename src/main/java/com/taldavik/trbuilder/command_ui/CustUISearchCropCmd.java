/*
 * Crop search that runs the same page scan with type SEARCH_FARM.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.map.MapInfoDao;

public class CustUISearchCropCmd extends CustUISearchCmd {

    public CustUISearchCropCmd(AccountController accountInfo, int x, int y, int w, int h) {
        super(accountInfo, x, y, w, h);
        this.setType(SEARCH_FARM);
    }

    /**
     * After each page, adds its tile count to searched and rebuilds the account's searchList from
     * the stored tiles with cropBonus, then advances.
     */
    @Override
    public void onSearchStepDone() {
        this.searched += accountInfo.searchItems.length;

        MapInfoDao mapInfoDao = new MapInfoDao(accountInfo.account.server, accountInfo.account);
        accountInfo.searchList = mapInfoDao.findCropSpots(this, cropBonus);

        this.advanceSearch();
    }
}
