/*
 * Turns a flat list of DeviceNode rows into a visible tree and keeps the set of ticked items.
 * setData takes the list, sets each node's expand flag from its level, pre-ticks what the
 * DeviceSelectActivity reports as playing, and calls build, which fills rows with only the nodes
 * whose parents are expanded. A tap either toggles a tick in chooseList and reports the new size
 * to the listener, or flips expand and rebuilds. getView draws from rows and reads chooseList for
 * each checkbox.
 */
package com.pellarel.perfect.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.DeviceNode;
import com.pellarel.perfect.ui.DeviceSelectActivity;
import com.xc.hdscreen.gen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device tree: groups, their devices and the devices' channels, which expand and collapse on a
 * tap. A channel, or a whole device of a model below 2001, is ticked instead.
 */
public class SimpleListViewAdapter<T extends DeviceNode> extends BaseAdapter {
    public interface ChooseStatusChangedListener {
        void chooseStatusChanged(int chooseNum);
    }

    private Context context;
    private List<T> datas;
    /**
     * The visible subset of datas in display order; getView and the click listener index this
     * list, so it must be rebuilt after any change to expand.
     */
    private List<T> rows = new ArrayList<T>();
    /**
     * Ticked items, matched by device id and channel rather than by object identity; its size is
     * what the listener receives.
     */
    private ArrayList<ChooseItem> chooseList = new ArrayList<ChooseItem>();
    private int defaultExpandLevel;
    private boolean showOnlineNum = true;
    private ChooseStatusChangedListener listener;

    /**
     * Rows up to defaultExpandLevel (0 groups, 1 devices) start expanded; mode is the list's type.
     */
    public SimpleListViewAdapter(ListView listView, Context context, List<T> datas, int defaultExpandLevel,
            ChooseStatusChangedListener listener, int mode) throws IllegalAccessException {
        this.context = context;
        this.defaultExpandLevel = defaultExpandLevel;
        this.listener = listener;
        // Runs after the assignments above because it reads defaultExpandLevel and calls listener
        // at once.
        setData(datas);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T node = rows.get(position);
                if (checkable(node)) {
                    // A second tap on the same row finds the stored item and removes it, so the
                    // list never holds the same item twice.
                    int i = indexOf(node);
                    if (i < 0) {
                        chooseList.add(chooseItem(node));
                    } else {
                        chooseList.remove(i);
                    }
                    listener.chooseStatusChanged(chooseList.size());
                } else {
                    node.expand = !node.expand;
                    // Only rows change; ticks are untouched, so a ticked channel stays ticked
                    // while its device is collapsed.
                    build();
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes a new list and ticks what the activity says plays already.
     */
    public void setData(List<T> datas) {
        this.datas = datas;
        chooseList.clear();
        for (T node : datas) {
            // With 1, groups and devices start open so channel rows show; with 0, only groups are
            // open, listing devices without their channels.
            node.expand = node.getLevel() <= defaultExpandLevel;
            ChooseItem item = chooseItem(node);
            // context must be a DeviceSelectActivity or this cast throws ClassCastException; an
            // item is built even for groups, with null device info, but only checkable nodes are
            // looked up.
            if (checkable(node) && ((DeviceSelectActivity) context).ifDeviceIsPlay(item)) {
                chooseList.add(item);
            }
        }
        build();
        listener.chooseStatusChanged(chooseList.size());
    }

    public void setShowOnlineNum(boolean showOnlineNum) {
        this.showOnlineNum = showOnlineNum;
    }

    public List<ChooseItem> getChooseList() {
        return chooseList;
    }

    private static boolean wholeDevice(DeviceNode node) {
        // The model string is parsed as a decimal int, so a non-numeric model throws
        // NumberFormatException; e.g. model "1000" is ticked whole while "3000" lists its
        // channels.
        return Integer.parseInt(node.getDeviceInfo().getEquoModle()) < 2001;
    }

    private static boolean checkable(DeviceNode node) {
        // Group rows never reach wholeDevice, whose null device info would throw, because both
        // level tests fail first and short-circuit it.
        return node.getLevel() == 2 ? !wholeDevice(node) : node.getLevel() == 1 && wholeDevice(node);
    }

    /** The item that ticking the node chooses: its channel, or channel 0 for a whole device. */
    private static ChooseItem chooseItem(DeviceNode node) {
        // A device row has channel -1, so max turns it into channel 0; a channel row keeps its own
        // number.
        return new ChooseItem(node.getDeviceInfo(), Math.max(node.getChannel(), 0));
    }

    private int indexOf(T node) {
        ChooseItem wanted = chooseItem(node);
        for (int i = 0; i < chooseList.size(); i++) {
            ChooseItem item = chooseList.get(i);
            if (item.info.getEqupId().equals(wanted.info.getEqupId()) && item.mode == wanted.mode) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameDevice(DeviceNode a, DeviceNode b) {
        return a.getGroup().equals(b.getGroup()) && a.getDeviceInfo().getEqupId().equals(b.getDeviceInfo().getEqupId());
    }

    private void build() {
        // Output keeps datas' order at each level; e.g. with group A and device D expanded it is
        // [A, D, D ch0, D ch1], and with A collapsed just [A].
        rows.clear();
        for (T group : datas) {
            if (group.getLevel() != 0) {
                continue;
            }
            rows.add(group);
            for (T device : datas) {
                if (group.expand && device.getLevel() == 1 && device.getGroup().equals(group.getGroup())) {
                    rows.add(device);
                    for (T channel : datas) {
                        // Whole devices are ticked as a unit, so their channel rows never appear
                        // even when expand is true.
                        if (device.expand && !wholeDevice(device) && channel.getLevel() == 2 && sameDevice(channel, device)) {
                            rows.add(channel);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may be reused, so every field below is set on each call to avoid showing
        // a previous row's state.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.tree_item, null);
        T node = rows.get(position);
        TextView name = view.findViewById(R.id.tree_name);
        CheckBox check = view.findViewById(R.id.tree_check);
        name.setPadding(node.getLevel() * 40, 0, 0, 0);
        // Groups have no device info and are always enabled; devices and channels grey out while
        // their device is offline.
        name.setEnabled(node.getDeviceInfo() == null || node.getDeviceInfo().isOnline());
        if (node.getLevel() == 0) {
            // Counts come from datas, not rows, so a collapsed group still shows its totals; e.g.
            // three devices with one online reads "A (1/3)".
            int online = 0, total = 0;
            for (T device : datas) {
                if (device.getLevel() == 1 && device.getGroup().equals(node.getGroup())) {
                    total++;
                    online += device.getDeviceInfo().isOnline() ? 1 : 0;
                }
            }
            name.setText(showOnlineNum ? node.getGroup() + " (" + online + "/" + total + ")" : node.getGroup());
        } else if (node.getLevel() == 1) {
            name.setText(node.getDeviceInfo().getName());
        } else {
            // Channels are numbered from 0 in the data but shown from 1.
            name.setText(context.getString(R.string.channel, node.getChannel() + 1));
        }
        check.setVisibility(checkable(node) ? View.VISIBLE : View.GONE);
        check.setChecked(checkable(node) && indexOf(node) >= 0);
        return view;
    }
}
