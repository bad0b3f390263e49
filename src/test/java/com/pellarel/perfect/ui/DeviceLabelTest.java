/*
 * Tests the device label screen, which draws a QR code of the device id and local credentials and
 * lists the users the device is shared with. The sharing test binds one device for two accounts
 * through direct posts. It then opens the screen, checks the list, decodes the QR bitmap with
 * zxing and deletes one share. A second test shows that a device shared with no one hides the
 * list.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xc.hdscreen.gen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceLabelTest extends AppTestCase {
    /**
     * The screen takes the device id and the local user and password as extras.
     */
    private DeviceLableActivity label(String id, String pwd) {
        return Robolectric.buildActivity(DeviceLableActivity.class, new Intent().putExtra("deviceId", id)
                .putExtra("dev_user", "admin").putExtra("dev_pwd", pwd)).setup().get();
    }

    private static String row(ListView list, int i, int id) {
        // Asks the adapter for a new view of row i, so it works whichever rows are laid out on
        // screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheQrCodeAndTheSharedUsersAndDeletesOne() throws Exception {
        for (String user : new String[] {"friend@example.com", "neighbour@example.com"}) {
            // Both accounts bind the same device, so it ends up shared with two users.
            login(user);
            post("device/BindSharedDevice", "device_id", "SN20020003", "local_user", "admin", "local_pwd", "888888",
                    "device_name", "Shop");
        }
        DeviceLableActivity activity = label("SN20020003", "888888");
        ListView list = activity.findViewById(R.id.deviceUserList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Friend", row(list, 0, R.id.shareNickName));
        assertEquals("neighbour@example.com", row(list, 1, R.id.shareNickName));

        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[400 * 400];
        // Reads a 400x400 area, so the bitmap must be at least that large or getPixels throws.
        qr.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // The QR text joins the id, the local user and the password with semicolons.
        assertEquals("SN20020003;admin;888888", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText());

        // Kept so the test can tell the reloaded list from the old one.
        ListAdapter first = list.getAdapter();
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        // The rows on screen keep their data until the reload's answer reaches the UI thread.
        waitFor(() -> list.getAdapter() != first || first.getCount() != 2);
        // Deleting replaces the adapter with a new one instead of changing the old one.
        assertNotSame(first, list.getAdapter());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("neighbour@example.com", row(list, 0, R.id.shareNickName));
    }

    @Test
    public void aDeviceSharedWithNoOneHidesTheList() throws Exception {
        login("owner@example.com");
        DeviceLableActivity activity = label("SN20010001", "123456");
        // With no shared users the list is hidden rather than shown empty.
        waitFor(() -> activity.findViewById(R.id.deviceUserList).getVisibility() == View.GONE);
    }
}
