/*
 * Deletes answers together with the PropositionAnswer join rows that point at them, and blocks the
 * delete paths that would skip that step. Both delete overloads first remove the matching join
 * rows, then hand the answer itself to the base delete. Deleting by id, by id list or by prepared
 * statement throws an SQLException, because those paths never hold the Answer objects that the
 * join cleanup needs.
 */
package com.ixrivan.library.qevlar.daos;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.PropositionAnswer;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class AnswerDao extends EntityDao<Answer> {

	public AnswerDao(ConnectionSource connectionSource,
			Class<Answer> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int delete(Answer resource) throws SQLException {
		// The join rows go first, so no PropositionAnswer row is left pointing at an answer id
		// that no longer exists.
		deleteForeign(resource);
		return super.delete(resource);
	}
	
	@Override
	public int delete(Collection<Answer> datas) throws SQLException {
		// Each answer's joins are cleared one by one before the single base delete of the whole
		// collection.
		for(Answer data : datas) {
			deleteForeign(data);
		}
		return super.delete(datas);
	}
	
	@Override
	public int deleteById(Integer id) throws SQLException {
		// Force developer to use delete(Answer) or delete(Collection<Answer>)
		throw new SQLException("Shouldn't use this function to delete answers");
	}
	
	@Override
	public int deleteIds(Collection<Integer> ids) throws SQLException {
		// Force developer to use delete(Answer) or delete(Collection<Answer>)
		throw new SQLException("Shouldn't use this function to delete answers");
	}
	
	@Override
	public int delete(PreparedDelete<Answer> preparedDelete)
			throws SQLException {
		// Force developer to use delete(Answer) or delete(Collection<Answer>)
		throw new SQLException("Shouldn't use this function to delete answers");
	}
	
	private void deleteForeign(Answer resource) throws SQLException {
		Dao<PropositionAnswer, Integer> dao = QEVLARApplication.getDatabase().getPropositionAnswerDao();
		// The answer is matched against the answer_id foreign column of the join table.
		List<PropositionAnswer> joins = dao.queryForEq("answer_id", resource);
		for(PropositionAnswer join : joins) {
			// Each join row is deleted separately through the PropositionAnswer DAO.
			dao.delete(join);
		}
	}
}
