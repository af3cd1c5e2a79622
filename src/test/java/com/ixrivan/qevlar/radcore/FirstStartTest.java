/*
 * Checks what a fresh install seeds when the application is created, with no server running. The
 * seed holds 41 tags and the demo bundle 230166 with five questions. It also holds a first session
 * named "Demo session" whose five questions keep their media, propositions and a group named
 * "Case…". The test also checks that a REST client has been created.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartSeedsTagsDemoBundleAndSession() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		assertEquals(41, db.getTagDao().countOf());
		QuestionBundle demo = db.getBundleDao().queryForId(230166);
		assertNotNull(demo);
		assertEquals(5, demo.getQuestions().size());
		// The seeded session is the only quiz, so the first result of queryForAll is that session.
		Quiz session = db.getQuizDao().queryForAll().get(0);
		assertEquals("Demo session", session.getName());
		List<Question> questions = session.getQuestions();
		assertEquals(5, questions.size());
		// These indexes depend on the order getQuestions returns: the second question has two
		// media, the first has three propositions and the third belongs to a group.
		assertEquals(2, questions.get(1).getMedia().size());
		assertEquals(3, questions.get(0).getPropositions().size());
		assertNotNull(QEVLARApplication.getClient());
		assertTrue(questions.get(2).getGroup().getName().startsWith("Case"));
	}
}
