/*
 * Logs in from the two text fields: a click shows the progress dialog and starts a thread that
 * posts the form, and the network callback runs on that thread. Its result goes back through
 * LoginHandler to the main thread, which hides the dialog and either stores the session flags and
 * finishes or shows a toast. The session cookie itself is kept by HttpInferaceFactory, not here.
 */
package com.pellarel.perfect.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.context.PfContext;
import com.pellarel.perfect.net.HttpInferaceFactory;
import com.pellarel.perfect.utils.MD5Util;
import com.pellarel.perfect.utils.ToastUtils;
import com.xc.hdscreen.gen.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText userName, pwdInput;
    private LoginHandler handler;
    /**
     * Set on the main thread before the login thread starts, and read again by the handler on
     * success to store it.
     */
    private String name;
    /**
     * Message codes only; their values just need to differ from each other.
     */
    private static final int LOGINSUCC = 2022;
    private static final int LOGINFAILURE = 2023;
    private static final int CONNECTERROR = 2024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        userName = findViewById(R.id.loginName);
        pwdInput = findViewById(R.id.loginPwd);
        findViewById(R.id.loginAction).setOnClickListener(this);
        findViewById(R.id.loginRegister).setOnClickListener(this);
        // Looper.myLooper() in onCreate is the main looper, so handleMessage runs on the UI thread
        // where views and toasts may be touched.
        handler = new LoginHandler(Looper.myLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.loginAction:
                // Both fields are trimmed, so leading or trailing spaces in the password are never
                // sent.
                name = userName.getText().toString().trim();
                final String password = pwdInput.getText().toString().trim();
                showProgress();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        login(name, password);
                    }
                }).start();
                break;
        }
    }

    private void login(String username, String password) {
        String url = "https://www.service.example/as/account/login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_name", username);
        // The password is sent only as the MD5Util encoding of the trimmed text.
        params.put("password", MD5Util.getMD5Encoding(password));
        HttpInferaceFactory.getPostResponse(url, params, new HttpInferaceFactory.postCallBack() {

            @Override
            public void responseSuccess(String response) {
                Message m = new Message();
                try {
                    JSONObject jobject = new JSONObject(response);
                    // Server code 0 means success; any other code fails with the server's msg,
                    // which optString turns into an empty string when absent.
                    m.what = jobject.getInt("code") == 0 ? LOGINSUCC : LOGINFAILURE;
                    m.obj = jobject.optString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks an int code is treated like a connection
                    // failure.
                    m.what = CONNECTERROR;
                }
                handler.sendMessage(m);
            }

            @Override
            public void responseError(int errorCode) {
                handler.sendEmptyMessage(CONNECTERROR);
            }
        });
    }

    class LoginHandler extends Handler {
        private LoginHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden first, so the dialog closes whatever the outcome.
            DismissPro();
            switch (msg.what) {
                case LOGINSUCC:
                    PfContext.application.savePreference("userName", name);
                    PfContext.application.saveBooleanPreference("islogin", true);
                    // Also sets the "can" and "candevicelist" flags in the separate "canupdate"
                    // preferences file.
                    SharedPreferences.Editor e = getSharedPreferences("canupdate", MODE_PRIVATE).edit();
                    e.putBoolean("can", true);
                    e.putBoolean("candevicelist", true);
                    e.commit();
                    finish();
                    break;
                case LOGINFAILURE:
                    ToastUtils.showToast(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                case CONNECTERROR:
                    ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.connfailed), Toast.LENGTH_SHORT);
                    break;
            }
        }
    }
}
