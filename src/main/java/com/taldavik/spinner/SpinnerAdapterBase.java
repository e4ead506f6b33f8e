package com.taldavik.spinner;

import android.widget.BaseAdapter;

/**
 * The adapter of a NiceSpinner: its rows drop down, and getItemText is what the spinner shows for
 * the selected item.
 */
public abstract class SpinnerAdapterBase extends BaseAdapter {
    public abstract String getItemText(int position);
}
