/*
 * Keeps the selected village's resource panel up to date in an activity that has a title bar and a
 * pager. refreshResources writes the village name, stock, capacity and production into fixed text
 * views. It runs when a dispatched update carries UPDATE_RESOURCE for that village, and once a
 * second from a timer while the activity is resumed. selectedVillage is the shared state, and
 * while it is null every refresh does nothing.
 */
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
     * Created in onResume, then cancelled and cleared in onPause; a cancelled Timer cannot
     * schedule again, so each resume builds a new one.
     */
    protected Timer timer;
    protected VillageData selectedVillage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDataChanged(ArrayList<ClientFlag> clientFlags) {
        // With no village, this returns before super.onDataChanged, so the title bar's log and
        // village-list updates are skipped too.
        if(selectedVillage == null){
            return;
        }
        // The flag is matched against this village's id, so resource updates for other villages do
        // not redraw the panel.
        if(ViewUpdateDispatcher.containsFlag(clientFlags, ViewUpdateDispatcher.UpdateFlag.UPDATE_RESOURCE,
                selectedVillage.getVillageId())) {
            refreshResources();
        }
        super.onDataChanged(clientFlags);
    }

    protected void refreshResources(){
        if (selectedVillage == null){
            return;
        }

        // A village named Alpha at x 12, y -5 shows as "Alpha(12,-5)"; Locale.ENGLISH keeps the
        // digits and sign in ASCII whatever the device locale.
        setVillageName(String.format(Locale.ENGLISH, "%s(%d,%d)", selectedVillage.name, selectedVillage.x, selectedVillage.y));

        // setBarValue colours each bar's text red in proportion to stock over capacity: 400 of 800
        // wood gives red 127, and a full store gives 255.
        setBarValue(R.id.TextView_Wood_Storage, selectedVillage.resInfo.storage.l1,
                selectedVillage.resInfo.maxStorage.l1);
        setBarValue(R.id.TextView_Clay_Storage, selectedVillage.resInfo.storage.l2,
                selectedVillage.resInfo.maxStorage.l2);
        setBarValue(R.id.TextView_Iron_Storage, selectedVillage.resInfo.storage.l3,
                selectedVillage.resInfo.maxStorage.l3);
        setBarValue(R.id.TextView_Crop_Storage, selectedVillage.resInfo.storage.l4,
                selectedVillage.resInfo.maxStorage.l4);

        ((TextView) findViewById(R.id.TextView_Wood_Production)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.production.l1));
        ((TextView) findViewById(R.id.TextView_Clay_Production)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.production.l2));
        ((TextView) findViewById(R.id.TextView_Iron_Production)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.production.l3));
        ((TextView) findViewById(R.id.TextView_Crop_Production)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.production.l4));
        ((TextView) findViewById(R.id.TextView_Crop_Free)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.production.l5));
        ((TextView) findViewById(R.id.TextView_Warehouse)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.maxStorage.l1));
        ((TextView) findViewById(R.id.TextView_Granary)).setText(String.format(Locale.ENGLISH,
                "%d", selectedVillage.resInfo.maxStorage.l4));
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer();
        // Fires first after one second and then every second on the Timer's own background thread;
        // the work is posted to the UI thread because views may only be touched there.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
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
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
}
