/*
 * Gives Question entities the shared EntityDao behaviour with Integer ids, adding only a
 * pass-through constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.Question;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class QuestionDao extends EntityDao<Question> {

	public QuestionDao(ConnectionSource connectionSource,
			Class<Question> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
