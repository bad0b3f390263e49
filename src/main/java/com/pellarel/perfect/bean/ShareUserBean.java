/*
 * Holds a shared-with user's account, icon, nickname and numeric id as plain properties; the
 * setters store values unchanged and nothing validates them, so unset strings stay null.
 */
package com.pellarel.perfect.bean;

/**
 * A user that a device is shared with.
 */
public class ShareUserBean {
    private String shareUserAccount, shareUserIcon, shareUserNickName;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int userId;

    public String getShareUserAccount() {
        return shareUserAccount;
    }

    public void setShareUserAccount(String shareUserAccount) {
        this.shareUserAccount = shareUserAccount;
    }

    public String getShareUserIcon() {
        return shareUserIcon;
    }

    public void setShareUserIcon(String shareUserIcon) {
        this.shareUserIcon = shareUserIcon;
    }

    public String getShareUserNickName() {
        return shareUserNickName;
    }

    public void setShareUserNickName(String shareUserNickName) {
        this.shareUserNickName = shareUserNickName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
