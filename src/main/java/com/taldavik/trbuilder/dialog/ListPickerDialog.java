/*
 * Shows a wheel of strings and, when the user confirms, reports the chosen position and string to
 * an ItemSelectListener. The wheel's change listener keeps selectedIndex current, starting from 0.
 * The confirm handler checks that index against the live list before calling back, then cancels
 * the dialog.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.command_ui.CustMarketCmd;
import com.taldavik.trbuilder.extension.DialogWrapper;
import com.taldavik.wheel.ArrayWheelAdapter;
import com.taldavik.wheel.OnWheelChangedListener;
import com.taldavik.wheel.WheelView;

import java.util.ArrayList;

/**
 * 通用的列表弹出框
 *
 */
public class ListPickerDialog {
    private DialogWrapper dialog = null;
    CustMarketCmd marketCmd = null;

    public interface ItemSelectListener {
        void onItemSelected(int index, String item);
    }

    private ItemSelectListener itemSelectListener = null;
    private ArrayList<String> items = null;
    private Context context = null;
    private int selectedIndex = 0;

    public ListPickerDialog(Context context, int titleResId, int promptResId, ArrayList<String> items, ItemSelectListener listener) {
        this.items = items;
        this.context = context;
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        builder.setTitle(context.getResources().getString(titleResId));
        View v = View.inflate(context, R.layout.layout_common_list, null);
        ((TextView) v.findViewById(R.id.TextView_Prompt)).setText(promptResId);
        builder.setContentView(v);
        this.itemSelectListener = listener;
        WheelView wheel = (WheelView) v.findViewById(R.id.WheelView_CmdList);
        // The wheel shows the array made by toArray, while confirm reads from the stored list.
        // That is why confirm checks the index against the list's current size.
        wheel.setAdapter(new ArrayWheelAdapter<>(this.items.toArray()));
        wheel.setVisibleItems(7);
        wheel.addChangedListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }

        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty list or an index past the end calls no listener, and the dialog closes
                // either way. Example: with 3 items and index 3, nothing is reported.
                if (ListPickerDialog.this.items.size() > 0
                        && selectedIndex < ListPickerDialog.this.items.size()) {
                    itemSelectListener.onItemSelected(selectedIndex, ListPickerDialog.this.items.get(selectedIndex));
                }
                dialog.cancel();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
