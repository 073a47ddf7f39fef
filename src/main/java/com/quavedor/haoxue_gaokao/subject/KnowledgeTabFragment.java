/*
 * Shows the knowledge items of one subject as tabs, each holding a CourseFilterListFragment for
 * that item's id. The subject id arrives through the arguments set by show and is used by
 * doLoadCategories. The remaining overrides give TabHostFragment the parsed array, each tab's
 * title and each tab's fragment.
 */
package com.quavedor.haoxue_gaokao.subject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.TabHostFragment;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

/**
 * 用于展示学科知识列表的标签片段
 *
 */
public class KnowledgeTabFragment extends TabHostFragment<Subject> {
    private static final String ARGS_KEY_SUBJECT_ID = "subject_id";
    private String subjectId;

    /**
     * Replaces whatever is in fragment_container with a new instance for the subject.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state, at the cost of that change not being restored.
     */
    public static void show(FragmentActivity activity, String subjectId) {
        final Fragment fragment = new KnowledgeTabFragment();
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_SUBJECT_ID, subjectId);
        fragment.setArguments(args);
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, "Show knowledge tab").commitAllowingStateLoss();
    }

    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The id is taken only when the arguments hold it; otherwise a value given through
        // setSubjectId is kept.
        if (args != null && args.containsKey(ARGS_KEY_SUBJECT_ID)) {
            subjectId = args.getString(ARGS_KEY_SUBJECT_ID);
        }
        super.onCreate(savedInstanceState);

    }

    /**
     * 加载数据
     */
    @Override
    protected void doLoadCategories(HttpClient.HttpCallback httpCallback) {
        // Requests knowledge items with paging arguments 0 and 50; no further page is asked for.
        NetApi.getKnowledgeList(subjectId, 0, 50, httpCallback);
    }

    @Override
    protected Subject[] transformData(CommonProtocol result) {
        return JsonUtil.json2Bean(result.info, Subject[].class);
    }

    @Override
    protected CharSequence getTabPageTitle(int position, Subject model) {
        return model.name;
    }

    @Override
    protected Fragment getFragment(int position, Subject model) {
        // Each tab's fragment is built from the model's id, which becomes that list's knowledge
        // id.
        return CourseFilterListFragment.newInstance(model.id);
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
