package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qmuiteam.qmui.R;

/**
 * 带箭头的浮层。
 * 方向：0 显示在anchor上方，1 显示在anchor下方，2 无箭头；
 * 动画：1 从左侧展开，2 从右侧展开，3 从中间展开，4 根据anchor位置自动选择
 */
public class QMUIPopup extends QMUIBasePopup{
    protected int m = -1;//浮层的x坐标
    protected int n = -1;//浮层的y坐标
    private int r;//期望的方向
    private int p = 0;//浮层与屏幕左右边缘的最小距离
    private int q = 0;//浮层与屏幕上下边缘的最小距离
    private int s = 0;//x方向的偏移
    private int t = 0;//显示在上方时y方向的偏移
    private int u = 0;//显示在下方时y方向的偏移
    protected int l;//实际使用的方向
    protected int o;//anchor的中心点相对屏幕的x坐标
    protected int k = 4;//动画样式，默认自动选择
    protected ImageView j;//向下的箭头
    protected ImageView i;//向上的箭头

    /**
     * l starts equal to the requested direction until c(anchor) recalculates it.
     */
    public QMUIPopup(Context context, int direction){
        super(context);
        this.r = direction;
        l = this.r;
    }

    public void a(int offsetBelow) {
        this.u = offsetBelow;
    }

    /**
     * Only the requested direction changes here; l is recalculated from it at the next
     * positioning.
     */
    public void b(int direction) {
        this.r = direction;
    }

    @Override
    protected Point b(View contentView, View anchor) {
        // Order matters: c() sets o, m and l; i() then uses them to place and show the arrow, and
        // a() uses l to pick the up or down animation.
        c(anchor);
        i();
        a(f_2.x, o);

        // t applies only above the anchor and u only below; direction 2 gets neither, while s
        // always applies.
        int offsetVertical = 0;
        if (l == 0){
            offsetVertical = t;
        }else if (l == 1){
            offsetVertical = u;
        }
        return new Point(m + s, n + offsetVertical);
    }

    @Override
    protected void g() {
    }

    /**
     * 计算出浮层的x,y坐标点
     * @param anchor 对齐的控件，为null时居中显示
     */
    private void c(View anchor){
        if (anchor != null) {
            // show to bottom or top
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            o = location[0] + anchor.getWidth() / 2;

            // Example: o=100, h=300, p=20 gives 100-150 = -50, which is not above 20, so m = 20.
            if (o < f_2.x / 2) {
                //在anchor水平中心点的左侧（向右展开）
                if (o - h / 2 > p) {
                    m = o - h / 2;
                } else {
                    m = p;
                }
            } else {
                if (o + h / 2 < f_2.x - p) {
                    m = o - h / 2;
                } else {
                    m = f_2.x - p - h;
                }
            }

            // Reset to the requested direction each time so an earlier flip does not carry over.
            l = r;
            switch (r){
                case 0:
                    n = location[1] - g;
                    // Not enough room above, so the popup goes below the anchor and the up arrow
                    // shows.
                    if (n < q) {
                        n = location[1] + anchor.getHeight();
                        l = 1;
                    }
                    break;
                case 1:
                    n = location[1] + anchor.getHeight();
                    // If the bottom edge below the anchor passes f_2.y - q, the popup flips above.
                    if (n + g > f_2.y - q) {
                        n = location[1] - g;
                        l = 0;
                    }
                    break;
                case 2:
                    n = location[1];
                    break;
                // An unknown direction leaves n at its previous value, -1 before the first call.
                default:
                    break;
            }
        }else{
            //没有对齐的控件，需要居中, 并且没有arrow
            m = (f_2.x - h) / 2;
            n = (f_2.y - g) / 2;
            // Direction 2 hides both arrows in i().
            l = 2;
        }
    }

    private void a(int width, int anchorCenterX) {
        // Shifted left by half the up arrow's width before the position tests.
        if (i != null){
            anchorCenterX = anchorCenterX - i.getMeasuredWidth()/2;
        }

        boolean isTop = l == 0;
        switch (k) {
            case 1:
                b.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Left
                        : R.style.QMUI_Animation_PopDownMenu_Left);
                break;

            case 2:
                b.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Right
                        : R.style.QMUI_Animation_PopDownMenu_Right);
                break;

            case 3:
                b.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Center
                        : R.style.QMUI_Animation_PopDownMenu_Center);
                break;

            case 4:
                // Example with width 1080: up to 270 picks left, 271 to 809 centre, 810 and above
                // right.
                if (anchorCenterX <= width / 4) {
                    b.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Left
                            : R.style.QMUI_Animation_PopDownMenu_Left);
                } else if (anchorCenterX > width / 4
                        && anchorCenterX < width / 4 * 3) {
                    b.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Center
                            : R.style.QMUI_Animation_PopDownMenu_Center);
                } else {
                    b.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Right
                            : R.style.QMUI_Animation_PopDownMenu_Right);
                }
                break;
        }
    }

    private void i(){
        View arrow = null;
        switch (l){
            case 2:
                a(j, false);
                a(i, false);
                break;
            case 0:
                a(j, true);
                a(i, false);
                arrow = j;
                break;
            case 1:
                a(i, true);
                a(j, false);
                arrow = i;
                break;
        }

        if(arrow != null){
            // Example: o=500, m=350, arrow 40 gives leftMargin 130, which puts the arrow's centre
            // under the anchor's centre. The cast needs the parent to supply margin params.
            int arrowSize = i.getMeasuredWidth();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            layoutParams.leftMargin = o - m - arrowSize/2 ;
        }
    }

    public void c(int animStyle) {
        this.k = animStyle;
    }

    @Override
    public void b(View contentView){
        FrameLayout layout = (FrameLayout) LayoutInflater.from(a)
                .inflate(R.layout.qmui_popup_layout, null, false);
        // If the layout lacks these ids, the arrows stay null and a(View, boolean) skips them.
        j = (ImageView) layout.findViewById(R.id.arrow_down);
        i = (ImageView) layout.findViewById(R.id.arrow_up);
        FrameLayout box = (FrameLayout) layout.findViewById(R.id.box);
        box.addView(contentView);
        super.b(layout);
    }

    private void a(View arrow, boolean visible){
        if(arrow != null){
            // INVISIBLE keeps the hidden arrow's space in the layout, unlike GONE.
            arrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
