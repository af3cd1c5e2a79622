/*
 * Keeps the PropositionAnswer join table free of duplicate (answer, proposition) pairs. create
 * first calls checkIfExist, which builds one prepared query on both foreign columns on first use
 * and reuses it afterwards by resetting its two argument holders. If a matching row is found,
 * create returns 0 and inserts nothing. createIfNotExists and createOrUpdate throw
 * UnsupportedOperationException, which leaves create as the only insert path.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.entities.PropositionAnswer;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PropositionAnswerDao extends BaseDaoImpl<PropositionAnswer, Integer> {
	
	/**
	 * Null until the first checkIfExist call; after that it is kept and reused for the life of
	 * this DAO.
	 */
	private PreparedQuery<PropositionAnswer> checkIfExistQuery = null;
	
	public PropositionAnswerDao(ConnectionSource connectionSource,
			Class<PropositionAnswer> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(PropositionAnswer propositionAnswer) throws SQLException {
		boolean ifExist = checkIfExist(propositionAnswer);
		
		if(ifExist) {
			// A return of 0 tells the caller that no row was inserted because the pair already
			// exists.
			return 0;
		}
		return super.create(propositionAnswer);
	}
	
	@Override
	public PropositionAnswer createIfNotExists(PropositionAnswer data) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(PropositionAnswer propositionAnswer)
			throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	protected boolean checkIfExist(PropositionAnswer propositionAnswer) {
		if (this.checkIfExistQuery == null) {
			try {
				QueryBuilder<PropositionAnswer, Integer> qb = this.queryBuilder();
				qb.selectColumns("answer_id");
				SelectArg answerSelectArg = new SelectArg();
				SelectArg propositionSelectArg = new SelectArg();
				qb.where().eq("answer_id", answerSelectArg)
					.and()
					.eq("proposition_id", propositionSelectArg);

				this.checkIfExistQuery = qb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Starts as true and is set to false only when the query returns no rows or fails with an
		// SQLException.
		boolean exist = true;
		try {
			// Holder 0 is answer_id and holder 1 is proposition_id, in the order the where clause
			// added them.
			this.checkIfExistQuery.setArgumentHolderValue(0, propositionAnswer.getAnswer());
			this.checkIfExistQuery.setArgumentHolderValue(1, propositionAnswer.getProposition());

			List<PropositionAnswer> result = this.query(this.checkIfExistQuery);
			if (result == null || result.size() <= 0) {
				exist = false;
			}
		} catch (SQLException e) {
			// A failed query counts as "absent", so create goes on to attempt the insert.
			exist = false;
			e.printStackTrace();
		}
		return exist;
	}
}
