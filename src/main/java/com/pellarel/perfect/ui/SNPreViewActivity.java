/*
 * Hosts a PlayBackFragment for a single device and uses the title bar to switch it between live
 * preview and recorded playback. The device comes either from an intent extra, which starts in
 * playback mode, or from the application's business data; with neither, the activity closes at
 * once. The isPre flag tracks which mode the fragment is in and decides what the title buttons do.
 * Rotation toggles full screen, and a device list returned from another activity with request code
 * 2 starts playback of those items.
 */
package com.pellarel.perfect.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.context.PfContext;
import com.pellarel.perfect.fragment.PlayBackFragment;
import com.pellarel.perfect.view.TitleView;
import com.xc.hdscreen.gen.R;

import java.util.List;

public class SNPreViewActivity extends BaseActivity {
    private static final String SNPREVIEW_TAG = "SN_PREVIEW_TAG";
    private TitleView titleView;
    private PlayBackFragment preView;// 预监录像界面
    private EqupInfo info;
    /**
     * True while the fragment shows live preview, false while it shows recorded playback.
     */
    private boolean isPre = true;
    /**
     * Set when the device came from the "vr_back" extra; in that case the right title button
     * closes the activity.
     */
    private boolean isVrBack = false;

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snpre_view);
        titleView = findViewById(R.id.snplay_title);

        titleView.setRightImg(R.drawable.playhistory_3x);
        titleView.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In playback-entry mode the right button finishes the activity; outside that mode
                // it switches the fragment to playback and hides itself until the left button
                // restores it.
                if (isVrBack) {
                    finish();
                }
                if (preView != null) {

                    isPre = false;
                    preView.switchBackPlay(false);
                }
                v.setVisibility(View.GONE);
            }
        });

        Intent in = getIntent();
        // A "vr_back" extra opens straight into playback with the device it carries; otherwise the
        // device must be stored under "sndevice" in the application.
        if (in != null && in.hasExtra("vr_back")) {
            info = (EqupInfo) in.getSerializableExtra("vr_back");
            isPre = false;
            isVrBack = true;
        } else {
            Object obj = PfContext.application.getBusinessDate("sndevice");
            if (obj != null && obj instanceof EqupInfo) {
                info = (EqupInfo) obj;
            } else {
                // Returning here skips the fragment setup, so preView stays null; onDestroy checks
                // for that.
                finish();
                return;
            }
        }

        titleView.setTitle(info.getEqupId());
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In preview the left button stops all video and leaves. In playback it returns to
                // preview and shows the right button again. So opening with "vr_back" and pressing
                // back first goes to preview rather than closing.
                if (isPre) {
                    preView.closeAllVideo();
                    finish();
                } else {
                    if (preView != null) {
                        titleView.setRightImgVisibility(View.VISIBLE);
                        isPre = true;
                        preView.switchBackPlay(true);
                    }
                }
            }
        });

        // The fragment receives the device, a fixed "recvCheck" marker and the playback-entry flag
        // through its arguments.
        preView = new PlayBackFragment();
        Bundle args = new Bundle();
        args.putSerializable("sndevice", info);
        args.putString("recvCheck", "recvCheck");
        args.putBoolean("isvr", isVrBack);
        preView.setArguments(args);
        // replace leaves only this fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.sn_content, preView).commit();

    }

    public TitleView getTitleView() {
        return titleView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("cap onActivityResult 111111..............requestCode is ::::" + requestCode);
        // Orientation is handed back to the sensor on every result, whatever the request code.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Only an OK result for request code 2 carries a "devices" bundle. That bundle holds the
        // serialized ChooseItem list passed to the fragment.
        if (requestCode == 2 && resultCode == RESULT_OK) {

            Bundle b = data.getBundleExtra("devices");
            if (b != null) {
                List<ChooseItem> list = (List<ChooseItem>) b.getSerializable("devices");
                // An empty list starts nothing, so the current playback stays as it is.
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        System.out.println("result modle is :::" + list.get(i).mode);
                    }
                    preView.StartPlayBack(list);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the title bar and leaves full screen; landscape hides the title bar and
        // enters full screen.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            full(false);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            full(true);
        }
    }

    private void full(boolean enable) {
        if (enable) {
            titleView.setVisibility(View.GONE);
            // Changes to the attributes copy take effect only when setAttributes is called;
            // FLAG_LAYOUT_NO_LIMITS lets the content extend past the window bounds.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            titleView.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Both flags set in the landscape branch are cleared here, so the title bar and status
            // area come back.
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("ondestory ...............");
        // preView is null when onCreate finished early because no device was found, so the null
        // check avoids a crash on destroy.
        if (preView != null) {
            preView.closeAllVideo();
        }
    }
}
