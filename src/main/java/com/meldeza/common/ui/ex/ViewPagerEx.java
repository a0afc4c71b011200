/*
 * A ViewPager whose swipe paging can be switched off, whose page-selected callbacks can be held
 * back, and whose page scroll time can be fixed. The constructor gives the base class one relay
 * listener. The overridden setOnPageChangeListener only stores the caller's listener, which the
 * relay forwards to, so onPageSelected can be filtered without affecting scroll callbacks.
 */
package com.meldeza.common.ui.ex;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.meldeza.common.Utils;

import java.lang.reflect.Field;

public class ViewPagerEx extends ViewPager{
	private static final String TAG = "ViewPagerEx";
	private boolean isPagingEnabled = true;
	private boolean notifyChangePage = true;
	private ViewPager.OnPageChangeListener listener;
	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Uses super because the overridden setter would store the relay as its own target, making
		// every callback call itself without end.
		super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	if(listener != null) {
            		listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            	}
            }

            @Override
            public void onPageSelected(int position) {
            	if(notifyChangePage && listener!= null) {
            		listener.onPageSelected(position);
            	}
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            	if(listener != null) {
            		listener.onPageScrollStateChanged(state);
            	}
            }
        });
	}
	public ViewPagerEx(Context context) {
		this(context, null);
	}
	
	/**
	 * When paging is off, the base handler is skipped, so the pager neither scrolls nor consumes
	 * the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		return this.isPagingEnabled && super.onTouchEvent(arg0);
	}

	/**
	 * Returning false while paging is off leaves drags to child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		return this.isPagingEnabled && super.onInterceptTouchEvent(arg0);
	}

	public void setPagingEnabled(boolean b) {
		this.isPagingEnabled = b;
	}
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}
	public boolean isNotifyChangePage() {
		return notifyChangePage;
	}
	public void setNotifyChangePage(boolean notifyChangePage) {
		this.notifyChangePage = notifyChangePage;
	}
	
	/**
     * Override the Scroller instance with our own class
     * so we can change the duration
     */
    private static final class MyScroller extends Scroller {
    	private int duration = 150;
        MyScroller(Context context, int duration) {
            super(context);
            this.duration = duration;
        }
        
        /**
         * Ignores the requested duration, so each scroll started through this scroller takes the
         * fixed time.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
    
    /**
     * Swaps ViewPager's private mScroller by reflection; any failure is logged and the old
     * scroller stays.
     */
    public void setSmoothScrollDuration(int value) {
    	try {
	    	Field field = ViewPager.class.getDeclaredField("mScroller");
	        field.setAccessible(true);
	        field.set(this, new MyScroller(getContext(), value));
        } catch(Exception e){
        	Log.w(TAG, "error of change scroller: " + Utils.ifNull(e.getMessage(), ""));
        }
    }
}
