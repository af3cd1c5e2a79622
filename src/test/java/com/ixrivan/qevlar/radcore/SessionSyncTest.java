/*
 * Robolectric tests of the list's refresh and per-row sync against a local QuizServer from AppRun.
 * Before each test the server gets one session, id 77, for user 101: its parameters, one question
 * and one answer to it; after each test the server is stopped. The tests log in through that
 * server, drive the refresh menu item and the rows' sync buttons, wait on the server's call count
 * and on the sync fragment going away, then check what was stored in the database and what the
 * server now holds. One test checks equality of answers that have no id.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuizActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

	/**
	 * A new server for each test, started before it and stopped after it; the tests count its
	 * calls by path.
	 */
	private QuizServer server;

	@Before
	public void startServer() throws Exception {
		server = AppRun.startServer();
		// Builds the server's copy of session 77 in the form the app reads: parameters with the
		// name under sn and a password, one question by objectID, and one answer to that question.
		ObjectNode session = new ObjectMapper().createObjectNode();
		session.put("id", 77);
		session.putObject("parameters").put("sn", "Chest review")
				.put("password", "5eb65d433a752f20d1da4eb86c784c8a"); // md5 of "secret"
		session.putArray("questions").addObject().put("objectID", 600001);
		ObjectNode answer = session.putArray("answers").addObject();
		answer.put("id", 900);
		answer.put("questionid", 600001);
		// The answer's input is a quoted string, and the test below expects it stored with the
		// quotes.
		answer.put("answer", "\"0\"");
		answer.putArray("propositions").addObject().put("propositionID", "0_111");
		// User 101's list on the server; a posted session is added to it, which the device-session
		// test counts.
		server.sessionsOf(101).add(session);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Quiz storedSession(int serverId) throws Exception {
		// The first stored session with that server id, or null when none is stored.
		return QEVLARApplication.getDatabase().getQuizDao().queryBuilder().where()
				.eq(Quiz.SERVER_ID, serverId).queryForFirst();
	}

	/** Taps a row's sync button and waits for that sync to end. */
	private void sync(SessionListActivity activity, int row, int syncs) throws Exception {
		ListView list = activity.getListView();
		// Clicks the sync button of a freshly built row view, so this relies on the adapter wiring
		// the button's listener whenever it builds a row.
		list.getAdapter().getView(row, null, list).findViewById(R.id.syncButton).performClick();
		// syncs is the total count of sync calls expected so far, not an increment: the first sync
		// waits for 1, a second one for 2; the fragment's removal shows the app has finished
		// handling the answer.
		AppRun.waitFor(() -> server.calls("quiz/2/sync") == syncs
				&& activity.getFragmentManager().findFragmentByTag("sync_session_fragment") == null);
	}

	/** The list's refresh stores the user's server sessions, then the row's sync fetches one. */
	@Test
	public void refreshStoresServerSessionsThenSyncStoresTheAnswer() throws Exception {
		// Logs in as user 101, whose server session was seeded above.
		AppRun.logIn(server, 101, "doctor", "radiology");
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		ListView list = activity.getListView();
		// Before the refresh only the session present at start is listed.
		AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
		// The refresh fetches user 101's sessions from the server and stores them, which adds
		// session 77 as a second row.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Chest review", storedSession(77).getName());

		// Row 0 is session 77, listed above the older session; this is the first sync call.
		sync(activity, 0, 1);
		assertEquals(1, storedSession(77).getQuestions().size());
		DatabaseGateway db = QEVLARApplication.getDatabase();
		// The sync also stores the bundle of the question it brought.
		assertEquals("Chest imaging", db.getBundleDao().queryForId(230200).getName());
		Quiz quiz = storedSession(77);
		Answer answer = quiz.lastAnswerToQuestion(quiz.getQuestions().get(0));
		// The stored answer keeps the server's id 900 and its raw input, quotes included.
		assertEquals(Integer.valueOf(900), answer.getServerIdentifier());
		assertEquals("\"0\"", answer.getUserInput());
		// what the app posted: its session's parameters, with its default time limit
		assertEquals(90, server.sessionsOf(101).get(0).get("parameters").get("qtl").asInt());
		// the server keeps the password it set, so opening the session still asks for it
		assertTrue(quiz.haveToVerifyPasword());
		// Syncing a session that came from the server adds no session there.
		assertEquals(1, server.sessionsOf(101).size());
	}

	/** An answer made on the device has no id until it is stored. */
	@Test
	public void anEntityWithoutIdEqualsOnlyItself() {
		Answer answer = new Answer();
		// Neither answer has an id, yet they differ: a missing id is not treated as a match.
		assertTrue(answer.equals(answer));
		assertFalse(answer.equals(new Answer()));
	}

	/** The demo session, answered on the device: each sync updates its row and one server session. */
	@Test
	public void syncOfASessionMadeOnTheDeviceKeepsItsRow() throws Exception {
		// Starts the list with the demo session, then logs in as user 101.
		SessionListActivity activity = QuizTest.startWithDemo();
		AppRun.logIn(server, 101, "doctor", "radiology");
		Quiz demo = QEVLARApplication.getDatabase().getQuizDao().queryForId(1);
		Question first = demo.getQuestions().get(0);
		// Checks the second proposition of question 1 in the collection's order, which the quiz
		// later shows as "B)".
		demo.checkedProposition(new ArrayList<>(first.getPropositions()).get(1));

		sync(activity, 0, 1);
		// The second sync waits for a total of two sync calls.
		sync(activity, 0, 2);
		// The list settles on a single row: the demo session is updated in place, not copied.
		AppRun.waitFor(() -> activity.getListView().getAdapter().getCount() == 1);
		assertEquals(1, QEVLARApplication.getDatabase().getQuizDao().countOf());
		assertEquals(2, server.sessionsOf(101).size()); // the one it held, and this one
		Quiz synced = QEVLARApplication.getDatabase().getQuizDao().queryForId(1);
		// The demo session takes the id of the server session its sync created, which sits after
		// the seeded one in user 101's list.
		assertEquals(server.sessionsOf(101).get(1).get("id").asInt(), synced.getServerIdentifier().intValue());
		// Its answer got a server id as well.
		assertNotNull(synced.lastAnswerToQuestion(first).getServerIdentifier());

		QuizActivity quiz = QuizTest.open(synced);
		View page = QuizTest.page(quiz, "Question 1 of 5");
		// The choice made before the syncs is still selected when the session is reopened.
		assertTrue(QuizTest.find(page, RadioButton.class, "B)").isChecked());
	}
}
