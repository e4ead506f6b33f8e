package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.FollowUpTask;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

public class CustUISearchElephantCmd extends CustUISearchCmd {

    /**
     * Index in searchItems of the oasis being queried; -1 means checking starts at index 0.
     */
    private int freeOasisIndex = 0;
    private String oasisLog = null;

    /*
     * Handles the detail response of one oasis.
     */
    private final TaskHandler stepOasisCommandResult = new TaskHandler() {

        @Override
        public void handleResponse(String redirectUrl, String response) {
            if (response.length() == 0) {
                String log = AppContext.getContext().getResources().getString(R.string.Search_Prompt3);
                accountInfo.addLog(log);
                requestOasisInfo();
                return;
            }

            JsonSearchConvertItem oasis = null;
            try {
                oasis = AppUtils.createGson().fromJson(response, JsonSearchConvertItem.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the detail cannot be parsed, the tile from the map page stays in place and is
            // still added to history.
            if (oasis != null) {
                accountInfo.searchItems[freeOasisIndex] = oasis;
            }

            // Add to history
            oasis = accountInfo.searchItems[freeOasisIndex];
            // Tiles with animals[9] above zero go to the front; the rest are inserted by squared
            // distance, e.g. dx 3 and dy 4 give 25. The list shows the distance of every tile.
            oasis.distance = (oasis.x - centerX) * (oasis.x - centerX) + (oasis.y - centerY) * (oasis.y - centerY);
            if (oasis.animals[9] > 0) {
                accountInfo.searchHistory.add(0, oasis);
            } else {
                // sort by distance
                int p = 0;
                while (p < accountInfo.searchHistory.size()) {
                    if (oasis.distance < accountInfo.searchHistory.get(p).distance) {
                        break;
                    }
                    p++;
                }
                accountInfo.searchHistory.add(p, oasis);
            }

            searched++;
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0);

            // true means the page is exhausted or the search was cancelled, so the scan moves to
            // the next map block.
            if (findNextOasis()) {
                advanceSearch();
            } else {
                requestOasisInfo();
            }
        }

        @Override
        public void canExecute() {
            onSearchEnd.canExecute();
        }
    };

    public CustUISearchElephantCmd(AccountController accountInfo, int x, int y, int w, int h) {
        super(accountInfo, x, y, w, h);
        this.setType(SEARCH_ANIMAL);
        oasisLog = AppContext.getContext().getResources().getString(R.string.Log_SearchAnimal);

        // Must clear history
        accountInfo.searchHistory.clear();
    }

    @Override
    public void onSearchStepDone() {
        // Reset for each new page so checking starts from its first tile.
        freeOasisIndex = -1;
        if (findNextOasis()) {
            advanceSearch();
        } else {
            requestOasisInfo();
        }
    }

    private void requestOasisInfo() {
        JsonSearchConvertItem oasis = accountInfo.searchItems[freeOasisIndex];
        FollowUpTask task = new FollowUpTask(accountInfo, AppManager.getInstance().texts.get("getOasisInfo")
                + String.format(Locale.ENGLISH, "callAjax('{\"cmd\": \"viewTileDetails\",\"x\": %d,\"y\":%d}');",
                oasis.x, oasis.y), "", "",
                String.format(oasisLog, oasis.x, oasis.y));
        task.setListener(stepOasisCommandResult);
        accountInfo.commandQueue.enqueue(task);
    }

    /**
     * Finds the next oasis in range to query.
     *
     * @return true when cancelled or no further oasis is left.
     */
    private boolean findNextOasis() {
        if (cancelled) {
            return true;
        }

        // Only tiles of type 3 lying within width and height of the center are queried, distances
        // taken across the map edge (801 tiles per axis); the search resumes after the last one found.
        for (int i = freeOasisIndex + 1; i < accountInfo.searchItems.length; i++) {
            int dx = Math.abs(accountInfo.searchItems[i].x - centerX), dy = Math.abs(accountInfo.searchItems[i].y - centerY);
            if (Math.min(dx, 801 - dx) > width
                    || Math.min(dy, 801 - dy) > height) {
                continue;
            }
            if (accountInfo.searchItems[i].type == 3) {
                freeOasisIndex = i;
                return false;
            }
        }
        return true;
    }
}
