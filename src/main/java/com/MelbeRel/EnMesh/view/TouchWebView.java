/*
 * WebView that, on every touch event, asks its parent views not to intercept the gesture before
 * handling it normally, so drags stay with the page.
 */
package com.MelbeRel.EnMesh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchWebView extends WebView {
    static boolean interceptEnabled = false;

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
