/*
 * Lists the knowledge topics of one Subject passed in the intent, under a poster header, with
 * pull-to-refresh paging. onCreate reads the Subject, sets the title bar and starts the Fetcher.
 * The Fetcher's fetchData requests NetApi.getKnowledgeList for that subject's id. Parsed pages go
 * to KnowledgeAdapter, which keeps a flat list of header and topic rows. Tapping a topic row opens
 * its course list, and the title bar hides while the list reports its header visible.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeListActivity extends BaseActivity {

    private static final String KEY_SUBJECT = "subject_id";
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView knowledgeList;
    private KnowledgeAdapter adapter;
    private Subject subject;
    private TitleBar subjectTitle;

    /**
     * Row types returned by getItemViewType: the header shows the subject poster, and every other
     * row shows one topic.
     */
    static final int ITEM_TYPE_HEADER = 0;
    static final int ITEM_TYPE_KNOWLEDGE = 1;

    /**
     * Pairs a row's type with the Subject it shows: the screen's own subject for the header, or a
     * child topic Subject for the other rows.
     */
    static class Knowledge {
        int itemType;
        Subject subject;

        Knowledge(int itemType, Subject subject) {
            this.itemType = itemType;
            this.subject = subject;
        }
    }

    class KnowledgeAdapter extends RecyclerView.Adapter<KnowledgeViewHolder> {

        private List<Knowledge> knowledgeList = new ArrayList<>();

        @Override
        public KnowledgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both layouts go through the same holder. Views missing from the chosen layout come
            // back null from findViewById, and bindData only touches the views of its own row
            // type.
            View view = LayoutInflater.from(KnowledgeListActivity.this).inflate(R.layout.knowledge_item_layout, parent, false);
            if (viewType == ITEM_TYPE_HEADER)
                view = LayoutInflater.from(KnowledgeListActivity.this).inflate(R.layout.subject_poster_layout, parent, false);
            return new KnowledgeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(KnowledgeViewHolder holder, int position) {
            holder.bindData(knowledgeList.get(position));
        }

        @Override
        public int getItemCount() {
            return knowledgeList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return knowledgeList.get(position).itemType;
        }

        /**
         * A non-null subject starts over: it clears the rows and puts the header first, while null
         * appends. Example: a first page of 10 gives 11 rows (header plus 10), and a second page
         * of 10 grows that to 21. knowledges is iterated directly, so it must not be null.
         */
        void update(Subject subject, Subject[] knowledges) {
            if (subject != null) {
                knowledgeList.clear();

                Knowledge knowledge = new Knowledge(ITEM_TYPE_HEADER, subject);
                knowledgeList.add(knowledge);
            }

            for (Subject knowledgeItem : knowledges) {
                Knowledge knowledge = new Knowledge(ITEM_TYPE_KNOWLEDGE, knowledgeItem);
                knowledgeList.add(knowledge);
            }

            notifyDataSetChanged();
        }
    }

    private Fetcher knowledgeFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            Subject[] subjects = JsonUtil.json2Bean(result.info, Subject[].class);
            int fetchCount = 0;
            if (subjects != null && subjects.length > 0) {
                adapter.update(current > 0 ? null : subject, subjects);
                fetchCount = subjects.length;
            }

            return fetchCount;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            // Stops the refresh animation and reports no items; rows already shown stay.
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // Reads the subject field, so it can only run after onCreate has set it from the
            // intent.
            NetApi.getKnowledgeList(subject.id, start, offset, httpCallback);
        }
    };

    /**
     * The Subject travels as a Parcelable extra under the subject_id key.
     */
    public static void show(Activity activity, Subject subject) {
        Intent i = new Intent(activity, KnowledgeListActivity.class);
        i.putExtra(KEY_SUBJECT, subject);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_list);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.knowledge_list);
        knowledgeList = refreshRecyclerView.getRefreshableView();
        knowledgeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new KnowledgeAdapter();
        knowledgeList.setAdapter(adapter);


        // The subject must be read before the first fetch, because both the title and fetchData
        // use it.
        Intent intent = getIntent();
        if (intent != null) {
            subject = intent.getParcelableExtra(KEY_SUBJECT);
            subjectTitle = (TitleBar) findViewById(R.id.subject_title);
            subjectTitle.setTitle(subject.name);
            knowledgeFetcher.fetch();
        }

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                knowledgeFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                knowledgeFetcher.fetchMore();
            }
        });

        // The title bar is hidden while the list reports its header visible and shown again when
        // it does not.
        refreshRecyclerView.setOnHeaderVisibilityChangeListener(new CustomPullToRefreshRecyclerView.OnHeaderVisibilityChangeListener() {
            @Override
            public void onHeaderVisibilityChanged(boolean visible) {
                subjectTitle.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });
    }

    static class KnowledgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Knowledge knowledge;
        SimpleDraweeView subjectPoster;
        TextView knowledgeLabel;
        TextView knowledgeInfo;

        public KnowledgeViewHolder(View itemView) {
            super(itemView);
            subjectPoster = (SimpleDraweeView) itemView.findViewById(R.id.subject_poster);
            knowledgeLabel = (TextView) itemView.findViewById(R.id.knowledge_label);
            knowledgeInfo = (TextView) itemView.findViewById(R.id.knowledge_info);
            itemView.setOnClickListener(this);
        }

        void bindData(Knowledge knowledge) {
            this.knowledge = knowledge;

            Subject subject = knowledge.subject;
            // Topic rows show the name and a colored line with the course count and study count;
            // the header only loads the poster image.
            if (ITEM_TYPE_KNOWLEDGE == knowledge.itemType) {
                knowledgeLabel.setText(subject.name);
                // Html.fromHtml turns the font tags into colored spans: both counts in #2BCAD9 and
                // the fixed label text in #666666.
                String info = "<font color=#2BCAD9>" + subject.course_num + "</font> <font color=#666666>个微课,</font> <font color=#2BCAD9>" + subject.study_num + "</font> <font color=#666666>次学习</font>";
                knowledgeInfo.setText(Html.fromHtml(info));
            } else {
                ImageLoader.loadImageAsync(subjectPoster, subject.poster);
            }
        }

        @Override
        public void onClick(View v) {
            // Header taps are ignored; only topic rows open CourseListActivity with their Subject.
            if (ITEM_TYPE_KNOWLEDGE == knowledge.itemType)
                CourseListActivity.showCourseList((Activity) v.getContext(), knowledge.subject);
        }
    }
}
