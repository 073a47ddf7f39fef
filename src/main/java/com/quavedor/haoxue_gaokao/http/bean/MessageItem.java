/*
 * Message list entry with a read status and a jump target; every message reports view type 0.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import com.quavedor.haoxue_gaokao.delegate.base.TypedViewModel;

public class MessageItem implements TypedViewModel {
    public String id;
    public String title;
    public String description;
    public String icon;
    public String label;
    public int refresh_flag;

    public int status;

    public String jump_to;

    public int jump_type;

    @Override
    public int viewType() {
        return 0;
    }

    public boolean hasBeenRead(){
        // Only status 1 counts as read.
        return 1 == status;
    }

    public void read(){
        // Marks the message read only in this object; nothing is sent.
        status = 1;
    }


}
