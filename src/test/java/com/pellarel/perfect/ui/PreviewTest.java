/*
 * Tests the preview screen for a device passed through the application's business data. It shows
 * one tile per channel. The title's right button switches to playback, which asks the device
 * select screen for channels and plays them. The left button returns to live view. DevicePlayer's
 * open streams are counted to check that playback opens one stream per channel and that destroying
 * the screen closes them.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.context.PfContext;
import com.xc.hdscreen.gen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.DevicePlayer;

public class PreviewTest extends AppTestCase {
    /**
     * Each tile reads device name, channel and mode, so one list comparison checks both which
     * channels are shown and the current mode.
     */
    private static List<String> tiles(Activity activity) {
        LinearLayout tiles = activity.findViewById(R.id.playback_tiles);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            texts.add(((TextView) tiles.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void previewSwitchesToPlaybackOfTheChosenChannelsAndBack() throws Exception {
        EqupInfo info = device("SN1", "2001", 2);
        // The screen reads its device from this business data key, not from the intent.
        PfContext.application.setBusinessDate("sndevice", info);
        ActivityController<SNPreViewActivity> controller = Robolectric.buildActivity(SNPreViewActivity.class).setup();
        SNPreViewActivity activity = controller.get();
        assertEquals(Arrays.asList("Cam SN1 · Channel 1 · Live", "Cam SN1 · Channel 2 · Live"), tiles(activity));

        activity.findViewById(R.id.title_right).performClick();
        // Playback starts with no tiles until channels are chosen.
        assertEquals(0, tiles(activity).size());
        activity.findViewById(R.id.playback_choose).performClick();
        ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        // The select screen is started for a result with request code 2, fromBack 1 and the
        // current device in the deviceSelect bundle.
        assertEquals(2, select.requestCode);
        assertEquals(1, select.intent.getIntExtra("fromBack", -1));
        assertEquals(info.getEqupId(), ((EqupInfo) select.intent.getBundleExtra("deviceSelect").getSerializable("sndevice")).getEqupId());

        Bundle chosen = new Bundle();
        chosen.putSerializable("devices", new ArrayList<ChooseItem>(Arrays.asList(new ChooseItem(info, 0), new ChooseItem(info, 1))));
        // Delivers the choice in the shape the select screen returns: a devices bundle holding a
        // list of ChooseItem.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("devices", chosen));
        assertEquals(Arrays.asList("Cam SN1 · Channel 1 · Playback", "Cam SN1 · Channel 2 · Playback"), tiles(activity));
        // One stream per chosen channel.
        assertEquals(2, DevicePlayer.openStreams().size());

        activity.findViewById(R.id.title_left).performClick();
        // Live view shows every channel again, not only the ones chosen.
        assertEquals(Arrays.asList("Cam SN1 · Channel 1 · Live", "Cam SN1 · Channel 2 · Live"), tiles(activity));
        controller.pause().stop().destroy();
        // Destroying the screen must close every open stream.
        assertEquals(0, DevicePlayer.openStreams().size());
    }

    @Test
    public void withoutADeviceTheScreenCloses() {
        // With no device in the business data, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SNPreViewActivity.class).setup().get().isFinishing());
    }
}
