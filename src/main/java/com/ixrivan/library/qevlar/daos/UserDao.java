/*
 * Gives User entities the shared EntityDao behaviour with Integer ids, adding only a constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.User;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UserDao extends EntityDao<User> {

	public UserDao(ConnectionSource connectionSource,
			Class<User> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
