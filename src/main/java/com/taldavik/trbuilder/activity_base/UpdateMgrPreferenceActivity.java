/*
 * Gives a PreferenceActivity the same update wiring as UpdateMgrActivity. The listener is
 * registered under the class name in onCreate, passes flag batches to onDataChanged, is marked
 * shown only while resumed, and is unregistered in onDestroy. Unlike that class, it sets no
 * screen-on flag, holds no wake lock and sends no analytics report.
 */
package com.taldavik.trbuilder.activity_base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.UpdateListener;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;

public abstract class UpdateMgrPreferenceActivity  extends PreferenceActivity {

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
        ViewUpdateDispatcher.register(this.getClass().toString(), updateListener);
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        ViewUpdateDispatcher.unregister(this.getClass().toString());
        super.onDestroy();
    }

    

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onPause() {
        // The listener is marked not shown before super.onPause, and shown again in onResume
        // before super.onResume, so its state changes first in both directions.
        updateListener.setShown(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        updateListener.setShown(true);
        super.onResume();
    }

    /**
     * Override class should implement this method
     */
    protected abstract void onDataChanged(ArrayList<ClientFlag> clientFlags);

}
