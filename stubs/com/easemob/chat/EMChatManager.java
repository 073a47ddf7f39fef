/* Stand-in for the Easemob chat SDK, which no registry serves: written from this app's calls only.
 * No chat server is reached: a login with credentials succeeds, conversations are kept in memory,
 * and files are fetched over plain HTTP. What the server would push, a message from another user,
 * arrives as the broadcast ACTION_RECEIVE with the extras "from" and "text", or "file_url" and
 * "file_name"; the app then gets the SDK's new-message broadcast. */
package com.easemob.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.easemob.EMCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
    public static final String ACTION_RECEIVE = "com.easemob.chat.stub.RECEIVE";
    private static final EMChatManager instance = new EMChatManager();
    private final Map<String, EMConversation> conversations = new HashMap<>();
    private String currentUser;
    private Context appContext;

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Unlike the SDK, which checks the password with the chat server and answers later, this
     * accepts any non-empty pair and calls back at once on the caller's thread.
     */
    public void login(String username, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            callback.onError(-1, "invalid account");
            return;
        }
        currentUser = username;
        callback.onSuccess();
    }

    public void logout(EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        // Unlike the SDK, which sends the message to the server, this only files it in the
        // recipient's local conversation and reports success at once on the caller's thread.
        getConversation(message.getTo()).addMessage(message);
        callback.onSuccess();
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg." + appContext.getPackageName();
    }

    /**
     * Starts taking the messages that ACTION_RECEIVE brings; a new process starts with none.
     */
    void listen(Context context) {
        appContext = context;
        conversations.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String from = intent.getStringExtra("from");
                String fileUrl = intent.getStringExtra("file_url");
                MessageBody body;
                if (fileUrl == null) {
                    body = new TextMessageBody(intent.getStringExtra("text"));
                } else {
                    String name = intent.getStringExtra("file_name");
                    body = new FileMessageBody(name, fileUrl,
                            new File(context.getExternalFilesDir(null), name).getAbsolutePath(), null);
                }
                getConversation(from).addMessage(new EMMessage(from, currentUser, body));
                context.sendBroadcast(new Intent(getNewMessageBroadcastAction()).setPackage(context.getPackageName())
                        .putExtra("from", from));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Conversations live in memory, so there is nothing to load.
     */
    public void loadAllConversations() {
    }

    /**
     * Fetches the remote file to the local path on a worker thread, reporting progress there.
     */
    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onError(connection.getResponseCode(), connection.getResponseMessage());
                        return;
                    }
                    long total = connection.getContentLength();
                    File file = new File(localPath);
                    file.getParentFile().mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            callback.onProgress((int) (done * 100 / total), null);
                        }
                    }
                    out.close();
                    in.close();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(-1, e.toString());
                }
            }
        }).start();
    }
}
