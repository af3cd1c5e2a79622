/*
 * Gives Tag entities the shared EntityDao behaviour with Integer ids, adding only a constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.Tag;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TagDao extends EntityDao<Tag> {

	public TagDao(ConnectionSource connectionSource,
			Class<Tag> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
