/*
 * Pages through remote data for a subclass that performs the actual request in fetchData. Fetcher
 * keeps a cursor: fetch resets it to the configured start, and fetchMore resumes from it. After
 * each successful response, the cursor advances by the count the callback returns, and
 * adjustPosition can set it directly.
 */
package com.quavedor.haoxue_gaokao.util;

import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;

public abstract class Fetcher {
    private static final int OFFSET_DEFAULT = 20;

    public interface OnFetchCallback {
        public int onSuccess(int start, CommonProtocol result);
        public int onFailure(int start, CommonProtocol result);
    }

    private int start, offset;
    private int current;
    private OnFetchCallback onFetchCallback;

    private HttpClient.HttpCallback httpCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {
            // The caller's return value is added to the cursor, so returning 0 makes the next
            // fetchMore request the same page again.
            current += onFetchCallback.onSuccess(current, result);
        }

        @Override
        public void onFailure(CommonProtocol result) {
            // Failure leaves the cursor unchanged, and the callback's return value is ignored.
            onFetchCallback.onFailure(current, result);
        }
    };

    public Fetcher(int start, int offset, OnFetchCallback onFetchCallback) {
        this.start = start;
        this.offset = offset;
        this.onFetchCallback = onFetchCallback;
    }

    public Fetcher(OnFetchCallback onFetchCallback) {
        this(0, OFFSET_DEFAULT, onFetchCallback);
    }

    public void fetch() {
        current = start;
        fetchData(start, offset, httpCallback);
    }

    public void fetchMore() {
        fetchData(current, offset, httpCallback);
    }

    public void adjustPosition(int size) {
        current = size;
    }

    protected abstract void fetchData(int startIndex, int pageOffset, HttpClient.HttpCallback callback);

}
