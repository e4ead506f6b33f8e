// Stand-in for QMUI_Android's QMUIWrapContentListView (com.qmuiteam:qmui), not the real library:
// a ListView as tall as its items, up to a maximum height.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.widget.ListView;

public class QMUIWrapContentListView extends ListView {
    private final int maxHeight;

    public QMUIWrapContentListView(Context context, int maxHeight) {
        super(context);
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
