package com.quavedor.haoxue_gaokao.util;

import android.hardware.Camera;

public class CameraUtil {

    /**
     * True when a camera can be opened now; it is released at once.
     */
    public static boolean isCameraEnable() {
        Camera camera = null;
        try {
            camera = Camera.open();
            return camera != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
