/*
 * List of question bundles, filled either by Jackson through the empty constructor or from every
 * stored bundle row via the DAO; a query error leaves the list unset.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.daos.BundleDao;

import java.sql.SQLException;
import java.util.List;

public class QuestionBundleList extends EntityListWithRoot<QuestionBundle> {

	private static final long serialVersionUID = -1872995293476088351L;

	/**
	 * Empty constructor for Jackson
	 */
	public QuestionBundleList() {
	}

	public QuestionBundleList(BundleDao dao) {
		try {
			List<QuestionBundle> items = dao.queryForAll();
			setResourcesList(items);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
