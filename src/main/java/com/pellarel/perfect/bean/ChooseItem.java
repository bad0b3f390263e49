/*
 * Pairs a device with a channel number; the adapter compares items by device id and mode, not by
 * equals.
 */
package com.pellarel.perfect.bean;

import java.io.Serializable;

/**
 * A chosen device and, in mode, its channel.
 */
public class ChooseItem implements Serializable {
    public EqupInfo info;
    public int mode;

    public ChooseItem(EqupInfo info, int mode) {
        this.info = info;
        this.mode = mode;
    }
}
