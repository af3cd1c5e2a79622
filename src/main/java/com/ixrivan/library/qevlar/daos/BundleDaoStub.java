/*
 * Gives QuestionBundleStub entities the shared EntityDao behaviour with Integer ids; the class
 * adds only a constructor that passes its arguments through.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.QuestionBundleStub;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BundleDaoStub extends EntityDao<QuestionBundleStub> {

	public BundleDaoStub(ConnectionSource connectionSource,
			Class<QuestionBundleStub> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
