/*
 * Checks how each answer format is scored, with no activity involved. Each test gets a new Quiz
 * row, records answers through the Quiz methods, then scores them with Question.getAnswerScore on
 * the last answer or with Quiz.percentage for the whole session.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.entities.Proposition;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The scoring rules of each answer format, on the demo questions, answered as the pages do. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

	/**
	 * Replaced before every test, so answers never carry over from one test to the next.
	 */
	private Quiz quiz;

	@Before
	public void newSession() throws Exception {
		quiz = new Quiz();
		QEVLARApplication.getDatabase().getQuizDao().create(quiz);
	}

	/** The question's propositions in their page order (A, B, C...). */
	private static List<Proposition> propositions(Question question) {
		// Sorts a copy, leaving the question's own collection as it was. The order comes from
		// Proposition's natural ordering.
		List<Proposition> sorted = new ArrayList<>(question.getPropositions());
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * The indexes are zero-based in page order. Checks add to the question's answer, and the score
	 * reads the latest answer.
	 */
	private float score(Question question, int... checked) {
		for (int index : checked) {
			quiz.checkedProposition(propositions(question).get(index));
		}
		return question.getAnswerScore(quiz.lastAnswerToQuestion(question));
	}

	@Test
	public void singleAnswerIsAllOrNothing() throws Exception {
		assertEquals(0f, score(QuizTest.question(500001), 0), 0.001f);
		assertEquals(1f, score(QuizTest.question(500001), 1), 0.001f);
	}

	@Test
	public void multipleChoiceCreditsRightPicksLessWrongAndMissedOnes() throws Exception {
		Question question = QuizTest.question(500002);
		// The checks accumulate: A gives 0, A+B gives 0.5, A+B+C gives 0.25, and unchecking C
		// returns to 0.5.
		assertEquals(0.25f - 0.25f, score(question, 0), 0.001f);
		assertEquals(0.5f, score(question, 1), 0.001f);
		assertEquals(0.5f - 0.25f, score(question, 2), 0.001f);
		quiz.uncheckedProposition(propositions(question).get(2));
		assertEquals(0.5f, question.getAnswerScore(quiz.lastAnswerToQuestion(question)), 0.001f);
	}

	@Test
	public void freeTextMatchesTheExpectedWords() throws Exception {
		Question question = QuizTest.question(500003);
		// Accepts extra words around the expected one. A different word or empty input scores 0.
		quiz.setQuestionUserInput(question, "a pneumonia");
		assertEquals(1f, question.getAnswerScore(quiz.lastAnswerToQuestion(question)), 0.001f);
		quiz.setQuestionUserInput(question, "bronchitis");
		assertEquals(0f, question.getAnswerScore(quiz.lastAnswerToQuestion(question)), 0.001f);
		quiz.setQuestionUserInput(question, "");
		assertEquals(0f, question.getAnswerScore(quiz.lastAnswerToQuestion(question)), 0.001f);
	}

	@Test
	public void scaleTakesTheWeightOfTheChosenAnswer() throws Exception {
		Question question = QuizTest.question(500004);
		assertEquals(0.5f, score(question, 1), 0.001f);
		assertEquals(1f, score(question, 2), 0.001f);
	}

	@Test
	public void percentageAddsPartialCredit() throws Exception {
		List<Question> questions = new ArrayList<>();
		questions.add(QuizTest.question(500001));
		questions.add(QuizTest.question(500004));
		quiz.setQuestions(questions);
		// Question 500001 with B) scores 1 and the scale with index 1 scores 0.5, so (1 + 0.5) / 2
		// gives 75%.
		score(QuizTest.question(500001), 1);
		score(QuizTest.question(500004), 1);
		assertEquals(75, quiz.percentage());
	}
}
