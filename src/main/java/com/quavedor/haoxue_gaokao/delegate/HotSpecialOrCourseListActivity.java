/*
 * Hosts the refreshable network list of hot courses and specials. Its only logic builds the
 * delegate from the HotCategory passed as the PARAM_KEY_DATA extra. The category stays null when
 * there is no intent or no such extra, and it is handed to the delegate as is.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.content.Intent;

import com.quavedor.haoxue_gaokao.delegate.base.NetworkRefreshableListActivity;
import com.quavedor.haoxue_gaokao.http.bean.HotCategory;
import com.quavedor.haoxue_gaokao.http.bean.HotCourseItem;

public class HotSpecialOrCourseListActivity
        extends NetworkRefreshableListActivity<HotSpecialOrCourseListDelegate, HotSpecialOrCourseListItemViewHolder, HotCourseItem> {
    @Override
    protected HotSpecialOrCourseListDelegate setDelegate(Intent intent, Settings settings) {
        HotCategory category = null;
        if (intent != null) {
            category = intent.getParcelableExtra(PARAM_KEY_DATA);
        }
        return new HotSpecialOrCourseListDelegate(category);
    }
}
