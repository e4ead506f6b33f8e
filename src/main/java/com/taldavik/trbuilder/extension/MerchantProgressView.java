/*
 * Draws a timed bar for a market transport: setTimes stores the text, the span and the end time,
 * and each onDraw maps the time left onto a signed percent, draws an outgoing or incoming bar with
 * its icon, and reposts a redraw every 2 s until the end passes, when it hides itself and
 * refreshes the adapter.
 */
package com.taldavik.trbuilder.extension;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.ui_view.MarketView;

import java.util.Date;

public class MerchantProgressView extends View {
	private Bitmap outBitmap;
	private Bitmap inBitmap;
	
	private String text = "";
	
	private double duration = 60000;//毫秒
	/**
	 * The defaults before setTimes give 30000 / 60000 = 50, drawn as -50.
	 */
	private double endTime = System.currentTimeMillis() + 30000;	// 毫秒
	
	Handler handler = new Handler();
	
	private MarketView.MarketCmdAdapter adapter;
	private double percent = 90;//百分比
	private Paint paint = new Paint();
	
	public MerchantProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = this.getResources(); 
		outBitmap = BitmapFactory.decodeResource(res, R.drawable.transport_out);
		inBitmap = BitmapFactory.decodeResource(res, R.drawable.transport_in);
	}

	protected void onDraw(Canvas canvas) {
		// Example with duration 60000: 90000 ms left gives 150, mapped to 50, a left-side bar half
		// wide; 30000 ms left gives 50, shifted to -50, a bar from mid-width to the right; past
		// the end the value drops below -100.
		percent = (endTime - System.currentTimeMillis()) / duration * 100;
		 
		if (percent >= 100) {
			percent = 200 - percent;
		}
		else {
			percent -= 100;
		}
		
		//背景
		paint.setColor(0xFFFF99FF);
		paint.setStrokeWidth(6);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(28);
		canvas.drawRect(0, 0 , getWidth(), getHeight(), paint);
		paint.setStyle(Paint.Style.FILL);
		
		// No redraw is posted here, so the repaint loop stops once the view is hidden.
		if (percent < -100) {
			setVisibility(View.GONE);
			if (adapter != null) 
				adapter.notifyDataSetChanged();
		}
		else {
			//不断绘图
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			}, 2000);
			
			//时间
			if (percent >= 0) {
				paint.setColor(0xFF0099FF);
				canvas.drawText(text, 6, 34, paint);
				canvas.drawRect(6, 40 , (float) (getWidth() * percent / 100 - 6), getHeight() - 6, paint);
				
				if (outBitmap != null) {
					// Clamps the icon between 0 and the width minus its own width so it stays
					// inside the view.
					int x = (int) (getWidth() * percent / 100 - outBitmap.getWidth());
					if (x < 0) x = 0;
					if (getWidth() - x < outBitmap.getWidth()) x = getWidth() - outBitmap.getWidth();
					
					canvas.drawBitmap(outBitmap, 6 + x, 40 + (getHeight() - 40 - outBitmap.getHeight()) / 2, paint);
				}
			}
			else if (percent < 0) {
				paint.setColor(0xFFFF9900);
				canvas.drawText(text, 6, 34, paint);
				canvas.drawRect((float) (getWidth() * (percent+100) / 100 + 6), 40 , getWidth() - 6, getHeight() - 6, paint);
				
				if (inBitmap != null) {
					int x = (int) (getWidth() * (percent + 100) / 100);
					if (x < 0) x = 0;
					if (getWidth() - x < inBitmap.getWidth()) x = getWidth() - inBitmap.getWidth();

					canvas.drawBitmap(inBitmap, 6 + x, 40 + (getHeight() - 40 - inBitmap.getHeight()) / 2, paint);
				}
			}
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Reads the format from the current controller, which must exist; duration is end minus start,
	 * so from just after start to end the value runs from 0 down to -100 in the incoming branch.
	 */
	public void setTimes(Date start, Date end, MarketView.MarketCmdAdapter marketAdapter) {
		text = String.format(AppManager.getCurrentController().getStrings().marketTime,
				AccountController.dateFormat.format(start), AccountController.dateFormat.format(end));
		duration = end.getTime() - start.getTime();
		endTime = end.getTime();
		adapter = marketAdapter;
		invalidate();
	}
}
