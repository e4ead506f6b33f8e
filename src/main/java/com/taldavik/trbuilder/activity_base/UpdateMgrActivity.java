/*
 * Base for activities that receive dispatched data updates. onCreate registers a listener with
 * ViewUpdateDispatcher under the runtime class name, the listener hands each batch of flags to the
 * subclass's onDataChanged, and onDestroy unregisters under the same name. The listener is marked
 * shown between onResume and onPause. The window keeps the screen on, and a wake lock is held from
 * onStart to onStop.
 */
package com.taldavik.trbuilder.activity_base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.UpdateListener;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AnalyticsTracker;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

public abstract class UpdateMgrActivity extends AppCompatActivity{

    private AppManager dataManager = null;
    private final UpdateListener updateListener = new UpdateListener() {
        @Override
        public void onUpdate(ArrayList<ClientFlag> clientFlags) {
            onDataChanged(clientFlags);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dataManager = AppManager.getInstance();
        // The key is the concrete subclass name, so onDestroy computes the identical string to
        // remove this registration.
        ViewUpdateDispatcher.register(this.getClass().toString(), updateListener);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ViewUpdateDispatcher.unregister(this.getClass().toString());
        super.onDestroy();
    }

    

    @Override
    protected void onStart() {
        AnalyticsTracker.reportOpenActivity(this);
        // Acquired here and released in onStop, so the two calls pair once per start and stop
        // cycle.
        AppUtils.acquireWakeLock();
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppUtils.releaseWakeLock();
        super.onStop();
    }

    @Override
    protected void onPause() {
        updateListener.setShown(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        updateListener.setShown(true);
        super.onResume();
    }

    /**
     * Handle updates dispatched by ViewUpdateDispatcher
     */
    protected abstract void onDataChanged(ArrayList<ClientFlag> clientFlags);
}
