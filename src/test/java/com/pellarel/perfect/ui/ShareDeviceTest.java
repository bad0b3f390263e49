/*
 * Tests adding a shared device. The scan screen reads frames from CameraManager until one holds a
 * QR code, then passes its text to RemarkDeviceActivity. There the user names the device and
 * submits it to the server. A second test checks that the server's refusal is shown and the screen
 * stays open.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.imitation.Zxing.camera.CameraManager;
import com.imitation.Zxing.camera.encoding.EncodingUtils;
import com.xc.hdscreen.gen.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareDeviceTest extends AppTestCase {
    private RemarkDeviceActivity remark(String capture) {
        return Robolectric.buildActivity(RemarkDeviceActivity.class, new Intent().putExtra("capture", capture)).setup().get();
    }

    @Test
    public void aScannedCodeBindsTheDeviceToTheUser() throws Exception {
        login("friend@example.com");
        CameraManager.hold(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // A blank frame holds no code, so no next screen is started.
        assertNull(shadowOf(capture).getNextStartedActivity());

        // The text ends in an empty local password after the second semicolon.
        CameraManager.hold(EncodingUtils.createImage("SN10000002;admin;", 400, 400));
        // idleFor moves the main looper's clock ahead and runs any task due within 200 ms, so a
        // scan scheduled on that looper sees the new frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(RemarkDeviceActivity.class.getName(), next.getComponent().getClassName());
        // A successful scan closes the scan screen.
        assertTrue(capture.isFinishing());

        RemarkDeviceActivity activity = Robolectric.buildActivity(RemarkDeviceActivity.class, next).setup().get();
        EditText name = activity.findViewById(R.id.remarkname);
        // The name field starts with the scanned device id.
        assertEquals("SN10000002", name.getText().toString());
        name.setText("Neighbour's garage");
        activity.findViewById(R.id.addShareDevice).performClick();
        waitFor(activity::isFinishing);
        SharedPreferences flags = activity.getSharedPreferences("canupdate", Context.MODE_PRIVATE);
        // Adding a device sets both update flags, as a login does.
        assertTrue(flags.getBoolean("can", false) && flags.getBoolean("candevicelist", false));
        // The server's group list now holds the device under the chosen name.
        assertTrue(post("device/getDeviceGroup").contains("\"Neighbour's garage\""));
    }

    @Test
    public void aWrongLocalPasswordIsRefusedWithTheServersMessage() throws Exception {
        login("friend@example.com");
        // Builds the screen straight from capture text, skipping the scan.
        RemarkDeviceActivity activity = remark("SN20010001;admin;wrong");
        activity.findViewById(R.id.addShareDevice).performClick();
        waitFor(() -> "Wrong device id, user or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
