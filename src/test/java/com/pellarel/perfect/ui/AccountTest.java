/*
 * Drives the register and login screens against CloudServer and checks the messages they show for
 * a taken name, a wrong captcha, broken input rules and a wrong password. Each test builds a fresh
 * activity, types into fields by id and clicks. Results that arrive later are polled with waitFor.
 * The captcha image loads when the screen opens and reloads when tapped, and the server keeps the
 * last captcha it issued for the sign-up test to read back.
 */
package com.pellarel.perfect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pellarel.perfect.context.PfContext;
import com.xc.hdscreen.gen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {
    /**
     * Waits until the captcha image is set, so a later fill does not race the first captcha
     * request and lastCaptcha is current.
     */
    private RegisterActivity openRegister() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View image = activity.findViewById(R.id.checkImage);
        waitFor(() -> image.getBackground() != null);
        return activity;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert has been shown, so waitFor keeps polling instead of failing with a
        // NullPointerException.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Retypes all four fields and presses register, so each call stands on its own whatever an
     * earlier call left in the fields.
     */
    private static void fill(RegisterActivity activity, String name, String pwd, String ensure, String captcha) {
        type(activity, R.id.registerName, name);
        type(activity, R.id.registerPwd, pwd);
        type(activity, R.id.registerPwdEnsure, ensure);
        type(activity, R.id.checkString, captcha);
        activity.findViewById(R.id.registerAction).performClick();
    }

    @Test
    public void signUpWithTheIssuedCaptcha() throws Exception {
        RegisterActivity activity = openRegister();
        EditText name = activity.findViewById(R.id.registerName);
        TextView tip = activity.findViewById(R.id.registertip);
        name.setText("owner@example.com");
        // setText alone is not enough, because the name is checked when the field loses focus; the
        // test calls that listener directly.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        // The owner account already exists on the server, so the tip line reports the name as
        // taken.
        waitFor(() -> "This user name is taken".equals(tip.getText().toString()));

        name.setText("new@example.com");
        name.getOnFocusChangeListener().onFocusChange(name, false);
        // "x" never matches the issued captcha, so the server's refusal appears as an alert.
        fill(activity, "new@example.com", "123456", "123456", "x");
        waitFor(() -> "Wrong captcha".equals(dialogMessage()));

        View image = activity.findViewById(R.id.checkImage);
        Drawable first = image.getBackground();
        // Tapping fetches a new captcha. Comparing Drawable identity waits for the new image, so
        // lastCaptcha matches what is on screen.
        image.performClick();
        waitFor(() -> image.getBackground() != first);
        fill(activity, "new@example.com", "123456", "123456", server.lastCaptcha);
        // A successful registration closes the screen and shows a toast.
        waitFor(activity::isFinishing);
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());

        // openRegister has waited for this screen's captcha, so the captcha is valid again and
        // only the repeated name can cause the refusal.
        RegisterActivity again = openRegister();
        fill(again, "new@example.com", "123456", "123456", server.lastCaptcha);
        waitFor(() -> "This user name is taken".equals(dialogMessage()));
        // login asserts a 0 code, so this proves the new account's password works.
        login("new@example.com");
    }

    @Test
    public void checkInputRules() throws Exception {
        RegisterActivity activity = openRegister();
        // A malformed address is reported in the tip line, not by a toast.
        fill(activity, "not-an-address", "a", "a", "1");
        assertEquals("Please enter a valid e-mail address",
                ((TextView) activity.findViewById(R.id.registertip)).getText().toString());
        // 65 characters, one over the limit of 64 named in the message.
        String longPwd = "p".repeat(65);
        String[][] cases = {{"a", "b", "1", "The two passwords differ"}, {"", "", "1", "The password must not be empty"},
                {longPwd, longPwd, "1", "The password is longer than 64 characters"}, {"a", "a", "", "Please enter the captcha"}};
        // Only the latest toast is read, so each case must raise its own message; the name stays
        // valid throughout.
        for (String[] c : cases) {
            fill(activity, "new@example.com", c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.loginName, "owner@example.com");
        type(activity, R.id.loginPwd, "wrong");
        activity.findViewById(R.id.loginAction).performClick();
        // A wrong password is refused by the server and reported by a toast.
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.loginPwd, "123456");
        activity.findViewById(R.id.loginAction).performClick();
        waitFor(activity::isFinishing);
        // A successful login stores the user name in the app preferences and sets both flags in
        // the canupdate preferences.
        assertEquals("owner@example.com", PfContext.application.getPreference("userName"));
        SharedPreferences flags = activity.getSharedPreferences("canupdate", Context.MODE_PRIVATE);
        assertTrue(flags.getBoolean("can", false) && flags.getBoolean("candevicelist", false));

        activity.findViewById(R.id.loginRegister).performClick();
        // Robolectric records the started intent instead of launching it, so the test checks its
        // target class.
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
