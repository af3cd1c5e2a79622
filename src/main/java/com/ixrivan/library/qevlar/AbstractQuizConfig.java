/*
 * Declares the settings each quiz app must supply, and builds two shared helpers from them: the
 * Tag rows for the ids returned by getTopLevelTagsIds, and one analytics tracker that is created
 * on first request and then reused.
 */
package com.ixrivan.library.qevlar;

import android.content.Context;

import com.ixrivan.library.qevlar.daos.TagDao;
import com.ixrivan.library.qevlar.entities.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQuizConfig {

	protected static AbstractTracker mTracker = null;

	public abstract Integer getDemoBundleID();
	public abstract boolean canCreateSession();
	public abstract boolean canDisplayScore();
	public abstract String getSiteAccess();
	public abstract void importTags() throws SQLException;
	public abstract List<Integer> getTopLevelTagsIds();
	public abstract boolean groupsHaveIndependantIndex();
	public abstract int getExamID();

	public List<Tag> getTopLevelTags() {
		List<Tag> result = new ArrayList<Tag>();
		TagDao dao = QEVLARApplication.getDatabase().getTagDao();
		for(Integer tagId : getTopLevelTagsIds()) {
			try {
				// Each id costs one query. An id with no matching row makes queryForFirst return
				// null, which is added as is. A failed query skips only that id.
				Tag tag = dao.queryBuilder().where().eq("_id", tagId).queryForFirst();
				result.add(tag);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The tracker field is static, so every config shares the tracker made on the first call, and
	 * initTracker runs only on that call.
	 */
	public synchronized AbstractTracker getTracker(Context context) {
		if(mTracker == null) {
			mTracker = new GoogleAnalyticsTracker();
			mTracker.initTracker(context);
		}
		return mTracker;
	}
}
