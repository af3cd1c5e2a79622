package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

	private QuizServer server;

	@Before
	public void startServer() throws Exception {
		server = AppRun.startServer();
		AppRun.logIn(server, 101, "doctor", "radiology");
		ObjectNode session = new ObjectMapper().createObjectNode();
		session.put("id", 77);
		session.putObject("parameters").put("sn", "Chest review");
		session.putArray("questions").addObject().put("objectID", 600001);
		ObjectNode answer = session.putArray("answers").addObject();
		answer.put("id", 900);
		answer.put("questionid", 600001);
		answer.put("answer", "\"0\"");
		answer.putArray("propositions").addObject().put("propositionID", "0_111");
		server.sessionsOf(101).add(session);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Quiz storedSession(int serverId) throws Exception {
		return QEVLARApplication.getDatabase().getQuizDao().queryBuilder().where()
				.eq(Quiz.SERVER_ID, serverId).queryForFirst();
	}

	/** The list's refresh stores the user's server sessions, then the row's sync fetches one. */
	@Test
	public void refreshStoresServerSessionsThenSyncStoresTheAnswer() throws Exception {
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		ListView list = activity.getListView();
		AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Chest review", storedSession(77).getName());

		list.getAdapter().getView(0, null, list).findViewById(R.id.syncButton).performClick();
		AppRun.waitFor(() -> server.calls("quiz/2/sync") == 1
				&& activity.getFragmentManager().findFragmentByTag("sync_session_fragment") == null);
		assertEquals(1, storedSession(77).getQuestions().size());
		DatabaseGateway db = QEVLARApplication.getDatabase();
		assertEquals("Chest imaging", db.getBundleDao().queryForId(230200).getName());
		Quiz quiz = storedSession(77);
		Answer answer = quiz.lastAnswerToQuestion(quiz.getQuestions().get(0));
		assertEquals(Integer.valueOf(900), answer.getServerIdentifier());
		assertEquals("\"0\"", answer.getUserInput());
		// what the app posted: its session's parameters, with its default time limit
		assertEquals(90, server.sessionsOf(101).get(0).get("parameters").get("qtl").asInt());
	}
}
