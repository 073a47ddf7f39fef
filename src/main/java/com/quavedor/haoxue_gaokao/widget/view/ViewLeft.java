/*
 * Wraps a ListView inside a LinearLayout. setItems supplies the text rows, and the click listener
 * turns a tapped row into a 1-based value plus its text.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The sort list shown in a popup: a tap reports the entry's value, its position counted from 1
 * (the default order), and its text.
 */
public class ViewLeft extends LinearLayout {
    private final ListView listView;
    private OnSelectListener onSelectListener;

    public interface OnSelectListener {
        void getValue(int value, String showText);
    }

    public ViewLeft(Context context) {
        super(context);
        listView = new ListView(context);
        // The list is wrap-content tall, so the popup fits the number of entries.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelectListener != null) {
                    // A tap on the third row reports value 3. Items come from a String array, so
                    // the cast holds.
                    onSelectListener.getValue(position + 1, (String) parent.getItemAtPosition(position));
                }
            }
        });
    }

    public void setItems(String[] items) {
        // Each call replaces the whole adapter.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
