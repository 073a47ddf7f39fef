/*
 * Message list screen: the shared refreshable list activity, with its loading, parsing and row
 * creation supplied by a new message delegate.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.content.Intent;

import com.quavedor.haoxue_gaokao.delegate.base.NetworkRefreshableListActivity;
import com.quavedor.haoxue_gaokao.http.bean.MessageItem;

public class MessageListActivity extends NetworkRefreshableListActivity<MessageListDelegate, MessageItemViewHolder, MessageItem> {

    @Override
    protected MessageListDelegate setDelegate(Intent intent, Settings settings) {
        return new MessageListDelegate();
    }
}
