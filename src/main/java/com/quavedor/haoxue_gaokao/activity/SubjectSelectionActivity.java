/*
 * Lets the user pick a subject from a grid and returns it to the caller. show starts it for a
 * result; a tap on a subject icon puts the Subject under PARAM_KEY_SUBJECT, sets RESULT_OK and
 * finishes.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.SubjectGridFragment;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

public class SubjectSelectionActivity extends BaseFragmentActivity {

    public static final String PARAM_KEY_SUBJECT = "subject";

    public static void show(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SubjectSelectionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_titlebar);
        ((TitleBar)findViewById(R.id.container_title)).setTitle("选择学科");
        SubjectGridFragment.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only taps whose view id is subject_icon count; any other click is ignored and
                // the screen stays open.
                int id = v.getId();
                if (R.id.subject_icon == id) {
                    // Relies on the grid fragment having stored the Subject as the icon's tag; a
                    // tag of another type makes the cast throw.
                    Subject subject = (Subject) v.getTag();
                    Intent data = new Intent();
                    data.putExtra(PARAM_KEY_SUBJECT, subject);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
