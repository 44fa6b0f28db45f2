/*
 * Checks the feedback form both ways against a local stub. A valid form is sent as a POST carrying
 * the content, the mail, type 0 and a uuid, after which the screen shows the thanks toast and
 * finishes. Invalid forms, and a valid one sent with no network, each stop with their own toast
 * and send nothing. The send helper fills both fields and clicks menu item 1 to submit.
 */
package com.talsatra.mytube.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.HotTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: a good form posted to the feedback server, then the checks that stop a form. */
@RunWith(AppTestRunner.class)
public class FeedBackActivityTest {
    private static final String FEEDBACK = "http://feedback-server.example/android/userFeedback.htm";

    private HotTestServer server;
    private FeedBackActivity feedback;

    @Before
    public void setUp() throws Exception {
        server = new HotTestServer();
        feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String content, String mail) {
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText(mail);
        shadowOf(feedback).clickMenuItem(1);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void goodFormIsPostedAndTheScreenCloses() throws Exception {
        // This reply code is the one that leads to the thanks toast and to the screen finishing.
        server.put(FEEDBACK, 200, "application/json", "{\"data\":{\"code\":\"100\"}}");
        send("The player stops", "user@example.com");
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            @Override
            public boolean holds() {
                return feedback.isFinishing();
            }
        });
        assertEquals(feedback.getString(R.string.thanks_for_feedback), toast());
        // received holds the raw requests; the fields are URL-encoded, so spaces become + and @
        // becomes %40.
        String request = server.received.get(0);
        assertTrue(request, request.startsWith("POST " + FEEDBACK + " "));
        assertTrue(request, request.contains("Feedback_content=The+player+stops"));
        assertTrue(request, request.contains("mail=user%40example.com"));
        assertTrue(request, request.contains("Feedback_type=0"));
        // The uuid changes on each run, so only its shape is checked: 36 characters of lowercase
        // hex and dashes.
        assertTrue(request, request.matches(".*uuid=[0-9a-f-]{36}.*"));
    }

    @Test
    public void badFormsAreStoppedWithTheirMessage() throws Exception {
        // Each row holds content, mail and expected toast; blank content or blank mail gives the
        // not-empty message, and 501 characters is one past the 500 limit.
        String[][] cases = {
                {"", "user@example.com", feedback.getString(R.string.content_not_null)},
                {"   ", "user@example.com", feedback.getString(R.string.content_not_null)},
                {new String(new char[501]).replace('\0', 'x'), "user@example.com", feedback.getString(R.string.content_not_more_500)},
                {"Hello", " ", feedback.getString(R.string.content_not_null)},
                {"Hello", "user@example", feedback.getString(R.string.email_format_is_incorrect)},
                {"Hello", "user@.com", feedback.getString(R.string.email_format_is_incorrect)},
                {"Hello", "user..name@example.com", feedback.getString(R.string.email_format_is_incorrect)},
        };
        for (String[] c : cases) {
            send(c[0], c[1]);
            assertEquals(c[0] + " / " + c[1], c[2], toast());
        }
        // Clearing the active network makes an otherwise valid form fail; across every case no
        // request reached the stub, and the screen stays open.
        shadowOf((ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("Hello", "user@example.com");
        assertEquals(feedback.getString(R.string.nonet_download_alert), toast());
        assertTrue(server.requests.isEmpty());
        assertFalse(feedback.isFinishing());
    }
}
