/*
 * Builds the four-tab pager and its indicator, then, when the intent carries a Splash with a
 * poster, lays the poster over the tabs for three seconds or until tapped, and a tap follows the
 * poster's jump target. onCreate runs the start-up checks and registers the push user info.
 * onCreate and onNewIntent both pass the intent to handleJump, so an update push works whether
 * this screen is new or already running. A settings result of RESULT_OK sends the user back to
 * sign-in.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.control.JumpTo;
import com.quavedor.haoxue_gaokao.fragment.DiscoveryFragmentNew;
import com.quavedor.haoxue_gaokao.fragment.EventsFragment;
import com.quavedor.haoxue_gaokao.fragment.FeaturedFragment;
import com.quavedor.haoxue_gaokao.fragment.MeFragment;
import com.quavedor.haoxue_gaokao.fragment.TabFragmentDelegate;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.Splash;
import com.quavedor.haoxue_gaokao.jpush.JumpToAction;
import com.quavedor.haoxue_gaokao.update.ApkUpdater;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.widget.view.viewpagerindicator.FixedTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: home, discover, the followed teachers' news and me, switched by the tab bar,
 * with the splash poster over them when sign-in brings one.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String PARAM_KEY_SPLASH = "splash";
    /**
     * Milliseconds the poster stays before hiding itself.
     */
    private static final long SPLASH_DURATION = 3000;

    private SimpleDraweeView splashPoster;
    private Splash splash;

    /**
     * Opens the main screen as the only screen of a new task.
     */
    public static void show(Activity activity, Splash splash) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(PARAM_KEY_SPLASH, splash);
        // NEW_TASK with CLEAR_TASK drops every activity already in the task, so back from here
        // leaves the app; the calling screen is finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        List<TabFragmentDelegate> tabs = new ArrayList<>();
        tabs.add(new TabFragmentDelegate(FeaturedFragment.class, null, R.drawable.tab_home, R.string.tab_home));
        tabs.add(new TabFragmentDelegate(DiscoveryFragmentNew.class, null, R.drawable.tab_discover, R.string.tab_discover));
        tabs.add(new TabFragmentDelegate(EventsFragment.class, null, R.drawable.tab_events, R.string.tab_events));
        tabs.add(new TabFragmentDelegate(MeFragment.class, null, R.drawable.tab_me, R.string.tab_me));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit of size minus one (3 here) keeps every tab's fragment alive while swiping,
        // instead of recreating distant pages.
        pager.setOffscreenPageLimit(tabs.size() - 1);
        pager.setAdapter(new TabFragmentDelegate.BaseTabAdapter(this, tabs));
        ((FixedTabPageIndicator) findViewById(R.id.tab_indicator)).setViewPager(pager);

        splashPoster = (SimpleDraweeView) findViewById(R.id.splash_poster);
        splashPoster.setOnClickListener(this);
        splash = getIntent().getParcelableExtra(PARAM_KEY_SPLASH);
        // With no splash, or an empty poster URL, the poster view is left as the layout sets it.
        if (splash != null && !TextUtils.isEmpty(splash.poster)) {
            splashPoster.setVisibility(View.VISIBLE);
            ImageLoader.loadImageAsync(splashPoster, splash.poster);
            // The Handler posts to the main thread, where views may be touched. If a tap already
            // hid the poster, setting GONE again changes nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashPoster.setVisibility(View.GONE);
                }
            }, SPLASH_DURATION);
        }

        MicroLessonApplication.checkToShowPrompt(this);
        BindingActivity.checkToShowBinding(this);
        new ApkUpdater().checkToUpdate(this, false);
        NetApi.registerJPushUserInfo();
        handleJump(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see the newest push rather than the
        // launching intent.
        setIntent(intent);
        handleJump(intent);
    }

    /**
     * A push that names the main screen asks for the update check.
     */
    private void handleJump(Intent intent) {
        // The jump type is compared with the enum's ordinal. A missing extra reads -1, which
        // matches no ordinal, so ordinary launches skip this check.
        if (JumpToAction.APP_UPDATE.ordinal() == intent.getIntExtra("jump_type", -1)) {
            new ApkUpdater().checkToUpdate(this, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.splash_poster) {
            splashPoster.setVisibility(View.GONE);
            // The poster is shown only when splash is non-null, so splash is set whenever this
            // click can happen; an empty jump_to just hides the poster.
            if (!TextUtils.isEmpty(splash.jump_to)) {
                JumpTo.jumpTo(this, splash.jump_type, splash.jump_to);
            }
        }
    }

    /**
     * Logging out in the settings ends here: back to sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match; any other settings result leaves the
        // user on this screen.
        if (SettingsActivity.REQUEST_CODE_SETTINGS == requestCode && RESULT_OK == resultCode) {
            AuthenticationActivity.show(this);
        }
    }
}
