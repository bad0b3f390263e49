/*
 * Lets the user name a shared device before binding it to their account. The device id, local user
 * and local password arrive as one ";"-separated intent extra. The remark field starts out filled
 * with the device id. Confirming posts all four values from a background thread, and MyHandler
 * reports the outcome on the UI thread. On success it sets two preference flags and closes the
 * screen.
 */
package com.pellarel.perfect.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.net.HttpInferaceFactory;
import com.pellarel.perfect.utils.ToastUtils;
import com.xc.hdscreen.gen.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemarkDeviceActivity extends BaseActivity implements View.OnClickListener {
    private ImageView remarkBack;
    private EditText remarkDevice;
    private Button addShareDevice;
    private MyHandler handler;
    private static final int CONNECTERROR = 170517;
    private static final int CONNECTFAILURE = 170518;
    private static final int CONNECTSUCCESS = 170519;
    /**
     * These three fields are filled in getIntentData from the "capture" extra and read later by
     * bindShareDevice.
     */
    private String deviceId = "", localName = "", localPwd = "";
    private String shareInfo;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_layout);
        initWedget();
        initToListener();
        getIntentData();
    }

    /**
     * The extra must have at least three ";"-separated fields or the indexing throws. The -1 limit
     * keeps trailing empty fields, so "ID;user;;" gives deviceId "ID", localName "user" and
     * localPwd "".
     */
    private void getIntentData() {
        shareInfo = getIntent().getStringExtra("capture");
        deviceId = shareInfo.split(";", -1)[0];
        localName = shareInfo.split(";", -1)[1];
        localPwd = shareInfo.split(";", -1)[2];
        // The device id is the default remark, and the cursor is placed at its end so the user can
        // append to it.
        remarkDevice.setText(deviceId);
        remarkDevice.setSelection(deviceId.length());
    }

    private void initToListener() {
        remarkBack.setOnClickListener(this);
        addShareDevice.setOnClickListener(this);
    }

    private void initWedget() {
        remarkBack = findViewById(R.id.remark_back);
        remarkDevice = findViewById(R.id.remarkname);
        addShareDevice = findViewById(R.id.addShareDevice);
        // Created in onCreate on the main thread, so handleMessage can update views and finish the
        // activity.
        handler = new MyHandler(Looper.myLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remark_back:
                finish();
                break;
            case R.id.addShareDevice:
                // ajustRemark shows its own toast when the remark is empty.
                if (ajustRemark()) {
                    String remark = remarkDevice.getText().toString();
                    bindShareDevice(remark);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Only an exactly empty text fails here; the value is not trimmed.
     */
    private boolean ajustRemark() {
        boolean remark = false;
        if (remarkDevice.getText().toString().equals("")) {
            ToastUtils.showToast(this, getResources().getString(R.string.sn_input_error), Toast.LENGTH_SHORT);
        } else {
            remark = true;
        }

        return remark;
    }

    /**
     * Shows progress before starting the thread. Every outcome sent to MyHandler calls DismissPro,
     * so the indicator is always cleared.
     */
    private void bindShareDevice(final String deviceRemark) {
        showProgress();
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url_shareDevice = "https://www.service.example/as/device/BindSharedDevice";
                Map<String, String> params = new HashMap<String, String>();
                params.put("device_id", deviceId);
                params.put("local_user", localName);
                params.put("local_pwd", localPwd);
                params.put("device_name", deviceRemark);
                HttpInferaceFactory.getPostResponse(url_shareDevice, params, new HttpInferaceFactory.postCallBack() {

                    @Override
                    public void responseSuccess(String response) {
                        try {
                            JSONObject jobject = new JSONObject(response);
                            int code = jobject.getInt("code");
                            // Code 0 means the bind succeeded. Any other code forwards the
                            // server's "msg" text, and a parse error or transport error both
                            // become CONNECTERROR.
                            if (code == 0) {
                                Message m = new Message();
                                m.what = CONNECTSUCCESS;
                                handler.sendMessage(m);
                            } else {
                                Message m = new Message();
                                m.what = CONNECTFAILURE;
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
                    ToastUtils.showToast(RemarkDeviceActivity.this, getResources().getString(R.string.connfailed), Toast.LENGTH_SHORT);
                    break;
                case CONNECTFAILURE:
                    DismissPro();
                    ToastUtils.showToast(RemarkDeviceActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                case CONNECTSUCCESS:
                    DismissPro();
                    // commit writes the flags synchronously, so they are stored before finish
                    // closes this screen.
                    SharedPreferences.Editor e = getSharedPreferences("canupdate", MODE_PRIVATE).edit();
                    e.putBoolean("can", true);
                    e.putBoolean("candevicelist", true);
                    e.commit();
                    finish();
                    break;
            }
        }
    }
}
