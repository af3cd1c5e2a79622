/*
 * Keeps the QuestionMedia join table free of duplicate (question, media) pairs. create inserts
 * only when checkIfExist finds no row with the same question_id and media_id. It builds one
 * prepared query on first use and refills its two argument holders on every later call.
 * createIfNotExists and createOrUpdate throw UnsupportedOperationException, so every insert passes
 * through the duplicate check.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.QuestionMedia;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class QuestionMediaDao extends BaseDaoImpl<QuestionMedia, Integer> {
	
	/**
	 * Null until the first checkIfExist call, then reused for every later check on this DAO.
	 */
	private PreparedQuery<QuestionMedia> checkIfExistQuery = null;
	
	public QuestionMediaDao(ConnectionSource connectionSource,
			Class<QuestionMedia> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(QuestionMedia questionMedia) throws SQLException {
		boolean ifExist = checkIfExist(questionMedia);
		
		if(ifExist) {
			// A return of 0 means no row was inserted because the pair already exists.
			return 0;
		}
		return super.create(questionMedia);
	}
	
	@Override
	public QuestionMedia createIfNotExists(QuestionMedia data) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(QuestionMedia questionMedia)
			throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	protected boolean checkIfExist(QuestionMedia questionMedia) {
		if (this.checkIfExistQuery == null) {
			try {
				QueryBuilder<QuestionMedia, Integer> qb = this.queryBuilder();
				qb.selectColumns("question_id");
				SelectArg questionSelectArg = new SelectArg();
				SelectArg mediaSelectArg = new SelectArg();
				qb.where().eq("question_id", questionSelectArg)
					.and()
					.eq("media_id", mediaSelectArg);

				this.checkIfExistQuery = qb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Starts as true and is set to false only for an empty result or a caught SQLException.
		boolean exist = true;
		try {
			// Holder 0 is question_id and holder 1 is media_id, matching the order of the where
			// clause.
			this.checkIfExistQuery.setArgumentHolderValue(0, questionMedia.getQuestion());
			this.checkIfExistQuery.setArgumentHolderValue(1, questionMedia.getMedia());

			List<QuestionMedia> result = this.query(this.checkIfExistQuery);
			if (result == null || result.size() <= 0) {
				exist = false;
			}
		} catch (SQLException e) {
			// When the lookup throws, the pair is treated as missing and create attempts the
			// insert.
			exist = false;
			e.printStackTrace();
		}
		return exist;
	}
}
