/*
 * Polls the camera every SCAN_INTERVAL milliseconds on the main thread's Handler, showing each
 * frame and trying to decode it with ZXing's QR reader. The loop runs only between onResume and
 * onPause. It stops for good once a code is read, since the runnable then starts the next screen
 * and finishes instead of posting itself again.
 */
package com.pellarel.perfect.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.imitation.Zxing.camera.CameraManager;
import com.pellarel.perfect.context.BaseActivity;
import com.xc.hdscreen.gen.R;

/**
 * Scans the camera's frames for a QR code; the first one found opens RemarkDeviceActivity with
 * its text under "capture".
 */
public class CaptureActivity extends BaseActivity {
    /**
     * Delay in milliseconds between frames: at 200 ms, at most five decodes a second.
     */
    private static final int SCAN_INTERVAL = 200;
    private ImageView preview;
    private Handler handler = new Handler();
    private Runnable scan = new Runnable() {

        @Override
        public void run() {
            Bitmap frame = CameraManager.takeFrame();
            String text = null;
            if (frame != null) {
                preview.setImageBitmap(frame);
                text = decode(frame);
            }
            if (text == null) {
                // No frame or no code: try again after the delay; this is the only place the loop
                // re-arms.
                handler.postDelayed(this, SCAN_INTERVAL);
                return;
            }
            Intent remark = new Intent(CaptureActivity.this, RemarkDeviceActivity.class);
            remark.putExtra("capture", text);
            startActivity(remark);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_layout);
        preview = findViewById(R.id.capture_preview);
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a pending scan so none runs while paused; onResume starts a new one.
        handler.removeCallbacks(scan);
    }

    /** The text of the QR code in the frame, or null when there is none. */
    private static String decode(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        // One int per pixel, e.g. 640 by 480 gives 307200 entries, filled row by row with stride
        // width.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            // ZXing signals a frame without a readable code by throwing, so every exception maps
            // to null.
            return null;
        }
    }
}
