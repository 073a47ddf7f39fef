/*
 * Auto-scrolling banner: a ViewPager filling the width with a row of indicator dots laid over its
 * bottom. setAdapter loads the pages, builds dots from an InfinitePagerAdapter's real count and
 * starts a main-thread Handler loop. That loop advances one page every DELAY_TIME milliseconds
 * until stopAutoScroll removes the pending message. The page-change listener and the loop share
 * currentIndex, so user swipes and timed moves stay in step. Height can follow width through an
 * aspect-ratio attribute, and registered ancestors can be kept from stealing swipes.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.AspectRatioMeasure;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.widget.InfinitePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BannerLayout extends RelativeLayout {
    public static final int DELAY_TIME = 3000;
    public static final int SCROLL_WHAT = 0;
    protected ViewPager bannerPager;
    protected PointIndicatorLinearLayout indicator;
    private boolean isPagingEnabled = true;
    /**
     * Width-to-height ratio read from bannerAspectRatio; 0 leaves measuring to the normal
     * RelativeLayout rules.
     */
    private float mAspectRatio = 0;
    private final AspectRatioMeasure.Spec mMeasureSpec = new AspectRatioMeasure.Spec();
    private RelativeLayout.LayoutParams redPointLayoutParams;
    private int currentIndex;
    /**
     * Ancestor views told to stop intercepting touches while a gesture is over the banner; filled
     * by addToBlockList.
     */
    private List<ViewGroup> blockedViewList = new ArrayList<>();
    /**
     * Bound to the main looper so scroll ticks run on the UI thread, whatever thread builds the
     * view.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Other what codes are ignored.
                case SCROLL_WHAT:
                    sendScrollMessage();
                    break;
                default:
                    break;
            }
        }
    };

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnTouchListener(OnTouchListener touch) {
        bannerPager.setOnTouchListener(touch);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerLayout);
            try {
                // The aspect ratio stays 0 when the attribute is missing or attrs is null.
                this.mAspectRatio = a.getFloat(R.styleable.BannerLayout_bannerAspectRatio, this.mAspectRatio);
            } finally {
                a.recycle();
            }
        }
        bannerPager = new ViewPager(getContext());
        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerPager.setLayoutParams(pagerLayoutParams);
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the scroll loop in step after user swipes: the next tick continues from
                // the page the user left, not from the old count.
                currentIndex = i;
                if (indicator.getPointNum() > 0) {
                    // Pager positions can exceed the dot count with an infinite adapter; for
                    // example, with 3 real items page 7 selects dot 1.
                    indicator.selectPoint(i % indicator.getPointNum());
                }
            }
        });
        bannerPager.setId(R.id.banner_pager_view_id);
        this.addView(bannerPager);
        indicator = new PointIndicatorLinearLayout(getContext());
        redPointLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        redPointLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // 60 dp converted to pixels, e.g. 180 px at a density of 3, lifting the dots above the
        // bottom edge.
        redPointLayoutParams.bottomMargin = (int) (60 * getResources().getDisplayMetrics().density);
        redPointLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, bannerPager.getId());
        indicator.setLayoutParams(redPointLayoutParams);
        this.addView(indicator);
        postInvalidate();
    }

    public void setAdapter(PagerAdapter adapter) {
        bannerPager.setAdapter(adapter);
        // Dots are built only from an InfinitePagerAdapter's real count; with any other adapter
        // the existing dots are left unchanged.
        if (adapter instanceof InfinitePagerAdapter) {
            indicator.initPoints(((InfinitePagerAdapter) adapter).getRealCount());
        }
        // Restarts from page 0 and begins the timed loop at once, so calling setAdapter again
        // resets the banner.
        currentIndex = 0;
        postInvalidate();
        startAutoScroll();
    }

    public void setCurrentItem(int i) {
        if (bannerPager != null && bannerPager.getAdapter() != null) {
            bannerPager.setCurrentItem(i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.mMeasureSpec.width = widthMeasureSpec;
        this.mMeasureSpec.height = heightMeasureSpec;
        // With a positive ratio, Fresco's helper turns a wrap_content or 0 height into an exact
        // one of (width minus horizontal padding) / ratio plus vertical padding; e.g. ratio 2 and
        // width 1080 px without padding gives 540 px. A ratio of 0 leaves both specs unchanged.
        AspectRatioMeasure.updateMeasureSpec(this.mMeasureSpec, this.mAspectRatio, this.getLayoutParams(), this.getPaddingLeft() + this.getPaddingRight(), this.getPaddingTop() + this.getPaddingBottom());
        super.onMeasure(this.mMeasureSpec.width, this.mMeasureSpec.height);
    }

    public void startAutoScroll() {
        sendScrollMessage();
    }

    public void stopAutoScroll() {
        // Drops the pending tick; since each tick schedules the next, this halts the loop until
        // startAutoScroll or setAdapter runs again.
        handler.removeMessages(SCROLL_WHAT);
    }

    private void sendScrollMessage() {
        // onPageSelected sets currentIndex to the page actually selected, so the increment after it
        // makes the next tick move one page on.
        setCurrentItem(currentIndex);
        currentIndex++;
        // Clearing first keeps a single pending tick, so repeated startAutoScroll calls do not
        // stack up into faster scrolling.
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, DELAY_TIME);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down and move ask each blocked ancestor not to intercept, so a horizontal swipe is not
        // taken by a scrolling parent; up hands interception back.
        int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                for (ViewGroup viewGroup : blockedViewList) {
                    viewGroup.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (ViewGroup viewGroup : blockedViewList) {
                    viewGroup.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (ViewGroup viewGroup : blockedViewList) {
                    viewGroup.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.isPagingEnabled;
    }

    public void addToBlockList(ViewGroup viewGroup) {
        blockedViewList.add(viewGroup);
    }

}
