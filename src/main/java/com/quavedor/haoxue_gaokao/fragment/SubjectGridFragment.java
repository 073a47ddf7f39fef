/*
 * Shows subjects as a grid split into titled sections, filling an activity's fragment container.
 * show() installs a new instance carrying the click listener, and onCreateView builds the
 * pull-to-refresh list with a sectioned layout manager before starting the request. On success,
 * dataCallback parses the response into categories and hands them to SubjectAdapter. The adapter
 * flattens each category into a header row followed by its children and gives every row grid
 * layout params when bound. Tapping a child's icon reaches the listener with that Subject stored
 * as the view's tag.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

public class SubjectGridFragment extends Fragment {

    private View rootView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView subjectListView;
    SubjectAdapter subjectAdapter;
    View.OnClickListener onSubjectClickListener;

    /**
     * Replaces whatever sits in fragment_container with a fresh instance; commitAllowingStateLoss
     * lets the commit go through even after the activity has saved its state.
     */
    public static void show(FragmentActivity fragmentActivity, View.OnClickListener onSubjectClickListener) {
        SubjectGridFragment fragment = new SubjectGridFragment();
        fragment.onSubjectClickListener = onSubjectClickListener;
        fragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, "subject-grid-fragment")
                .commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cast straight to the pull-to-refresh widget, so the layout's root
        // element has to be that type or the cast throws.
        rootView = inflater.inflate(R.layout.recycler_view, null);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView;
        subjectListView = refreshRecyclerView.getRefreshableView();
        // The sectioned LayoutManager places rows using the GridSLM params that onBindViewHolder
        // sets on every item view.
        subjectListView.setLayoutManager(new LayoutManager(getActivity()));
        subjectAdapter = new SubjectAdapter();
        subjectListView.setAdapter(subjectAdapter);
        // Both pull gestures only end the refresh animation right away; neither reloads data.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                refreshRecyclerView.onRefreshComplete();
            }

            @Override
            public void onPullUpToLoadMore() {
                refreshRecyclerView.onRefreshComplete();
            }
        });
        // Runs on every onCreateView, so a recreated view sends a new request and rebuilds the
        // list.
        loadSubjects();
        return rootView;
    }

    private void loadSubjects() {
        // The progress dialog opened here is dismissed by dataCallback on both success and
        // failure.
        ProgressUtil.show(getActivity(),"");
        NetApi.getInvitationSubjectList(dataCallback);
    }

    /**
     * Created with the fragment, but it only touches subjectAdapter after loadSubjects, which runs
     * once onCreateView has created the adapter.
     */
    HttpClient.HttpCallback dataCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {
            Subject[] categories =
                    JsonUtil.json2Bean(result.info, Subject[].class);
            // A null or empty result leaves the rows already shown unchanged.
            if (categories != null && categories.length > 0) {
                subjectAdapter.updateData(categories);
            }
            ProgressUtil.dismiss();
        }
        @Override
        public void onFailure(CommonProtocol result) {
            ProgressUtil.dismiss();
        }
    };

    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

        List<SubjectItem> items = new ArrayList<>();

        /**
         * Rebuilds the flat list, with i always equal to the next index in items. Example: A with
         * children [a1, a2], B with none, C with [c1] gives A(0), a1, a2 (both pointing at 0),
         * C(3), c1 (pointing at 3).
         */
        void updateData(Subject[] categories) {
            items.clear();
            int i = 0;
            for(Subject category:categories) {
                // Null categories and categories without children are skipped, so a header never
                // appears without cards under it.
                if(category == null || category._child == null) {
                    continue;
                }
                if(category._child.length == 0) {
                    continue;
                }
                SubjectItem item = new SubjectItem(VIEW_TYPE_HEADER,category);
                item.viewType = VIEW_TYPE_HEADER;
                item.sectionFirstPosition = i;
                items.add(item);
                i++;
                for(Subject subject:category._child) {
                    SubjectItem childItem = new SubjectItem(VIEW_TYPE_CONTENT,subject);
                    // Every child points at its header's index, and the layout manager uses that
                    // index to group the rows into one section.
                    childItem.sectionFirstPosition = item.sectionFirstPosition;
                    items.add(childItem);
                    i++;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (VIEW_TYPE_HEADER == viewType) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.category_title_layout, parent, false);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.subject_card_item_layout, parent, false);
            }
            // Every holder gets the listener, but it is only attached when the inflated layout has
            // a subject_icon view.
            return new SubjectViewHolder(view,onSubjectClickListener);
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder subjectViewHolder, int position) {
            SubjectItem item = items.get(position);
            View itemView = subjectViewHolder.itemView;
            subjectViewHolder.bindItem(item.viewType, item.model);
            // Params are rewritten on every bind: four columns per section, with the section
            // starting at the header's position.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(4);
            lp.setFirstPosition(item.sectionFirstPosition);
            itemView.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }
    }

    /**
     * One row of the flattened list, either a category header or a subject card.
     */
    static class SubjectItem {
        int viewType;
        Subject model;
        int sectionFirstPosition;

        SubjectItem(int viewType, Subject model) {
            this.viewType = viewType;
            this.model = model;
        }
    }

    static class SubjectViewHolder extends RecyclerView.ViewHolder {

        Subject subject;
        TextView label;
        SimpleDraweeView icon;

        public SubjectViewHolder(View itemView, View.OnClickListener onSubjectClickListener) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.subject_label);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.subject_icon);
            // The header layout may have no icon, so the listener is attached only when one
            // exists.
            if (icon != null) {
                icon.setOnClickListener(onSubjectClickListener);
            }
        }

        /**
         * Both row types show the name, but only content rows load the cover and store the Subject
         * as the icon's tag, where a click listener can read it from the clicked view.
         */
        void bindItem(int viewType,Subject model) {
            subject = model;
            label.setText(model.name);
            if(viewType == VIEW_TYPE_CONTENT) {
                ImageLoader.loadImageAsync(icon,model.cover);
                icon.setTag(subject);
            }
        }
    }

    /**
     * Returned by getItemViewType and checked in onCreateViewHolder to pick the header or card
     * layout.
     */
    static final int VIEW_TYPE_HEADER = 1;
    static final int VIEW_TYPE_CONTENT = 0;
}
