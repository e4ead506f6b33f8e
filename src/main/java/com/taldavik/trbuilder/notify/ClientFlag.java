/*
 * Pairs an update flag with the id of the client it concerns, forming one queued entry.
 */
package com.taldavik.trbuilder.notify;

import com.taldavik.trbuilder.notify.ViewUpdateDispatcher.UpdateFlag;

public class ClientFlag {
    public final UpdateFlag flag;
    public final int clientId;

    public ClientFlag(UpdateFlag flag, int clientId) {
        this.flag = flag;
        this.clientId = clientId;
    }
}
