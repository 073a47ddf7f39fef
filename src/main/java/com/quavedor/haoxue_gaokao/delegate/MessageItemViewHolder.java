/*
 * Shows one message row: an icon, a title, a description, and a red dot beside the title while the
 * message is unread. Clicking a row opens the message's jump target right away and also reports
 * the message to the server. Only a successful report marks the message read and clears the dot.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.delegate.base.DataBindingViewHolder;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.MessageItem;
import com.quavedor.haoxue_gaokao.jpush.JumpToAction;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

public class MessageItemViewHolder extends DataBindingViewHolder<MessageItem> implements View.OnClickListener {
    private SimpleDraweeView messageIcon;
    private TextView title;
    private TextView description;

    private MessageItem messageItem;

    public MessageItemViewHolder(View itemView) {
        super(itemView);
        messageIcon = (SimpleDraweeView) itemView.findViewById(R.id.message_icon);
        title = (TextView) itemView.findViewById(R.id.message_title);
        description = (TextView) itemView.findViewById(R.id.message_description);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(MessageItem model, int position, int viewType) {
        // Kept so that the click handler and the read-status redraw act on whichever item this
        // recycled holder currently shows.
        messageItem = model;

        ImageLoader.loadImageAsync(messageIcon, model.icon);
        title.setText(model.title);
        description.setText(model.description);

        updateReadStatus();
    }

    private void updateReadStatus() {
        // Resource id 0 removes the left drawable, so a read message shows no dot.
        title.setCompoundDrawablesWithIntrinsicBounds(messageItem.hasBeenRead() ? 0 : R.drawable.icon_red_dot, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Captured because the holder may be rebound to another item before the server replies,
        // and the earlier item is still the one to mark read.
        final MessageItem clicked = messageItem;
        NetApi.confirmNotification(messageItem.id, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                clicked.read();
                updateReadStatus();
            }

            @Override
            public void onFailure(CommonProtocol result) {}
        });

        // Runs without waiting for the confirmation, so navigation happens even if the report
        // fails and the dot stays.
        JumpToAction.jumpTo(v.getContext(), messageItem.jump_type, messageItem.jump_to, messageItem.title);
    }
}
