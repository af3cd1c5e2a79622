/*
 * Stand-in for CommonsWare's loaderex SQLiteCursorLoader (not served by any registry), written
 * from this app's calls.
 */
package com.commonsware.cwac.loaderex;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/** Runs one raw query on the helper's database in the background and delivers its cursor. */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper helper;
	private final String rawQuery;
	private final String[] args;
	private Cursor cursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
		super(context);
		this.helper = helper;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor result = helper.getReadableDatabase().rawQuery(rawQuery, args);
		// fills the window now, off the main thread
		result.getCount();
		return result;
	}

	@Override
	public void deliverResult(Cursor data) {
		// Unlike loaderex's loader, a replaced cursor, or one delivered after reset, is never
		// closed here.
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		cursor = null;
	}
}
