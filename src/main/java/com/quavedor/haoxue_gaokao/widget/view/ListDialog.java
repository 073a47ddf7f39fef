/*
 * Dialog listing an adapter's rows under an optional title and passing item clicks straight to the
 * caller's listener. Outside taps and back dismiss it, and lists longer than seven rows cap the
 * window at 70 percent of screen height.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;

public class ListDialog extends Dialog {

    private String title;
    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private Context context;


    public ListDialog(Context context, String title, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, R.style.dialog);
        this.title = title;
        this.adapter = adapter;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d7h_list_dialog_base);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // An empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.d7h_list_dialog_title_text)).setText(title);
        }
        ListView listView = (ListView) findViewById(R.id.d7h_list_dialog_listv_content);
        listView.setAdapter(adapter);
        // Clicks do not dismiss by themselves; the listener must call dismiss if the dialog should
        // close.
        listView.setOnItemClickListener(onItemClickListener);
        if (adapter.getCount() > 7) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            // The constructor's context is kept for this window service lookup.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            int screenHeightPixels = dm.heightPixels;
            // Example: on a 1920 px tall screen the window becomes 1344 px, and the list scrolls
            // inside it.
            p.height = (int) (screenHeightPixels * 0.7);
            getWindow().setAttributes(p);
        }
    }

}
