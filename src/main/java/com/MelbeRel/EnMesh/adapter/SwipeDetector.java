package com.MelbeRel.EnMesh.adapter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Records the direction of the last finished gesture but never consumes an event, so clicks and
 * other listeners still see every touch.
 */
public class SwipeDetector implements View.OnTouchListener {

    public static enum SwipeDirection {
        LR,
        RL,
        TB,
        BT,
        None
    }

    private float downX, downY, upX, upY;

    /**
     * Reset on every ACTION_DOWN and left as None when the movement is too short.
     */
    private SwipeDirection direction = SwipeDirection.None;

    //@param v The view the touch event has been dispatched to.
    //@param event The MotionEvent object containing full information about the event.
    //@return True if the listener has consumed the event, false otherwise.

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                direction = SwipeDirection.None;
                return false; // allow other events like Click to be processed
            }
            // Horizontal wins: once the horizontal distance passes 100 pixels the vertical
            // distance is never checked. A distance of exactly 100 does not count as a swipe.
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up, so a negative value means the finger moved right or
                // down. For example, down at x=50 and up at x=300 gives deltaX=-250, which is LR.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > 100) {
                    // left or right
                    if (deltaX < 0) {
                        Log.i("SwipeDetector", "Swipe Left to Right");
                        direction = SwipeDirection.LR;
                        return false;
                    }
                    if (deltaX > 0) {
                        Log.i("SwipeDetector", "Swipe Right to Left");
                        direction = SwipeDirection.RL;
                        return false;
                    }
                    return false; // No Horizontal movement detected
                } else {
                    // vertical swipe detection
                    if (Math.abs(deltaY) > 100) {
                        // top or down
                        if (deltaY < 0) {
                            Log.i("SwipeDetector", "Swipe Top to Bottom");
                            direction = SwipeDirection.TB;
                            return false;
                        }
                        if (deltaY > 0) {
                            Log.i("SwipeDetector", "Swipe Bottom to Top");
                            direction = SwipeDirection.BT;
                            return false;
                        }
                        return false;  // No vertical movement detected
                    } else {
                        return false;  // movement not enough of either direction
                    }
                }
            }
        }
        // MOVE, CANCEL and other actions land here, so after a cancelled gesture direction keeps
        // its earlier value.
        return false;
    }
}
