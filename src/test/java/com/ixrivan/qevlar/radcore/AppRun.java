/*
 * Helpers shared by the Robolectric tests. startServer launches a QuizServer and sets the system
 * property the RestClient reads for its base URI. logIn stores a User row directly in the app
 * database. waitFor drives the main looper until a condition holds. A test starts the server
 * before it builds any screen that sends requests.
 */
package com.ixrivan.qevlar.radcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.RestClient;
import com.ixrivan.library.qevlar.entities.User;

import java.time.Duration;

import quizserver.QuizServer;

/** What the tests and the start share: the stand-in server, a stored login, waiting for work. */
final class AppRun {

	private AppRun() {
	}

	/** Starts the stand-in quiz server and points the app's client at it. */
	static QuizServer startServer() throws Exception {
		QuizServer server = new QuizServer();
		server.start();
		// This is a JVM-wide property, so each call overwrites the address set by the previous
		// test's server.
		System.setProperty(RestClient.BASE_URI_PROPERTY, server.baseUri());
		return server;
	}

	/** Stores the user row a logged-in app holds: the uid and a token the server issued. */
	static User logIn(QuizServer server, int uid, String login, String password) throws Exception {
		// The token stored is whatever server.login returns for these credentials.
		return logIn(uid, server.login(login, password), login, password);
	}

	/** Stores a logged-in user row, where no server is asked. */
	static User logIn(int uid, String token, String login, String password) throws Exception {
		User user = new User();
		user.setId(uid);
		user.setToken(token);
		user.setLogin(login);
		user.setPassword(password);
		// Only the user table is written; the stored row is what the app treats as the logged-in
		// user.
		QEVLARApplication.getDatabase().getUserDao().create(user);
		return user;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; the looper's clock
	 * moves on 100 ms a turn, so delayed work runs too.
	 */
	static void waitFor(Condition condition) throws Exception {
		// The deadline is wall-clock time, separate from the looper's clock. At roughly 20 ms of
		// sleep per turn there are at most about 500 turns, which advances the looper by up to
		// about 50 seconds.
		long end = System.currentTimeMillis() + 10000;
		// The first idle runs already-queued work before the first check. A condition that is
		// already true returns at once, so waitFor(() -> true) simply drains the queue.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Sleeping lets background threads make progress before the looper's clock is
			// advanced.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
