/*
 * Robolectric tests that drive the Support screens of the real MainActivity: drawer navigation,
 * FAQ and back, the send-message form with its field checks and e-mail verification, the tablet
 * help desk, and the hidden tap counts that send the log file. Each test opens the app, taps views
 * through helpers inherited from AppTestBase, and then checks which fragments are shown, the
 * toasts, the field errors, and the lines in serverLog. tapDrawerItem and fill are the local
 * helpers that reach the drawer and fill in the form.
 */
package com.teltalin.teltalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class SupportTest extends AppTestBase {

    /** The drawer's Support, FAQ and back, two messages sent to the server after a mismatched e-mail check. */
    @Test
    public void supportFaqAndSendMessage() throws Exception {
        start();
        tapDrawerItem(R.string.support);
        assertTrue(shown(activity.supportFragment));
        View support = activity.supportFragment.getView();

        click(support, R.id.btnFAQ);
        assertTrue(shown(activity.faqFragment));
        click(activity.faqFragment.getView(), R.id.imgBackButton);
        assertFalse(shown(activity.faqFragment));
        assertTrue(shown(activity.supportFragment));

        click(support, R.id.btnSendMessage);
        SendMessageFragment send = activity.sendMessageFragment;
        assertTrue(shown(send));
        View form = send.getView();
        // Subject item 1, and a verification address with a different domain, so the check must
        // fail before anything is sent.
        fill(form, 1, "Ann Lee", "ann@mail.example", "ann@other.example", "The metronome is quiet");
        click(form, R.id.btnDoAction);
        assertEquals(activity.getString(R.string.E_mail_verification_does_not_match), ShadowToast.getTextOfLatestToast());
        // The progress bar staying hidden shows that the send never started.
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.includeProgressBar).getVisibility());

        // This differs from the e-mail only in letter case, and the send goes through, so the
        // comparison ignores case.
        type(form, R.id.etPassword, "ANN@mail.example");
        click(form, R.id.btnDoAction);
        waitFor("message sent", () -> form.findViewById(R.id.layout_message_sent).getVisibility() == View.VISIBLE);

        // Back to Support, and a second message from a form filled anew
        click(form, R.id.imgBackButton);
        assertFalse(shown(send));
        click(support, R.id.btnSendMessage);
        // The old view reference still works after reopening, which shows the fragment keeps its
        // view while the form has been reset: the sent panel is hidden and the message field is
        // empty.
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.layout_message_sent).getVisibility());
        assertEquals("", ((TextView) form.findViewById(R.id.etMessage)).getText().toString());
        fill(form, 3, "Bob Ray", "bob@mail.example", "bob@mail.example", "Please add a waltz");
        click(form, R.id.btnDoAction);
        waitFor("second message sent", () -> form.findViewById(R.id.layout_message_sent).getVisibility() == View.VISIBLE);

        String log = String.join("\n", serverLog());
        assertTrue(log, log.contains("API UserFeedback userID=" + TeltaLin_App.getUserID()));
        // Item 1 maps to the "Technical support" subject and item 3 to "Suggest a feature". "-> 0"
        // is the result the server log records for each request.
        assertTrue(log, log.contains("email=ann@mail.example subject=Technical support -> 0"));
        assertTrue(log, log.contains("email=bob@mail.example subject=Suggest a feature -> 0"));
        // Only the first e-mail field is sent; the verification copy never reaches the server.
        assertFalse(log, log.contains("ann@other.example"));
    }

    /** The fields' checks: an empty field or a bad e-mail stops the send, and nothing reaches the server. */
    @Test
    public void sendMessageRejectsEmptyAndBadFields() throws Exception {
        start();
        tapDrawerItem(R.string.support);
        click(activity.supportFragment.getView(), R.id.btnSendMessage);
        View form = activity.sendMessageFragment.getView();

        // no subject picked
        type(form, R.id.etFullName, "Cy");
        type(form, R.id.etEmail, "cy@mail.example");
        type(form, R.id.etPassword, "cy@mail.example");
        type(form, R.id.etMessage, "Hello");
        // The subject is never set on this fresh form, so only the general toast appears, without
        // a per-field error.
        click(form, R.id.btnDoAction);
        assertEquals(activity.getString(R.string.please_fix_fields), ShadowToast.getTextOfLatestToast());

        // e-mail without a dot, then an empty name
        fill(form, 0, "Cy", "cy@mail", "cy@mail", "Hello");
        click(form, R.id.btnDoAction);
        assertNotNull(((TextView) form.findViewById(R.id.etEmail)).getError());
        // A name of a single space is rejected like an empty one.
        fill(form, 0, " ", "cy@mail.example", "cy@mail.example", "Hello");
        click(form, R.id.btnDoAction);
        assertNotNull(((TextView) form.findViewById(R.id.etFullName)).getError());

        // Gives any queued send time to run, so the checks below would catch one; "cy@mail"
        // matches both addresses tried.
        idle(500);
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.layout_message_sent).getVisibility());
        assertFalse(String.join("\n", serverLog()).contains("cy@mail"));
    }

    /** On a tablet: the songbook's help button opens the help desk, whose buttons reach FAQ and Support. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletHelpDesk() {
        // The sw600dp landscape qualifiers select the tablet layout, where the songbook has a help
        // button.
        start();
        click(activity.songbookFragment.getView(), R.id.imgSongbookTabletHelp);
        assertTrue(shown(activity.helpDeskFragment));
        View help = activity.helpDeskFragment.getView();

        click(help, R.id.imgHelpDeskButtonFAQ);
        assertTrue(shown(activity.faqFragment));
        click(activity.faqFragment.getView(), R.id.imgBackButton);
        assertFalse(shown(activity.faqFragment));

        click(help, R.id.imgHelpDeskButtonSupport);
        assertTrue(shown(activity.supportFragment));
        click(activity.supportFragment.getView(), R.id.imgBackButton);
        assertFalse(shown(activity.supportFragment));
        // Back from Support returns to the help desk, not to the songbook.
        assertTrue(shown(activity.helpDeskFragment));
        click(help, R.id.imgHelpDeskUpperX);
        assertFalse(shown(activity.helpDeskFragment));
    }

    /** Send logs: 4 taps on the splash and 10 on the support logo hand the log file on through a chooser. */
    @Test
    public void hiddenTapsSendLogs() {
        // The activity is built by hand instead of through start(), so the splash is still on
        // screen and can be tapped.
        setDeviceId(Long.toHexString(new java.util.Random().nextLong()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        View splash = activity.findViewById(R.id.imgStartSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Three taps start nothing; the fourth, below, starts the chooser.
        for (int i = 0; i < 3; i++) splash.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        splash.performClick();
        assertNotNull(sentLog(shadowOf(activity).getNextStartedActivity()));

        // The drawer is used only once the songbook has loaded and the splash is gone.
        waitFor("songbook loaded", () -> activity.mainApp.getJsArrUserSongs() != null && splash.getVisibility() != View.VISIBLE);
        tapDrawerItem(R.string.support);
        View logo = activity.supportFragment.getView().findViewById(R.id.imgSupportLogo);
        // Nine taps start nothing; the tenth sends the log, which by then holds the start-up
        // requests and the splash entry.
        for (int i = 0; i < 9; i++) logo.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        logo.performClick();
        String text = sentLog(shadowOf(activity).getNextStartedActivity());
        assertTrue(text, text.contains("I/postRequest: ApiName=RegisterDevice"));
        assertTrue(text, text.contains("I/postResult: RegisterDevice:{"));
        assertTrue(text, text.contains("I/splashScreen: enter"));
    }

    /** The log text of a SendLogs chooser, after checking the intent's other parts. */
    private String sentLog(Intent chooser) {
        // Checks that a chooser wraps a plain-text ACTION_SEND aimed at the single log address
        // from resources, and returns its body.
        assertNotNull("nothing started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{activity.getString(R.string.main_send_logs_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Scans the drawer's top-level rows for the one whose tvText equals the title string, clicks
     * the first match and idles 500 ms. The test fails if no row matches.
     */
    private void tapDrawerItem(int title) {
        ViewGroup drawer = (ViewGroup) activity.mNavigationDrawerFragment.getView().findViewById(R.id.top_drawer_layout);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tvText)).getText().toString().equals(activity.getString(title))) {
                item.performClick();
                idle(500);
                return;
            }
        }
        fail("no drawer item " + activity.getString(title));
    }

    /** Fills the form; subject is the picker's item, or -1 to leave it as it is. */
    private static void fill(View form, int subject, String name, String email, String verify, String message) {
        type(form, R.id.etFullName, name);
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, verify);
        type(form, R.id.etMessage, message);
        if (subject >= 0) {
            click(form, R.id.btnChooseSubject);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(subject);
            idle(100);
        }
    }
}
