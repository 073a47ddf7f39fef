/*
 * Hosts a two-page screen for one subject, with a special list page and a knowledge page held in a
 * pager and switched through two header tabs. The subject id arrives as an Intent extra set by
 * show and is passed to both fragments before the pager attaches them. onCreate also sends a
 * subject info request and a knowledge list request. When the knowledge request returns at least
 * one entry, the first entry's id is used to request a course list with a null callback.
 */
package com.quavedor.haoxue_gaokao.subject;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.NoSwipingViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * define subject list entrance, shows specials list & knowledge list
 */
public class SubjectListActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Extra key written by show and read back in onCreate.
     */
    private static final String PARAM_KEY_SUBJECT_ID = "subject_id";

    /**
     * Page indices; they match the order in which fragments are added to the list.
     */
    private static final int LEFT_TAB = 0;
    private static final int RIGHT_TAB = 1;

    private TextView categoryLeft;
    private TextView categoryRight;
    private NoSwipingViewPager viewPager;

    private List<Fragment> fragments = new ArrayList<>();
    private String subjectId;

    private CategoryAdapter categoryAdapter;

    private SpecialFilterFragment specialFilterFragment;
    private KnowledgeTabFragment knowledgeTabFragment;

    /**
     * Builds the Intent carrying the subject id and starts this screen from the given context.
     */
    public static void show(Context context, String subjectId) {
        Intent intent = new Intent(context, SubjectListActivity.class);
        intent.putExtra(PARAM_KEY_SUBJECT_ID, subjectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no Intent, subjectId stays null, yet the fragments are still created and given that
        // null id.
        if (intent != null) {
            subjectId = intent.getStringExtra(PARAM_KEY_SUBJECT_ID);
            NetApi.getSubjectInfo(subjectId, subjectInfoCallback);
            NetApi.getKnowledgeList(subjectId, 0, 20, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    Subject[] subjects = JsonUtil.json2Bean(result.info, Subject[].class);
                    // Checks for a null or empty parse before indexing the first entry.
                    if (subjects != null && subjects.length > 0) {
                        NetApi.getCourseListInSubject(subjects[0].id, 1, 1, 0, 20, null);
                    }
                }

                @Override
                public void onFailure(CommonProtocol result) {

                }
            });
        }
        setContentView(R.layout.activity_subject);
        categoryLeft = (TextView) findViewById(R.id.category_left);
        categoryRight = (TextView) findViewById(R.id.category_right);

        categoryLeft.setOnClickListener(this);
        categoryRight.setOnClickListener(this);

        // The subject id is set before the pager attaches the fragments, because
        // SpecialFilterFragment starts loading in onCreateView.
        specialFilterFragment = new SpecialFilterFragment();
        specialFilterFragment.setSubjectId(subjectId);
        knowledgeTabFragment = new KnowledgeTabFragment();
        knowledgeTabFragment.setSubjectId(subjectId);

        fragments.add(specialFilterFragment);
        fragments.add(knowledgeTabFragment);

        categoryAdapter = new CategoryAdapter(getSupportFragmentManager());
        viewPager = (NoSwipingViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(categoryAdapter);
        // Selects the left tab to match the pager's initial page 0.
        switchCategoryTab(LEFT_TAB);
    }

    HttpClient.HttpCallback subjectInfoCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {

        }

        @Override
        public void onFailure(CommonProtocol result) {

        }
    };

    @Override
    public void onClick(View view) {
        // Each click updates the tab state and the pager page together, so the highlight and the
        // shown page stay in step.
        switch (view.getId()) {
            case R.id.category_left:
                switchCategoryTab(LEFT_TAB);
                viewPager.setCurrentItem(LEFT_TAB);
                break;
            case R.id.category_right:
                switchCategoryTab(RIGHT_TAB);
                viewPager.setCurrentItem(RIGHT_TAB);
                break;
        }
    }

    private void switchCategoryTab(int index) {
        // Exactly one tab is selected for index 0 or 1.
        categoryLeft.setSelected(index == LEFT_TAB);
        categoryRight.setSelected(index == RIGHT_TAB);
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Serves the prebuilt fragments in list order, so position 0 is the special list and position
     * 1 is the knowledge page.
     */
    class CategoryAdapter extends FragmentPagerAdapter {
        public CategoryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
