/*
 * Shows a row of tappable action cells in a popup window beside an anchor view. The constructor
 * inflates the layout once, finds the arrow and the tracks container, and loads the rail
 * animation. addAction() collects items, and show() then configures the window, measures the
 * content, and picks a position above or below the anchor. It then chooses an animation style,
 * rebuilds the cells from the collected actions, shows the window and animates the tracks. Actions
 * must be added before show(), because cells are only built there.
 */
package com.taldavik.quickaction;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldavik.tbot.R;

import java.util.ArrayList;

/**
 * ActionItem的包装容器。一个快速动作栏。
 * 设置动画样式请使用 {@link #setAnimStyle(int)} ，默认根据锚点位置自动选择动画：
 * 1 从左侧展开，2 从右侧展开，3 从中间展开，4 自动选择
 */
public class QuickActionBar extends PopupWindow {
    private View anchor;
    private LayoutInflater inflater;
    private ViewGroup tracks;
    private ImageView arrowUp;
    private Animation railAnimation;
    private WindowManager windowManager;
    private boolean animate;
    private ArrayList<ActionItem> actions;
    private View contentView;
    private int animStyle;

    private Drawable background = null;
    
    public QuickActionBar(View anchor) {
        super(anchor);
        this.anchor = anchor;
        
        Context context=anchor.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        actions = new ArrayList<ActionItem>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflated once; every show() reuses this view and refills tracks with cells.
        contentView = inflater.inflate(R.layout.action_quickbar,null);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
		setContentView(contentView);
		//初始化动画，轨道盒子动画  
	    railAnimation = AnimationUtils.loadAnimation(context,R.anim.rail);
	    railAnimation.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
			    //先超过1（最高1.2）再回落到约1.0，产生回弹效果
				t = t * 1.55f - 1.1f;
		        // Worked values: t=0 gives -0.01 and t=1 gives 0.9975. The peak of 1.2 falls near
		        // t=0.71, where t*1.55 equals 1.1.
		        return 1.2f - t * t;
			}
        });
        tracks = (ViewGroup) contentView.findViewById(R.id.tracks);
        animStyle = 4;//默认根据锚点位置自动选择动画
        animate = true;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void addAction(ActionItem item) {
        actions.add(item);
    }

    /**
     * 显示快捷弹出菜单，默认在锚点上方，上方空间不足时显示在锚点下方。
     */
    public void show() {
    	// With no actions the method returns before the window is configured or shown, so an empty
    	// bar never appears.
    	if(actions.size()==0)return;
    	configureWindow();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0],location[1], location[0]+anchor.getWidth(),location[1]+anchor.getHeight());

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int screenWidth = screenSize.x;
        // The anchor's on-screen rectangle and the measured content height decide the placement
        // below.
        boolean ontop = true;
        int xPos = anchorRect.right-4;
        int yPos =  anchorRect.top - rootHeight;

        // Example: rootHeight 120 and anchor top 80 means the bar does not fit above, so it is
        // placed at the anchor's bottom edge. The test is against the screen top with no margin.
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
            ontop = false;
        }

        updateAnimationStyle(screenWidth, anchorRect.centerX(), ontop);
        // Cells are rebuilt on every show, so actions added after an earlier show() appear the
        // next time.
        addActionViews();
        showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        // The rail animation runs on the tracks only, after the window is already visible.
        if (animate) {
            tracks.startAnimation(railAnimation);
        }
    }

    /**
     * 配置信息窗口
     */
	protected void configureWindow() {
		if(contentView == null){
    		throw new IllegalStateException("需要为弹窗设置布局");
    	}
		// Focusable plus outside-touchable lets touches outside the content reach the interceptor
		// set just below.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
        setFocusable(true);
		setOutsideTouchable(true);
		setContentView(contentView);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches dismiss the bar and are consumed; returning false for every
                // other event leaves normal handling to the content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
	}
	
    /**
	 * 更新动画样式，位于锚点中间，左侧或右侧
	 * @param screenWidth 屏幕宽度
	 * @param requestedX 锚点中心点的x坐标
	 * @param onTop 是否显示在锚点上方（未使用）
	 */
    private void updateAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // The anchor centre is moved left by half the arrow width before the quarter-screen test.
        // This needs arrow_up in the layout, or this line throws. Example: screen 1080, centre
        // 300, arrow 40 gives 280, which is between 270 and 810, so Center is used.
        requestedX = requestedX-arrowUp.getMeasuredWidth()/2;
        // An animStyle outside 1 to 4 calls no setter, so the window keeps whatever animation
        // style it had before.
        switch (animStyle) {
            case 1:
                setAnimationStyle(R.style.Animations_PopDownMenu_Left);
                break;
            case 2:
                setAnimationStyle(R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                setAnimationStyle( R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                if (requestedX < screenWidth / 4) {
                    setAnimationStyle(R.style.Animations_PopDownMenu_Left);
                } else if (requestedX > screenWidth / 4
                        && requestedX < screenWidth / 4 * 3) {
                    setAnimationStyle(R.style.Animations_PopDownMenu_Center);
                } else {
                    setAnimationStyle(R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }
    
    private void addActionViews() {
        // The cells of an earlier show() are dropped first, so each action appears once.
        tracks.removeAllViews();
        // Dividers go only between cells; for example, three actions give cell, divider, cell,
        // divider, cell, which is five children.
        for (int i = 0; i < actions.size(); i++) {
            View cell=createActionView(actions.get(i).getTitle(),actions.get(i).getIcon(),actions.get(i).getListener());
            cell.setFocusable(true);
            cell.setClickable(true);
            tracks.addView(cell, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if(i<actions.size()-1){
	            ImageView img=new ImageView(anchor.getContext());
	            img.setImageResource(R.drawable.division_vertical);
	            tracks.addView(img, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private View createActionView(String title,Drawable iconDrawable ,View.OnClickListener listener){
    	// Each call inflates a fresh cell with no parent, and addActionViews() then attaches it to
    	// tracks.
    	LinearLayout container= (LinearLayout)inflater.inflate(R.layout.action_item, null);
    	ImageView img = (ImageView) container.findViewById(R.id.icon);
        TextView text = (TextView) container.findViewById(R.id.title);
        // A null icon makes the image GONE, so it takes no space and the title fills the cell.
        if (iconDrawable != null) {
            img.setImageDrawable(iconDrawable);
        } else {
            img.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setText(title);
        }
        // The listener is set on the whole container, so a tap anywhere in the cell triggers the
        // action; a null listener leaves the cell inert.
        container.setOnClickListener(listener);
        return container;
    }
}
