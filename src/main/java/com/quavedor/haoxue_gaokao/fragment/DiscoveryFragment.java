/*
 * Shows a sectioned four-column grid of subjects that toggles between two server lists: every
 * subject, and the user's subscribed subjects. The int field type names the category the next
 * request fetches. switchCategory sets the label, the switch text and the switch icon from it,
 * starts the request, and then flips type, so between loads type names the category that is not on
 * screen. dataCallback parses the reply into SubjectAdapter, which flattens each category into a
 * header row followed by card rows that the superslim LayoutManager arranges as sections. onStart
 * re-fetches the category on screen when a shared preference flag is set.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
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
import com.quavedor.haoxue_gaokao.activity.KnowledgeListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key that show uses to pass the starting category and that onCreate reads back.
     */
    private static final String ARGS_KEY_TYPE = "type";
    /**
     * The two category codes must stay 0 and 1, because switchCategory and onStart toggle between
     * them with ++type % 2.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_MINE = 1;
    /**
     * getItemViewType returns these codes, onCreateViewHolder uses them to pick a layout, and
     * bindItem uses them to skip image loading for headers.
     */
    static final int VIEW_TYPE_HEADER = 1;
    static final int VIEW_TYPE_CONTENT = 0;
    private View rootView;
    private RecyclerView subjectListView;
    private TextView categoryLabel;
    private TextView categorySwitch;
    SubjectAdapter subjectAdapter;
    /**
     * Category the next loadSubjects call fetches; it stays the subscribed list when no argument
     * is given.
     */
    private int type = TYPE_MINE;

    /**
     * Uses add rather than replace, so each call puts one more instance into
     * R.id.fragment_container under the tag legacy_discover. commitAllowingStateLoss lets the
     * commit run after the activity has saved its state, and in that case the transaction can be
     * lost on restore.
     */
    public static void show(FragmentActivity activity, int type) {
        Fragment fragment = new DiscoveryFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_TYPE, type);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "legacy_discover").commitAllowingStateLoss();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A bundle without the key also falls back to the subscribed list.
            type = args.getInt(ARGS_KEY_TYPE, TYPE_MINE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discovery, null);

        subjectListView = (RecyclerView) rootView.findViewById(R.id.subject_list);
        // The superslim LayoutManager groups rows into sections from the GridSLM layout params
        // that onBindViewHolder sets on each row.
        subjectListView.setLayoutManager(new LayoutManager(getActivity()));
        subjectAdapter = new SubjectAdapter();
        subjectListView.setAdapter(subjectAdapter);

        rootView.findViewById(R.id.search_panel).setOnClickListener(this);
        categoryLabel = (TextView) rootView.findViewById(R.id.category_label);
        categorySwitch = (TextView) rootView.findViewById(R.id.category_switch);
        categorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCategory();
            }
        });

        // Must run after categoryLabel and categorySwitch are found, because switchCategory writes
        // to both of them.
        refreshData();

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // DiscoveryFragmentNew.onStart reads and clears this same key, so whichever of the two
        // fragments starts first consumes the flag.
        String key = "identity_changeddiscovery";
        if (SharedPreferencesUtil.getBoolean(key, false)) {
            // Back to the category on screen, which switchCategory loads.
            type = ++type % 2;
            // Example: after the first load, type is 0 and the subscriptions are on screen. The
            // step above makes type 1, refreshData requests the subscriptions again, and
            // switchCategory leaves type at 0 once more.
            refreshData();
            // The flag is cleared only after the reload has started, so one set flag causes one
            // reload.
            SharedPreferencesUtil.saveBoolean(key, false);
        }
    }

    /**
     * Shows the progress indicator and reloads whichever category type names; dataCallback
     * dismisses the indicator on success and on failure.
     */
    private void refreshData() {
        ProgressUtil.show(getActivity(), "");
        switchCategory();
    }

    /**
     * Example with type 1: the label shows the subscribed title, the switch offers all subjects
     * with the all-subjects icon, the subscribed list is requested, and type becomes 0, so the
     * next tap requests all subjects.
     */
    private void switchCategory() {
        categoryLabel.setText(type == TYPE_ALL ? "全部学科" : "我的订阅");
        categorySwitch.setText(TYPE_MINE == type ? "全部学科" : "我的订阅");
        int iconRes = type == TYPE_ALL ? R.drawable.icon_discover_my_subject : R.drawable.icon_discover_all_subject;
        categorySwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        ProgressUtil.show(getActivity(), "");
        // Must run before type is flipped below, because it reads type to choose the request. In
        // the flip, ++type first makes type 2 or 1, and % 2 maps that to 0 or 1.
        loadSubjects();
        // the next switch loads the other category
        type = ++type % 2;
    }

    /**
     * Both requests share this callback. A reply that fails to parse or holds no categories leaves
     * the current grid as it is.
     */
    HttpClient.HttpCallback dataCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {
            Subject[] categories = JsonUtil.json2Bean(result.info, Subject[].class);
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

    /**
     * TYPE_ALL requests every subject, and any other value requests the user's subscribed
     * subjects.
     */
    private void loadSubjects() {
        if (type == TYPE_ALL) {
            NetApi.getDiscoverySubjects(dataCallback);
        } else {
            NetApi.getMyDiscoverySubjects(dataCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the search panel is registered with this listener; the category switch has its own
        // listener.
        switch (v.getId()) {
            case R.id.search_panel:
                SearchActivity.show(getActivity(), "");
                break;
        }
    }

    /**
     * Serves both header and card rows, and the view type passed to bindItem decides which fields
     * it uses.
     */
    static class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        TextView label;
        SimpleDraweeView icon;
        Subject subject;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.subject_label);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.subject_icon);
            // When the inflated layout has no subject_icon view, the lookup gives null and no
            // listener is set, so that row does not react to taps.
            if (icon != null) {
                icon.setOnClickListener(this);
            }
        }

        /**
         * Headers get only their name, while cards also load the cover image into icon.
         */
        void bindItem(int viewType, Subject model) {
            subject = model;
            label.setText(model.name);
            if (viewType == VIEW_TYPE_CONTENT) {
                ImageLoader.loadImageAsync(icon, model.cover);
            }

        }

        /**
         * The subject's knowledge points (KnowledgeListActivity); the home grid opens the newer
         * SubjectListActivity.
         */
        @Override
        public void onClick(View v) {
            // Casts the view's context to Activity before opening the knowledge list for the bound
            // subject.
            KnowledgeListActivity.show((Activity) v.getContext(), subject);
        }
    }

    /**
     * One flattened row: the Subject it shows, whether it is a header or a card, and the adapter
     * position of its section's header.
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

    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {
        List<SubjectItem> items = new ArrayList<>();

        // Flattens categories into a header item followed by its child items;
        // every item of a section records the header's position.
        void updateData(Subject[] categories) {
            // Replaces every row, and the categories skipped below take no positions.
            items.clear();
            int nextPosition = 0;
            for (Subject category : categories) {

                // A null category, or one with a null or empty child array, produces no header, so
                // no empty section appears.
                if (category == null || category._child == null) {
                    continue;
                }
                if (category._child.length == 0) {
                    continue;
                }
                // Example: category A with 3 children, B with none and C with 2 give A at 0 and
                // its cards at 1 to 3 with first position 0. B is skipped, C sits at 4, and its
                // cards at 5 and 6 have first position 4, making seven rows in all.
                int position = nextPosition;
                SubjectItem categoryItem = new SubjectItem(VIEW_TYPE_HEADER, category);
                categoryItem.viewType = VIEW_TYPE_HEADER;
                nextPosition += 1;
                categoryItem.sectionFirstPosition = position;
                items.add(categoryItem);
                for (Subject item : category._child) {
                    SubjectItem subItem = new SubjectItem(VIEW_TYPE_CONTENT, item);
                    subItem.sectionFirstPosition = position;
                    items.add(subItem);
                    nextPosition += 1;
                }

            }

            // Notifies a full refresh, because the whole list was rebuilt.
            notifyDataSetChanged();
        }

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (VIEW_TYPE_HEADER == viewType) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.category_title_layout, parent, false);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.subject_card_item_layout, parent, false);
            }

            return new SubjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder holder, int position) {
            SubjectItem item = items.get(position);
            View view = holder.itemView;
            holder.bindItem(item.viewType, item.model);
            // Every row, headers included, gets grid section params with four columns and the
            // position of its section header, which tells the LayoutManager where each section
            // starts.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(4);
            lp.setFirstPosition(item.sectionFirstPosition);
            view.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for headers and 0 for cards, the same codes onCreateViewHolder checks.
            return items.get(position).viewType;
        }
    }

    /**
     * Shows a teacher's avatar, nickname and teach_item, and a tap anywhere on the row opens the
     * home page for that teacher's user_id.
     */
    static class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView teacherAvatar;
        TextView teacherLabel;
        TextView courseLabel;
        Teacher teacher;
        View rootView;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherLabel = (TextView) itemView.findViewById(R.id.teacher_name);
            courseLabel = (TextView) itemView.findViewById(R.id.courses);
            rootView.setOnClickListener(this);
        }

        void bindItem(Teacher model) {
            teacher = model;
            ImageLoader.loadImageAsync(teacherAvatar, model.avatar);
            teacherLabel.setText(model.nickname);
            courseLabel.setText(model.teach_item);
        }

        @Override
        public void onClick(View v) {
            // Uses the row view's context, cast to Activity.
            TeacherHomeActivity.showTeacherPage((Activity) rootView.getContext(), teacher.user_id);
        }
    }

    class TeacherAdapter extends RecyclerView.Adapter<TeacherViewHolder> {

        /**
         * update replaces this reference whole. It is null until the first update, and
         * getItemCount treats null as empty.
         */
        Teacher[] teachers;

        void update(Teacher[] teachers) {
            this.teachers = teachers;
            notifyDataSetChanged();
        }

        @Override
        public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TeacherViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.teacher_card_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(TeacherViewHolder holder, int position) {
            holder.bindItem(teachers[position]);

        }

        @Override
        public int getItemCount() {
            return teachers != null ? teachers.length : 0;
        }
    }


}
