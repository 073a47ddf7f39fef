/*
 * Stacks a header indicator, the subclass's view and a footer indicator vertically.
 * onInterceptTouchEvent decides from the finger's movement whether a pull has begun and claims the
 * gesture. onTouchEvent then starts a refresh on release if the pull went far enough. Subclasses
 * supply the view and onRefreshing, and the refreshing flag blocks new pulls until
 * onRefreshComplete.
 */
package com.quavedor.pulltorefreshlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A scrolling view with a pull gesture at each end: pulling down while it is at its top, or up
 * while it is at its end, past a threshold starts a refresh at that end, with an indicator there
 * until onRefreshComplete. Which ends respond is the Mode.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    private static final int PULL_THRESHOLD_DIP = 48;

    private final T refreshableView;
    private final ProgressBar headerIndicator, footerIndicator;
    private final int touchSlop, pullThreshold;
    private Mode mode = Mode.BOTH;
    private boolean refreshing;
    /**
     * 1 while pulling down from the start, -1 while pulling up from the end, 0 otherwise.
     */
    private int pullDirection;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The threshold in pixels: for example, 48 dp at density 2.0 is 96 px.
        pullThreshold = (int) (PULL_THRESHOLD_DIP * context.getResources().getDisplayMetrics().density);
        headerIndicator = newIndicator(context);
        footerIndicator = newIndicator(context);
        // Called from this constructor, so the subclass's own fields are still unset while it
        // runs.
        refreshableView = createRefreshableView(context, attrs);
        addView(headerIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the view fill the space the two indicators leave.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footerIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static ProgressBar newIndicator(Context context) {
        ProgressBar indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        indicator.setVisibility(GONE);
        return indicator;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Called once a pull past the threshold is released; fromStart tells which end.
     */
    protected abstract void onRefreshing(boolean fromStart);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Hides the indicators; nothing happens when no refresh is running.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerIndicator.setVisibility(GONE);
        footerIndicator.setVisibility(GONE);
    }

    private boolean isReadyForPullStart() {
        // Also true when the content is too short to scroll, in which case both ends count as
        // ready.
        return !refreshableView.canScrollVertically(-1);
    }

    private boolean isReadyForPullEnd() {
        return !refreshableView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing or disabled, every event goes straight to the children.
        if (refreshing || mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Each new touch starts with no pull.
                pullDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Positive dy means the finger moved down. With a touch slop of 16 px, moving 20
                // px down at the top sets a downward pull.
                if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    pullDirection = 1;
                } else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    pullDirection = -1;
                }
                break;
            default:
                break;
        }
        // Once a direction is set, returning true claims the rest of the gesture for onTouchEvent.
        return pullDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pullDirection == 0) {
            // Touches that are not pulls get the default LinearLayout handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                boolean fromStart = pullDirection > 0;
                pullDirection = 0;
                // Distance is measured from the down point, slop included. At 96 px, releasing 100
                // px away refreshes and 90 px does nothing.
                if (Math.abs(event.getY() - downY) >= pullThreshold) {
                    // Set before onRefreshing, so a subclass that calls onRefreshComplete inside
                    // it, as happens with no callback, clears the flag again.
                    refreshing = true;
                    (fromStart ? headerIndicator : footerIndicator).setVisibility(VISIBLE);
                    onRefreshing(fromStart);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the pull without refreshing.
                pullDirection = 0;
                break;
            default:
                break;
        }
        // Every event of a pull is consumed, so the children never see its movement.
        return true;
    }
}
