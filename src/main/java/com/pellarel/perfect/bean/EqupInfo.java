/*
 * Holds one device's fields, read and written under the same JSON keys so toJson's output can be
 * fed back to the constructor.
 */
package com.pellarel.perfect.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A device, read from the server's JSON or the cached copy of it.
 */
public class EqupInfo implements Serializable {
    /**
     * equoModle is kept as text; the adapter parses it as a number to decide whether channels are
     * listed.
     */
    private String equpId, name, equoModle, localUser, localPwd;
    /**
     * Sets how many channel rows GroupManager creates, numbered 0 to channelNum - 1.
     */
    private int channelNum;
    private boolean online;

    /**
     * Every key is required: a missing or wrongly typed one throws JSONException and no object is
     * made.
     */
    public EqupInfo(JSONObject json) throws JSONException {
        equpId = json.getString("device_id");
        name = json.getString("device_name");
        equoModle = json.getString("model");
        channelNum = json.getInt("channels");
        localUser = json.getString("local_user");
        localPwd = json.getString("local_pwd");
        online = json.getBoolean("online");
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("device_id", equpId).put("device_name", name).put("model", equoModle)
                .put("channels", channelNum).put("local_user", localUser).put("local_pwd", localPwd)
                .put("online", online);
    }

    public String getEqupId() {
        return equpId;
    }

    public String getEquoModle() {
        return equoModle;
    }

    public String getName() {
        return name;
    }

    public int getChannelNum() {
        return channelNum;
    }

    public String getLocalUser() {
        return localUser;
    }

    public String getLocalPwd() {
        return localPwd;
    }

    public boolean isOnline() {
        return online;
    }
}
