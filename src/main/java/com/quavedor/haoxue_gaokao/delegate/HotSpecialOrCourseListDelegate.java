/*
 * Supplies the list logic for hot course and special rows. It inflates hot_course_list_item_layout
 * for every view type and requests one page of the category's discovery content, starting at
 * current with count items. It parses the response's info field into a HotCourseItem array. A
 * single holder class serves both view types and picks its panel when data is bound.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.delegate.base.BusinessLogicDelegate;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.HotCategory;
import com.quavedor.haoxue_gaokao.http.bean.HotCourseItem;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

public class HotSpecialOrCourseListDelegate
        implements BusinessLogicDelegate<HotSpecialOrCourseListItemViewHolder, HotCourseItem> {

    private HotCategory category;

    public HotSpecialOrCourseListDelegate(HotCategory category) {
        this.category = category;
    }

    @Override
    public HotSpecialOrCourseListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new HotSpecialOrCourseListItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hot_course_list_item_layout, parent, false));
    }

    @Override
    public void doFetch(int current, int count, HttpClient.HttpCallback httpCallback) {
        // The category may be null when the hosting activity received no extra; it is forwarded to
        // the request unchanged.
        NetApi.getDiscoveryCategoryContent(category, current, count, httpCallback);
    }

    @Override
    public HotCourseItem[] transformData(int currentSize, CommonProtocol results) {
        return JsonUtil.json2Bean(results.info, HotCourseItem[].class);
    }
}
