package com.taldavik.trbuilder.notify;

import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

/**
 * Collects incoming flags in @pending and passes them to onUpdate while the notifier is shown;
 * otherwise they are kept until it is shown again.
 *
 */
public abstract class UpdateListener {
    private boolean shown = false;

    /**
     * A pending flag is a flag that has not been passed to onUpdate yet.
     *
     */
    private final ArrayList<ClientFlag> pending = new ArrayList<ClientFlag>();

    /**
     * Returns true only if onUpdate ran. A hidden listener keeps the flags until it is shown.
     */
    public boolean dispatch(ArrayList<ClientFlag> flags) {
        addPending(flags);

        if (shown) {
            onUpdate(pending);
            pending.clear();
            return true;
        }

        return false;
    }

    private void addPending(ArrayList<ClientFlag> flags) {
        boolean found;
        for (ClientFlag flag : flags) {
            found = false;
            for (ClientFlag pendingFlag : pending) {
                // A flag and client pair already pending is kept once.
                if (pendingFlag.flag == flag.flag && pendingFlag.clientId == flag.clientId) {
                    found = true;
                }
            }

            if (!found) {
                pending.add(flag);
            }
        }
    }

    public void setShown(boolean shown) {
        // Pending flags are delivered before the state changes, so even setShown(false) passes
        // them to onUpdate.
        if (pending.size() != 0) {
            onUpdate(pending);
            pending.clear();
        }
        this.shown = shown;

        AppUtils.logMessage(null, "dispatch flag:" + this + " is show " + shown);
    }

    public abstract void onUpdate(ArrayList<ClientFlag> flags);
}
