package com.quavedor.haoxue_gaokao.widget.view.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fixed tab bar bound to a ViewPager: one tab a page, each the icon and label its adapter gives,
 * in equal widths; a tap shows the tab's page and the current page's tab is selected.
 */
public class FixedTabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface CustomTabPagerAdapter {
        int getIconResId(int index);

        int getLabelResId(int index);
    }

    private ViewPager viewPager;

    public FixedTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The pager's adapter must be a CustomTabPagerAdapter.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        removeAllViews();
        CustomTabPagerAdapter adapter = (CustomTabPagerAdapter) viewPager.getAdapter();
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getLabelResId(i));
            tab.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getIconResId(i), 0, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FixedTabPageIndicator.this.viewPager.setCurrentItem(index, false);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
