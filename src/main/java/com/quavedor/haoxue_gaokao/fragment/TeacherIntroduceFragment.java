package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;

/**
 * Shows a teacher's nickname, tags, introduction and teaching years under the title "介绍".
 */
public class TeacherIntroduceFragment extends FragmentDelegate {
    String tagsString;

    private TextView nickname;
    private TextView goodTag;
    private TextView introduction;

    private TextView teachYear;

    Teacher teacher;

    private String teacherId;

    /**
     * An empty public constructor is needed so the framework can recreate the fragment.
     */
    public TeacherIntroduceFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_introduce,null);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        goodTag = (TextView) rootView.findViewById(R.id.good);
        introduction = (TextView) rootView.findViewById(R.id.introduction);
        teachYear = (TextView) rootView.findViewById(R.id.teach_year);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress dialog is shown every time the fragment starts.
        ProgressUtil.show(getActivity(), null);
    }

    @Override
    public String getTitle() {
        return "介绍";
    }

    /**
     * Only stores the id.
     */
    @Override
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }
}
