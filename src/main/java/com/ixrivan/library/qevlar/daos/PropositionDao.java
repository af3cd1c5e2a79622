/*
 * Gives Proposition entities the shared EntityDao behaviour with Integer ids, adding only a
 * pass-through constructor.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.Proposition;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PropositionDao extends EntityDao<Proposition> {

	public PropositionDao(ConnectionSource connectionSource,
			Class<Proposition> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
