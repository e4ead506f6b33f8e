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
    protected Context a;
    protected PopupWindow b;
    /** the screen size */
    protected Point f_2 = new Point();
    /** the measured height of the popup */
    protected int g;
    /** the measured width of the popup */
    protected int h;
    private View root;

    public QMUIBasePopup(Context context) {
        a = context;
        b = new PopupWindow(context);
    }

    /** Sets the view the popup shows. */
    public void b(View contentView) {
        root = contentView;
        b.setContentView(contentView);
    }

    /** Where the popup goes for that anchor, in screen coordinates. */
    protected abstract Point b(View contentView, View anchor);

    /** Called after the popup has been shown. */
    protected abstract void g();

    /** Shows the popup at the anchor. */
    public final void a(View anchor) {
        b.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        b.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        b.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        b.setTouchable(true);
        b.setFocusable(true);
        b.setOutsideTouchable(true);
        ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(f_2);
        root.measure(View.MeasureSpec.makeMeasureSpec(f_2.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(f_2.y, View.MeasureSpec.AT_MOST));
        h = root.getMeasuredWidth();
        g = root.getMeasuredHeight();
        Point point = b(root, anchor);
        b.showAtLocation(anchor, Gravity.NO_GRAVITY, point.x, point.y);
        g();
    }

    public boolean e() {
        return b.isShowing();
    }

    public void f() {
        b.dismiss();
    }
}
