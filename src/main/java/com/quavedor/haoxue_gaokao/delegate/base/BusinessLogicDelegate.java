/*
 * Per-screen hooks that the list activity calls: make a row holder for a view type, request a
 * page, and convert a response into models.
 */
package com.quavedor.haoxue_gaokao.delegate.base;

import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;

public interface BusinessLogicDelegate<VH extends DataBindingViewHolder<M>, M extends TypedViewModel> {
    VH createViewHolder(ViewGroup parent, int viewType);

    void doFetch(int start, int offset, HttpClient.HttpCallback httpCallback);

    M[] transformData(int current, CommonProtocol info);
}
