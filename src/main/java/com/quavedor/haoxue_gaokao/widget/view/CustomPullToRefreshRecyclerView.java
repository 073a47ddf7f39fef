/*
 * Puts a RecyclerView under the pull gesture base and sends released pulls to a callback by end,
 * as the ListView variant does. A scroll listener also tracks whether adapter position 0 is on
 * screen and reports only the changes.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.quavedor.pulltorefreshlibrary.PullToRefreshBase;

/**
 * A RecyclerView that pulls down to refresh and up to load more; callers set its layout manager.
 */
public class CustomPullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

    public interface RefreshCallback {
        void onPullDownToRefresh();

        void onPullUpToLoadMore();
    }

    /**
     * Whether the list's first item, its header, is on screen.
     */
    public interface OnHeaderVisibilityChangeListener {
        void onHeaderVisibilityChanged(boolean visible);
    }

    private RefreshCallback refreshCallback;
    private OnHeaderVisibilityChangeListener onHeaderVisibilityChangeListener;
    /**
     * Null means nothing has been reported yet, so the first scroll event always produces a
     * report.
     */
    private Boolean headerVisible;

    public CustomPullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Visible only when the first laid-out child is adapter position 0, so an empty
                // list counts as the header being hidden.
                boolean visible = recyclerView.getChildCount() > 0
                        && recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0;
                // The state is recorded only while a listener is set, so a listener added later
                // still receives a first report.
                if (onHeaderVisibilityChangeListener != null && (headerVisible == null || headerVisible != visible)) {
                    headerVisible = visible;
                    onHeaderVisibilityChangeListener.onHeaderVisibilityChanged(visible);
                }
            }
        });
        return recyclerView;
    }

    @Override
    protected void onRefreshing(boolean fromStart) {
        // With no callback, the refresh ends immediately and its indicator is hidden.
        if (refreshCallback == null) {
            onRefreshComplete();
        } else if (fromStart) {
            refreshCallback.onPullDownToRefresh();
        } else {
            refreshCallback.onPullUpToLoadMore();
        }
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setOnHeaderVisibilityChangeListener(OnHeaderVisibilityChangeListener listener) {
        onHeaderVisibilityChangeListener = listener;
    }
}
