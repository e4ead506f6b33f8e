/*
 * Scans a rectangle of the map page by page and stores the tiles that fall inside it. run clears
 * stored map info, queues a map entry refresh, picks the first page and requests it as an AjaxTask
 * whose answer lands in stepCommandResult. That handler filters the tiles to the rectangle, puts
 * them in the account's searchItems, saves them and calls onSearchStepDone, which subclasses
 * override and which leads to advanceSearch. advanceSearch asks nextSearchPosition for the next
 * page center and either requests it or reports the end through the run handler, so each page is
 * requested only after the previous one is handled.
 */
package com.taldavik.trbuilder.command_ui;

import com.google.gson.Gson;
import com.taldavik.common.AppContext;
import com.taldavik.common.util.ToastUtil;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.data.JsonSearch;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.map.MapInfoDao;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.task.AjaxTask;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TaskHandler;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Map info search base command class.
 *
 */
public class CustUISearchCmd extends CustUISearchBaseCmd {

    /**
     * Values for the type field; the constructor sets SEARCH_MAP and subclasses replace it.
     */
    public static final int SEARCH_MAP = 1;
    public static final int SEARCH_FARM = 2;
    public static final int SEARCH_ANIMAL = 3;

    /**
     * Values for searchFarmType.
     */
    public static final int SEARCH_FARM_9T = 1;
    public static final int SEARCH_FARM_15T = 2;
    public static final int SEARCH_FARM_BOTH = 3;

    /**
     * SEARCH_END is what nextSearchPosition returns once the area is covered or the search
     * cancelled.
     */
    private static final int SEARCH_NONE = 0;
    private static final int SEARCH_END = 4;

    AccountController accountInfo = null;

    public int centerX = 0;
    public int centerY = 0;
    public int width = 0;
    public int height = 0;
    private int type = SEARCH_NONE;

    public int searchFarmType = SEARCH_FARM_15T;
    public int cropBonus = 0;
    public int searched = 0;

    private String ajaxData;

    TaskHandler onSearchEnd = null;

    private Gson gson = null;

    /**
     * Set by cancel; read by nextSearchPosition so the search stops at the next step.
     */
    boolean cancelled = false;

    private final TaskHandler stepCommandResult = new TaskHandler() {

        @Override
        public void handleResponse(String redirectUrl, String response) {
            // An empty response re-requests the same position without advancing.
            if (response.length() == 0) {
                String log = AppContext.getContext().getResources().getString(R.string.Search_Prompt3);
                accountInfo.addLog(log);

                requestSearchPage();
                return;
            }

            JsonSearch page = null;
            try {
                page = gson.fromJson(response, JsonSearch.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the response cannot be parsed, the scan moves on to the next position.
            if (page == null) {
                advanceSearch();
                return;
            }

            if (page.response.error) {
                // An invalid token logs the account out; the page brings no tiles and the scan
                // still advances.
                if ("Token invalid".equals(page.response.errorMsg)) {
                    accountInfo.logout(true);
                }
                // An error page leaves searchItems empty, so the step saves nothing and moves on.
                accountInfo.searchItems = new JsonSearchConvertItem[0];
            } else {
                AppUtils.logMessage(accountInfo, page.toString());

                ArrayList<JsonSearchConvertItem> inRange = new ArrayList<>();
                // Tiles outside the requested rectangle are dropped, using integer halves: width
                // 21 around centerX 0 keeps x from -10 to 10. Distances are taken across the map
                // edge (801 tiles per axis), so a tile at 400 is 1 from centerX -400.
                for (JsonSearchConvertItem item : page.response.data.tiles) {
                    int dx = item.x - centerX, dy = item.y - centerY;
                    dx += dx > 400 ? -801 : dx < -400 ? 801 : 0;
                    dy += dy > 400 ? -801 : dy < -400 ? 801 : 0;
                    if (dx > width / 2
                            || dx < -(width / 2)
                            || dy > height / 2
                            || dy < -(height / 2)) {
                        continue;
                    }
                    inRange.add(item);
                }

                // Copied into a fresh array that replaces searchItems with this page's tiles only.
                accountInfo.searchItems = new JsonSearchConvertItem[inRange.size()];
                int i = 0;
                for (JsonSearchConvertItem item : inRange) {
                    accountInfo.searchItems[i++] = item;
                }
            }

            MapInfoDao mapInfoDao = new MapInfoDao(accountInfo.account.server, accountInfo.account);
            mapInfoDao.saveAll(accountInfo.searchItems);

            // Subclasses hook in here; the base version just calls advanceSearch.
            onSearchStepDone();

            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0);
        }

        // Forwarded to the handler given to run.
        @Override
        public void canExecute() {
            onSearchEnd.canExecute();
        }
    };

    /**
     * False until the first position is computed; reset at the end so a later scan starts from the
     * origin again.
     */
    private boolean bStart = false;
    /**
     * Tile size covered by one page request; each step moves by these amounts.
     */
    private final int ONCE_WIDTH = 21;
    private final int ONCE_HEIGHT = 17;

    private int nCurX = 0, nCurY = 0;

    /**
     * Center of the current page as sent to the server, wrapped into -400..400.
     */
    private int m_nSearchX = 0, m_nSearchY = 0;
    /**
     * Top-left corner of the whole area; every row restarts at nScanOrgX.
     */
    private int nScanOrgX = 0, nScanOrgY = 0;

    private final String strLog;

    public CustUISearchCmd(AccountController accountInfo, int x, int y, int w, int h) {
        this.accountInfo = accountInfo;
        this.centerX = x;
        this.centerY = y;
        this.width = w;
        this.height = h;
        this.gson = AppUtils.createGson();
        strLog = AppContext.getContext().getResources().getString(R.string.Log_SearchCrop);
        this.searched = 0;

        this.setType(SEARCH_MAP);
    }

    @Override
    public boolean run(TaskHandler onSearchEnd) {
        this.onSearchEnd = onSearchEnd;

        // Clear older search items
        MapInfoDao mapInfoDao = new MapInfoDao(accountInfo.account.server, accountInfo.account);
        mapInfoDao.clearAll();

        // A refresh that enters the map is queued ahead of the first page request.
        RefreshTask task = new RefreshTask(accountInfo, AppManager.getInstance().texts.get("enterMap"),
                "", "", AppContext.getContext().getResources().getString(R.string.enterMap));
        accountInfo.commandQueue.enqueue(task);

        // Search position
        nextSearchPosition();

        // Requests the first page; later pages come from advanceSearch.
        requestSearchPage();
        return true;
    }

    /**
     * Requests the current position without moving; used for the first page and for retrying after
     * an empty response.
     */
    private void requestSearchPage() {
        String log = String.format(strLog, m_nSearchX, m_nSearchY, ONCE_WIDTH, ONCE_HEIGHT);
        accountInfo.addLog(log);

        // The ajax script asks for map data at zoom level 2 around the page center.
        this.ajaxData = String.format(Locale.ENGLISH,
                "callAjax('{\"cmd\":\"mapPositionData\",\"data\": {\"x\":%d," +
                        "\"y\":%d,\"zoomLevel\":2,\"ignorePositions\":[]}}');",
                m_nSearchX, m_nSearchY);
        AjaxTask task = new AjaxTask(accountInfo, ajaxData);
        task.setListener(stepCommandResult);
        accountInfo.commandQueue.enqueue(task);
    }

    /**
     * Cancel search command execution.
     *
     */
    public void cancel() {
        // Takes effect the next time a position is chosen; a page request already queued is still
        // handled.
        this.cancelled = true;
    }

    /**
     * Moves to the next search position and requests it, or finishes the
     * search when the whole area has been covered or the search was cancelled.
     *
     */
    void advanceSearch() {
        // The end is reported with empty strings through the run handler, then logged, shown as a
        // toast and the search view refreshed.
        if (nextSearchPosition() == SEARCH_END) {
            onSearchEnd.handleResponse("", "");

            AppUtils.logMessage(accountInfo, "Search end");
            String log = AppContext.getContext().getResources().getString(R.string.Search_Finish);
            accountInfo.addLog(log);
            ToastUtil.show(R.string.Search_Finish);

            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_SEARCH, 0);
        } else {
            String log = String.format(strLog, m_nSearchX, m_nSearchY, ONCE_WIDTH, ONCE_HEIGHT);
            accountInfo.addLog(log);

            this.ajaxData = String.format(Locale.ENGLISH,
                    "callAjax('{\"cmd\":\"mapPositionData\",\"data\": {\"x\":%d," +
                            "\"y\":%d,\"zoomLevel\":2,\"ignorePositions\":[]}}');",
                    m_nSearchX, m_nSearchY);

            AjaxTask task = new AjaxTask(accountInfo, ajaxData);
            task.setListener(stepCommandResult);
            accountInfo.commandQueue.enqueue(task);
        }
    }

    /**
     * Called after each page is stored; overridden by subclasses to process searchItems before
     * advancing.
     */
    public void onSearchStepDone() {
        advanceSearch();
    }

    /**
     * Move to the next position.
     *
     */
    private int nextSearchPosition() {
        // A cancelled search ends right away, before any position is changed.
        if (cancelled) {
            return SEARCH_END;
        }

        if (!bStart) {
            // First call starts at the area's top-left corner: with center (0, 0), width 50 and
            // height 40 the corner is (-25, -20) and the first page center is (-15, -12).
            nCurX = centerX - width / 2;
            nCurY = centerY - height / 2;
            nScanOrgX = nCurX;
            nScanOrgY = nCurY;
            m_nSearchX = nCurX + ONCE_WIDTH / 2;
            m_nSearchY = nCurY + ONCE_HEIGHT / 2;
            wrapSearchPosition();

            if (nCurX - nScanOrgX > width) {
                nCurX = nScanOrgX;
            }

            bStart = true;
        } else {
            // Steps right by one page width and starts a new row once the offset reaches width.
            // With width 50 the pages sit at offsets 0, 21 and 42, and 63 moves to the next row;
            // with height 40 rows sit at 0, 17 and 34, so nine pages in all.
            if (nCurX - nScanOrgX <= width) {
                nCurX += ONCE_WIDTH;
                if (nCurX - nScanOrgX >= width) {
                    nCurX = nScanOrgX;
                    nCurY += ONCE_HEIGHT;
                }
            } else {
                nCurX = nScanOrgX;
                nCurY += ONCE_HEIGHT;
            }

            // The row offset reaching height ends the scan; nCurY and bStart are reset so the next
            // call starts over.
            if (nCurY >= nScanOrgY + height) {
                nCurY = nScanOrgY;
                bStart = false;
                return SEARCH_END;
            }
            m_nSearchX = nCurX + ONCE_WIDTH / 2;
            m_nSearchY = nCurY + ONCE_HEIGHT / 2;

            wrapSearchPosition();
        }

        // Any value other than SEARCH_END means a new position was chosen.
        return 1;
    }

    /**
     * Wrap search coordinate values between -400 ~ 400.
     *
     */
    private void wrapSearchPosition() {
        // One correction per axis, e.g. -405 becomes 396 and 410 becomes -391.
        if (m_nSearchX < -400) {
            m_nSearchX += 801;
        } else if (m_nSearchX > 400) {
            m_nSearchX -= 801;
        }

        if (m_nSearchY < -400) {
            m_nSearchY += 801;
        } else if (m_nSearchY > 400) {
            m_nSearchY -= 801;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
