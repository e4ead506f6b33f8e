package com.taldavik.trbuilder.activity_base;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.datahandler.VillageData;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity include village resources
 */
public abstract class ResourceHandleActivity extends ViewPagerActivity {

    /**
     * Created in onResume and cancelled in onPause, so it is non-null only while the activity is
     * resumed.
     */
    protected Timer timer;
    protected VillageData village = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleUpdate(ArrayList<ClientFlag> clientFlags) {
        // With no village, this returns before super.handleUpdate, so the title bar's log and
        // village-list updates are skipped too.
        if(village == null){
            return;
        }
        if(ViewUpdateDispatcher.containsFlag(clientFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_RESOURCE,
                village.getVillageId())) {
            refreshResources();
        }
        super.handleUpdate(clientFlags);
    }

    protected void refreshResources(){
        if (village == null){
            return;
        }

        // Shows the name with its coordinates, e.g. "Home(12,-7)". Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale.
        setVillageName(String.format(Locale.ENGLISH, "%s(%d,%d)", village.name, village.x, village.y));

        setBarValue(R.id.TextView_Wood_Storage, village.resInfo.storage.l1,
                village.resInfo.maxStorage.l1);
        setBarValue(R.id.TextView_Clay_Storage, village.resInfo.storage.l2,
                village.resInfo.maxStorage.l2);
        setBarValue(R.id.TextView_Iron_Storage, village.resInfo.storage.l3,
                village.resInfo.maxStorage.l3);
        setBarValue(R.id.TextView_Crop_Storage, village.resInfo.storage.l4,
                village.resInfo.maxStorage.l4);

        ((TextView) findViewById(R.id.TextView_Wood_Production)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.production.l1));
        ((TextView) findViewById(R.id.TextView_Clay_Production)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.production.l2));
        ((TextView) findViewById(R.id.TextView_Iron_Production)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.production.l3));
        ((TextView) findViewById(R.id.TextView_Crop_Production)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.production.l4));
        ((TextView) findViewById(R.id.TextView_Crop_Free)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.production.l5));
        ((TextView) findViewById(R.id.TextView_Warehouse)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.maxStorage.l1));
        ((TextView) findViewById(R.id.TextView_Granary)).setText(String.format(Locale.ENGLISH,
                "%d", village.resInfo.maxStorage.l4));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled Timer cannot be scheduled again, so each resume creates a new one. The first
        // run comes after 1000 ms, then every 1000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so view updates are posted to the UI
                // thread.
                ResourceHandleActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshResources();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is nulled so the next onResume starts a fresh one.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
}
