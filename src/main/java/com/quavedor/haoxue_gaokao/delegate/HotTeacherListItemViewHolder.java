/*
 * Binds one row of the hot teacher ranking: a medal or numeric rank, the avatar, nickname,
 * teach_item text and total study count, plus a recommend mark shown only for ad entries. A tap
 * opens the home page of the teacher bound last.
 */
package com.quavedor.haoxue_gaokao.delegate;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.delegate.base.DataBindingViewHolder;
import com.quavedor.haoxue_gaokao.http.bean.TeacherInfo;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

public class HotTeacherListItemViewHolder extends DataBindingViewHolder<TeacherInfo> implements View.OnClickListener {

    private TextView rankLabel;
    private SimpleDraweeView teacherAvatar;
    private TextView teacherName;
    private TextView teacherTag;
    private TextView hotRate;
    private ImageView adFlag;

    private TeacherInfo teacher;
    private int rankIconResourceId;

    public HotTeacherListItemViewHolder(View itemView) {
        super(itemView);
        rankLabel = (TextView) itemView.findViewById(R.id.rank_label);
        teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
        teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
        teacherTag = (TextView) itemView.findViewById(R.id.teacher_tag);
        hotRate = (TextView) itemView.findViewById(R.id.hot_rate_value);
        adFlag = (ImageView) itemView.findViewById(R.id.mark_recommend);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(TeacherInfo item, int position, int viewType) {
        this.teacher = item;
        // Positions 0 to 2 show a medal icon with empty text. Later positions clear the icon and
        // show the 1-based rank, so position 9 shows "10". Both parts are set on every bind
        // because holders are recycled.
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
        ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);
        teacherName.setText(teacher.nickname);
        teacherTag.setText(teacher.teach_item);
        hotRate.setText("" + teacher.study_total);
        // Visibility is set in both directions, so a recycled row that last showed an ad entry
        // does not keep the mark.
        adFlag.setVisibility(teacher.isAd() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The context is cast to Activity, so the item view must be inflated with an Activity
        // context.
        TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), teacher.user_id);
    }
}
