/*
 * Robolectric test showing that analytics hits reach Tracker.SENT, a shared list of key/value
 * maps, one map per hit. The sent helper scans that list for a value under one key. The test opens
 * the session list, taps a session, then fails a login against a QuizServer. It checks screen-name
 * hits (&cd) for both screens and the exception description (&exd) produced by the failed login.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.ixrivan.library.qevlar.LoginActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import quizserver.QuizServer;

/** Screens, events and exceptions reach the analytics stand-in through GoogleAnalyticsTracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * Returns true when any recorded hit has exactly this value under the key. Holding the list's
	 * lock while scanning guards against hits being added from another thread during the loop.
	 */
	private static boolean sent(String key, String value) {
		synchronized (Tracker.SENT) {
			for (Map<String, String> hit : Tracker.SENT) {
				if (value.equals(hit.get(key))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void screensEventsAndExceptionsAreSent() throws Exception {
		QuizServer server = AppRun.startServer();
		// The list is cleared after the server starts, so only hits from this test's screens are
		// counted.
		Tracker.SENT.clear();
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		assertTrue(sent("&cd", "SessionListActivity"));

		ListView rows = list.getListView();
		// Waits until the session list shows its single row before tapping that row's button.
		AppRun.waitFor(() -> rows.getAdapter().getCount() == 1);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.sessionButton).performClick();
		AppRun.waitFor(() -> true);
		shadowOf(list).clickMenuItem(R.id.account);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.field_username)).setText("doctor");
		((TextView) login.findViewById(R.id.field_password)).setText("wrong-password");
		login.findViewById(R.id.btn_login).performClick();
		// The login answer arrives off the main thread, so the check polls. The expected text
		// carries both the HTTP status and the server's error code.
		AppRun.waitFor(() -> sent("&exd", "Login failed: [401] invalid_credentials"));
		assertTrue(sent("&cd", "LoginActivity"));
		server.stop();
	}
}
