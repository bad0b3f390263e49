package com.imitation.Zxing.camera;

import android.graphics.Bitmap;

/**
 * Stand-in for the phone's camera: its frame is whatever is held up to it (by a test or a run).
 */
public class CameraManager {
    private static Bitmap frame;

    public static void hold(Bitmap picture) {
        frame = picture;
    }

    /** The current frame, or null while nothing is in view. */
    public static Bitmap takeFrame() {
        return frame;
    }
}
