/*
 * TabLayout that, when constructed, raises the parent's minimum tab width to a third of the screen
 * width and forwards every scroll change to an optional listener.
 */
package com.MelbeRel.EnMesh.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import app.common.NetworkHelper;

import java.lang.reflect.Field;

public class AlignTabLayout extends TabLayout {
    private ScrollListener scrollListener = null;

    /**
     * Receives this layout, then the current x and y scroll offsets, then the old ones, in
     * onScrollChanged's order.
     */
    public interface ScrollListener {
        void onScrolled(AlignTabLayout alignTabLayout, int i, int i2, int i3, int i4);
    }

    public AlignTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTab();
    }

    public void setScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    // Sets the parent's field "requestedTabMinWidth" to a third of the screen width via reflection.
    private void setTab() {
        // Integer division: a screen 1080 pixels wide gives 360.
        int width = NetworkHelper.getScreenSize(getContext())[0] / 3;
        try {
            // Depends on the parent declaring this exact field; if it is absent or inaccessible,
            // the stack trace is printed and the default minimum stays.
            Field declaredField = TabLayout.class.getDeclaredField("requestedTabMinWidth");
            declaredField.setAccessible(true);
            declaredField.set(this, Integer.valueOf(width));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
