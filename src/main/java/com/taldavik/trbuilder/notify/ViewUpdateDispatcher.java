/*
 * Queues UI update flags, each tied to a client id, and delivers them in batches to named
 * listeners. addFlag stores a flag unless the same flag and client id pair is already queued. A
 * polling thread started by startDispatcher waits until the queue size stops changing, then posts
 * a message to a handler that calls flush. flush hands the whole list to each registered listener
 * and then empties it. Listeners and flags live in static lists shared by all callers.
 */
package com.taldavik.trbuilder.notify;

import android.os.Message;

import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.SafeHandler;

import java.util.ArrayList;

public class ViewUpdateDispatcher {
    /**
     * Shared by addFlag, by the polling thread, which only reads its size, and by dispatchPending,
     * which clears it.
     */
    private static final ArrayList<ClientFlag> flags = new ArrayList<ClientFlag>();
    private static final ArrayList<Registration> listeners = new ArrayList<Registration>();

    static void flush() {
        dispatchPending();
    }
    /**
     * Entries are keyed by name, so an object can replace or remove its own listener.
     */
    private static class Registration {
        String name;
        UpdateListener listener;

        Registration(String name, UpdateListener listener) {
            this.name = name;
            this.listener = listener;
        }
    }

    public enum UpdateFlag {
        UPDATE_TRIBE,
        UPDATE_ACCOUNT_STATE,
        UPDATE_LOG,
        UPDATE_RESOURCE,
        UPDATE_INVENTORY,
        UPDATE_TROOP,
        UPDATE_DORF1,
        UPDATE_DORF2,
        UPDATE_ADVENTURE,
        UPDATE_RES_BONUS,
        UPDATE_FARMLIST,
        UPDATE_BUTTON_TEXT,
        UPDATE_CELEBRATION,
        UPDATE_MERCHANT_INFO,
        UPDATE_VILLAGE_NUMBER,
        UPDATE_PROFILE,
        UPDATE_SEARCH,
        UPDATE_MILITARY_RES_LIMIT,
        UPDATE_VILLAGE_RES_LIMIT,
        UPDATE_INCOMING_ATTACK,
        UPDATE_ATTACK_ALERT,
        UPDATE_INACTIVE,
        UPDATE_MAP,
        UPDATE_REWARD,

        UPDATE_ATTACK_CMD_LIST,
        UPDATE_BUILD_CMD_LIST,
        UPDATE_MARKET_CMD_LIST,
        UPDATE_TRAIN_CMD_LIST,
        UPDATE_RES_BALANCE_CMD_LIST,
        UPDATE_FOUND_VILLAGE,
        UPDATE_VILLAGE_COUNT_CHANGE,
        UPDATE_TRADE_ROUTE
    }

    /**
     * Registering again under an existing name swaps in the new listener instead of adding a
     * second entry.
     */
    public static void register(String objectName, UpdateListener listener) {
        for (Registration r : listeners) {
            if (r.name.equals(objectName)) {
                r.listener = listener;
                return;
            }
        }

        listeners.add(new Registration(objectName, listener));
    }

    public synchronized static void unregister(String objectName) {
        // Iterates backwards so removing an entry does not skip the one after it; every entry with
        // the name is removed.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).name.equals(objectName))
                listeners.remove(i);
        }
    }

    public static void addFlag(UpdateFlag flag, int clientId) {
        for (ClientFlag f : flags) {
            if (f.flag == flag && f.clientId == clientId)
                return;
        }
        AppUtils.logMessage(null, "Add flag: " +flag);
        flags.add(new ClientFlag(flag, clientId));
    }

    /**
     * A clientId of -1 matches the flag for any client; for example, UPDATE_MAP with -1 is true if
     * any UPDATE_MAP entry is in the list.
     */
    public static boolean containsFlag(ArrayList<ClientFlag> flags, UpdateFlag flag, int clientId) {
        for (ClientFlag f : flags) {
            if (f.flag == flag && (f.clientId == clientId || clientId == -1)) {
                AppUtils.logMessage(null, "Do update view: flag " + flag + ", ClientId: " + clientId);
                return true;
            }
        }

        return false;
    }

    /**
     * Every listener receives the same list before it is cleared. UpdateListener.dispatch copies
     * new entries into its own pending list, so clearing here does not lose flags for listeners
     * that are not shown.
     */
    private static void dispatchPending() {
        if (flags.size() == 0)
            return;
        for (Registration r : listeners) {
            if (r.listener.dispatch(flags)) {
                AppUtils.logMessage(null, "dispatch flag:" + r.listener + " " + r.name);
                AppUtils.logMessage(null, "?Can update view:" + r.name);
            }
        }
        flags.clear();
    }

    private static SafeHandler<ViewUpdateDispatcher> handler = null;
    private static Thread pollThread = null;
    private static boolean running = true;
    /**
     * Each call creates a new handler and a new poll thread.
     */
    public static void startDispatcher() {
        handler = new SafeHandler<ViewUpdateDispatcher>(null, new SafeHandler.HandlerCallback<ViewUpdateDispatcher>() {
            @Override
            public void handleMessage(ViewUpdateDispatcher owner, Message msg) {
                ViewUpdateDispatcher.flush();
            }
        });

        running = true;
        pollThread = new Thread() {
            @Override
            public void run() {
                int prev = 0;
                // Dispatch once the flag count has stayed the same for one polling interval
                while (running) {
                    try {
                        Thread.sleep(300);
                        // Trace: a flag added before a tick gives size 1, so prev becomes 1. If
                        // the next tick, 300 ms later, still sees 1, the batch is sent and prev
                        // resets to 0. While flags keep arriving, the count changes on each tick
                        // and sending waits.
                        if (prev == flags.size() && flags.size() != 0) {
                            prev = 0;
                            handler.sendEmptyMessage(1);
                        } else {
                            prev = flags.size();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps going while running is true.
                        e.printStackTrace();
                    }
                }
            }
        };
        pollThread.start();
    }

    /**
     * Clears the loop condition; the thread exits after its current sleep and check finish.
     */
    public static void stopDispatcher() {
        running = false;
    }
}
