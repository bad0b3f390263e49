/*
 * Base for the UI tests. Each test runs under Robolectric with a fresh CloudServer on a free port,
 * and the app's HTTP layer is pointed at it through a system property. Helpers poll the main
 * looper for late results, bind APPService as a host would, post forms directly, log in, build
 * device records and type into fields.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;

import com.pellarel.perfect.bean.EqupInfo;
import com.pellarel.perfect.context.PfContext;
import com.pellarel.perfect.net.HttpInferaceFactory;
import com.pellarel.perfect.service.APPService;
import com.pellarel.perfect.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

/** Starts the server stand-in on a free port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through server.port().
        server = CloudServer.start(0, "stubs/cloud.txt");
        System.setProperty(HttpInferaceFactory.SERVER, "http://127.0.0.1:" + server.port());
        // Clearing the static cookie keeps one test's cookie from reaching the next.
        HttpInferaceFactory.cookie = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms give about 5 s. Each round first runs the queued main-looper tasks,
        // so posted callbacks can change the condition.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If time ran out, this final check fails the test with an assertion error.
        assertTrue(condition.call());
    }

    /** The host's part of binding APPService. */
    protected static void hostBindsService() {
        // Registers the binder of a set-up APPService for that component, so the app's bindService
        // calls connect to it under Robolectric.
        shadowOf(PfContext.application).setComponentNameAndServiceForBindService(
                new ComponentName(PfContext.application, APPService.class),
                Robolectric.setupService(APPService.class).onBind(null));
    }

    /** Posts a form to the stand-in through the app's HTTP layer and returns the answer. */
    protected static String post(String path, String... keyValues) {
        Map<String, String> params = new HashMap<String, String>();
        // keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // A one-element array lets the anonymous callback store the answer. It is read as soon as
        // getPostResponse returns, so it stays null unless the callback has already run, and also
        // on an error.
        final String[] answer = {null};
        HttpInferaceFactory.getPostResponse("http://www.service.example/as/" + path, params,
                new HttpInferaceFactory.postCallBack() {
                    @Override
                    public void responseSuccess(String response) {
                        answer[0] = response;
                    }

                    @Override
                    public void responseError(int errorCode) {
                    }
                });
        return answer[0];
    }

    protected static void login(String user) {
        // Every test account uses the password 123456, sent as its MD5 hex. Saving userName
        // matches what a real login stores, as logIn checks.
        assertEquals("{\"code\":0}", post("account/login", "user_name", user, "password", MD5Util.getMD5Encoding("123456")));
        PfContext.application.savePreference("userName", user);
    }

    protected static EqupInfo device(String id, String model, int channels) throws Exception {
        // Builds the JSON the EqupInfo constructor reads: the name is "Cam " plus the id, the
        // local user is admin with an empty password, and the device is online.
        return new EqupInfo(new JSONObject().put("device_id", id).put("device_name", "Cam " + id).put("model", model)
                .put("channels", channels).put("local_user", "admin").put("local_pwd", "").put("online", true));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
