/*
 * Shows one chat conversation, sends text into it and refreshes the list as messages change. The
 * adapter reads the conversation's message list on every call instead of copying it, so a
 * notifyDataSetChanged from the new-message broadcast or from a successful send is enough to show
 * new messages. The receiver is registered in onCreate and unregistered in onDestroy, matching the
 * activity's lifetime.
 */
package com.quavedor.haoxue_gaokao.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

/**
 * The conversation with a teacher (extra "easymob_teacher_id"): its messages, a text box and
 * send; a file message opens ShowNormalFileActivity.
 */
public class ChatActivity extends EasymobActivity implements View.OnClickListener {
    private String toChatUsername;
    /**
     * Fetched once per screen; its message list is the adapter's only data.
     */
    private EMConversation conversation;
    private MessageAdapter adapter;
    private EditText messageInput;

    /**
     * Held in a field so that onDestroy can unregister the same instance.
     */
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The teacher id is the conversation key, the message recipient and the title.
        toChatUsername = getIntent().getStringExtra("easymob_teacher_id");
        ((TitleBar) findViewById(R.id.chat_title)).setTitle(toChatUsername);
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        messageInput = (EditText) findViewById(R.id.message_input);
        findViewById(R.id.send_button).setOnClickListener(this);
        ListView messageList = (ListView) findViewById(R.id.message_list);
        adapter = new MessageAdapter();
        messageList.setAdapter(adapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMMessage message = adapter.getItem(position);
                // Only file messages react to a tap; tapping a text message does nothing.
                if (message.getBody() instanceof FileMessageBody) {
                    startActivity(new Intent(ChatActivity.this, ShowNormalFileActivity.class)
                            .putExtra("msgbody", (FileMessageBody) message.getBody()));
                }
            }
        });
        IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // From Android 13 a runtime receiver must state whether it is exported; NOT_EXPORTED
        // limits it to broadcasts from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newMessageReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left registered, the receiver would outlive the activity and keep calling the adapter of
        // a destroyed screen.
        unregisterReceiver(newMessageReceiver);
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so a message of only spaces counts as empty and is not sent; "  hi " is
        // sent as "hi".
        String text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        EMChatManager.getInstance().sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername), new EMCallBack() {
            @Override
            public void onSuccess() {
                // The callback may arrive off the main thread, and views may only be touched on
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The box is cleared only after success, so the text of a failed message
                        // stays for another try.
                        messageInput.setText("");
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                ToastUtil.show(message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counted afresh on each call, so the size follows the conversation.
            return conversation.getAllMessages().size();
        }

        @Override
        public EMMessage getItem(int position) {
            return conversation.getAllMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only a null convertView is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chat_message_item_layout, parent, false);
            }
            // Any body that is not a file body is read as text.
            EMMessage message = getItem(position);
            ((TextView) convertView.findViewById(R.id.message_sender)).setText(message.getFrom());
            ((TextView) convertView.findViewById(R.id.message_text)).setText(message.getBody() instanceof FileMessageBody
                    ? "[文件] " + ((FileMessageBody) message.getBody()).getFileName()
                    : ((TextMessageBody) message.getBody()).getMessage());
            return convertView;
        }
    }
}
