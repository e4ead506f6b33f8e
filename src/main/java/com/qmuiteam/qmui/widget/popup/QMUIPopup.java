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
    protected int mX = -1;//浮层的x坐标
    protected int mY = -1;//浮层的y坐标
    private int mPreferredDirection;//期望的方向
    private int mPopupLeftRightMinMargin = 0;//浮层与屏幕左右边缘的最小距离
    private int mPopupTopBottomMinMargin = 0;//浮层与屏幕上下边缘的最小距离
    private int mOffsetX = 0;//x方向的偏移
    private int mOffsetYWhenTop = 0;//显示在上方时y方向的偏移
    private int mOffsetYWhenBottom = 0;//显示在下方时y方向的偏移
    protected int mDirection;//实际使用的方向
    protected int mArrowCenter;//anchor的中心点相对屏幕的x坐标
    protected int mAnimStyle = 4;//动画样式，默认自动选择
    protected ImageView mArrowDown;//向下的箭头
    protected ImageView mArrowUp;//向上的箭头

    /**
     * mDirection starts equal to the requested direction until calculatePosition(anchor)
     * recalculates it.
     */
    public QMUIPopup(Context context, int direction){
        super(context);
        this.mPreferredDirection = direction;
        mDirection = this.mPreferredDirection;
    }

    public void setPositionOffsetYWhenBottom(int offsetBelow) {
        this.mOffsetYWhenBottom = offsetBelow;
    }

    /**
     * Only the requested direction changes here; mDirection is recalculated from it at the next
     * positioning.
     */
    public void setPreferredDirection(int direction) {
        this.mPreferredDirection = direction;
    }

    @Override
    protected Point onShowBegin(View contentView, View anchor) {
        // Order matters: calculatePosition() sets mArrowCenter, mX and mDirection; showArrow() then
        // uses them to place and show the arrow, and setAnimationStyle() uses mDirection to pick
        // the up or down animation.
        calculatePosition(anchor);
        showArrow();
        setAnimationStyle(mScreenSize.x, mArrowCenter);

        // mOffsetYWhenTop applies only above the anchor and mOffsetYWhenBottom only below;
        // direction 2 gets neither, while mOffsetX always applies.
        int offsetVertical = 0;
        if (mDirection == 0){
            offsetVertical = mOffsetYWhenTop;
        }else if (mDirection == 1){
            offsetVertical = mOffsetYWhenBottom;
        }
        return new Point(mX + mOffsetX, mY + offsetVertical);
    }

    @Override
    protected void onWindowSizeChange() {
    }

    /**
     * 计算出浮层的x,y坐标点
     * @param anchor 对齐的控件，为null时居中显示
     */
    private void calculatePosition(View anchor){
        if (anchor != null) {
            // show to bottom or top
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            mArrowCenter = location[0] + anchor.getWidth() / 2;

            // Example: mArrowCenter=100, mWindowWidth=300, mPopupLeftRightMinMargin=20 gives
            // 100-150 = -50, which is not above 20, so mX = 20.
            if (mArrowCenter < mScreenSize.x / 2) {
                //在anchor水平中心点的左侧（向右展开）
                if (mArrowCenter - mWindowWidth / 2 > mPopupLeftRightMinMargin) {
                    mX = mArrowCenter - mWindowWidth / 2;
                } else {
                    mX = mPopupLeftRightMinMargin;
                }
            } else {
                if (mArrowCenter + mWindowWidth / 2 < mScreenSize.x - mPopupLeftRightMinMargin) {
                    mX = mArrowCenter - mWindowWidth / 2;
                } else {
                    mX = mScreenSize.x - mPopupLeftRightMinMargin - mWindowWidth;
                }
            }

            // Reset to the requested direction each time so an earlier flip does not carry over.
            mDirection = mPreferredDirection;
            switch (mPreferredDirection){
                case 0:
                    mY = location[1] - mWindowHeight;
                    // Not enough room above, so the popup goes below the anchor and the up arrow
                    // shows.
                    if (mY < mPopupTopBottomMinMargin) {
                        mY = location[1] + anchor.getHeight();
                        mDirection = 1;
                    }
                    break;
                case 1:
                    mY = location[1] + anchor.getHeight();
                    // If the bottom edge below the anchor passes
                    // mScreenSize.y - mPopupTopBottomMinMargin, the popup flips above.
                    if (mY + mWindowHeight > mScreenSize.y - mPopupTopBottomMinMargin) {
                        mY = location[1] - mWindowHeight;
                        mDirection = 0;
                    }
                    break;
                case 2:
                    mY = location[1];
                    break;
                // An unknown direction leaves mY at its previous value, -1 before the first call.
                default:
                    break;
            }
        }else{
            //没有对齐的控件，需要居中, 并且没有arrow
            mX = (mScreenSize.x - mWindowWidth) / 2;
            mY = (mScreenSize.y - mWindowHeight) / 2;
            // Direction 2 hides both arrows in showArrow().
            mDirection = 2;
        }
    }

    private void setAnimationStyle(int width, int anchorCenterX) {
        // Shifted left by half the up arrow's width before the position tests.
        if (mArrowUp != null){
            anchorCenterX = anchorCenterX - mArrowUp.getMeasuredWidth()/2;
        }

        boolean isTop = mDirection == 0;
        switch (mAnimStyle) {
            case 1:
                mWindow.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Left
                        : R.style.QMUI_Animation_PopDownMenu_Left);
                break;

            case 2:
                mWindow.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Right
                        : R.style.QMUI_Animation_PopDownMenu_Right);
                break;

            case 3:
                mWindow.setAnimationStyle(isTop
                        ? R.style.QMUI_Animation_PopUpMenu_Center
                        : R.style.QMUI_Animation_PopDownMenu_Center);
                break;

            case 4:
                // Example with width 1080: up to 270 picks left, 271 to 809 centre, 810 and above
                // right.
                if (anchorCenterX <= width / 4) {
                    mWindow.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Left
                            : R.style.QMUI_Animation_PopDownMenu_Left);
                } else if (anchorCenterX > width / 4
                        && anchorCenterX < width / 4 * 3) {
                    mWindow.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Center
                            : R.style.QMUI_Animation_PopDownMenu_Center);
                } else {
                    mWindow.setAnimationStyle(isTop
                            ? R.style.QMUI_Animation_PopUpMenu_Right
                            : R.style.QMUI_Animation_PopDownMenu_Right);
                }
                break;
        }
    }

    private void showArrow(){
        View arrow = null;
        switch (mDirection){
            case 2:
                setViewVisibility(mArrowDown, false);
                setViewVisibility(mArrowUp, false);
                break;
            case 0:
                setViewVisibility(mArrowDown, true);
                setViewVisibility(mArrowUp, false);
                arrow = mArrowDown;
                break;
            case 1:
                setViewVisibility(mArrowUp, true);
                setViewVisibility(mArrowDown, false);
                arrow = mArrowUp;
                break;
        }

        if(arrow != null){
            // Example: mArrowCenter=500, mX=350, arrow 40 gives leftMargin 130, which puts the
            // arrow's centre under the anchor's centre. The cast needs the parent to supply margin
            // params.
            int arrowSize = mArrowUp.getMeasuredWidth();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            layoutParams.leftMargin = mArrowCenter - mX - arrowSize/2 ;
        }
    }

    public void setAnimStyle(int animStyle) {
        this.mAnimStyle = animStyle;
    }

    @Override
    public void setContentView(View contentView){
        FrameLayout layout = (FrameLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.qmui_popup_layout, null, false);
        // If the layout lacks these ids, the arrows stay null and setViewVisibility(View, boolean)
        // skips them.
        mArrowDown = (ImageView) layout.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) layout.findViewById(R.id.arrow_up);
        FrameLayout box = (FrameLayout) layout.findViewById(R.id.box);
        box.addView(contentView);
        super.setContentView(layout);
    }

    private void setViewVisibility(View arrow, boolean visible){
        if(arrow != null){
            // INVISIBLE keeps the hidden arrow's space in the layout, unlike GONE.
            arrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
