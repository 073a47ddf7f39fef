/*
 * Binds one row of the hot course and special ranking. It sets the rank label, a red study count
 * followed by "人学过", and either the course panel or the special panel according to the view type;
 * a tap opens the matching detail screen. bindData stores the item and the course or special it
 * shows in fields that onClick reads later, so a click acts on the most recently bound data.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.delegate.base.DataBindingViewHolder;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.HotCourseItem;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

public class HotSpecialOrCourseListItemViewHolder
        extends DataBindingViewHolder<HotCourseItem> implements View.OnClickListener {

    /**
     * These values are matched against the viewType given to bindData and against
     * HotCourseItem.viewType() in onClick. Any other value leaves the panels and the click
     * handling untouched.
     */
    public static final int VIEW_TYPE_COURSE_ITEM = 1;
    public static final int VIEW_TYPE_SPECIAL_ITEM = 2;

    private TextView rankLabel;
    private TextView hotDescription;

    private View coursePanel;
    private TextView courseTitle;
    private TextView courseDuration;
    private TextView courseCost;
    private SimpleDraweeView teacherAvatar;

    private View specialPanel;
    private SimpleDraweeView specialPicture;
    private TextView specialTitle;
    private TextView courseCount;
    private TextView specialFullPrice;
    private TextView specialDiscountPrice;

    private HotCourseItem hotCourseItem;

    /**
     * Only the field matching the last bound view type is refreshed; the other keeps whatever an
     * earlier bind left in it, possibly null.
     */
    private Course course;

    private Special special;

    private int rankIconResourceId;

    public HotSpecialOrCourseListItemViewHolder(View itemView) {
        super(itemView);
        rankLabel = (TextView) itemView.findViewById(R.id.rank_label);
        hotDescription = (TextView) itemView.findViewById(R.id.hot_description);
        coursePanel = itemView.findViewById(R.id.course_panel);
        courseTitle = (TextView) itemView.findViewById(R.id.course_title);
        courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
        courseCost = (TextView) itemView.findViewById(R.id.course_cost);
        teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
        specialPanel = itemView.findViewById(R.id.special_panel);
        specialPicture = (SimpleDraweeView) itemView.findViewById(R.id.special_picture);
        specialTitle = (TextView) itemView.findViewById(R.id.special_title);
        courseCount = (TextView) itemView.findViewById(R.id.course_count);
        specialFullPrice = (TextView) itemView.findViewById(R.id.full_price);
        specialDiscountPrice = (TextView) itemView.findViewById(R.id.discount_price);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(HotCourseItem item, int position, int viewType) {
        this.hotCourseItem = item;
        // Positions 0 to 2 get a medal icon and empty text. From position 3 on, the icon is
        // cleared and the 1-based rank is shown, so position 3 shows "4". Each branch resets what
        // the other sets because holders are recycled between rows.
        if (position < 3) {
            switch (position) {
                case 0: rankIconResourceId = R.drawable.icon_hotlist_no1; break;
                case 1: rankIconResourceId = R.drawable.icon_hotlist_no2; break;
                case 2: rankIconResourceId = R.drawable.icon_hotlist_no3; break;
            }
            rankLabel.setText("");
            rankLabel.setCompoundDrawablesWithIntrinsicBounds(rankIconResourceId, 0, 0, 0);
        } else {
            rankLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rankLabel.setText("" + (position + 1));
        }
        switch (viewType) {
            case VIEW_TYPE_COURSE_ITEM:
                course = hotCourseItem.course;
                // Both panels get an explicit visibility on every bind, since a recycled holder
                // may last have shown the other type.
                coursePanel.setVisibility(View.VISIBLE);
                specialPanel.setVisibility(View.GONE);
                bindHotDescription(course.study_num);

                courseTitle.setText(course.name);
                courseDuration.setText(course.duration);
                // A free course shows the free icon with empty text; otherwise the icon is cleared
                // and the price string is shown.
                if (course.isFree()) {
                    courseCost.setText("");
                    courseCost.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cost_free, 0, 0, 0);
                } else {
                    courseCost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    courseCost.setText(course.getPriceString());
                }

                // Expects course.teacher to be present; the avatar URL is loaded asynchronously
                // into the drawee view.
                ImageLoader.loadImageAsync(teacherAvatar, course.teacher.avatar);
                break;
            case VIEW_TYPE_SPECIAL_ITEM:
                special = hotCourseItem.special;
                coursePanel.setVisibility(View.GONE);
                specialPanel.setVisibility(View.VISIBLE);
                bindHotDescription(special.study_num);
                // A discounted special shows its full price struck through. The strike-through
                // flag is OR-ed into the existing paint flags, so other paint flags are kept.
                if (special.isDiscount()) {
                    specialFullPrice.setVisibility(View.VISIBLE);
                    specialFullPrice.setPaintFlags(
                            specialFullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    specialFullPrice.setText(special.getPriceString(special.full_price));
                } else {
                    specialFullPrice.setVisibility(View.GONE);
                }
                if (special.isFree()) {
                    specialDiscountPrice.setText("");
                    specialDiscountPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cost_free, 0, 0, 0);
                } else {
                    specialDiscountPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    specialDiscountPrice.setText(special.getPriceString(special.discounted_price));
                }
                ImageLoader.loadImageAsync(specialPicture, special.poster);
                // The lesson count gets the "课时" suffix, so 12 is shown as "12课时".
                courseCount.setText(special.course_num + "课时");
                specialTitle.setText(special.slogan);
                break;
        }
    }

    private void bindHotDescription(int studyNum) {
        // Two coloured font runs are rendered through Html.fromHtml; for example, 250 gives a red
        // "250" followed by a dark grey " 人学过".
        String template = "<font color=#FF6868>" + studyNum + "</font>" + "<font color=#333333> 人学过</font>";
        hotDescription.setText(Html.fromHtml(template));
    }

    @Override
    public void onClick(View v) {
        // The switch uses the item's own viewType() rather than the viewType passed to bindData,
        // so the two must agree for course or special to hold this row's data.
        // CourseDetailActivity.show needs an Activity, so the view's context is cast.
        switch (hotCourseItem.viewType()) {
            case VIEW_TYPE_COURSE_ITEM:
                CourseDetailActivity.show((Activity) v.getContext(), course.course_id, course.name);
                break;
            case VIEW_TYPE_SPECIAL_ITEM:
                SpecialActivityNew.show(v.getContext(), special.id);
                break;
        }
    }
}
