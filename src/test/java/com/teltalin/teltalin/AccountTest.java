/*
 * Drives the real MainActivity through its drawer and account screens against the stub server,
 * covering e-mail log-in, sign-up, password reset and change, the profile, Google and Facebook
 * log-in, and form refusals. Most tests first create the account on the server directly with
 * serverSignUp, then call start() and open fragments with openFromDrawer before typing and
 * clicking. Before a form's real submit, several tests call serverDownError, which clicks once
 * while the server is unreachable. A log-in recreates the activity, so waitForRestart replaces the
 * shared activity field, and later views must be read from the new instance.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Accounts: log-in, sign-up, password reset and change, my profile, Google and Facebook log-in, from the drawer of the real MainActivity against the stub server. */
public class AccountTest extends AppTestBase {

    @Test
    public void logInByEmail() throws Exception {
        String email = newEmail();
        serverSignUp("Ann Player", email, "secret1");
        start();
        // start() registered the device under a random ANDROID_ID, so this is the device's guest
        // user, to be compared after log-in.
        String guestId = TeltaLin_App.getUserID();

        LoginFragment login = openFromDrawer(R.id.btnMenuUserLoginLogin, activity.loginFragment);
        type(login.getView(), R.id.etEmail, email);
        type(login.getView(), R.id.etPassword, "wrong");
        // The wrong password is already typed, so the server-down click submits it too; it must
        // yield the general error, not "Wrong password".
        serverDownError(login.getView());
        click(login.getView(), R.id.btnDoAction);
        waitFor("wrong password refused", () -> dialogMessage().equals("Wrong password"));
        // Dismissing matters because dialogMessage reads the latest dialog, and a still-showing
        // one would satisfy a later wait at once.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(login.getView(), R.id.etPassword, "secret1");
        click(login.getView(), R.id.btnDoAction);
        // The header below must come from the recreated activity that waitForRestart stores, not
        // from the instance the log-in started on.
        waitForRestart();

        // The account was signed up under another registered device's user, so logging in switches
        // the app to that user's id.
        assertTrue(!guestId.equals(TeltaLin_App.getUserID()));
        assertEquals(email, TeltaLin_App.getUserEmail());
        View header = activity.mNavigationDrawerFragment.getView();
        assertEquals(email, text(header, R.id.tvMenuEmail));
        assertEquals("Ann Player", text(header, R.id.tvMenuUserName));
        assertEquals(View.GONE, header.findViewById(R.id.layout_signin).getVisibility());
    }

    @Test
    public void signUp() throws Exception {
        start();
        String id = TeltaLin_App.getUserID();
        String email = newEmail();

        SignupFragment signup = openFromDrawer(R.id.btn_signup, activity.signupFragment);
        type(signup.getView(), R.id.etFullName, "Ben Keys");
        type(signup.getView(), R.id.etEmail, email);
        type(signup.getView(), R.id.etPassword, "pass22");
        serverDownError(signup.getView());
        click(signup.getView(), R.id.btnDoAction);
        waitForRestart();

        // the device's user now has the account, and the server's profile fills the drawer
        assertEquals(id, TeltaLin_App.getUserID());
        View header = activity.mNavigationDrawerFragment.getView();
        waitFor("drawer shows the user", () -> email.equals(text(header, R.id.tvMenuEmail)));
        assertEquals("Ben Keys", text(header, R.id.tvMenuUserName));
        // A direct server log-in proves the password was stored and that the account belongs to
        // the device's user id.
        JSONObject login = post("ApiName", "LoginBasicUser", "userEmail", email, "password", "pass22");
        assertEquals(id, login.getJSONArray("UserProfile").getJSONObject(0).getString("id"));
    }

    @Test
    public void forgotPassword() throws Exception {
        String email = newEmail();
        serverSignUp("Cleo", email, "pw");
        start();
        LoginFragment login = openFromDrawer(R.id.btnMenuUserLoginLogin, activity.loginFragment);
        click(login.getView(), R.id.btnForgotPassword);
        ForgotPasswordFragment forgot = activity.forgotPasswordFragment;
        waitFor("forgot password shown", () -> shown(forgot));
        // Runs 100 ms of the main looper's delayed posts after the fragment appears, before typing
        // into it.
        idle(100);

        // An unknown e-mail is tried first; the refusal must leave the success panel hidden.
        type(forgot.getView(), R.id.etEmail, "nobody@example.com");
        click(forgot.getView(), R.id.btnDoAction);
        waitFor("unknown e-mail refused", () -> dialogMessage().equals("Email not registered"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(View.GONE, forgot.getView().findViewById(R.id.layout_success).getVisibility());
        type(forgot.getView(), R.id.etEmail, email);
        // The server-down click sends the registered e-mail, which must still end in the general
        // server error.
        serverDownError(forgot.getView());

        // CheckEmail, then the csr-token and password/email with the token's session cookie
        type(forgot.getView(), R.id.etEmail, email);
        click(forgot.getView(), R.id.btnDoAction);
        waitFor("success panel", () -> forgot.getView().findViewById(R.id.layout_success).getVisibility() == View.VISIBLE);
        assertEquals(email, text(forgot.getView(), R.id.tvSuccessEmail));
    }

    @Test
    public void changePassword() throws Exception {
        String email = newEmail();
        serverSignUp("Dora", email, "old-pw");
        start();
        // The drawer's log-in item is passed as a view, so logIn uses the openFromDrawer overload
        // that takes a view.
        logIn(activity.mNavigationDrawerFragment.getView().findViewById(R.id.btnMenuUserLoginLogin), email, "old-pw");
        String id = TeltaLin_App.getUserID();

        MyProfileFragment profile = openFromDrawer(R.id.layout_user_id, activity.myProfileFragment);
        click(profile.getView(), R.id.btnChangePassword);
        ChangePasswordFragment change = activity.changePasswordFragment;
        waitFor("change password shown", () -> shown(change));
        idle(100);
        type(change.getView(), R.id.etNewPassword, "new-pw");
        // "new-pv" differs from "new-pw" by one letter; the refusal is a toast read right after
        // the click's 100 ms idle, so it needs no server reply.
        type(change.getView(), R.id.etVerifyPassword, "new-pv");
        click(change.getView(), R.id.btnDoAction);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        type(change.getView(), R.id.etVerifyPassword, "new-pw");
        serverDownError(change.getView());
        click(change.getView(), R.id.btnDoAction);
        waitFor("password changed", () -> change.getView().findViewById(R.id.layout_success).getVisibility() == View.VISIBLE);

        // the next log-in takes the new password, the old one no longer
        logIn(switchAccount(), email, "new-pw");
        assertEquals(id, TeltaLin_App.getUserID());
        // The server's error object carries the reason under "debug error reason"; the old
        // password must now be refused.
        assertEquals("Wrong password", post("ApiName", "LoginBasicUser", "userEmail", email, "password", "old-pw")
                .getJSONObject("error").getString("debug error reason"));
    }

    @Test
    public void myProfile() throws Exception {
        String email = newEmail();
        serverSignUp("Eve Notes", email, "pw5");
        start();
        logIn(activity.mNavigationDrawerFragment.getView().findViewById(R.id.btnMenuUserLoginLogin), email, "pw5");

        MyProfileFragment profile = openFromDrawer(R.id.layout_user_id, activity.myProfileFragment);
        View v = profile.getView();
        assertEquals("Eve Notes", text(v, R.id.tvMenuUserName));
        assertEquals(email, text(v, R.id.tvMenuEmail));
        // The label is the fixed prefix followed by the id of the logged-in user.
        assertEquals("My user ID: " + TeltaLin_App.getUserID(), text(v, R.id.tvUserId));
        // a user with a password may change it; the subscription views stay hidden as FillView does
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnChangePassword).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btnUpgarde).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.tvBasicSubscription).getVisibility());
    }

    @Test
    public void googleAndFacebookLogIn() throws Exception {
        String fbEmail = newEmail();
        // serverSignUp returns the RegisterDevice reply, whose profile id is the user the Facebook
        // account belongs to.
        String fbId = serverSignUp("Finn", fbEmail, "pw6").getJSONArray("UserProfile").getJSONObject(0).getString("id");
        start();
        String guestId = TeltaLin_App.getUserID();

        // Google: an account new to the server is made for the e-mail
        String googleEmail = newEmail();
        LoginFragment login = openFromDrawer(R.id.btnMenuUserLoginLogin, activity.loginFragment);
        click(login.getView(), R.id.btnGoogle);
        // The Google button started SignInActivity for a result; signInWith builds that screen
        // from its intent and returns the result to activity.
        signInWith(activity, SignInActivity.class, SignInActivity.EMAIL_ID, SignInActivity.SIGN_IN_ID, googleEmail);
        waitForRestart();
        assertEquals(googleEmail, TeltaLin_App.getUserEmail());
        assertTrue(!guestId.equals(TeltaLin_App.getUserID()));
        assertEquals(googleEmail, TeltaLin_App.getSp().getString("GOOGLE_USER_EMAIL", ""));
        // an account without a password: the profile offers no password change
        MyProfileFragment profile = openFromDrawer(R.id.layout_user_id, activity.myProfileFragment);
        assertEquals(googleEmail, text(profile.getView(), R.id.tvMenuEmail));
        assertEquals(View.INVISIBLE, profile.getView().findViewById(R.id.btnChangePassword).getVisibility());

        // Facebook, through ConnectSocialNetwork: the existing account of that e-mail
        login = openFromDrawer(switchAccount(), activity.loginFragment);
        click(login.getView(), R.id.btnFacebook);
        // The Facebook button starts ConnectSocialNetwork for a result; that activity in turn
        // starts FacebookActivity, so the result passes back through two hops.
        ConnectSocialNetwork connect = Robolectric.buildActivity(ConnectSocialNetwork.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
        signInWith(connect, FacebookActivity.class, FacebookActivity.EMAIL_ID, FacebookActivity.LOG_IN_ID, fbEmail);
        returnResult(activity, connect);
        waitForRestart();
        // The existing account's id proves the Facebook e-mail was matched to it rather than a new
        // account being made.
        assertEquals(fbId, TeltaLin_App.getUserID());
        assertEquals(fbEmail, text(activity.mNavigationDrawerFragment.getView(), R.id.tvMenuEmail));
    }

    @Test
    public void accountFormsRefuseMistakes() throws Exception {
        String taken = newEmail();
        serverSignUp("Gil", taken, "pw7");
        start();
        String guestId = TeltaLin_App.getUserID();

        // log in: empty fields, then an e-mail without @ and dot; nothing is sent
        LoginFragment login = openFromDrawer(R.id.btnMenuUserLoginLogin, activity.loginFragment);
        click(login.getView(), R.id.btnDoAction);
        assertEquals("This field is required", error(login.getView(), R.id.etEmail));
        assertEquals("This field is required", error(login.getView(), R.id.etPassword));
        type(login.getView(), R.id.etEmail, "gil.example");
        type(login.getView(), R.id.etPassword, "pw7");
        click(login.getView(), R.id.btnDoAction);
        assertEquals("This e-mail address is invalid", error(login.getView(), R.id.etEmail));
        // A progress bar that is not visible shows no request was started for the invalid e-mail.
        assertTrue(login.getView().findViewById(R.id.includeProgressBar).getVisibility() != View.VISIBLE);

        // forgot password with an empty field
        click(login.getView(), R.id.btnForgotPassword);
        ForgotPasswordFragment forgot = activity.forgotPasswordFragment;
        waitFor("forgot password shown", () -> shown(forgot));
        idle(100);
        click(forgot.getView(), R.id.btnDoAction);
        assertEquals("Please fix the marked fields", ShadowToast.getTextOfLatestToast());
        assertEquals("This field is required", error(forgot.getView(), R.id.etEmail));
        click(forgot.getView(), R.id.imgBackButton);
        waitFor("back at log-in", () -> !shown(forgot) && shown(login));

        // Google and Facebook cancelled: no log-in
        click(login.getView(), R.id.btnGoogle);
        // Cancelling the Google screen returns its cancel result, and the app reports it with a
        // toast.
        cancel(activity, SignInActivity.class, SignInActivity.CANCEL_ID);
        assertEquals("Could not connect to Google", ShadowToast.getTextOfLatestToast());
        click(login.getView(), R.id.btnFacebook);
        ConnectSocialNetwork connect = Robolectric.buildActivity(ConnectSocialNetwork.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
        cancel(connect, FacebookActivity.class, FacebookActivity.CANCEL_ID);
        returnResult(activity, connect);
        assertEquals("Could not connect to Facebook", ShadowToast.getTextOfLatestToast());

        // sign up with an e-mail already taken: the server refuses it
        SignupFragment signup = openFromDrawer(R.id.btn_signup, activity.signupFragment);
        type(signup.getView(), R.id.etFullName, "Hal");
        type(signup.getView(), R.id.etEmail, taken);
        type(signup.getView(), R.id.etPassword, "pw8");
        click(signup.getView(), R.id.btnDoAction);
        waitFor("taken e-mail refused", () -> dialogMessage().equals("Email already registered"));
        // The refused sign-up must leave the device on its guest user and not logged in.
        assertEquals(guestId, TeltaLin_App.getUserID());
        assertTrue(!activity.mainApp.isUserLoggedIn());
    }

    // ------------------------------------------------------------------ helpers

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the view is not a TextView, and with a
        // NullPointerException if the id is missing under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(View root, int id) {
        // Null means no error is set, so an assertEquals against a message then reports null.
        CharSequence e = ((TextView) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The drawer's "Switch account" item (shown when logged in). */
    private View switchAccount() {
        // Matches on the item's Name; throws when the item is absent, for example while no user is
        // logged in.
        for (NewNavigationDrawerFragment.DrawerItem item : activity.mNavigationDrawerFragment.mItems) {
            if (item.Name.equals("SwitchAccount")) return item.View;
        }
        throw new AssertionError("no switch account item");
    }

    /**
     * Unlike the tests' own log-ins, this one skips serverDownError and only checks that the
     * logged-in e-mail matches.
     */
    private void logIn(View drawerItem, String email, String password) {
        LoginFragment login = openFromDrawer(drawerItem, activity.loginFragment);
        type(login.getView(), R.id.etEmail, email);
        type(login.getView(), R.id.etPassword, password);
        click(login.getView(), R.id.btnDoAction);
        waitForRestart();
        assertEquals(email, TeltaLin_App.getUserEmail());
    }

    /** Runs the sign-in screen that caller started, types the e-mail, taps and hands its result back. */
    private static void signInWith(android.app.Activity caller, Class<? extends android.app.Activity> screen, int emailId, int buttonId, String email) {
        // peekNext leaves the started intent queued; returnResult later takes it with getNext, so
        // both calls see the same start.
        android.app.Activity a = Robolectric.buildActivity(screen, shadowOf(caller).peekNextStartedActivityForResult().intent).setup().get();
        type(a.getWindow().getDecorView(), emailId, email);
        a.findViewById(buttonId).performClick();
        returnResult(caller, a);
    }

    private static void cancel(android.app.Activity caller, Class<? extends android.app.Activity> screen, int cancelId) {
        // Same hand-off as signInWith, with the cancel button clicked instead of typing an e-mail.
        android.app.Activity a = Robolectric.buildActivity(screen, shadowOf(caller).peekNextStartedActivityForResult().intent).setup().get();
        a.findViewById(cancelId).performClick();
        returnResult(caller, a);
    }

    /** Hands the finished activity's result to the one that started it, as the phone does. */
    private static void returnResult(android.app.Activity caller, android.app.Activity finished) {
        // The screen must have called finish(); otherwise it has produced no result to return.
        assertTrue(finished.isFinishing());
        // getNext consumes the intent, so the next peek sees the activity started after it, as
        // with ConnectSocialNetwork then FacebookActivity.
        android.content.Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The caller's handling of the result is posted to the main looper, so it is run here.
        idle(100);
    }


    /**
     * Each call takes the next value, so two e-mails made in the same nanosecond still differ,
     * e.g. "user123.0@…" and "user123.1@…".
     */
    private static int counter;

    /**
     * A fresh e-mail each call, since the stub server keeps accounts between tests and a reused
     * one would be refused as already registered.
     */
    private static String newEmail() {
        return "user" + System.nanoTime() + "." + (counter++) + "@example.com";
    }

    private <T extends androidx.fragment.app.Fragment> T openFromDrawer(int id, T fragment) {
        // The id is looked up in the drawer fragment's view of the current activity, so after a
        // restart it finds the new instance's item.
        return openFromDrawer(activity.mNavigationDrawerFragment.getView().findViewById(id), fragment);
    }

    /** Opens the drawer as the swipe does, taps the item, waits for the fragment. */
    private <T extends androidx.fragment.app.Fragment> T openFromDrawer(View item, T fragment) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // A hidden item, such as a log-in button while logged in, fails here rather than being
        // clicked unseen.
        assertTrue(item.isShown());
        item.performClick();
        // Settles again so any slide the tap starts finishes before the fragment is checked.
        settle(drawer);
        waitFor("fragment shown", () -> shown(fragment));
        idle(100);
        return fragment;
    }

    /** Runs the drawer's slide: Robolectric draws nothing, so the scroll steps that drawing would run are run here. */
    private static void settle(DrawerLayout drawer) {
        // 40 steps of 16 ms, about one 60 Hz frame each, give 640 ms of looper time for the slide
        // to finish.
        for (int i = 0; i < 40; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    /** With the server down, the form's action shows the general server error. */
    private void serverDownError(View form) throws Exception {
        // serverDown waits for requests in flight, then routes connections through a proxy on a
        // closed port, so the click's request fails.
        serverDown();
        click(form, R.id.btnDoAction);
        waitFor("server error", () -> dialogMessage().equals(activity.getString(R.string.error_db)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Restores direct connections, so the caller's next click reaches the server with the same
        // field values.
        serverUp();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when there is no dialog or it is dismissed, so waitFor conditions keep
        // polling instead of throwing.
        if (d == null || !d.isShowing()) return "";
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** The login recreates MainActivity; the app's new instance then reloads under the new user. */
    private void waitForRestart() {
        // The field is overwritten below, so the old instance is kept to tell the recreated
        // activity apart.
        MainActivity old = activity;
        waitFor("activity recreated", () -> activity.mainApp.castMainActivity() != null
                && activity.mainApp.castMainActivity() != old);
        activity = activity.mainApp.castMainActivity();
        // The songbook list, the hidden splash and the drawer view together mean the new instance
        // has reloaded under the new user.
        waitFor("songbook reloaded", () -> activity.mainApp.getJsArrUserSongs() != null
                && activity.findViewById(R.id.imgStartSplash).getVisibility() != View.VISIBLE
                && activity.mNavigationDrawerFragment.getView() != null);
    }

    /** A user made on the server directly: a device registers, then signs up. */
    private static JSONObject serverSignUp(String name, String email, String password) throws Exception {
        // Uses its own "setup-" device id, separate from the app's random ANDROID_ID, so the
        // account belongs to a different user than the app's guest.
        JSONObject reg = post("ApiName", "RegisterDevice", "deviceID", "setup-" + System.nanoTime());
        String id = reg.getJSONArray("UserProfile").getJSONObject(0).getString("id");
        JSONObject r = post("ApiName", "SignUp", "userID", id, "fullname", name, "userEmail", email, "password", password);
        // Error code 0 is the server's success; anything else stops the test before the app
        // starts.
        assertEquals(0, r.getJSONObject("error").getInt("error code"));
        return reg;
    }
}
