/*
 * Spinner listing an account's villages as name(x,y): the first selectVillage call binds a
 * controller and installs the adapter, which copies the village list and refreshes that copy on
 * notifyDataSetChanged; selectVillage then selects the position whose village id matches.
 */
package com.taldavik.trbuilder.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.spinner.NiceSpinner;
import com.taldavik.spinner.SpinnerAdapterBase;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.ArrayList;
import java.util.Locale;

public class VillageSpinner extends NiceSpinner {
    public VillageSpinner(Context context) {
        super(context);
    }

    public VillageSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public VillageSpinner(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Set once, by the first selectVillage call; the adapter reads its villages from it.
     */
    private AccountController controller = null;

    public void selectVillage(AccountController controller, int villageId) {
        if(this.controller == null) {
            this.controller = controller;
            setAdapter(new VillageSpinnerAdapter());
        }

        // An id of 0 selects nothing, though the adapter is still installed on the first call.
        if(villageId == 0)
            return;

        // Only searched when getCount() is above 1; an id not in the list leaves the selection
        // unchanged.
        if(getCount() > 1) {
            int i;
            for(i = 0;i < controller.getAccountData().villages.size();i++)
            {
                if(controller.getAccountData().villages.get(i).getVillageId() == villageId)
                    break;
            }

            if(i < controller.getAccountData().villages.size())
                setSelection(i);
        }
    }
    /**
     * Shows a copy of the villages, so changes to the account's list appear only after
     * notifyDataSetChanged.
     */
    public class VillageSpinnerAdapter extends SpinnerAdapterBase {
        final ArrayList<VillageData> villages = new ArrayList<>();

        VillageSpinnerAdapter()
        {
            if(controller != null)
                villages.addAll(controller.getAccountData().villages);
        }

        @Override
        public int getCount() {
            return villages.size();
        }

        @Override
        public Object getItem(int i) {
            return villages.get(i);
        }

        /**
         * Item ids are village ids, not positions.
         */
        @Override
        public long getItemId(int i) {
            return villages.get(i).getVillageId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a passed-in row and only inflates a new one when none is given.
            if (view == null)
                view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.item_spinner_villagelist, viewGroup, false);
            TextView textview = view
                    .findViewById(R.id.TextView01);
            VillageData vd = villages.get(i);
            // Locale.ENGLISH keeps ASCII digits; a village A at (3,-5) shows as A(3,-5).
            textview.setText(String.format(Locale.ENGLISH, "%s(%d,%d)", vd.name, vd.x, vd.y));
            return view;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Recopies the controller's villages before the base notifies observers, so they see
            // the new list.
            villages.clear();
            if(controller != null)
                villages.addAll(controller.getAccountData().villages);
            super.notifyDataSetChanged();
        }

        @Override
        public String getItemText(int position) {
            // Positions past the end give an empty string instead of throwing.
            if(position >= villages.size())
                return "";
            VillageData vd = villages.get(position);
            return String.format(Locale.ENGLISH, "%s(%d,%d)", vd.name, vd.x, vd.y);
        }
    }
}
