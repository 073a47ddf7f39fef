/*
 * Supplies the message list's three hooks. It builds rows from the message item layout, requests a
 * page of messages for the given start and offset, and parses the response's info field as a JSON
 * array of message items.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.delegate.base.BusinessLogicDelegate;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.MessageItem;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

public class MessageListDelegate implements BusinessLogicDelegate<MessageItemViewHolder, MessageItem> {
    @Override
    public MessageItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the RecyclerView attach the row itself; viewType is ignored because
        // every message row uses this one layout.
        return new MessageItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item_layout, parent, false));
    }

    @Override
    public void doFetch(int start, int offset, HttpClient.HttpCallback httpCallback) {
        NetApi.getMessageList(start, offset, httpCallback);
    }

    @Override
    public MessageItem[] transformData(int current, CommonProtocol result) {
        return JsonUtil.json2Bean(result.info, MessageItem[].class);
    }
}
