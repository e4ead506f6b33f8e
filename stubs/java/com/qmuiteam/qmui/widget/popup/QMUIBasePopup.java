// Stand-in for QMUI_Android's base popup QMUIBasePopup (com.qmuiteam:qmui), not the real library:
// a PopupWindow around a content view that a subclass places at an anchor. Written from what its
// subclass QMUIPopup calls.
package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class QMUIBasePopup {
    protected Context mContext;
    protected PopupWindow mWindow;
    /** the screen size */
    protected Point mScreenSize = new Point();
    /** the measured height of the popup */
    protected int mWindowHeight;
    /** the measured width of the popup */
    protected int mWindowWidth;
    private View root;

    public QMUIBasePopup(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
    }

    /** Sets the view the popup shows. */
    public void setContentView(View contentView) {
        root = contentView;
        mWindow.setContentView(contentView);
    }

    /** Where the popup goes for that anchor, in screen coordinates. */
    protected abstract Point onShowBegin(View contentView, View anchor);

    /** Called after the popup has been shown, its window sized. */
    protected abstract void onWindowSizeChange();

    /** Shows the popup at the anchor. */
    public final void show(View anchor) {
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(mScreenSize);
        root.measure(View.MeasureSpec.makeMeasureSpec(mScreenSize.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mScreenSize.y, View.MeasureSpec.AT_MOST));
        mWindowWidth = root.getMeasuredWidth();
        mWindowHeight = root.getMeasuredHeight();
        Point point = onShowBegin(root, anchor);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, point.x, point.y);
        onWindowSizeChange();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
