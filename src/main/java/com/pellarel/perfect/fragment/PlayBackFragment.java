/*
 * Shows one device's streams as a column of text tiles and keeps the handle each DevicePlayer.open
 * returned, so closeAllVideo can close them all. The "isvr" argument picks playback, otherwise
 * preview; the choose button, shown only in playback, sends the current picks to
 * DeviceSelectActivity. Every mode change first closes everything, so streams, playing and tiles
 * stay in step.
 */
package com.pellarel.perfect.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.ui.DeviceSelectActivity;
import com.xc.hdscreen.gen.R;

import java.util.ArrayList;
import java.util.List;

import standin.DevicePlayer;

/**
 * A device's video: every channel live in preview; in playback, the recordings of the channels
 * chosen in DeviceSelectActivity. One tile per open stream.
 */
public class PlayBackFragment extends Fragment {
    private EqupInfo info;
    private LinearLayout tiles;
    private View choose;
    /**
     * Handles from DevicePlayer.open, one per tile, in the same order.
     */
    private List<String> streams = new ArrayList<String>();
    /**
     * Only StartPlayBack fills this, so in preview it stays empty.
     */
    private ArrayList<ChooseItem> playing = new ArrayList<ChooseItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playback_layout, container, false);
        // The fragment needs arguments carrying "sndevice" and "isvr"; without any arguments
        // getArguments() returns null and this throws.
        info = (EqupInfo) getArguments().getSerializable("sndevice");
        tiles = view.findViewById(R.id.playback_tiles);
        choose = view.findViewById(R.id.playback_choose);
        choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceSelectActivity.class);
                intent.putExtra("fromBack", 1);
                Bundle bundle = new Bundle();
                bundle.putSerializable("devicesSel", playing);
                bundle.putSerializable("sndevice", info);
                intent.putExtra("deviceSelect", bundle);
                // The activity's own call keeps request code 2, which SNPreViewActivity waits for.
                getActivity().startActivityForResult(intent, 2);
            }
        });
        switchBackPlay(!getArguments().getBoolean("isvr"));
        return view;
    }

    /** true: every channel live; false: playback, with nothing playing until channels are chosen. */
    public void switchBackPlay(boolean preview) {
        closeAllVideo();
        choose.setVisibility(preview ? View.GONE : View.VISIBLE);
        // The loop runs only in preview; e.g. a device with 4 channels opens channels 0 to 3 live.
        for (int channel = 0; preview && channel < info.getChannelNum(); channel++) {
            play(new ChooseItem(info, channel), true);
        }
    }

    public void StartPlayBack(List<ChooseItem> list) {
        closeAllVideo();
        for (ChooseItem item : list) {
            playing.add(item);
            play(item, false);
        }
    }

    public void closeAllVideo() {
        for (String stream : streams) {
            // Streams are closed before their handles are dropped.
            DevicePlayer.close(stream);
        }
        streams.clear();
        playing.clear();
        tiles.removeAllViews();
    }

    private void play(ChooseItem item, boolean live) {
        streams.add(DevicePlayer.open(item.info.getEqupId(), item.mode, item.info.getLocalUser(),
                item.info.getLocalPwd(), live));
        TextView tile = new TextView(getActivity());
        // Channel 0 is labelled 1, as in the device tree.
        tile.setText(getString(R.string.tile, item.info.getName(), item.mode + 1,
                getString(live ? R.string.live : R.string.playback)));
        tiles.addView(tile);
    }
}
