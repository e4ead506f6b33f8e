package com.taldavik.wxlib;

import android.app.Activity;
import android.os.Bundle;

/**
 * An Activity shown as a dialog window without a title bar.
 */
public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
    }
}
