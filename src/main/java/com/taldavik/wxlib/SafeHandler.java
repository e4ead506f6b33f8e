package com.taldavik.wxlib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly and hands each message with the owner to its
 * callback. A handler made without an owner hands on every message with a null owner; one whose
 * owner has been collected drops its messages.
 */
public class SafeHandler<T> extends Handler {
    public interface HandlerCallback<T> {
        void handleMessage(T owner, Message message);
    }

    private final WeakReference<T> ownerRef;
    private final boolean hasOwner;
    private final HandlerCallback<T> callback;

    public SafeHandler(T owner, HandlerCallback<T> callback) {
        super(Looper.getMainLooper());
        this.ownerRef = new WeakReference<>(owner);
        this.hasOwner = owner != null;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        T owner = ownerRef.get();
        if (hasOwner && owner == null)
            return;
        callback.handleMessage(owner, msg);
    }
}
