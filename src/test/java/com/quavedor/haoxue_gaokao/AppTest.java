package com.quavedor.haoxue_gaokao;

import com.quavedor.haoxue_gaokao.host.Host;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the app as its start command does: the backend stand-in and the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Host host = new Host();

    @BeforeClass
    public static void startBackend() {
        Host.backend();
    }
}
