/*
 * Horizontal row of dot ImageViews, one per page, with one dot drawn as focused. initPoints
 * rebuilds the row and selects the first dot; selectPoint moves the focus.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavedor.haoxue_gaokao.R;

public class PointIndicatorLinearLayout extends LinearLayout {
    /**
     * Dot count used by BannerLayout as the modulus for page positions; setPointNum changes it
     * without rebuilding the dots.
     */
    private int mPointNum = 0;

    public PointIndicatorLinearLayout(Context context) {
        super(context);
    }

    public PointIndicatorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void selectPoint(int i) {
        // Indices outside the dots are ignored.
        if (i < 0 || i >= getChildCount()) {
            return;
        }
        for (int j = 0; j < getChildCount(); j++) {
            ImageView iv = (ImageView) getChildAt(j);
            // Selected state and image change together so they stay in step; e.g. with 3 dots,
            // selecting 1 focuses the middle dot and resets the other two.
            iv.setSelected(j == i);
            if (j == i) {
                iv.setImageResource(R.drawable.dot_focus);
            } else {
                iv.setImageResource(R.drawable.dot);
            }
        }
        this.postInvalidate();
    }

    public void initPoints(int num) {
        // Zero or negative counts are ignored, leaving the existing dots and count as they were.
        if (num < 1) {
            return;
        }
        this.mPointNum = num;
        setOrientation(LinearLayout.HORIZONTAL);
        removeAllViews();
        int w = (int) getResources().getDimension(R.dimen.red_point_diameter);
        // All dots share this one params object, so the same size and margins apply to each.
        LayoutParams layoutParams = new LayoutParams(w, w);
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.red_point_left_margin);
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.red_point_right_margin);
        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.red_point_bottom_margin);
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.red_point_top_margin);
        for (int i = 0; i < mPointNum; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setLayoutParams(layoutParams);
            addView(dot);
        }
        selectPoint(0);
    }

    public int getPointNum() {
        return mPointNum;
    }

    public void setPointNum(int pointNum) {
        this.mPointNum = pointNum;
    }
}
