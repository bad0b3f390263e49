/*
 * Loads the device groups on a new thread and announces the outcome through a local broadcast with
 * action ACTION_GETDEVICEGROUP. The three public entry points ignore their arguments and all run
 * the same request. The server's "data" array is flattened into DeviceNode rows in the shape
 * SimpleListViewAdapter expects. The intent is filled inside the callback before it is sent.
 */
package com.pellarel.perfect.manger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pellarel.perfect.bean.DeviceNode;
import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.net.HttpInferaceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the logged-in user's device groups and broadcasts them as a list of tree nodes.
 */
public class GroupManager {
    public static final String ACTION_GETDEVICEGROUP = "com.pellarel.perfect.getdevicegroup";
    private Context context;

    public GroupManager(Context context) {
        this.context = context;
    }

    public void getGroupDevice(int fromBack, int type) {
        getDeviceGroup();
    }

    public void getGroupDeviceFreeIp(int fromBack) {
        getDeviceGroup();
    }

    public void getVrGroupDevice(int fromBack, int type) {
        getDeviceGroup();
    }

    /**
     * Result 200 carries the nodes under "responseDatakey"; a server's refusal goes out with its
     * code (301: no login) under the action's name; a broadcast is sent in every case.
     */
    private void getDeviceGroup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(ACTION_GETDEVICEGROUP);
                // getPostResponse calls back on this same thread before it returns, so the intent
                // is complete when the broadcast below goes out.
                HttpInferaceFactory.getPostResponse("https://www.service.example/as/device/getDeviceGroup",
                        new HashMap<String, String>(), new HttpInferaceFactory.postCallBack() {

                            @Override
                            public void responseSuccess(String response) {
                                try {
                                    JSONObject jobject = new JSONObject(response);
                                    int code = jobject.getInt("code");
                                    if (code != 0) {
                                        // No result key is added here, so receivers see only the
                                        // server's code.
                                        intent.putExtra(ACTION_GETDEVICEGROUP, code);
                                        return;
                                    }
                                    ArrayList<DeviceNode> list = new ArrayList<DeviceNode>();
                                    Set<String> groups = new HashSet<String>();
                                    JSONArray array = jobject.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        String group = array.getJSONObject(i).getString("group");
                                        EqupInfo info = new EqupInfo(array.getJSONObject(i));
                                        // A group row is added once, the first time a group name
                                        // appears, so it comes before that group's first device;
                                        // later devices of the group may follow other groups'
                                        // rows.
                                        if (groups.add(group)) {
                                            list.add(new DeviceNode(group, null, -1));
                                        }
                                        // c = -1 makes the device row, then one row per channel;
                                        // e.g. a 2-channel device in group A gives (A, info, -1),
                                        // (A, info, 0), (A, info, 1).
                                        for (int c = -1; c < info.getChannelNum(); c++) {
                                            list.add(new DeviceNode(group, info, c));
                                        }
                                    }
                                    // Extras are added only after the whole array parses, so one
                                    // bad entry leaves the intent with no result at all.
                                    Bundle data = new Bundle();
                                    data.putSerializable("responseDatakey", list);
                                    intent.putExtra("com.pellarel.perfectresultKey", 200);
                                    intent.putExtra("responseDatakey", data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void responseError(int errorCode) {
                            }
                        });
                // After an HTTP or parse failure the intent carries no extras, so receivers must
                // test for a key before reading it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }).start();
    }
}
