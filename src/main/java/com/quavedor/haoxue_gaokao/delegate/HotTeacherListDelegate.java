/*
 * Supplies the teacher ranking list logic. It uses one layout for every view type and fetches a
 * page of the category's discovery content through the same NetApi call the course and special
 * list uses. It then parses the response's info field into a TeacherInfo array.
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
import com.quavedor.haoxue_gaokao.http.bean.TeacherInfo;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

public class HotTeacherListDelegate implements BusinessLogicDelegate<HotTeacherListItemViewHolder, TeacherInfo> {

    private HotCategory category;

    public HotTeacherListDelegate(HotCategory category) {
        this.category = category;
    }

    @Override
    public HotTeacherListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new HotTeacherListItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hot_teacher_list_item_layout, parent, false));
    }

    @Override
    public void doFetch(int current, int count, HttpClient.HttpCallback httpCallback) {
        // The current offset and count page window go straight to the request, and a null category
        // is forwarded unchanged.
        NetApi.getDiscoveryCategoryContent(category, current, count, httpCallback);
    }

    @Override
    public TeacherInfo[] transformData(int currentSize, CommonProtocol results) {
        return JsonUtil.json2Bean(results.info, TeacherInfo[].class);
    }
}
