/*
 * Robolectric tests of LoginActivity, opened from the session list's account item while no user is
 * stored, against a QuizServer. A correct login is refused because its answer fails the signature
 * check, and nothing is saved. A wrong password shows the server's own message. Short fields and a
 * missing network are refused locally. The start-up token refresh runs only when the last one is
 * more than a day old. A username field that is enabled again marks the end of a request.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixrivan.library.qevlar.LoginActivity;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private QuizServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server instance, started before any screen is built.
		server = AppRun.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The login screen as the session list's account item opens it. */
	private LoginActivity openLogin() {
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		// With no user stored, the account item opens the login screen; with a user stored it asks
		// to log out instead, as OpenSessionTest shows.
		shadowOf(list).clickMenuItem(R.id.account);
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Fills both fields and presses the button; validation runs inside that click.
	 */
	private static void submit(LoginActivity login, String name, String password) {
		((TextView) login.findViewById(R.id.field_username)).setText(name);
		((TextView) login.findViewById(R.id.field_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void serverLoginIsRefusedForItsSignature() throws Exception {
		LoginActivity login = openLogin();
		submit(login, "doctor", "radiology");
		// The fields are disabled during the request, so their return to enabled means the answer
		// has been handled.
		AppRun.waitFor(() -> login.findViewById(R.id.field_username).isEnabled());
		assertEquals(login.getString(R.string.signature_failed), ShadowToast.getTextOfLatestToast());
		// When the signature check fails, no user row is stored.
		assertEquals(0, QEVLARApplication.getDatabase().getUserDao().countOf());
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() throws Exception {
		LoginActivity login = openLogin();
		submit(login, "doctor", "wrong-password");
		AppRun.waitFor(() -> login.findViewById(R.id.field_username).isEnabled());
		// This text comes from the server's error body rather than from app resources.
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortFieldsAndNoNetworkAreRefusedBeforeAnyRequest() {
		LoginActivity login = openLogin();
		submit(login, "ab", "radiology");
		// Length checks run before any request, so the toast is already set without waitFor. "ab"
		// has 2 characters and is refused as too short for either field.
		assertEquals(login.getString(R.string.msg_short_username), ShadowToast.getTextOfLatestToast());
		submit(login, "doctor", "ab");
		assertEquals(login.getString(R.string.msg_short_password), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app reports no connection, again before any request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		submit(login, "doctor", "radiology");
		assertEquals(login.getString(R.string.no_internet_connexion), ShadowToast.getTextOfLatestToast());
	}

	/** The start refreshes the token of a logged-in user once a day; the answer is refused too. */
	@Test
	public void tokenRefreshAtStartIsTriedOnlyAfterADay() throws Exception {
		// The token comes from a real server login, so the stored value can be compared after the
		// refresh.
		User user = AppRun.logIn(server, 101, "doctor", "radiology");
		String token = user.getToken();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("LAST_TOKEN_AUTO_REFRESH", System.currentTimeMillis()).commit();
		// Calling onCreate again reruns the application's start-up checks on the application that
		// already exists.
		RuntimeEnvironment.getApplication().onCreate();
		// A null thread shows that no refresh was started.
		assertEquals(null, User.REFRESH_LOGIN_THREAD);
		int loginsBefore = server.calls("login");

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("LAST_TOKEN_AUTO_REFRESH", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		RuntimeEnvironment.getApplication().onCreate();
		Thread refresh = User.REFRESH_LOGIN_THREAD;
		assertNotNull(refresh);
		// Waits up to ten seconds for the refresh thread to end.
		refresh.join(10000);
		// Exactly one more login call is made. The stored token stays the same because the
		// refreshed answer is refused, like the login through the screen.
		assertEquals(loginsBefore + 1, server.calls("login"));
		assertEquals(token, User.currentUser(QEVLARApplication.getDatabase().getUserDao()).getToken());
	}
}
