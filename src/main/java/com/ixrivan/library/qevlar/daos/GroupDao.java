/*
 * Gives Group entities the shared EntityDao behaviour with Integer ids, adding only a pass-through
 * constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.Group;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GroupDao extends EntityDao<Group> {

	public GroupDao(ConnectionSource connectionSource,
			Class<Group> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
