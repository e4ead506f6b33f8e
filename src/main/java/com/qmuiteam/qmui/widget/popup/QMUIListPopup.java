package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.qmuiteam.qmui.widget.QMUIWrapContentListView;

/**
 * 整个listView皆是adapter填充而成(所以需要一开始就传入adapter)
 * 若不了解，请参考Android系统的{@link android.widget.ListPopupWindow}
 */
public class QMUIListPopup extends QMUIPopup {

    /**
     * Kept from construction; every list that create() builds gets this same adapter.
     */
    private BaseAdapter mAdapter;

    public QMUIListPopup(Context context, int direction, BaseAdapter adapter) {
        super(context, direction);
        this.mAdapter = adapter;
    }

    /**
     * 创建listView并设为浮层内容，指定宽度和高度，
     * listView由{@link QMUIWrapContentListView}实现
     */
    public void create(int width, int height, AdapterView.OnItemClickListener onItemClickListener) {
        // Each call builds a new list and passes it to setContentView(), which in QMUIPopup wraps
        // it in the arrow layout.
        QMUIWrapContentListView listView = new QMUIWrapContentListView(
                mContext, height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        listView.setLayoutParams(layoutParams);
        listView.setAdapter(mAdapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(onItemClickListener);
        // A null divider removes the separators between items.
        listView.setDivider(null);
        setContentView(listView);
    }
}
