/*
 * Lists featured specials followed by featured courses in one RecyclerView, using a different row
 * layout for each kind. A load requests specials first and starts the course request only from the
 * specials success callback, so rows always come in that order. One progress dialog spans both
 * requests and is dismissed where the chain ends, in either failure or after courses. Each bound
 * row stores its Special or Course as the view tag, and the activity's shared click handler reads
 * that tag to open the matching detail screen.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * These values serve both as FeaturedItem.itemType and as the RecyclerView view type, so
     * getItemViewType and onCreateViewHolder pick the same layout.
     */
    static final int VIEW_TYPE_FEATURED_SPECIAL = 4;
    static final int VIEW_TYPE_FEATURED_COURSE = 5;

    /**
     * Backs the adapter; specials occupy the first positions and courses follow.
     */
    List<FeaturedItem> featuredItemList = new ArrayList<>();
    private RecyclerView featuredList;
    FeaturedAdapter featuredAdapter;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;

    public static void show(Activity activity){
        Intent intent = new Intent(activity,FeaturedListActivity.class);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_list);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.featured_list);
        featuredList = refreshRecyclerView.getRefreshableView();
        featuredList.setLayoutManager(new LinearLayoutManager(this));
        featuredList.setHasFixedSize(true);
        featuredAdapter = new FeaturedAdapter();
        featuredList.setAdapter(featuredAdapter);
        // Pull-up is left empty, so only pull-down reloads, and it reloads the whole list.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                loadData();
            }

            @Override
            public void onPullUpToLoadMore() {

            }
        });

        loadData();
    }

    /**
     * The progress dialog shown here is dismissed only by the specials failure callback or by
     * either course callback, so there is exactly one show for each finished chain.
     */
    private void loadData() {
        ProgressUtil.show(this,null);
        NetApi.getFeaturedSpecial(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                Special[] specials = JsonUtil.json2Bean(result.info,Special[].class);
                addSpecialList(specials);
                loadFeaturedCourse();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                // On failure the course request is not made and the list keeps whatever it showed
                // before.
                refreshRecyclerView.onRefreshComplete();
                ProgressUtil.dismiss();
            }
        });
    }

    private void loadFeaturedCourse() {
        NetApi.getHomeFeaturedCourses(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // This is the last step of a load, so the refresh indicator and progress dialog
                // end here rather than after the specials.
                refreshRecyclerView.onRefreshComplete();
                ProgressUtil.dismiss();
                Course[] courses = JsonUtil.json2Bean(result.info,Course[].class);
                addCourseList(courses);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                refreshRecyclerView.onRefreshComplete();
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Clearing happens here because specials are always the first part of a load, so a reload
     * replaces both specials and courses.
     */
    void addSpecialList(Special[] specials){
        featuredItemList.clear();
        for (Special special : specials) {
            FeaturedItem featuredItem = new FeaturedItem(VIEW_TYPE_FEATURED_SPECIAL);
            featuredItem.special = special;
            featuredItemList.add(featuredItem);
        }
        featuredAdapter.notifyDataSetChanged();
    }
    /**
     * Appends after the specials, then redraws the whole list.
     */
    void addCourseList(Course[] courses){
        // Example: 3 specials followed by 2 courses give 5 rows, with courses at positions 3 and
        // 4.
        for (Course course : courses) {
            FeaturedItem featuredItem = new FeaturedItem(VIEW_TYPE_FEATURED_COURSE);
            featuredItem.course = course;
            featuredItemList.add(featuredItem);
        }
        featuredAdapter.notifyDataSetChanged();
    }


    /**
     * Dispatches on the item root's id, set in the row layouts, and reads the model that
     * setSpecialItem or setCourseItem stored as the tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_special_item:
                Special special = (Special) v.getTag();
                SpecialActivityNew.show(this,special.id);
                break;
            case R.id.home_course_item:
                Course course = (Course) v.getTag();
                if(course != null) {
                    CourseDetailActivity.show(this, course.course_id, course.name);
                }
                break;
        }
    }

    /**
     * Each instance carries only the model that matches its itemType; the other stays null.
     */
    static class FeaturedItem{
        int itemType;
        Course course;
        Special special;
        FeaturedItem(int itemType){
            this.itemType = itemType;
        }
    }

    /**
     * Inner rather than static so it can register the enclosing activity as the click listener for
     * each row.
     */
    class FeaturedViewHolder extends RecyclerView.ViewHolder{

        TextView specialDiscountPrice;
        TextView specialFullPrice;
        TextView specialNum;
        TextView specialTitle;
        SimpleDraweeView specialIcon;
        /**
         * Kept so the bind methods can set the row's tag for the click handler.
         */
        View itemView;

        TextView courseLearned;
        TextView courseDuration;
        TextView courseTitle;
        TextView coursePrice;
        SimpleDraweeView teacherAvatar;

        public FeaturedViewHolder(View itemView,int itemType) {
            super(itemView);
            initView(itemView,itemType);
        }

        /**
         * Only the views of the given type are looked up; the other type's fields stay null, which
         * works because a holder is bound only to items of the type it was created for.
         */
        void initView(View itemView,int viewType){
            this.itemView = itemView;
            switch (viewType){
                case VIEW_TYPE_FEATURED_COURSE:
                    courseLearned = (TextView) itemView.findViewById(R.id.course_learned);
                    courseDuration = (TextView) itemView.findViewById(R.id.featured_course_duration);
                    courseTitle = (TextView) itemView.findViewById(R.id.featured_course_title);
                    coursePrice = (TextView) itemView.findViewById(R.id.course_cost);
                    teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
                    itemView.setOnClickListener(FeaturedListActivity.this);
                    break;
                case VIEW_TYPE_FEATURED_SPECIAL:
                    specialDiscountPrice = (TextView) itemView.findViewById(R.id.discount_price);
                    specialFullPrice = (TextView) itemView.findViewById(R.id.full_price);
                    specialNum = (TextView) itemView.findViewById(R.id.course_num);
                    specialTitle = (TextView) itemView.findViewById(R.id.special_list_item_title);
                    itemView.setOnClickListener(FeaturedListActivity.this);
                    break;
            }
        }

        void bindItem(FeaturedItem featuredItem){
            switch (featuredItem.itemType){
                case VIEW_TYPE_FEATURED_COURSE:
                    setCourseItem(featuredItem);
                    break;
                case VIEW_TYPE_FEATURED_SPECIAL:
                    setSpecialItem(featuredItem);
                    break;
            }
        }

        void setCourseItem(FeaturedItem featuredItem){
            Course course = featuredItem.course;
            courseLearned.setText(""+course.study_num);
            courseDuration.setText(course.duration);
            courseTitle.setText(course.name);
            // Holders are reused, so the background is cleared before the free or paid background
            // is chosen.
            coursePrice.setBackgroundResource(0);
            if (course.isFree()) {
                coursePrice.setText("免费");
                coursePrice.setBackgroundResource(R.drawable.green_round_backgtound);
            }else{
                coursePrice.setText(course.getPriceString());
                coursePrice.setBackgroundResource(R.drawable.red_round_background);
            }

            if (course.teacher != null) {
                ImageLoader.loadImageAsync(teacherAvatar,course.teacher.avatar);
            } else {
                // Clears a recycled holder's avatar when the course has no teacher.
                teacherAvatar.setImageURI((Uri) null);
            }
            // Read back by onClick to get the course id and name.
            itemView.setTag(course);
        }
        void setSpecialItem(FeaturedItem featuredItem){
            Special special = featuredItem.special;
            specialDiscountPrice.setBackgroundResource(0);
            if (special.isFree()) {
                specialFullPrice.setVisibility(View.GONE);
                specialDiscountPrice.setText("免费");
                specialDiscountPrice.setBackgroundResource(R.drawable.green_round_backgtound);
            }else{
                specialDiscountPrice.setBackgroundResource(R.drawable.red_round_background);
                // A discounted paid special shows both prices, for example "¥ 199" struck through
                // beside "¥ 99"; a non-discounted one hides the full price.
                if (special.isDiscount()) {
                    specialFullPrice.setVisibility(View.VISIBLE);
                    specialFullPrice.setText("¥ "+special.full_price);
                    // OR-ing in the strike flag keeps the paint's other flags.
                    specialFullPrice.getPaint().setFlags(specialFullPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    specialDiscountPrice.setText("¥ "+special.discounted_price);
                }else{
                    specialFullPrice.setVisibility(View.GONE);
                    specialDiscountPrice.setText("¥ "+special.discounted_price);
                }
            }
            // Shows the course count followed by the 课时 suffix.
            specialNum.setText(special.course_num+"课时");
            specialTitle.setText(special.slogan);
            itemView.setTag(special);
        }
    }

    class FeaturedAdapter extends RecyclerView.Adapter<FeaturedViewHolder>{
        @Override
        public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type from getItemViewType decides which row layout is inflated.
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_FEATURED_SPECIAL:
                    view = LayoutInflater.from(FeaturedListActivity.this).
                            inflate(R.layout.home_featured_special_list_item_layout,parent,false);
                    break;
                case VIEW_TYPE_FEATURED_COURSE:
                    view = LayoutInflater.from(FeaturedListActivity.this).
                            inflate(R.layout.home_featured_course_list_item_layout,parent,false);
                    break;
            }
            return new FeaturedViewHolder(view,viewType);
        }

        @Override
        public void onBindViewHolder(FeaturedViewHolder holder, int position) {
            holder.bindItem(featuredItemList.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            return featuredItemList.get(position).itemType;
        }

        @Override
        public int getItemCount() {
            return featuredItemList.size();
        }
    }

}
