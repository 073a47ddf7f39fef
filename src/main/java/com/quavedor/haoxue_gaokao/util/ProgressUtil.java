package com.quavedor.haoxue_gaokao.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time: show replaces the one showing, dismiss is safe when none shows.
 */
public class ProgressUtil {
    private static ProgressDialog progressDialog;

    public static void show(Context context, String message) {
        dismiss();
        try {
            progressDialog = ProgressDialog.show(context, null, message, true, true);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog = null;
        }
    }

    public static void dismiss() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }
}
