/*
 * Shows a device's QR label and the users the device is shared with, and lets one share be
 * removed. onCreate reads the device id, user and password from the intent and encodes them into a
 * QR bitmap, then fetches the bound-user list on a background thread. Each network callback sends
 * a message to MyHandler, which runs on the main looper and either swaps in a new user list and
 * adapter or shows a toast. A delete tap posts a cancel request, and on success the handler
 * fetches the list again, so the rows always come from the server's reply.
 */
package com.pellarel.perfect.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.imitation.Zxing.camera.encoding.EncodingUtils;
import com.pellarel.perfect.bean.ShareUserBean;
import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.net.HttpInferaceFactory;
import com.pellarel.perfect.utils.ImageLoaderUtil;
import com.pellarel.perfect.utils.ToastUtils;
import com.pellarel.perfect.view.CircleImageView;
import com.pellarel.perfect.view.SlideListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xc.hdscreen.gen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备标签（生成二维码，显示分享用户）
 * 
 */
public class DeviceLableActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Set in initWedget, which must run before getIntentData because getIntentData writes the QR
	 * bitmap into qrCode.
	 */
	private ImageView labelBack;
	private ImageView qrCode;
	private String deviceId = "";
	private String localUser = "";
	private String localPwd = "";
	private SlideListView userList;
	/**
	 * Read live by the adapter on every call, and replaced wholesale when CONNECTSUCCESS arrives.
	 */
	private List<ShareUserBean> userBeans = new ArrayList<ShareUserBean>();
	/**
	 * Codes carried in Message.what; MyHandler switches on them, and the values only need to be
	 * distinct.
	 */
	private static final int CONNECTERROR = 170516;
	private static final int CONNECTSUCCESS = 170517;
	private static final int CONNFAILURE = 170518;
	private static final int DELETESHARESUCCESS = 170519;
	private MyHandler handler;
	private ListViewSlideAdapter adapter;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelable_layout);
		// Order matters: views and the handler must exist before getIntentData fills qrCode and
		// before the worker thread can post a message.
		initWedget();
		initToListener();
		getIntentData();
		showProgress();
		// The request runs off the main thread; its result comes back only through handler
		// messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getBinfDeviceUser();
			}
		}).start();
	}

	/**
	 * Posts device_id and reports back only through handler messages. Code 0 sends CONNECTSUCCESS
	 * with a new list built from "data". Any other code sends CONNFAILURE carrying the server
	 * "msg". A JSON error or transport error sends CONNECTERROR.
	 */
	private void getBinfDeviceUser() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", deviceId);
		HttpInferaceFactory.getPostResponse("https://www.device-cloud.example/as/device/getBindDeviceUserList",
				params, new HttpInferaceFactory.postCallBack() {

					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							int code = jobject.getInt("code");
							if (code == 0) {
								JSONArray array = jobject.getJSONArray("data");
								// A new list, so the reload after a delete replaces the entries,
								// and the list on screen keeps its own until the handler swaps it in.
								List<ShareUserBean> beans = new ArrayList<ShareUserBean>();
								for (int i = 0; i < array.length(); i++) {
									ShareUserBean bean = new ShareUserBean();
									JSONObject job = array.getJSONObject(i);
									bean.setShareUserAccount(job
											.getString("user_name"));
									bean.setShareUserIcon(job
											.getString("user_img"));
									bean.setShareUserNickName(job
											.getString("nickname"));
									bean.setUserId(job.getInt("user_id"));
									beans.add(bean);
								}
								Message m = new Message();
								m.what = CONNECTSUCCESS;
								m.obj = beans;
								handler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = CONNFAILURE;
								m.obj = jobject.getString("msg");
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message m = new Message();
							m.what = CONNECTERROR;
							handler.sendMessage(m);
						}
					}

					@Override
					public void responseError(int errorCode) {
						Message m = new Message();
						m.what = CONNECTERROR;
						handler.sendMessage(m);
					}
				});
	}

	private void getIntentData() {
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("deviceId");
		localUser = intent.getStringExtra("dev_user");
		localPwd = intent.getStringExtra("dev_pwd");
		// Fields are joined with ";", so "D1", "u" and "p" give "D1;u;p". A missing extra becomes
		// the text null through string concatenation.
		String qrCodeString = deviceId + ";" + localUser + ";" + localPwd;
		qrCode.setImageBitmap(EncodingUtils.createImage(qrCodeString, 400, 400));
	}

	private void initToListener() {
		labelBack.setOnClickListener(this);
	}

	private void initWedget() {
		labelBack = findViewById(R.id.label_back);
		qrCode = findViewById(R.id.qrcode);
		userList = findViewById(R.id.deviceUserList);
		// Looper.myLooper() in onCreate is the main looper, so handleMessage can touch views
		// safely even though callbacks arrive on worker threads.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.label_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Backed directly by userBeans. Because CONNECTSUCCESS installs a fresh adapter, no
	 * notifyDataSetChanged call is needed after the list is replaced.
	 */
	class ListViewSlideAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return userBeans.size();
		}

		@Override
		public Object getItem(int postion) {
			return userBeans.get(postion);
		}

		@Override
		public long getItemId(int postion) {
			// The row position doubles as the id, since the rows have no stable key.
			return postion;
		}

		/**
		 * Kept as the row view's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			CircleImageView shareUserIcon;
			TextView shareUserName;
			TextView deleteShare;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			View view = null;
			if (convertView == null) {
				view = View.inflate(DeviceLableActivity.this,
						R.layout.listviewslide_item, null);
				viewHolder = new ViewHolder();
				viewHolder.shareUserIcon = view.findViewById(R.id.shareuser_icon);
				viewHolder.shareUserName = view.findViewById(R.id.shareNickName);
				viewHolder.deleteShare = view.findViewById(R.id.delete);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			// Every bind starts a load. The options make empty, failed and pending URIs all show
			// the default user icon.
			ImageLoaderUtil.getImageLoader().displayImage(
					userBeans.get(position).getShareUserIcon(),
					viewHolder.shareUserIcon, getDefDsiImgOpt());
			// Falls back to the account name when the nickname is null, empty or the literal text
			// "null".
			if (userBeans.get(position).getShareUserNickName() == null
					|| userBeans.get(position).getShareUserNickName()
							.equals("")
					|| userBeans.get(position).getShareUserNickName()
							.equals("null")) {
				viewHolder.shareUserName.setText(userBeans.get(position)
						.getShareUserAccount());
			} else {
				viewHolder.shareUserName.setText(userBeans.get(position)
						.getShareUserNickName());
			}
			// The listener is reset on every bind, so a recycled row deletes the user at its
			// current position rather than its old one.
			viewHolder.deleteShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					deleteShare(deviceId, userBeans.get(position).getUserId());
				}
			});
			return view;
		}
	}

	/**
	 * 删除分享
	 * 
	 * @param deviceId
	 * @param userId
	 */
	public void deleteShare(final String deviceId, final int userId) {
		// Progress is shown here and stays up through the refetch that DELETESHARESUCCESS starts.
		// user_id is sent as its decimal string, so 42 is sent as "42".
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_id", deviceId);
				params.put("user_id", userId + "");
				HttpInferaceFactory.getPostResponse(
						"https://www.device-cloud.example/as/device/cancleBindDeviceUser", params,
						new HttpInferaceFactory.postCallBack() {
							@Override
							public void responseSuccess(String response) {
								try {
									JSONObject jobject = new JSONObject(
											response);
									int code = jobject.getInt("code");
									// Code 0 triggers a reload instead of removing the row
									// locally; any other code shows the server's msg text.
									if (code == 0) {
										Message m = new Message();
										m.what = DELETESHARESUCCESS;
										handler.sendMessage(m);
									} else {
										Message m = new Message();
										m.what = CONNFAILURE;
										m.obj = jobject.getString("msg");
										handler.sendMessage(m);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Message m = new Message();
									m.what = CONNECTERROR;
									handler.sendMessage(m);
								}
							}

							@Override
							public void responseError(int errorCode) {
								Message m = new Message();
								m.what = CONNECTERROR;
								handler.sendMessage(m);
							}
						});
			}
		}).start();
	}

	/**
	 * Every case except DELETESHARESUCCESS dismisses the progress dialog; that one keeps it open
	 * and starts the reload.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CONNECTERROR:
				DismissPro();
				// Transport and parse errors share one generic message; server-side failures use
				// the server's own text in CONNFAILURE.
				ToastUtils.showToast(DeviceLableActivity.this, getResources()
						.getString(R.string.connfailed),
						Toast.LENGTH_SHORT);
				break;
			case CONNECTSUCCESS:
				DismissPro();
				// The result replaces userBeans. A non-empty one gets a new adapter, an empty one
				// hides the list.
				userBeans = (List<ShareUserBean>) msg.obj;
				if (userBeans.size() > 0) {
					adapter = new ListViewSlideAdapter();
					userList.setAdapter(adapter);
				} else {
					userList.setVisibility(View.GONE);
				}
				break;
			case CONNFAILURE:
				DismissPro();
				ToastUtils.showToast(DeviceLableActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT);
				break;
			case DELETESHARESUCCESS:
				// The reload runs on a fresh thread because the handler runs on the main thread.
				showProgress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						getBinfDeviceUser();
					}
				}).start();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * A new options object is built on every call, once per getView. RGB_565 uses two bytes per
	 * pixel and drops alpha.
	 */
	public DisplayImageOptions getDefDsiImgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_user_default)
				.showImageForEmptyUri(R.drawable.icon_user_default)
				.showImageOnFail(R.drawable.icon_user_default).cacheInMemory(
						true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true)
				.build();
	}
}
