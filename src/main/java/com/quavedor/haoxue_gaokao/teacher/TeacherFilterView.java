/*
 * Provides a popup panel that loads subject categories from the network and shows them as a
 * sectioned four-column grid of category headers with their subjects below. The flat SubjectItem
 * list records, for each entry, whether it is a header and where its section starts, and
 * SuperSLIM's GridSLM lays out from those layout params. Tapping a subject reports its id and name
 * to the registered listener and then rebinds every row. Highlighting is read from the
 * shared-preferences key that FindTeacherActivity writes, so the listener must save the id for the
 * new highlight to show.
 */
package com.quavedor.haoxue_gaokao.teacher;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

public class TeacherFilterView extends RelativeLayout {

    /**
     * The values double as RecyclerView view types, so header and content holders are never
     * swapped when views are recycled.
     */
    static final int VIEW_TYPE_CONTENT = 0;
    static final int VIEW_TYPE_HEADER = 1;
    private Context context;
    private RecyclerView recyclerView;
    private SubjectAdapter adapter;

    private OnSelectListener mOnSelectListener;

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.mOnSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void getValue(String subjectId, String showText);
    }

    public TeacherFilterView(Context context) {
        super(context);
        init(context);
    }

    public TeacherFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TeacherFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Loading starts during construction, so the grid stays empty until the subjects request
     * succeeds; a failed request leaves it empty.
     */
    private void init(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_teacher_filter, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LayoutManager(context));
        adapter = new SubjectAdapter();
        recyclerView.setAdapter(adapter);

        loadData();
    }

    private Subject[] categories;

    private void loadData() {
        NetApi.getDiscoverySubjects(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                categories = JsonUtil.json2Bean(result.info, Subject[].class);
                // A null or empty reply keeps whatever rows are already shown instead of clearing
                // them.
                if(categories != null && categories.length > 0) {
                    adapter.updateData(categories);
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    /**
     * One flattened grid entry; sectionFirstPosition is the list position of the header that
     * starts this entry's section.
     */
    static class SubjectItem {
        int viewType;
        int sectionFirstPosition;
        Subject model;

        SubjectItem(int type, Subject c) {
            viewType = type;
            model = c;
        }
    }


    class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View itemView;
        TextView label;
        Subject subject;
        String checkedId;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            label = (TextView) itemView.findViewById(R.id.subject_label);
        }

        /**
         * Content cells reset to gray on every bind before any highlight is applied, so a recycled
         * cell does not keep a stale blue; header cells only get their text and no click listener.
         */
        void bindItem(int viewType, Subject model) {
            subject = model;
            if (viewType == VIEW_TYPE_CONTENT) {
                label.setBackgroundResource(R.color.background_color_gray_disable);
                label.setTextColor(itemView.getResources().getColor(R.color.pure_black));
                // Compares against the stored preference, not checkedId, so only the subject most
                // recently saved by the listener is shown as selected.
                if (subject.id.equals(SharedPreferencesUtil.getString(FindTeacherActivity.KEY_CHECKED_SUBJECT_ID, ""))) {
                    label.setBackgroundResource(R.color.background_color_blue);
                    label.setTextColor(itemView.getResources().getColor(R.color.pure_white));
                }
                label.setOnClickListener(this);
            }
            label.setText(model.name);
        }

        @Override
        public void onClick(View v) {
            checkedId = subject.id;
            mOnSelectListener.getValue(checkedId, subject.name);
            label.setBackgroundResource(R.color.background_color_blue);
            label.setTextColor(itemView.getResources().getColor(R.color.pure_white));
            adapter.notifyDataSetChanged();
        }
    }

    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

        List<SubjectItem> items = new ArrayList<>();

        /**
         * Flattens categories into header and child entries, skipping null categories and those
         * with null or empty _child. For example, A with 2 children, B with none and C with 1 give
         * A@0, A1@1, A2@2, C@3 and C1@4, with section starts 0,0,0,3,3.
         */
        void updateData(Subject[] categories) {
            items.clear();
            int index = 0;
            for (Subject category : categories) {
                if (category != null && category._child != null) {
                    if (category._child.length == 0) continue;
                    SubjectItem item = new SubjectItem(VIEW_TYPE_HEADER, category);
                    item.viewType = VIEW_TYPE_HEADER;
                    // index is always equal to items.size() here, so the header's own position
                    // marks where its section starts.
                    int sectionFirstPosition = index++;
                    item.sectionFirstPosition = sectionFirstPosition;
                    items.add(item);
                    for (Subject subject : category._child) {
                        SubjectItem subitem = new SubjectItem(VIEW_TYPE_CONTENT, subject);
                        subitem.sectionFirstPosition = sectionFirstPosition;
                        items.add(subitem);
                        ++index;
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (VIEW_TYPE_HEADER == viewType) {
                view = LayoutInflater.from(context).inflate(R.layout.view_teacher_filter_header, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.view_teacher_filter_content, parent, false);
            }

            return new SubjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder subjectViewHolder, int position) {
            SubjectItem item = items.get(position);
            View itemView = subjectViewHolder.itemView;
            subjectViewHolder.bindItem(item.viewType, item.model);
            // Layout params are rebuilt on every bind because GridSLM needs its section data on
            // each item view.
            final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(4);
            // isHeader comes from the item's layout params; only non-header cells get the 16-pixel
            // side margins.
            if (!lp.isHeader) {
                lp.leftMargin = 16;
                lp.rightMargin = 16;
            }
            // Position of the header item of the section this item belongs to.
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
}
