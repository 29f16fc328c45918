package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off with setSwipeable; while off, it neither handles
 * nor intercepts touches, so page changes come only from code such as setCurrentItem.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollEnabled = true;
    }

    private boolean scrollEnabled;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.scrollEnabled)
            return super.onTouchEvent(event);
        return false;
    }

    public void setSwipeable(boolean enabled){
        this.scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(this.scrollEnabled)
            return super.onInterceptTouchEvent(event);
        // Not intercepting leaves touches to the page's child views.
        return false;
    }
}
