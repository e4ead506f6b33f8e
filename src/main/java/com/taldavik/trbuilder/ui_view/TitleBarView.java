/*
 * Builds the shared title bar from a layout with return, log, settings, refresh and village
 * controls and a title text. The constructor wires each button: return finishes the host activity,
 * settings opens SettingActivity, log opens a LogPopup dropdown and refresh runs the caller's
 * listener. setFields then shows or hides each part from a bit mask. setTitle and refreshLog work
 * on the title text and the popup.
 */
package com.taldavik.trbuilder.ui_view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.activity.SettingActivity;

public class TitleBarView extends LinearLayout {

    private RelativeLayout returnButton;
    private RelativeLayout refreshButton;
    private LinearLayout villageLayout;
    private RelativeLayout settingButton;
    private RelativeLayout logButton;
    private TextView titleText;

    private ImageView returnIcon;
    private ImageView logIcon;
    private ImageView settingIcon;
    /**
     * Created once and reused for every log button press, so getLogView and refreshLog reach the
     * same popup.
     */
    private LogPopup logView;

    public TitleBarView(final Activity activity, OnClickListener refreshListener) {
        super(activity);

        View view = inflate(activity, R.layout.layout_title, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        logView = new LogPopup(getContext());

        logButton = (RelativeLayout) findViewById(R.id.RelativeLayout_Title_Log);
        logButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored under the log button, then its contents are reloaded.
                logView.showAsDropDown(findViewById(R.id.RelativeLayout_Title_Log));
                logView.refreshLog();
            }
        });

        settingButton = (RelativeLayout) findViewById(R.id.RelativeLayout_Title_Setting);
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, SettingActivity.class));
            }
        });

        returnButton = (RelativeLayout) findViewById(R.id.RelativeLayout_Title_Return);
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        villageLayout = (LinearLayout) findViewById(R.id.Layout_Village);
        // The village area starts invisible but keeps its space until setFields decides. setFields
        // sets it to VISIBLE or GONE.
        villageLayout.setVisibility(View.INVISIBLE);

        titleText = (TextView) findViewById(R.id.TextView_Title);
        // The title stays hidden until bit 0x20 is passed to setFields.
        titleText.setVisibility(View.GONE);

        refreshButton = (RelativeLayout) findViewById(R.id.RelativeLayout_Title_Refresh);
        // The refresh action comes from the caller, so each screen decides what refreshing means.
        refreshButton.setOnClickListener(refreshListener);

        returnIcon = (ImageView) findViewById(R.id.ImageView_Returen_Div);
        logIcon = (ImageView) findViewById(R.id.ImageView_Log_Div);
        settingIcon = (ImageView) findViewById(R.id.ImageView_Setting_Div);
    }

    // each bit of fieldFlag shows one part of the title bar
    public void setFields(int fieldFlag) {
        // Bits: 1 return button and icon, 2 log button and icon, 4 village area, 8 settings button
        // and icon, 0x10 refresh, 0x20 title. Any part whose bit is clear is GONE, e.g. 0x21 shows
        // only the return controls and the title.
        logButton.setVisibility((fieldFlag & 2) == 2 ? View.VISIBLE
                : View.GONE);
        logIcon.setVisibility((fieldFlag & 2) == 2 ? View.VISIBLE
                : View.GONE);
        settingButton.setVisibility((fieldFlag & 8) == 8 ? View.VISIBLE
                : View.GONE);
        returnButton.setVisibility((fieldFlag & 1) == 1 ? View.VISIBLE
                : View.GONE);
        returnIcon.setVisibility((fieldFlag & 1) == 1 ? View.VISIBLE
                : View.GONE);
        villageLayout.setVisibility((fieldFlag & 4) == 4 ? View.VISIBLE
                : View.GONE);
        refreshButton.setVisibility((fieldFlag & 0x10) == 0x10 ? View.VISIBLE
                : View.GONE);
        settingIcon.setVisibility((fieldFlag & 8) == 8 ? View.VISIBLE
                : View.GONE);

        titleText.setVisibility((fieldFlag & 0x20) == 0x20 ? View.VISIBLE
                : View.GONE);
    }

    public void setTitle(int stringId) {
        titleText.setText(stringId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void refreshLog() {
        logView.refreshLog();
    }

    public LogPopup getLogView() {
        return logView;
    }

}
