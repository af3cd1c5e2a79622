/*
 * Gives QuestionBundle entities the shared EntityDao behaviour with Integer ids, adding only a
 * pass-through constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BundleDao extends EntityDao<QuestionBundle> {

	public BundleDao(ConnectionSource connectionSource,
			Class<QuestionBundle> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
