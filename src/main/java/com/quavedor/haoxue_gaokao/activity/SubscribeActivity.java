/*
 * Lets the user choose which subjects to subscribe to, up to a stored limit, and sends the choice
 * to the server. onCreate reads the limit, wires the two lists and asks the server for categories
 * with their subjects; the reply fills the category list, selects the first category and seeds
 * SubscribeInfo with the subjects whose status is 1. Tapping a category shows its children in the
 * subject list, and toggling a subject's checkbox adds or removes its id in SubscribeInfo, which
 * refuses ids past the limit and refreshes the title count. The title bar button posts the ids as
 * one comma-joined string and closes the screen on success.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.HashSet;
import java.util.Set;

public class SubscribeActivity extends BaseActivity {

    /**
     * Default cap of 20, used only when no "subscribe_max" value is stored; onCreate overwrites it
     * before SubscribeInfo is built.
     */
    private int subscribeMaxNumber = 20;
    RecyclerView categoryList;
    RecyclerView subjectList;
    CategoryAdapter categoryAdapter;
    SubjectAdapter subjectAdapter;

    /**
     * Shared by the activity and CategoryAdapter; stays null until the subject list arrives, so
     * the adapter reports zero rows until then.
     */
    SubjectItem[] categories;
    SubscribeInfo subscribeInfo;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        titleBar = (TitleBar) findViewById(R.id.subscribe_title);
        categoryList = (RecyclerView) findViewById(R.id.category_list);
        categoryList.setHasFixedSize(true);
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new CategoryAdapter();
        categoryList.setAdapter(categoryAdapter);
        subjectList = (RecyclerView) findViewById(R.id.subject_list);
        subjectList.setHasFixedSize(true);
        subjectList.setLayoutManager(new LinearLayoutManager(this));
        subjectAdapter = new SubjectAdapter();
        subjectList.setAdapter(subjectAdapter);

        // Read before SubscribeInfo is created because its constructor copies the cap, so a later
        // change to this field would not reach it.
        subscribeMaxNumber = SharedPreferencesUtil.getInt("subscribe_max", subscribeMaxNumber);
        subscribeInfo = new SubscribeInfo(subscribeMaxNumber);
        loadSubjects();


        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current selection; the screen closes only on success and stays open on
                // failure. Nothing is sent before the subjects have loaded.
                if (categoryAdapter.getItemCount() == 0) {
                    return;
                }
                NetApi.subscribingSubjects(subscribeInfo.asArrayString(), new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        onBackPressed();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
        });

        // The title is written only when update, add or remove run while this listener is set; it
        // shows the number of selected ids, not the total.
        subscribeInfo.onSubscribedInfoUpdateListener = new OnSubscribedInfoUpdateListener() {
            @Override
            public void onUpdate(int sum, Set<String> subscribedIds) {
                titleBar.setTitle(getString(R.string.subscribe_info, subscribedIds.size(), subscribeMaxNumber));
            }
        };
    }


    /**
     * A null result, as from a reply that fails to parse, leaves both the lists and the selection
     * untouched.
     */
    private void updateSubscribeInfo(SubjectItem[] categories) {
        if (categories != null) {
            categoryAdapter.update(categories);
            subscribeInfo.update(categories);
        }
    }


    private void loadSubjects() {
        NetApi.getSubjectsWithSubscribeStatus(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // result.info is parsed as SubjectItem so each category can carry its own
                // highlight flag.
                SubjectItem[] categories = JsonUtil.json2Bean(result.info, SubjectItem[].class);
                updateSubscribeInfo(categories);
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    /**
     * Tracks the ids currently chosen, the total subject count from the last load, and the cap
     * that add enforces.
     */
    static class SubscribeInfo {
        int sum;
        Set<String> subscribedIds = new HashSet<>();
        OnSubscribedInfoUpdateListener onSubscribedInfoUpdateListener;
        int max;
        /**
         * Kept and cleared on each call rather than allocated anew.
         */
        StringBuilder subscribedIdsStringBuilder = new StringBuilder();

        SubscribeInfo(int max) {
            this.max = max;
        }

        /**
         * Replaces the selection with the server's view. Example: two categories with 3 and 2
         * children, one of them with status 1, give sum 5 and one id; a repeated id is counted in
         * sum but stored once.
         */
        void update(Subject[] categories) {
            sum = 0;
            subscribedIds.clear();
            if (categories == null || categories.length == 0) {
                return;
            }
            for (Subject category : categories) {
                Subject[] subjects = category._child;
                if (subjects != null) {
                    sum += subjects.length;
                    for (Subject subject : subjects) {
                        if (subject.status == 1) {
                            subscribedIds.add(subject.id);
                        }
                    }
                }
            }

            if (onSubscribedInfoUpdateListener != null) {
                onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
            }
        }

        /**
         * Adds first, then rolls back if the set grew past max. With max 20 and 20 ids, a new id
         * makes size 21, so it is removed and false returned; an id already present leaves the
         * size unchanged and returns true.
         */
        boolean add(String subjectId) {
            subscribedIds.add(subjectId);
            if (subscribedIds.size() > max) {
                subscribedIds.remove(subjectId);
                return false;
            }
            if (onSubscribedInfoUpdateListener != null) {
                onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
            }
            return true;
        }

        boolean remove(String subjectId) {
            subscribedIds.remove(subjectId);
            if (onSubscribedInfoUpdateListener != null) {
                onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
            }
            return true;
        }

        // format as "id1,id2,id3"
        String asArrayString() {
            subscribedIdsStringBuilder.setLength(0);
            for (String id : subscribedIds) {
                subscribedIdsStringBuilder.append(id).append(",");
            }
            int length = subscribedIdsStringBuilder.length();
            if (length > 0) {
                subscribedIdsStringBuilder.setLength(length - 1);
            }
            return subscribedIdsStringBuilder.toString();
        }
    }

    interface OnSubscribedInfoUpdateListener {
        void onUpdate(int sum, Set<String> subscribedIds);
    }

    /**
     * One listener instance serves every row; the row's position comes from the tag that bindData
     * sets.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(SubscribeActivity.this).inflate(R.layout.subscribe_category_item, parent, false);
            view.setOnClickListener(this);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {

            holder.bindData(categories[position], position);
        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.length;
        }

        /**
         * Selecting index 0 also fills the subject list, so the right-hand list is never blank
         * after a non-empty load.
         */
        void update(SubjectItem[] categories) {
            SubscribeActivity.this.categories = categories;
            if (categories.length > 0) {
                selectCategory(0);
            }
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            selectCategory(position);
        }

        /**
         * Clears every flag before setting one so exactly one row is highlighted, then refreshes
         * the whole list because the old highlight may be on any row.
         */
        private void selectCategory(int index) {
            for (SubjectItem subjectItem : categories) {
                subjectItem.isSelected = false;
            }
            SubjectItem subjectItem = categories[index];
            subjectItem.isSelected = true;
            subjectAdapter.update(subjectItem._child);
            notifyDataSetChanged();
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryLabel;

        /**
         * The row layout's root is itself the TextView, hence the direct cast.
         */
        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryLabel = (TextView) itemView;
        }

        void bindData(SubjectItem subjectItem, int position) {
            categoryLabel.setTag(position);
            categoryLabel.setSelected(subjectItem.isSelected);
            categoryLabel.setText(subjectItem.name);
        }

    }

    /**
     * isSelected only marks the highlighted category; subscription state lives in Subject.status.
     */
    static class SubjectItem extends Subject {
        boolean isSelected;
    }

    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {
        Subject[] subjects;

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new SubjectViewHolder(LayoutInflater.from(SubscribeActivity.this).inflate(R.layout.subscribe_subject_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder holder, int position) {

            holder.bindData(subjects[position]);
        }

        @Override
        public int getItemCount() {
            return subjects == null ? 0 : subjects.length;
        }

        /**
         * Receives the same Subject objects the category holds, so status changes made by the
         * checkboxes persist when switching categories and back.
         */
        void update(Subject[] subjects) {
            this.subjects = subjects;
            notifyDataSetChanged();
        }
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        TextView subjectLabel;
        TextView subjectInfo;
        CheckBox checkBox;
        View itemView;
        Subject subject;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            subjectLabel = (TextView) itemView.findViewById(R.id.subject_title);
            subjectInfo = (TextView) itemView.findViewById(R.id.subject_info);
            checkBox = (CheckBox) itemView.findViewById(R.id.subject_check);
            checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * subject is assigned before setChecked because setChecked can fire onCheckedChanged,
         * which must act on the newly bound subject and not on the one this recycled holder showed
         * before.
         */
        void bindData(Subject subject) {
            this.subject = subject;
            subjectLabel.setText(subject.name);
            // Builds coloured text with the knowledge-point count and the course count rendered by
            // Html.fromHtml.
            String info = "<font color=#2BCAD9>" + subject.knowledge_point_num +
                    "</font> <font color=#666666>个知识点,</font> <font color=#2BCAD9>" +
                    subject.course_num + "</font> <font color=#666666>个微课</font>";
            subjectInfo.setText(Html.fromHtml(info));
            boolean isSubscribed = 1 == subject.status;
            itemView.setSelected(isSubscribed);
            checkBox.setChecked(isSubscribed);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            itemView.setSelected(isChecked);
            // status is written before the cap check so a rebind shows the same state; on overflow
            // the unchecked path below resets it to 0.
            subject.status = isChecked ? 1 : 0;
            if (isChecked) {
                // When add refuses the id, the box is unchecked and the unchecked branch is run,
                // restoring status 0, the unselected look and the set.
                if (!subscribeInfo.add(subject.id)) {
                    ToastUtil.show(getString(R.string.subscribe_number_overflow, subscribeMaxNumber));
                    checkBox.setChecked(false);
                    onCheckedChanged(buttonView, false);
                }
            } else {
                subscribeInfo.remove(subject.id);
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping anywhere on the row toggles the box, so the change still goes through
            // onCheckedChanged and its cap check.
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
}
