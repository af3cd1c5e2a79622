/*
 * Keeps the QuizQuestion join table free of duplicate (quiz, question) pairs. create inserts only
 * when checkIfExist finds no row with the same quiz_id and question_id. It builds one prepared
 * query the first time and afterwards only resets its two argument holders. createIfNotExists and
 * createOrUpdate throw UnsupportedOperationException, so the duplicate check cannot be bypassed
 * through them.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.QuizQuestion;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class QuizQuestionDao extends BaseDaoImpl<QuizQuestion, Integer> {
	
	/**
	 * Null until the first checkIfExist call, then kept and reused by every later check.
	 */
	private PreparedQuery<QuizQuestion> checkIfExistQuery = null;
	
	public QuizQuestionDao(ConnectionSource connectionSource,
			Class<QuizQuestion> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(QuizQuestion quizQuestion) throws SQLException {
		boolean ifExist = checkIfExist(quizQuestion);
		
		if(ifExist) {
			// A return of 0 tells the caller that the pair was already present and nothing was
			// inserted.
			return 0;
		}
		return super.create(quizQuestion);
	}
	
	@Override
	public QuizQuestion createIfNotExists(QuizQuestion data) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(QuizQuestion quizQuestion)
			throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	protected boolean checkIfExist(QuizQuestion quizQuestion) {
		if (this.checkIfExistQuery == null) {
			try {
				QueryBuilder<QuizQuestion, Integer> qb = this.queryBuilder();
				qb.selectColumns("quiz_id");
				SelectArg quizSelectArg = new SelectArg();
				SelectArg questionSelectArg = new SelectArg();
				qb.where().eq("quiz_id", quizSelectArg)
					.and()
					.eq("question_id", questionSelectArg);

				this.checkIfExistQuery = qb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Starts as true and becomes false only for an empty result or a caught SQLException.
		boolean exist = true;
		try {
			// Holder 0 is quiz_id and holder 1 is question_id, in the order the where clause
			// declared them.
			this.checkIfExistQuery.setArgumentHolderValue(0, quizQuestion.getQuiz());
			this.checkIfExistQuery.setArgumentHolderValue(1, quizQuestion.getQuestion());

			List<QuizQuestion> result = this.query(this.checkIfExistQuery);
			if (result == null || result.size() <= 0) {
				exist = false;
			}
		} catch (SQLException e) {
			// A failed lookup is treated as no match, so create proceeds to insert.
			exist = false;
			e.printStackTrace();
		}
		return exist;
	}
}
