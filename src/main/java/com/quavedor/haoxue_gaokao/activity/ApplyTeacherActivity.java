/*
 * Collects a name, job and contact from three text fields and sends them to the server as a
 * teacher application when the submit button is tapped. submit trims the inputs into fields,
 * checks them, then calls NetApi.applyTeacher and shows the server's message on success.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

public class ApplyTeacherActivity extends BaseActivity {
    private EditText teacherNameEdit;
    private EditText teacherJobEdit;
    private EditText teacherContactEdit;
    private Button submit;
    private String teacherName;
    private String teacherJob;
    private String teacherContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_be_teacher);
        teacherNameEdit = (EditText) findViewById(R.id.teacher_name);
        teacherJobEdit = (EditText) findViewById(R.id.teacher_job);
        teacherContactEdit = (EditText) findViewById(R.id.teacher_contact);
        submit = (Button) findViewById(R.id.submit_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }


    private void submit() {
        teacherName = teacherNameEdit.getText().toString().trim();
        teacherJob = teacherJobEdit.getText().toString().trim();
        teacherContact = teacherContactEdit.getText().toString().trim();
        // The request is blocked only when all three trimmed fields are empty; filling any single
        // one, e.g. just the contact, is enough to submit, and whitespace-only input counts as
        // empty.
        if (TextUtils.isEmpty(teacherName) && TextUtils.isEmpty(teacherJob) && TextUtils.isEmpty(teacherContact)) {
            ToastUtil.show(getString(R.string.invalid_submit_content));
        } else {
            NetApi.applyTeacher(this.teacherName, this.teacherJob, this.teacherContact, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol commonProtocol) {
                    // The toast text comes from the server response, not from a local string.
                    ToastUtil.show(commonProtocol.message);
                }

                @Override
                public void onFailure(CommonProtocol commonProtocol) {

                }
            });
        }

    }

}
