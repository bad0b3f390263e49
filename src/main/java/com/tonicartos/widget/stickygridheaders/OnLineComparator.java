/*
 * Sorts tree nodes into three bands: nodes with no device info first, then online devices, then
 * offline devices.
 */
package com.tonicartos.widget.stickygridheaders;

import com.pellarel.perfect.bean.DeviceNode;

import java.util.Comparator;

/**
 * Orders the tree's rows: groups, then the rows of online devices, then those of offline ones.
 */
public class OnLineComparator implements Comparator<DeviceNode> {
    @Override
    public int compare(DeviceNode a, DeviceNode b) {
        // Ranks stay within 0..2, so the subtraction cannot overflow. Nodes in the same band
        // compare equal.
        return rank(a) - rank(b);
    }

    private static int rank(DeviceNode node) {
        return node.getDeviceInfo() == null ? 0 : node.getDeviceInfo().isOnline() ? 1 : 2;
    }
}
