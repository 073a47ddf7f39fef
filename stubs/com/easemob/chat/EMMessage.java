/* Stand-in for the Easemob chat SDK, which no registry serves: one chat message. */
package com.easemob.chat;

public class EMMessage {
    private final String from, to;
    private final MessageBody body;

    EMMessage(String from, String to, MessageBody body) {
        this.from = from;
        this.to = to;
        this.body = body;
    }

    /**
     * A text from the signed-in user to the given user.
     */
    public static EMMessage createTxtSendMessage(String text, String to) {
        return new EMMessage(EMChatManager.getInstance().getCurrentUser(), to, new TextMessageBody(text));
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public MessageBody getBody() {
        return body;
    }
}
