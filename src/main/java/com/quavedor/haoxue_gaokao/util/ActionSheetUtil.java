package com.quavedor.haoxue_gaokao.util;

import android.app.Activity;

import com.roc.actionsheet.ActionSheet;

public class ActionSheetUtil {

    /**
     * A bottom sheet of the items and a cancel entry; the listener gets the index of the tapped
     * item.
     */
    public static void show(Activity activity, ActionSheet.MenuItemClickListener listener, String... items) {
        ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.addItems(items);
        actionSheet.setItemClickListener(listener);
        actionSheet.showMenu();
    }
}
