/*
 * Lets the user choose devices from the account's device tree and returns the choice to the
 * caller. onCreate reads the intent extras, fills datas from a SharedPreferences cache keyed by
 * type and user name, and sorts it with OnLineComparator. This puts a cached list on screen before
 * the service replies. Once ServiceHelp connects, GroupManager is asked for the list that matches
 * the type. The reply arrives in action() as the getdevicegroup broadcast: it refills datas with
 * the same filter and sort, refreshes the adapter and caches the unfiltered list again. onResume
 * asks again when the canupdate flags are set. The play button returns the adapter's chosen list
 * with RESULT_OK.
 */
package com.pellarel.perfect.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.perfect.adapter.SimpleListViewAdapter;
import com.pellarel.perfect.bean.ChooseItem;
import com.pellarel.perfect.bean.DeviceNode;
import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.context.PfContext;
import com.pellarel.perfect.manger.GroupManager;
import com.pellarel.perfect.service.APPService;
import com.pellarel.perfect.service.ServiceHelp;
import com.pellarel.perfect.utils.LogUtil;
import com.pellarel.perfect.utils.ToastUtils;
import com.pellarel.perfect.view.TitleView;
import com.tonicartos.widget.stickygridheaders.OnLineComparator;
import com.xc.hdscreen.gen.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述:选择设备列表界面！
 * 
 */
public class DeviceSelectActivity extends BaseActivity implements
		ServiceHelp.EventActionListener,
		SimpleListViewAdapter.ChooseStatusChangedListener {

	/**
	 * Name of the preferences file that holds the per-type, per-user device cache.
	 */
	private static final String SAVE_DATA_KEY = "deviceselectordatakey";

	private ListView mListView_tree;
	private TitleView titleView;
	/**
	 * The same list instance is handed to the adapter and refilled in place by onCreate and
	 * action().
	 */
	private List<DeviceNode> datas;

	private ServiceHelp serviceHelp;
	private GroupManager manager;

	private SimpleListViewAdapter<DeviceNode> adapter;

	private TextView playAction;

	// 0 perfect
	// -1 freeip老版本
	// 2 vr设备
	// 3 elseDevice
	public int type = PERFECT_FREEIP_TAG;

	public static final int PERFECT_FREEIP_TAG = 0;
	public static final int OLD_FREEIP_TAG = -1;

	public static final int VRDEVICEE = 2;

	public static final int VRELSEDEVICE = 3;

	/**
	 * Items already playing, taken from the deviceSelect bundle; only ifDeviceIsPlay reads them.
	 */
	private List<ChooseItem> playCurrent = new ArrayList<ChooseItem>();
	/**
	 * 1 labels the button for playback and 0 for live play. The value is also passed through to
	 * every GroupManager request.
	 */
	private int fromPlayBack = -1;

	/**
	 * When set, the list is narrowed to this device and the adapter's online count is hidden.
	 */
	private EqupInfo info;

	private SharedPreferences sp;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_choose_layout);
		datas = new ArrayList<DeviceNode>();
		sp = getSharedPreferences(SAVE_DATA_KEY, MODE_PRIVATE);
		getData();

		// getSharedData returns an empty list rather than null when nothing is cached or the text
		// fails to parse.
		List<DeviceNode> ns = getSharedData(type);
		if (ns != null) {
			LogUtil.debugLog("localedata list = %s", ns.toString());

			if (null != info) {
				// Nodes with a non-empty equp id are kept only when it matches info. Nodes without
				// device info or without an id are always kept. With info "X", ids "X", "Y" and
				// none keep "X" and none.
				for (DeviceNode node : ns) {
					if (node.getDeviceInfo() != null
							&& !TextUtils.isEmpty(node.getDeviceInfo()
									.getEqupId())) {
						if (node.getDeviceInfo().getEqupId()
								.equals(info.getEqupId()))
							datas.add(node);
					} else {
						datas.add(node);
					}
				}
			} else {
				datas.addAll(ns);
			}

			Collections.sort(datas, new OnLineComparator());
		}

		initView();

		if (null != info) {
			adapter.setShowOnlineNum(false);
		}

		connService();
	}

	/**
	 * The key joins type, a fixed tag and the stored user name, so each account and type has its
	 * own entry. A parse error keeps the nodes read before it, and nodes that fail to parse are
	 * skipped.
	 */
	private List<DeviceNode> getSharedData(int type) {
		String Key = type + "saveShareddatanode"
				+ PfContext.application.getPreference("userName");
		String saved = sp.getString(Key, "");
		LogUtil.debugLog("getsharedata key = %s , localedata = %s", Key, saved);

		List<DeviceNode> list = new ArrayList<DeviceNode>();
		if (!TextUtils.isEmpty(saved)) {
			try {
				JSONObject json = new JSONObject(saved);
				JSONArray array = json.optJSONArray("localshareddata");
				if (null != array) {
					for (int i = 0; i < array.length(); i++) {
						DeviceNode node = DeviceNode
								.parseLocaleSharedData(array.optJSONObject(i));
						if (null != node) {
							list.add(node);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Writes only when data2Str returns text, which happens whenever data is not null. apply()
	 * saves in the background.
	 */
	private void saveSharedData(int type, List<DeviceNode> data) {
		String json = data2Str(data);
		if (!TextUtils.isEmpty(json)) {

			String Key = type + "saveShareddatanode"
					+ PfContext.application.getPreference("userName");
			LogUtil.debugLog("localedata key = %s , save = %s", Key, json);

			SharedPreferences.Editor ed = sp.edit();
			ed.putString(Key, json);
			ed.apply();
		}
	}

	/**
	 * Produces {"localshareddata":[...]}, the shape getSharedData reads back. A null list gives
	 * "".
	 */
	private String data2Str(List<DeviceNode> data) {
		if (null != data) {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (DeviceNode dn : data) {
				array.put(dn.toJson());
			}

			try {
				json.put("localshareddata", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json.toString();
		}

		return "";
	}

	private void getData() {
		Intent intent = getIntent();
		if (intent != null) {
			fromPlayBack = intent.getIntExtra("fromBack", -1);
			type = intent.getIntExtra("responseDatakey", OLD_FREEIP_TAG);
			Bundle deviceBundle = intent.getBundleExtra("deviceSelect");
			if (deviceBundle != null) {

				System.out.println("item bundle is not null");

				playCurrent = (List<ChooseItem>) deviceBundle
						.getSerializable("devicesSel");

				info = (EqupInfo) deviceBundle.getSerializable("sndevice");
			}
		}
	}

	/**
	 * An item counts as playing when some current item has the same equp id and either its model
	 * parses below 2001 or its mode matches. A model string that isn't a number makes parseInt
	 * throw.
	 */
	public boolean ifDeviceIsPlay(ChooseItem item) {

		System.out.println("item id::" + item.info.getEqupId());
		System.out.println("item channel::" + item.mode);

		int i = 0;
		while (i < playCurrent.size()) {
			if (playCurrent.get(i).info.getEqupId()
					.equals(item.info.getEqupId())) {
				if (Integer.parseInt(playCurrent.get(i).info.getEquoModle()) < 2001) {
					// 型号小于2001的设备只按设备id判断
					return true;
				} else if (playCurrent.get(i).mode == item.mode) {
					return true;
				}
			}
			i++;
		}
		return false;
	}

	/**
	 * 方法功能描述:初始化UI
	 */
	private void initView() {
		titleView = findViewById(R.id.titleview_devicelist);
		titleView.setTitle(R.string.device_select);
		mListView_tree = findViewById(R.id.listview_tree);
		playAction = findViewById(R.id.play_action);
		playAction.setEnabled(false);
		// Any other fromBack value keeps the text the layout sets.
		if (fromPlayBack == 1) {
			playAction.setText(getResources().getString(R.string.playBack_now));
		} else if (fromPlayBack == 0) {
			playAction.setText(getResources().getString(R.string.play_now));
		}
		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceSelectActivity.this.finish();
			}
		});

		titleView.setRightImg(R.drawable.btn_add_device_list_selector);
		titleView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent capture = new Intent(DeviceSelectActivity.this,
						CaptureActivity.class);
				startActivity(capture);

				System.out.println("cap 3333333333333333333333333333");

				overridePendingTransition(R.anim.scale_rotate,
						R.anim.alpha_action);
			}
		});

		// Type 1 hides the add-device button; every other type shows it.
		if (type == 1) {
			titleView.setRightImgVisibility(View.GONE);
		} else {
			titleView.setRightImgVisibility(View.VISIBLE);
		}

		playAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				Bundle data = new Bundle();
				// The chosen list travels in a Bundle under "devices", which is itself stored in
				// the result extra "devices".
				data.putSerializable("devices",
						(Serializable) (adapter.getChooseList()));
				result.putExtra("devices", data);
				DeviceSelectActivity.this.setResult(RESULT_OK, result);
				DeviceSelectActivity.this.finish();
			}
		});

		try {

			// Types 2 and 4 pass 4 as the adapter's last argument, type 3 passes 3, and all others
			// pass 1.
			if (type == VRDEVICEE || type == 4) {
				adapter = new SimpleListViewAdapter<DeviceNode>(mListView_tree,
						this, datas, 0, this, 4);
			}

			else if (type == VRELSEDEVICE) {
				adapter = new SimpleListViewAdapter<DeviceNode>(mListView_tree,
						this, datas, 0, this, 3);
			} else {
				adapter = new SimpleListViewAdapter<DeviceNode>(mListView_tree,
						this, datas, 0, this, 1);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		mListView_tree.setAdapter(adapter);
	}

	/**
	 * 方法功能描述:连接服务
	 */
	private void connService() {
		serviceHelp = new ServiceHelp();
		List<String> actions = new ArrayList<String>();
		actions.add("com.pellarel.perfect.getdevicegroup");
		// Only the getdevicegroup broadcast is subscribed, and this activity receives both the
		// broadcasts and the connect callback.
		serviceHelp.connect(this, actions, -1, this);
	}

	@Override
	public void action(String action, Intent intent,
			BroadcastReceiver broadcastReceiver) {
		// Code 200 is the success path. Otherwise the per-action code is checked, and 301 logs the
		// user out and opens LoginActivity. DismissPro runs on every path.
		int result = intent.getIntExtra(
				"com.pellarel.perfectresultKey", -1);
		if (result == 200) {
			if (action.equals("com.pellarel.perfect.getdevicegroup")) {
				Bundle data = intent
						.getBundleExtra("responseDatakey");
				if (null != data) {
					List<DeviceNode> list = (List<DeviceNode>) data
							.getSerializable("responseDatakey");
					if (list != null) {

						datas.clear();
						if (null != info) {
							for (DeviceNode node : list) {
								if (node.getDeviceInfo() != null
										&& !TextUtils.isEmpty(node
												.getDeviceInfo().getEqupId())) {
									if (node.getDeviceInfo().getEqupId()
											.equals(info.getEqupId()))
										datas.add(node);
								} else {
									datas.add(node);
								}
							}

							adapter.setShowOnlineNum(false);

						} else {
							datas.addAll(list);
						}

						// Sorting runs after filtering, so the filtered view keeps the same
						// ordering rule as the cache path.
						Collections.sort(datas, new OnLineComparator());
						adapter.setData(datas);
						adapter.notifyDataSetChanged();

						// The cache gets the full server list, not the filtered datas, so another
						// caller with a different info still sees every device.
						saveSharedData(type, list);
					}
				}
			}
		} else {
			if (intent.getIntExtra(action, -1) == 301) {
				ToastUtils.showToast(
						this,
						getResources()
								.getString(R.string.set_nickname_error),
						Toast.LENGTH_SHORT);
				PfContext.application.exist();
				PfContext.application.saveBooleanPreference(
						"islogin", false);
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
		}
		DismissPro();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This local sp reads the separate "canupdate" file, not the device cache held in the
		// field of the same name.
		SharedPreferences sp = getSharedPreferences("canupdate",
				MODE_PRIVATE);
		boolean isUpdate = sp.getBoolean("candevicelist", false)
				|| sp.getBoolean("can", false);
		if (isUpdate) {
			if (manager != null) {
				showProgress();
				// Type -1 uses the FreeIp request, types 0 to 3 use getGroupDevice, and type 4
				// uses getVrGroupDevice. Any other type requests nothing.
				if (type == OLD_FREEIP_TAG) {
					manager.getGroupDeviceFreeIp(fromPlayBack);
				} else if (type == PERFECT_FREEIP_TAG || type == 1) {

					System.out.println("fromback........................");

					manager.getGroupDevice(fromPlayBack, type);
				} else if (type == VRDEVICEE) {
					manager.getGroupDevice(fromPlayBack, type);
				} else if (type == VRELSEDEVICE) {
					manager.getGroupDevice(fromPlayBack, type);
				} else if (type == 4) {

					System.out.println("2222222222222222222222222222222222");

					manager.getVrGroupDevice(fromPlayBack, type);
				}
			}

			// Both flags are cleared even when manager is still null. In that case the first fetch
			// comes from onIMServiceConnected instead.
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("candevicelist", false);
			editor.putBoolean("can", false);
			editor.commit();
		}
	}

	@Override
	public void onIMServiceConnected() {
		LogUtil.debugLog("DeviceSelectActivity ##onImServiceConnected conn ok");
		// No service means no request and no progress dialog.
		APPService service = serviceHelp.getService();
		if (service != null) {
			manager = service.getGroupManager();

			// Progress is shown only when the cache gave nothing to display, so a cached list
			// stays usable while the refresh runs.
			if (datas == null || datas.size() == 0) {
				showProgress();
			}
			if (type == OLD_FREEIP_TAG) {
				manager.getGroupDeviceFreeIp(fromPlayBack);
			} else if (type == PERFECT_FREEIP_TAG || type == 1) {
				manager.getGroupDevice(fromPlayBack, type);
			} else if (type == VRDEVICEE) {
				System.out.println("2222222222222222222222type ===" + type);
				manager.getGroupDevice(fromPlayBack, type);
			} else if (type == VRELSEDEVICE) {
				manager.getGroupDevice(fromPlayBack, type);
			} else if (type == 4) {
				manager.getVrGroupDevice(fromPlayBack, type);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnects before super so the broadcast listener is released while the activity is
		// still valid.
		serviceHelp.disconnect(this);
		super.onDestroy();
	}

	@Override
	public void chooseStatusChanged(int chooseNum) {
		// The play button is usable only while at least one item is chosen.
		if (chooseNum == 0) {
			playAction.setEnabled(false);
			playAction.setBackgroundResource(R.color.user_text_content);
		} else {
			playAction.setEnabled(true);
			playAction.setBackgroundResource(R.color.green);
		}
	}
}
