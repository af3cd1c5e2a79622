/*
 * Adapts ORMLite's BaseDaoImpl to the Persistable interface, with every id typed as Integer. Each
 * Persistable method forwards to one ORMLite call, so a subclass that overrides delete or update
 * also changes deleteResource or updateResource.
 */
package com.ixrivan.library.qevlar.daos;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import fr.pcreations.labs.RESTDroid.core.Persistable;
import fr.pcreations.labs.RESTDroid.core.Resource;

import java.sql.SQLException;

/**
 * Only contain the CRUD implementation of ORMLite DAOs
 **/
public class EntityDao<T extends Resource> extends BaseDaoImpl<T, Integer> implements Persistable<T> {

	public EntityDao(ConnectionSource connectionSource,
			Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	@Override
	public void updateOrCreate(T resource) throws Exception {
		createOrUpdate(resource);
	}

	@Override
	public <ID> T findById(ID resourceId) throws Exception {
		// The generic id is cast to Integer, so any other id type fails with a ClassCastException.
		return queryForId((Integer) resourceId);
	}

	@Override
	public int deleteResource(T resource) throws Exception {
		return delete(resource);
	}

	@Override
	public int updateResource(T resource) throws Exception {
		return update(resource);
	}

}
