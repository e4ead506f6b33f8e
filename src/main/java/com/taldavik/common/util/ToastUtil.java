/*
 * Shows short toasts from any thread with the Context that AppContext holds, so
 * AppContext.setContext must run before the first call.
 */
package com.taldavik.common.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.taldavik.common.AppContext;

/**
 * Short toasts with the application Context; a call from another thread is posted to the main thread.
 */
public class ToastUtil {
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(int resId) {
        show(AppContext.getContext().getString(resId));
    }

    /**
     * On the main thread the toast shows at once; from any other thread the text is posted and
     * shown later.
     */
    public static void show(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
