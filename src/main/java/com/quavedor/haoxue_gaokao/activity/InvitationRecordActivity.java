/*
 * Opens either one invitation's detail or the invitation history in a container under a title bar,
 * and shows whatever title the current fragment reports through onFragmentChanged.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.InvitationDetailFragment;
import com.quavedor.haoxue_gaokao.fragment.InvitationHistoryFragment;
import com.quavedor.haoxue_gaokao.fragment.OnFragmentChangeCallback;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

public class InvitationRecordActivity extends BaseFragmentActivity implements OnFragmentChangeCallback {

    private static final String KEY_INVITATION_ID = "invitation_id";

    private TitleBar titleBar;

    public static void show(Activity activity) {
        // An empty id leads onCreate to check the jump_to extra and, failing that, show the
        // history.
        show(activity, "");
    }

    public static void show(Activity activity, String invitationId) {
        Intent i = new Intent(activity, InvitationRecordActivity.class);
        i.putExtra(KEY_INVITATION_ID, invitationId);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_titlebar);

        titleBar = (TitleBar) findViewById(R.id.container_title);

        Intent intent = getIntent();
        if (intent != null) {
            String invitationId = intent.getStringExtra(KEY_INVITATION_ID);
            // A missing or empty invitation_id falls back to the jump_to extra; if both are empty,
            // the detail branch is skipped.
            if (TextUtils.isEmpty(invitationId)) {
                invitationId = intent.getStringExtra("jump_to");
            }
            if (!TextUtils.isEmpty(invitationId)) {
                // navigate to invitation detail
                InvitationDetailFragment.show(this, this, invitationId, false);
                // Returning here keeps the history fragment from also being shown.
                return;
            }
        }

        // by default, navigate to invitation history
        InvitationHistoryFragment.show(this, this);
    }

    @Override
    public void onFragmentChanged(String title) {
        // Called back by the fragments, which are handed this activity as their
        // OnFragmentChangeCallback.
        titleBar.setTitle(title);
    }
}
