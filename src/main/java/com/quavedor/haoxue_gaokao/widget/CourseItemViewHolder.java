/*
 * Binds a Course to a list row and opens that course's detail screen when the row is tapped. The
 * constructor looks up the views through initViews, and bindData then fills them and keeps the
 * course for onClick. A missing course_label view marks a row with none of the views, so bindData
 * only stores the course for it. Subclasses can reshape the row through the two protected helpers.
 */
package com.quavedor.haoxue_gaokao.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

/**
 * The shared course row: name, teacher avatar, duration and price; a tap opens the course. A row
 * without these views (a list header) binds nothing.
 */
public class CourseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected TextView courseLabel;
    protected SimpleDraweeView teacherAvatar;
    private TextView courseDuration;
    private TextView courseCost;
    protected Course course;

    public CourseItemViewHolder(View itemView) {
        super(itemView);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers, and any field it assigns must not have an initializer that would
        // overwrite it.
        initViews(itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * Looks the views up; subclasses extend it, and calling it again does no harm.
     */
    protected void initViews(View itemView) {
        courseLabel = (TextView) itemView.findViewById(R.id.course_label);
        teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
        courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
        courseCost = (TextView) itemView.findViewById(R.id.course_cost);
    }

    public void bindData(Course course) {
        // Stored before the null check, so a row without views still opens its course on tap.
        this.course = course;
        if (courseLabel == null) {
            return;
        }
        courseLabel.setText(course.name);
        courseDuration.setText(course.duration);
        // Each branch resets what the other sets, the text or the free icon, because a recycled
        // row may still show the previous course's price state.
        if (course.isFree()) {
            courseCost.setText("");
            courseCost.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cost_free, 0, 0, 0);
        } else {
            courseCost.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            courseCost.setText(course.getPriceString());
        }
        if (course.teacher != null) {
            ImageLoader.loadImageAsync(teacherAvatar, course.teacher.avatar);
        }
    }

    protected void showCourseLabelInSingleLine() {
        if (courseLabel != null) {
            courseLabel.setSingleLine(true);
            // Lets the label size to its text instead of its layout width.
            courseLabel.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    protected void hideTeacherAvatar() {
        if (teacherAvatar != null) {
            teacherAvatar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (course != null) {
            // Requires the row to be inflated with an Activity context, since the view's context
            // is cast to Activity.
            CourseDetailActivity.show((Activity) v.getContext(), course.course_id, course.name);
        }
    }
}
