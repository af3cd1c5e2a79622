/*
 * ORMLite join row between a Quiz and a Question. The quiz_id and question_id foreign columns hold
 * only the two ids, and quiz_index holds the question's rank within the quiz.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.daos.QuizQuestionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Represent the join of a quiz and one of its questions, with the question's rank in the quiz
 */
@DatabaseTable(daoClass = QuizQuestionDao.class, tableName = QuizQuestion.TABLE)
public class QuizQuestion {

	// constants
	public static final String TABLE = "quizzes2questions";
	public static final String QUIZ_ID_FIELD = "quiz_id";
	public static final String QUESTION_ID_FIELD = "question_id";
	public static final String INDEX_FIELD = "quiz_index";

	/**
	 * The local generated key identifies a row, not the pair of ids, so nothing here stops the
	 * same question from being linked to a quiz twice.
	 */
	@DatabaseField(generatedId = true)
	int _id;

	@DatabaseField(columnName = QUIZ_ID_FIELD, foreign = true)
	Quiz quiz;

	@DatabaseField(columnName = QUESTION_ID_FIELD, foreign = true)
	Question question;

	@DatabaseField(columnName = INDEX_FIELD)
	int quizIndex;

	public QuizQuestion() {
	}

	/**
	 * quizIndex stays 0 until setQuizIndex is called, so the rank must be set before the row is
	 * stored for the question order to be kept.
	 */
	public QuizQuestion(Quiz quiz, Question question) {
		this.quiz = quiz;
		this.question = question;
	}

	public Quiz getQuiz() {
		return quiz;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuizIndex(int quizIndex) {
		this.quizIndex = quizIndex;
	}
}
