/*
 * Tests the device selection screen. It loads the logged-in user's device groups from the server,
 * caches them in preferences and shows them as a tree. Ticking a channel enables play, and play
 * returns the chosen device and channel. Other tests cover sending the user to login when there is
 * no session, a preselection passed in by the caller, and reading the cache when the server is
 * down or the cached text is damaged.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.DeviceNode;
import com.xc.hdscreen.gen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DeviceListTest extends AppTestCase {
    private ActivityController<DeviceSelectActivity> launch(Intent intent) {
        // Every launch registers APPService first, since the screen binds to it.
        hostBindsService();
        return Robolectric.buildActivity(DeviceSelectActivity.class, intent).setup();
    }

    /**
     * Reads each row's name through the adapter. The adapter holds only the rows shown, so tapping
     * a device adds its channels.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listview_tree);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tree_name)).getText().toString());
        }
        return rows;
    }

    private static void tap(Activity activity, String row) {
        ListView list = activity.findViewById(R.id.listview_tree);
        int i = rows(activity).indexOf(row);
        // With a null view, performItemClick runs the list's item click listener as a tap on that
        // row would.
        list.performItemClick(null, i, i);
    }

    @Test
    public void listsTheUsersDevicesOnlineFirstAndReturnsTheTickedChannels() throws Exception {
        login("owner@example.com");
        DeviceSelectActivity activity = launch(new Intent()).get();
        waitFor(() -> rows(activity).size() == 5);
        // The server's data for the owner account gives two groups, each followed by its devices.
        assertEquals(Arrays.asList("Home (1/2)", "Garage", "Front door", "Office (1/1)", "Shop"), rows(activity));
        // The loaded tree is cached under a key made of -1, a fixed part and the user name; the
        // last test overwrites that entry.
        assertTrue(activity.getSharedPreferences("deviceselectordatakey", Context.MODE_PRIVATE)
                .getString("-1saveShareddatanodeowner@example.com", "").contains("SN20020003"));

        TextView play = activity.findViewById(R.id.play_action);
        // Nothing is ticked yet, so play is disabled.
        assertFalse(play.isEnabled());
        tap(activity, "Shop");
        // Tapping the device shows its channels, and tapping a channel ticks it.
        tap(activity, "Channel 2");
        assertTrue(play.isEnabled());
        play.performClick();
        // The result holds a bundle extra named devices, with the list stored under the same key.
        List<ChooseItem> chosen = (List<ChooseItem>) shadowOf(activity).getResultIntent()
                .getBundleExtra("devices").getSerializable("devices");
        assertEquals(1, chosen.size());
        assertEquals("SN20020003", chosen.get(0).info.getEqupId());
        // mode is the channel index counted from zero, so Channel 2 gives 1.
        assertEquals(1, chosen.get(0).mode);
    }

    @Test
    public void typeOneLoadsTheListToo() throws Exception {
        login("owner@example.com");
        DeviceSelectActivity activity = launch(new Intent().putExtra("responseDatakey", 1)).get();
        waitFor(() -> rows(activity).size() == 5);
    }

    @Test
    public void withoutASessionItOpensLoginAndLoadsOnReturn() throws Exception {
        ActivityController<DeviceSelectActivity> controller = launch(new Intent());
        DeviceSelectActivity activity = controller.get();
        // Polled, since the redirect to login need not happen during setup.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Built from the recorded intent, so any extras the select screen added reach the login
        // screen.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        type(loginActivity, R.id.loginName, "owner@example.com");
        type(loginActivity, R.id.loginPwd, "123456");
        loginActivity.findViewById(R.id.loginAction).performClick();
        waitFor(loginActivity::isFinishing);
        // Pausing and resuming the select screen stands for the return from login; the list must
        // load after it.
        controller.pause().resume();
        waitFor(() -> rows(activity).size() == 5);
    }

    @Test
    public void ifDeviceIsPlayMatchesOldModelsByIdAndNewOnesByChannelAndTicksOnLoad() throws Exception {
        login("owner@example.com");
        Bundle selected = new Bundle();
        // The caller's preselection: the old-model device on channel index 0, and SN20020003 on
        // channel index 1.
        selected.putSerializable("devicesSel", new ArrayList<ChooseItem>(Arrays.asList(
                new ChooseItem(device("OLD", "2000", 2), 0), new ChooseItem(device("SN20020003", "2001", 2), 1))));
        DeviceSelectActivity activity = launch(new Intent().putExtra("deviceSelect", selected)).get();
        // The "2000" entry matches by device id alone, so a query on channel index 1 matches a
        // selection made on index 0.
        assertTrue(activity.ifDeviceIsPlay(new ChooseItem(device("OLD", "2000", 2), 1)));
        assertTrue(activity.ifDeviceIsPlay(new ChooseItem(device("SN20020003", "2001", 2), 1)));
        // For the "2001" model the channel index must match too.
        assertFalse(activity.ifDeviceIsPlay(new ChooseItem(device("SN20020003", "2001", 2), 0)));
        // An id that is not in the selection never matches.
        assertFalse(activity.ifDeviceIsPlay(new ChooseItem(device("OTHER", "2000", 2), 0)));
        // Once the list loads, the preselected channel is ticked, which enables play.
        waitFor(() -> activity.findViewById(R.id.play_action).isEnabled());
    }

    @Test
    public void theCachedListShowsAtOnceAndUnreadableTextGivesNone() throws Exception {
        login("owner@example.com");
        DeviceSelectActivity first = launch(new Intent()).get();
        waitFor(() -> rows(first).size() == 5);
        server.stop();
        // The server is stopped, so these 5 rows can only come from the cache.
        assertEquals(5, rows(launch(new Intent()).get()).size());

        // One empty object, then one valid group with no devices.
        String bad = "{\"localshareddata\":[{}," + new DeviceNode("Home", null, -1).toJson() + "]}";
        first.getSharedPreferences("deviceselectordatakey", Context.MODE_PRIVATE).edit()
                .putString("-1saveShareddatanodeowner@example.com", bad).commit();
        // The empty entry is skipped and the group still shows, with 0/0 as its count.
        assertEquals(Arrays.asList("Home (0/0)"), rows(launch(new Intent()).get()));
        first.getSharedPreferences("deviceselectordatakey", Context.MODE_PRIVATE).edit()
                .putString("-1saveShareddatanodeowner@example.com", "not json").commit();
        // Text that is not JSON leaves the tree empty instead of failing.
        assertEquals(0, rows(launch(new Intent()).get()).size());
    }
}
