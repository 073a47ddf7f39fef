/*
 * Checks where the app lands at launch: a first launch shows the guide and then the welcome
 * screen, while any later launch opens sign-in directly.
 */
package com.quavedor.haoxue_gaokao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.StartActivity;
import com.quavedor.haoxue_gaokao.host.Host;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchShowsTheGuideThenTheWelcomeScreen() {
        host.launch();
        assertEquals(StartActivity.class, host.top().getClass());
        // Two swipes left reach the page holding guide_enter, the same steps AppTest.welcome
        // takes.
        host.swipe("guide_pager", "left").swipe("guide_pager", "left").tap("guide_enter");
        assertEquals(AuthenticationActivity.class, host.top().getClass());
        assertTrue(host.has("login") && host.has("register"));
    }

    @Test
    public void laterLaunchesGoStraightToSignIn() {
        host.launch();
        // The first launch is never taken past the guide, yet the second launch skips it, so
        // launching once is enough to mark the guide as seen.
        Host relaunched = new Host().launch();
        assertEquals(AuthenticationActivity.class, relaunched.top().getClass());
        assertTrue(relaunched.has("login") && !relaunched.has("guide_pager"));
    }
}
