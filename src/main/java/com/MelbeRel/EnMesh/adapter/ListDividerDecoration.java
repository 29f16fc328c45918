/*
 * Reserves a gap below each RecyclerView item and paints a divider in it, using the theme's
 * listDivider drawable, a solid color paint, or both when both exist. The basic constructor loads
 * the theme drawable and keeps the default 2 pixel size; the four-argument one also sets a custom
 * size and a fill paint. onDraw picks the drawing routine from the orientation given at
 * construction.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Single-entry attribute list, so the theme's listDivider drawable is read at index 0 of the
     * TypedArray.
     */
    private static final int[] DIVIDER_ATTRS = new int[] { android.R.attr.listDivider };


    private Drawable divider;

    private int orientation;
    /**
     * Divider thickness in pixels, used both for the item offset and for the painted bar.
     */
    private int dividerSize = 2;

    private Paint dividerPaint;

    /**
     *
     * @param orientation 布局的方向
     */
    public ListDividerDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager orientation constants are accepted; any other value
        // fails at construction.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("請输入正確的参數！");
        }
        this.orientation = orientation;

        final TypedArray a = context.obtainStyledAttributes(DIVIDER_ATTRS);
        // Null if the theme defines no listDivider; both draw routines check for that. The
        // TypedArray is recycled only after the drawable has been read from it.
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * 自定義分割線
     * @param orientation 佈局方向
     * @param divideSize 分割線高度
     * @param dividerColor 分割線顔色
     */
    public ListDividerDecoration(Context context, int orientation, int divideSize, int dividerColor) {
        this(context, orientation);
        // The theme drawable loaded by the other constructor is kept, so when it exists both it
        // and the colored rectangle are drawn over the same bounds, the paint on top.
        dividerSize = divideSize;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);

        // 設置填充
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets a bottom inset of dividerSize whatever the orientation, e.g. a 2 pixel
        // gap below each child with the default size.
        outRect.set(0, 0, 0, dividerSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }


    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        // Bars span the list's width between its left and right padding.
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts below the child's bottom margin: a child with bottom 100, bottom
            // margin 4 and dividerSize 2 gets a bar from y 104 to 106.
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        // Bars span the list's height between its top and bottom padding, one to the right of each
        // child.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts past the child's right margin: right 300, margin 0 and size 2 give x
            // 300 to 302.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

}
