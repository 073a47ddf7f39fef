/*
 * Checks that the splash poster is drawn with the image the backend served. After sign-up the test
 * takes a screenshot and compares the pixel at the poster's centre with the first pixel of the
 * served image. Robolectric's native graphics mode is what makes the screenshot hold real drawn
 * pixels.
 */
package com.quavedor.haoxue_gaokao.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.http.bean.Splash;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTest {

    @Test
    public void theSplashPosterIsDrawnInTheColourTheBackendServed() throws Exception {
        signedUp("13822220031");
        View poster = host.find("splash_poster");
        // Window coordinates of the poster's top-left corner, used to find its centre in the
        // screenshot.
        int[] at = new int[2];
        poster.getLocationInWindow(at);
        File shot = File.createTempFile("main", ".png");
        host.shot(shot);
        // The main activity receives the splash data, including the poster URL, on its intent.
        Splash splash = host.top().getIntent().getParcelableExtra("splash");
        // The image's pixel (0,0) is compared with the poster's centre, which assumes a
        // single-colour poster. For example, a 100x50 poster at (0,200) is sampled at (50,225).
        assertEquals(ImageIO.read(new URL(splash.poster)).getRGB(0, 0),
                ImageIO.read(shot).getRGB(at[0] + poster.getWidth() / 2, at[1] + poster.getHeight() / 2));
    }
}
