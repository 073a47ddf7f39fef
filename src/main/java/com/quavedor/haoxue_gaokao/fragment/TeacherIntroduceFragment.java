/*
 * Shows a teacher's introduction page: nickname, strengths, years of teaching and introduction
 * text. onCreateView looks up the four text views. onStart fetches the teacher by the id that
 * setTeacherId stored and fills them in. setTeacherId therefore has to be called before the
 * fragment starts, and the views must already exist by then.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;

public class TeacherIntroduceFragment extends FragmentDelegate {
    String tagsString;

    private TextView nickname;
    private TextView goodTag;
    private TextView introduction;

    private TextView teachYear;

    Teacher teacher;

    private String teacherId;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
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
        ProgressUtil.show(getActivity(), null);
        // The request is sent on every onStart, so coming back to this page fetches the teacher
        // again. Both callbacks close the progress dialog.
        NetApi.getTeacherInfo(teacherId, 0, 0, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                teacher = JsonUtil.json2Bean(result.info, Teacher.class);
                if (teacher != null) {
                    // Commas in the tags become two spaces, so "math,physics" shows as "math
                    // physics". Empty or null tags show nothing after the label.
                    tagsString = TextUtils.isEmpty(teacher.tags) ? "" : teacher.tags.replace(",", "  ");
                    nickname.setText(teacher.nickname);
                    // Prefixes the tags with the label "擅长：", meaning "good at".
                    goodTag.setText("擅长：" + tagsString);
                    // Shows seniority between the label "教龄：" ("teaching years") and the unit "年"
                    // ("years").
                    teachYear.setText("教龄：" + teacher.seniority + " 年");
                    introduction.setText(teacher.introduce);
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    @Override
    public String getTitle() {
        // Tab title "介绍", meaning "introduction".
        return "介绍";
    }

    /**
     * Only stores the id; the teacher is fetched in onStart.
     */
    @Override
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }
}
