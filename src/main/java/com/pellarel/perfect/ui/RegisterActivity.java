/*
 * Runs the account sign-up screen: it loads a captcha image, checks that the user name is an email
 * address, and posts the new account to the server. Network calls run on plain background threads.
 * Their results come back as Message codes to RegisterHandler, which runs on the UI thread and is
 * the only code that touches the views and the progress dialog. The userHasAdd flag links the name
 * check to the submit button: once the server rejects a name, registering is blocked until the
 * field loses focus again with a well-formed address.
 */
package com.pellarel.perfect.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.perfect.context.BaseActivity;
import com.pellarel.perfect.net.HttpInferaceFactory;
import com.pellarel.perfect.utils.DialogUtil;
import com.pellarel.perfect.utils.HttpUtils;
import com.pellarel.perfect.utils.MD5Util;
import com.pellarel.perfect.utils.ShowDialog;
import com.pellarel.perfect.utils.ToastUtils;
import com.xc.hdscreen.gen.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText userName, pwdInput, pwdEnsure, checkString;
    private ImageView registerBack;
    private RegisterHandler handler;
    private Button registerAction;
    private Dialog pdialog;
    private TextView registerTip;
    private LinearLayout registerTipRow;
    private View checkImage;
    /**
     * Message codes shared by the network callbacks and RegisterHandler; each code picks one
     * branch in handleMessage.
     */
    public static final int DISCONNECT = 1536;
    private static final int REGISTERSUCC = 2019;
    private static final int CHECKSUCCESS = 2020;
    private static final int CHECKFAILURE = 2021;
    private static final int LOADIMAGESUCCESS = 1557;
    private Bitmap bitmap;
    /**
     * Set to true when the server's user-name check returns a non-zero code, and cleared before
     * each new check; while it is true the register button does nothing.
     */
    private boolean userHasAdd = false;// 标识用户是否已经添加过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_register_layout);
        initWedget();
        initToListener();
        // The captcha is requested once on start; tapping the image requests a new one.
        getCaptcha();
    }

    /**
     * Downloads the captcha off the UI thread and stores it in the bitmap field. The handler reads
     * that field when LOADIMAGESUCCESS arrives, so the message is sent only after the assignment.
     * A null result sends nothing, so the previous image stays.
     */
    private void getCaptcha() {
        String geturl = "http://www.service.example/as/account/getCaptcha";
        final Map<String, String> params = new HashMap<String, String>();
        new Thread(new Runnable() {

            @Override
            public void run() {
                System.out.println("RegisterActivity:::::: getcapchaUrl ==" + geturl);
                bitmap = HttpUtils.getNetWorkBitmap(geturl, params);
                if (bitmap != null) {
                    System.out.println("~~~image~~");
                    Message m = new Message();
                    m.what = LOADIMAGESUCCESS;
                    handler.sendMessage(m);
                }
            }
        }).start();
    }

    private void initToListener() {
        registerBack.setOnClickListener(this);
        registerAction.setOnClickListener(this);
        userName.setOnFocusChangeListener(this);
        checkImage.setOnClickListener(this);
    }

    private void initWedget() {
        registerBack = findViewById(R.id.register_back);
        userName = findViewById(R.id.registerName);
        pwdInput = findViewById(R.id.registerPwd);
        pwdEnsure = findViewById(R.id.registerPwdEnsure);
        checkString = findViewById(R.id.checkString);
        checkImage = findViewById(R.id.checkImage);
        // onCreate runs on the main thread, so this looper makes every handleMessage call run
        // where views may be changed.
        handler = new RegisterHandler(Looper.myLooper());
        registerAction = findViewById(R.id.registerAction);
        registerTip = findViewById(R.id.registertip);
        registerTipRow = findViewById(R.id.registertip_row);
        pdialog = ShowDialog.getDialog(RegisterActivity.this, R.style.dialog, R.layout.dialog_layout);
        // The progress dialog cannot be dismissed by touching outside it; only the handler's
        // result branches close it.
        pdialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back:
                finish();
                break;
            case R.id.checkImage:
                getCaptcha();
                break;
            case R.id.registerAction:
                String name = userName.getText().toString().trim();
                // A name already rejected by the server skips all validation and sends nothing.
                if (!userHasAdd) {
                    String emailpattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
                    if (name.matches(emailpattern)) {
                        // checkInput shows its own toast when it fails, so no else branch is
                        // needed here.
                        if (checkInput()) {
                            // The captcha must be non-blank once trimmed; the value sent below is
                            // the untrimmed text.
                            if (!checkString.getText().toString().trim().equals("")) {
                                pdialog.show();
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Runs on a new thread so the blocking call does not hold
                                        // up the UI; the dialog shown above stays until a handler
                                        // branch dismisses it.
                                        submitResgisterInfo(checkString.getText().toString(), userName.getText().toString().trim(),
                                                pwdInput.getText().toString().trim());
                                    }
                                }).start();
                            } else {
                                ToastUtils.showToast(this, getStringResouce(R.string.checkStringNot), Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        registerTipRow.setVisibility(View.VISIBLE);
                        registerTip.setText(getStringResouce(R.string.emailTypeError));
                    }
                }

                break;

            default:
                break;
        }

    }

    private void submitResgisterInfo(String checkstr, String username, String password) {

        String url = "https://www.service.example/as/account/signupAdd";
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_name", username);
        // Only the MD5 digest of the trimmed password is sent, never the plain text.
        params.put("password", MD5Util.getMD5Encoding(password));
        params.put("captcha", checkstr);

        // Maps the response to a handler code: code 0 sends REGISTERSUCC, any other code sends 200
        // with the server's "msg", unreadable JSON sends 7514, and a transport error sends 7515.
        HttpInferaceFactory.getPostResponse(url, params, new HttpInferaceFactory.postCallBack() {

            @Override
            public void responseSuccess(String response) {
                try {
                    JSONObject jobject = new JSONObject(response);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        Message m = new Message();
                        m.what = REGISTERSUCC;
                        handler.sendMessage(m);

                    } else {
                        Message m = new Message();
                        m.what = 200;
                        m.obj = jobject.getString("msg");
                        handler.sendMessage(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message m = new Message();
                    m.what = 7514;
                    handler.sendMessage(m);
                }
            }

            @Override
            public void responseError(int errorCode) {
                Message m = new Message();
                m.what = 7515;
                handler.sendMessage(m);

            }
        });
    }

    /**
     * Asks the server whether the name can be used. Only a non-zero code reaches the handler, as
     * CHECKFAILURE with the server's message; code 0, parse errors and transport errors leave the
     * UI unchanged.
     */
    public void checkUsername(String username) {
        String url = "http://www.service.example/as/account/checkUsername";
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_name", username);
        HttpInferaceFactory.getPostResponse(url, params, new HttpInferaceFactory.postCallBack() {

            @Override
            public void responseSuccess(String response) {
                try {
                    JSONObject jobject = new JSONObject(response);
                    int code = jobject.getInt("code");
                    if (code != 0) {
                        Message m = new Message();
                        m.what = CHECKFAILURE;
                        m.obj = jobject.getString("msg");
                        handler.sendMessage(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void responseError(int errorCode) {
            }
        });
    }

    /**
     * Returns true only for a matching, non-empty password of at most 64 characters, both fields
     * trimmed. The mismatch check comes first. So with "abc" and "abd" the mismatch toast shows.
     * With two equal 70-character entries the length toast shows. With two empty fields the
     * empty-password toast shows.
     */
    private boolean checkInput() {
        boolean ensure = false;
        String pwd = pwdInput.getText().toString().trim();
        String pwdEnsureString = pwdEnsure.getText().toString().trim();
        if (!pwd.equals(pwdEnsureString)) {
            ToastUtils.showToast(this, getStringResouce(R.string.ensurePwdFailed), Toast.LENGTH_SHORT);
        } else if (!pwd.equals("") && pwd.length() < 65) {
            ensure = true;
        } else if (pwd.length() > 64) {
            ToastUtils.showToast(this, getStringResouce(R.string.lenthfailed), Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(this, getStringResouce(R.string.pwdNotBeNull), Toast.LENGTH_SHORT);
        }
        return ensure;
    }

    /**
     * Runs on the UI thread. Every branch that ends a register attempt dismisses pdialog before
     * showing its result.
     */
    class RegisterHandler extends Handler {
        @SuppressLint("HandlerLeak")
        private RegisterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISCONNECT:
                    ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.arpha), Toast.LENGTH_SHORT);
                    break;
                // 7514 means the server answered with something that could not be parsed; 7515
                // means the request itself failed.
                case 7514:
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    DialogUtil.showDialogWithPositivBnt(getResources().getString(R.string.tips), getResources().getString(R.string.serverWrong), getResources()
                            .getString(R.string.positive), RegisterActivity.this);
                    break;
                case 7515:
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    DialogUtil.showDialogWithPositivBnt(getResources().getString(R.string.tips), getResources().getString(R.string.connfailed), getResources()
                            .getString(R.string.positive), RegisterActivity.this);
                    break;
                case REGISTERSUCC:
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    ToastUtils.showToast(RegisterActivity.this, getStringResouce(R.string.registerSucces), Toast.LENGTH_SHORT);
                    finish();
                    break;
                // Code 200 carries the server's rejection text in msg.obj and shows it in a dialog
                // titled with the register-failed string.
                case 200:
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    DialogUtil.showDialogWithPositivBnt(getStringResouce(R.string.registerFailed), (String) msg.obj, getResources().getString(R.string.positive),
                            RegisterActivity.this);
                    break;
                case CHECKSUCCESS:
                    break;
                // A rejected user name shows the server's text in the tip row and sets the flag
                // that blocks the register button.
                case CHECKFAILURE:
                    userHasAdd = true;
                    registerTipRow.setVisibility(View.VISIBLE);
                    registerTip.setText((String) msg.obj);
                    break;
                case LOADIMAGESUCCESS:
                    // The bitmap comes from the field the captcha thread filled before sending
                    // this code.
                    checkImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    break;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.registerName:
                // Gaining focus hides any earlier error so the user can edit; losing focus
                // validates what was typed.
                if (hasFocus) {
                    if (registerTipRow.isShown()) {
                        registerTipRow.setVisibility(View.GONE);
                    }
                } else {
                    String name = userName.getText().toString().trim();
                    String emailpattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
                    if (!name.matches(emailpattern)) {
                        registerTipRow.setVisibility(View.VISIBLE);
                        registerTip.setText(getStringResouce(R.string.emailTypeError));
                    } else {
                        // The flag is cleared before the check so that a name which now passes is
                        // no longer blocked; a new rejection sets it again through CHECKFAILURE.
                        userHasAdd = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // name is effectively final, so the thread reads the trimmed value
                                // taken when focus was lost.
                                checkUsername(name);
                            }
                        }).start();
                    }
                }
                break;

            default:
                break;
        }

    }

    private String getStringResouce(int resouce) {
        return getResources().getString(resouce);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
