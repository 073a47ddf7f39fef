/*
 * Puts a plain ListView under the pull gesture base and sends each released pull to a callback,
 * chosen by which end was pulled.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.quavedor.pulltorefreshlibrary.PullToRefreshBase;

/**
 * A ListView that pulls down to refresh and up to load more.
 */
public class CustomPullToRefreshListView extends PullToRefreshBase<ListView> {

    public interface RefreshCallback {
        void onPullDownToRefresh();

        void onPullUpToLoadMore();
    }

    private RefreshCallback refreshCallback;

    public CustomPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    @Override
    protected void onRefreshing(boolean fromStart) {
        // With no callback, the refresh ends at once, which hides the indicator the base just
        // showed and allows the next pull.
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
}
