/*
 * Keeps the TagQuestion join table free of duplicate (tag, question) pairs. create inserts only
 * when checkIfExist finds no row with the same tag_id and question_id. It prepares one query on
 * first use and afterwards only refills its two argument holders. createIfNotExists and
 * createOrUpdate throw UnsupportedOperationException, so all inserts go through the duplicate
 * check.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.TagQuestion;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class TagQuestionDao extends BaseDaoImpl<TagQuestion, Integer> {
	
	/**
	 * Null until the first checkIfExist call, then reused for the life of this DAO.
	 */
	private PreparedQuery<TagQuestion> checkIfExistQuery = null;
	
	public TagQuestionDao(ConnectionSource connectionSource,
			Class<TagQuestion> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(TagQuestion tagQuestion) throws SQLException {
		boolean ifExist = checkIfExist(tagQuestion);
		
		if(ifExist) {
			// A return of 0 means the pair already exists and no row was added.
			return 0;
		}
		return super.create(tagQuestion);
	}
	
	@Override
	public TagQuestion createIfNotExists(TagQuestion data) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(TagQuestion tagQuestion)
			throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	protected boolean checkIfExist(TagQuestion tagQuestion) {
		if (this.checkIfExistQuery == null) {
			try {
				QueryBuilder<TagQuestion, Integer> qb = this.queryBuilder();
				qb.selectColumns("tag_id");
				SelectArg tagSelectArg = new SelectArg();
				SelectArg questionSelectArg = new SelectArg();
				qb.where().eq("tag_id", tagSelectArg)
					.and()
					.eq("question_id", questionSelectArg);

				this.checkIfExistQuery = qb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Starts as true and is set to false only for an empty result or a caught SQLException.
		boolean exist = true;
		try {
			// Holder 0 is tag_id and holder 1 is question_id, matching the where clause order.
			this.checkIfExistQuery.setArgumentHolderValue(0, tagQuestion.getTag());
			this.checkIfExistQuery.setArgumentHolderValue(1, tagQuestion.getQuestion());

			List<TagQuestion> result = this.query(this.checkIfExistQuery);
			if (result == null || result.size() <= 0) {
				exist = false;
			}
		} catch (SQLException e) {
			// An SQLException during the lookup counts as no match, so create attempts the insert.
			exist = false;
			e.printStackTrace();
		}
		return exist;
	}
}
