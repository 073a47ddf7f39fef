/*
 * Hosts the refreshable list of hot teachers. It builds a HotTeacherListDelegate from the
 * HotCategory passed as the PARAM_KEY_DATA extra, which stays null when the intent or the extra is
 * missing.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.content.Intent;

import com.quavedor.haoxue_gaokao.delegate.base.NetworkRefreshableListActivity;
import com.quavedor.haoxue_gaokao.http.bean.HotCategory;
import com.quavedor.haoxue_gaokao.http.bean.TeacherInfo;

public class HotTeacherListActivity
        extends NetworkRefreshableListActivity<HotTeacherListDelegate, HotTeacherListItemViewHolder, TeacherInfo> {
    @Override
    protected HotTeacherListDelegate setDelegate(Intent intent, Settings settings) {
        HotCategory category = null;
        if (intent != null) {
            category = intent.getParcelableExtra(PARAM_KEY_DATA);
        }
        return new HotTeacherListDelegate(category);
    }
}
