/* Stand-in for the action sheet library com.roc.actionsheet, which no registry serves: written
 * from this app's calls only. A list of items at the bottom of the screen with a cancel entry
 * below them; a tap on an item reports its index and closes the sheet. */
package com.roc.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionSheet extends Dialog {
    private static final String CANCEL = "取消";
    private final List<String> items = new ArrayList<>();
    private MenuItemClickListener listener;

    public interface MenuItemClickListener {
        void onItemClick(int itemPosition);
    }

    public ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void addItems(String... titles) {
        items.addAll(Arrays.asList(titles));
    }

    public void setItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    public void showMenu() {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            panel.addView(newEntry(items.get(i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            }));
        }
        panel.addView(newEntry(CANCEL, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        setContentView(panel);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }

    private TextView newEntry(String title, View.OnClickListener onClickListener) {
        TextView entry = new TextView(getContext());
        entry.setText(title);
        entry.setTextColor(Color.BLACK);
        entry.setTextSize(18);
        entry.setGravity(Gravity.CENTER);
        int padding = (int) (14 * getContext().getResources().getDisplayMetrics().density);
        entry.setPadding(padding, padding, padding, padding);
        entry.setOnClickListener(onClickListener);
        return entry;
    }
}
