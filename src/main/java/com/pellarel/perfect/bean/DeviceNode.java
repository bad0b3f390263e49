/*
 * Stores one tree row whose level is derived rather than stored: null info marks a group, channel
 * -1 a device, 0 and up a channel, as GroupManager builds them.
 */
package com.pellarel.perfect.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A row of the device tree: a group (no device info), a device, or one of its channels
 * (channel 0 and up). Rows belong together by group name and device id.
 */
public class DeviceNode implements Serializable {
    private String group;
    private EqupInfo info;
    private int channel;
    /**
     * Not written by toJson, so a node read back by parseLocaleSharedData starts collapsed.
     */
    public boolean expand;

    public DeviceNode(String group, EqupInfo info, int channel) {
        this.group = group;
        this.info = info;
        this.channel = channel;
    }

    public String getGroup() {
        return group;
    }

    public EqupInfo getDeviceInfo() {
        return info;
    }

    public int getChannel() {
        return channel;
    }

    /** 0 for a group, 1 for a device, 2 for a channel. */
    public int getLevel() {
        return info == null ? 0 : channel < 0 ? 1 : 2;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("group", group).put("channel", channel)
                    .put("device", info == null ? null : info.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads toJson's output back; null for an entry that it can't read. */
    public static DeviceNode parseLocaleSharedData(JSONObject json) {
        try {
            JSONObject device = json.optJSONObject("device");
            return new DeviceNode(json.getString("group"), device == null ? null : new EqupInfo(device),
                    json.getInt("channel"));
        } catch (Exception e) {
            // Any failure, such as a missing group or channel key or an incomplete device, yields
            // null instead of an exception.
            return null;
        }
    }
}
