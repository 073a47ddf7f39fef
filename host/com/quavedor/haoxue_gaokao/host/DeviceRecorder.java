package com.quavedor.haoxue_gaokao.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The device's microphone: a recording holds silence in AMR-NB for as long as it ran, where
 * Robolectric's recorder writes nothing.
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // The "#!AMR\n" header, then a silent 13-byte frame (mode 4.75 kbit/s) for each 20 ms.
        byte[] frame = new byte[13];
        frame[0] = 0x04;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            for (long at = startedAt; at < SystemClock.uptimeMillis(); at += 20) out.write(frame);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
