/*
 * Gives QuizStub entities the shared EntityDao behaviour but makes delete(QuizStub) throw an
 * unchecked RuntimeException, so deleteResource, which forwards to it, fails as well.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.QuizStub;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class QuizStubDao extends EntityDao<QuizStub> {

	public QuizStubDao(ConnectionSource connectionSource,
			Class<QuizStub> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int delete(QuizStub quizStub) throws SQLException {
		// Never delete QuizStub directly
		throw new RuntimeException("Shouldn't have to delete QuizSub");
	}
}
