/*
 * Deletes quizzes together with their QuizQuestion rows and the answers stored against them. Both
 * delete overloads first remove the quiz's QuizQuestion rows in one bulk delete on quiz_id. They
 * then load the answers whose session_id is the quiz and delete them through AnswerDao, which also
 * clears their PropositionAnswer joins. Only then is the quiz itself deleted. Id-based and
 * prepared-statement deletes throw an SQLException because they would skip this cleanup.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.QuizQuestion;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class QuizDao extends EntityDao<Quiz> {

	public QuizDao(ConnectionSource connectionSource,
			Class<Quiz> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	@Override
	public int delete(Quiz quiz) throws SQLException {
		// Both helpers print and swallow their SQLExceptions, so the quiz is still deleted even
		// when the cleanup fails.
		removeAllQuestions(quiz);
		removeAllAnswers(quiz);
		return super.delete(quiz);
	}
	
	@Override
	public int delete(Collection<Quiz> datas) throws SQLException {
		for(Quiz data: datas) {
			removeAllQuestions(data);
			removeAllAnswers(data);
		}
		return super.delete(datas);
	}

	@Override
	public int deleteById(Integer id) throws SQLException {
		// Force developer to use delete(Quiz) or delete(Collection<Quiz>)
		throw new SQLException("Shouldn't use this function to delete quizzes");
	}
	
	@Override
	public int deleteIds(Collection<Integer> ids) throws SQLException {
		// Force developer to use delete(Quiz) or delete(Collection<Quiz>)
		throw new SQLException("Shouldn't use this function to delete quizzes");
	}
	
	@Override
	public int delete(PreparedDelete<Quiz> preparedDelete) throws SQLException {
		// Force developer to use delete(Quiz) or delete(Collection<Quiz>)
		throw new SQLException("Shouldn't use this function to delete quizzes");
	}

	public void removeAllQuestions(Quiz resource) {
		Dao<QuizQuestion, Integer> dao = QEVLARApplication.getDatabase().getQuizQuestionDao();
		try {
			DeleteBuilder<QuizQuestion, Integer> deleter = dao.deleteBuilder();
			// Removes every QuizQuestion row of this quiz in one statement, without loading the
			// rows first.
			deleter.where().eq("quiz_id", resource);
			deleter.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void removeAllAnswers(Quiz resource) {
		AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();
		try {
			List<Answer> answers = dao.queryForEq("session_id", resource);
			// Uses AnswerDao's collection delete rather than a bulk delete, so each answer's join
			// rows are removed before the answer.
			dao.delete(answers);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
