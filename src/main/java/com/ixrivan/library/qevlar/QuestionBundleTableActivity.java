/*
 * Shows the question bundles stored in the local database and lets a logged-in user start
 * downloading a bundle by tapping it, or clear a downloaded bundle's content from a contextual
 * action bar. A cursor loader over the bundles table fills the list, and restartLoader reruns that
 * query on resume, after a server list request finishes and after a deletion. refreshBundleList
 * asks the server for the bundle list, throttled by start and end timestamps kept in the default
 * shared preferences, and BundleListRequestListeners records the end time and drives the progress
 * feedback. Deletion runs in a retained dialog fragment that starts a background task, and the
 * task holds only a weak reference back to that fragment.
 */
package com.ixrivan.library.qevlar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.QuestionBundleList;
import com.ixrivan.library.qevlar.entities.User;
import com.ixrivan.library.qevlar.fragments.DownloadQuestionFragment;
import com.squareup.picasso.Picasso;

import fr.pcreations.labs.RESTDroid.core.RESTRequest;
import fr.pcreations.labs.RESTDroid.core.RequestListeners;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Implements the loader callbacks so the LoaderManager calls onCreateLoader, onLoadFinished and
 * onLoaderReset on this activity for the bundle list loader.
 */
public class QuestionBundleTableActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_BUNDLE_ID = "com.ixrivan.library.qevlar.intent.EXTRA_BUNDLE_ID";
	public static final String EXTRA_BUNDLE_STATUS_TEXT = "com.ixrivan.library.qevlar.intent.EXTRA_BUNDLE_STATUS_TEXT";

    /**
     * Preference keys holding epoch-millisecond times of the last bundle list request's start and
     * end; refreshBundleList compares the two to tell a request still in flight from a finished
     * one.
     */
    public static final String SHARED_PREF_LAST_GET_PACK_LIST_START = "lastGetPackListStartTime";
    public static final String SHARED_PREF_LAST_GET_PACK_LIST_END = "lastGetPackListEndTime";

    /**
     * The same id is used by initLoader in onCreate and by restartLoader, so both act on one
     * loader.
     */
    public static final int LIST_LOADER_IDENTIFIER = 11;

	private static final int LOGIN_REQUEST_CODE = 7;
    public static final String DOWNLOAD_QUESTIONS_FRAGMENT_TAG = "download_questions_fragment";

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the request callbacks check it
     * before animating the refresh view.
     */
    MenuItem refreshItem = null;
    /**
     * Holds the contextual delete mode while it is open so a later long press can finish it;
     * onDestroyActionMode clears it only when the ending mode is this one.
     */
    private ActionMode actionBarMode;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Set the title of the top bar :
		getActionBar().setTitle(R.string.question_bundles);
		
		// bind the cursor columns to the item views :
		final String[] uiBindFrom = {"name", "size"};
		// The two arrays are paired by index: column name goes to bundleName and size to
		// bundleSize, so both columns must appear in the loader's SELECT.
		final int[] uiBindTo = {R.id.bundleName, R.id.bundleSize};
		
		// the adapter is the CursorAdapter which does magic with data
        final SimpleCursorAdapter listAdapter = new QuestionBundleCursorAdapter(this, R.layout.question_bundle_item, null, uiBindFrom, uiBindTo, 0);

        // The adapter starts with a null cursor; the loader supplies the real one through
        // onLoadFinished, and initLoader reuses an existing loader with this id rather than
        // creating a second one.
        setListAdapter(listAdapter);
        
        // init the cursor loader :
        getLoaderManager().initLoader(LIST_LOADER_IDENTIFIER, null, QuestionBundleTableActivity.this);

        final ListView listView = getListView();
        listView.setItemsCanFocus(true);
        // Single choice mode keeps at most one row checked, which the long-press handler reads
        // through getCheckedItemPositions.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        
		// On click action is download
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Three preconditions are checked in order, each with its own message and early
			// return: a logged-in user, an active connected network, then mounted external
			// storage; only after all three is the row read.
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Don't download if user is not logged in
                if (!User.isLoggedIn(QEVLARApplication.getDatabase())) {
                    // Not being logged in gets a modal alert instead of a toast; its single
                    // neutral button does nothing beyond closing the alert.
                    AlertDialog alert = new AlertDialog.Builder(QuestionBundleTableActivity.this).create();
                    alert.setTitle(R.string.title_not_logged_in);
                    alert.setMessage(getText(R.string.msg_must_log_in));
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismiss quietly
                                }
                            });
                    alert.show();
                    return;
                }

                // Test for internet connexion
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no default network, so the null
                // test must come before isConnected.
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnected()) {
                    Toast.makeText(QuestionBundleTableActivity.this, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
                    return;
                }

				// Test if external storage is mounted
				String state = Environment.getExternalStorageState();
				// Only the exact MEDIA_MOUNTED state passes; a read-only mount or any other state
				// blocks the download.
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getApplicationContext(), getString(R.string.missing_external_storage), Toast.LENGTH_LONG).show();
					return;
				}

                // For a cursor adapter the item at a position is the shared cursor moved to that
                // row, so reading _id here gives the tapped bundle's id.
                final SQLiteCursor selectedBundle  = (SQLiteCursor) getListView().getItemAtPosition(position);
                QuestionBundle bundle = null;
                BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();
                Integer objectID = selectedBundle.getInt(selectedBundle.getColumnIndex("_id"));

                // A query failure is logged and the tap is ignored with no message to the user.
                try {
                    bundle = dao.queryForId(objectID);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return;
                }
                // A bundle that is already downloaded, or an id with no matching row, makes the
                // tap do nothing.
                if(bundle != null && !bundle.isDownloaded()) {
                // Show the download dialog :
                        DownloadQuestionFragment alert = new DownloadQuestionFragment();
                        // The download dialog is shown first and the download is then started
                        // through that same fragment instance.
                        alert.show(getFragmentManager(), DOWNLOAD_QUESTIONS_FRAGMENT_TAG);

                        // Trigger the actual download :
                        alert.startDownload(QuestionBundleTableActivity.this, bundle);
                }
			}
		});



        // Returning false when no user is logged in leaves the long press unconsumed; every other
        // path returns true.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                if (!User.isLoggedIn(QEVLARApplication.getDatabase())) {
                    return false;
                }
                QuestionBundle bundle = null;
                BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();

                boolean hasCheckedElement = true;
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < checked.size() && !hasCheckedElement; i++) {
                    hasCheckedElement |= checked.valueAt(i);
                }
                if (hasCheckedElement == true) {
                // Reads the pressed row's _id from the adapter's cursor at this position.
                final SQLiteCursor currCursor =
                        (SQLiteCursor) listAdapter.getItem(position);
                final int bundle_id = currCursor.getInt(currCursor.getColumnIndex("_id"));
                    try {
                        // Any exception is logged and leaves bundle null, so no delete mode is
                        // started.
                        bundle = dao.findById(bundle_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only downloaded bundles offer the delete action.
                    if (bundle != null && bundle.isDownloaded()) {
                        // The returned mode is stored so a later long press can finish it.
                        QuestionBundleTableActivity.this.actionBarMode = QuestionBundleTableActivity.this.startActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // Inflates the delete menu into the contextual bar.
                                MenuInflater inflater = QuestionBundleTableActivity.this.getMenuInflater();
                                inflater.inflate(R.menu.menu_contextual_delete, menu);
                                return true;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Returning false tells the framework the menu was not changed.
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                                // Finishing the mode first runs onDestroyActionMode, which
                                // unchecks every row; the row id is then read again from the
                                // adapter's current cursor at the position captured by the long
                                // press.
                                mode.finish();//Exit the actionBar
                                SQLiteCursor currCursor =
                                        (SQLiteCursor) listAdapter.getItem(position);
                                // Now you should have a valid cursor
                                int idColumnIndex = currCursor.getColumnIndex("_id");
                                // This id goes to the delete fragment instead of the one read at
                                // long-press time.
                                int pack_id = currCursor.getInt(idColumnIndex);

                                // initTask must run before show, because the fragment's onStart
                                // starts the task with the stored id; if it is skipped, unboxing
                                // the null id fails inside the task's try block and the dialog
                                // reports the unknown error message.
                                DeleteBundleProgressFragment dialog = new DeleteBundleProgressFragment();
                                dialog.initTask(pack_id);
                                dialog.show(getFragmentManager(), DELETE_BUNDLE_PROGRESS_FRAGMENT_TAG);

                                return true;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                // Unchecks every row so no selection remains once the bar closes.
                                for (int i = 0; i < listAdapter.getCount(); i++) {
                                    listView.setItemChecked(i, false);
                                }
                                // The identity check keeps an older mode ending late from clearing
                                // a newer stored mode.
                                if (QuestionBundleTableActivity.this.actionBarMode == mode) {
                                    QuestionBundleTableActivity.this.actionBarMode = null;
                                }
                            }
                        });
                    }
                } else {// If there is no item
                    // Closes any delete bar still open from an earlier long press.
                    if (QuestionBundleTableActivity.this.actionBarMode != null) {
                        QuestionBundleTableActivity.this.actionBarMode.finish();
                    }
                }
                return true;
            }
        });
	}
	
	/* Action bar creation */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The refresh entry gets a custom action view; clicks land on that view, so it gets its
	    // own listener that forces a refresh.
	    getMenuInflater().inflate(R.menu.packs_table, menu);
        refreshItem = menu.findItem(R.id.refresh);
        refreshItem.setActionView(R.layout.action_view_refresh);
        refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionBundleTableActivity.this.refreshBundleList(true);
            }
        });
        // The account entry is removed once a user is logged in, so login is only offered to
        // logged-out users.
        if (User.isLoggedIn(QEVLARApplication.getDatabase())) {
            menu.removeItem(R.id.account);
        }
	    return true;
	}
	
	/* Action bar buttons action */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The account entry opens the login screen for a result under LOGIN_REQUEST_CODE, and
		// refresh forces a list request; true is returned for every item.
		if(item.getItemId() == R.id.account){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
		} else if (item.getItemId() == R.id.refresh) {
            refreshBundleList(true);
        }
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker gets a start report here and a matching stop report in onStop, both under
		// the class's simple name.
		QEVLARApplication.getTracker().reportActivityStart(this, getClass().getSimpleName());
	}

	@Override
	protected void onResume () {
		super.onResume();

        // An automatic refresh is throttled to one an hour and shows no toasts, and the loader
        // restart reloads whatever the local table now holds.
        refreshBundleList(false);
		restartLoader();
	}

    @Override
    protected void onStop() {
        super.onStop();
        QEVLARApplication.getTracker().reportActivityStop(this, getClass().getSimpleName());
    }




    /**
     * Restarting discards the loader's previous data and runs the query again; the new cursor
     * arrives through onLoadFinished.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(LIST_LOADER_IDENTIFIER, null, QuestionBundleTableActivity.this);
    }

    /**
     * userForceAction is true for menu clicks and false from onResume; it decides whether failed
     * preconditions show a toast and which minimum delay applies.
     */
    public void refreshBundleList(boolean userForceAction) {
        // Don't get bundle list if user is not logged in
        if (!User.isLoggedIn(QEVLARApplication.getDatabase())) {
            // Automatic refreshes give up silently; only a user-forced refresh explains why
            // nothing happens.
            if (userForceAction) {
                Toast.makeText(this, getText(R.string.msg_must_log_in), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Test for internet connexion
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            if (userForceAction) {
                Toast.makeText(QuestionBundleTableActivity.this, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // 1000 × 60 × 2 = 120,000 ms; a request started but not finished within this time is
        // treated as failed and may be sent again.
        Long refreshTimeOut = 1000 * 60 * 2l; // 2 minutes, we consider a refresh has failed if not terminated before 2 min.
        Long minDelay;
        // A forced refresh needs 1,000 ms since the last end and an automatic one 3,600,000 ms,
        // one hour.
        if (userForceAction) {
            minDelay = 1000l;
        } else {
            minDelay = 1000 * 60 * 60l;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuestionBundleTableActivity.this.getApplicationContext());
        Long currentTime = System.currentTimeMillis();
        // Both times default to 0 when never stored, so on the first run lastTryFinished is true
        // and timeSinceLastEnd is the whole current time, far above either delay, so a request is
        // sent.
        Long lastGetPackListStartTime = preferences.getLong(QuestionBundleTableActivity.SHARED_PREF_LAST_GET_PACK_LIST_START, 0);
        Long lastGetPackListEndTime = preferences.getLong(QuestionBundleTableActivity.SHARED_PREF_LAST_GET_PACK_LIST_END, 0);

        Long timeSinceLastTry = currentTime - lastGetPackListStartTime;
        Long timeSinceLastEnd = currentTime - lastGetPackListEndTime;
        // A start newer than the end means a request is outstanding. Example: start 1,000,000, end
        // 900,000, now 1,100,000 gives 100,000 ms since the start, not over 120,000, so nothing is
        // sent; at now 1,130,000 it is 130,000 and the request is retried.
        boolean lastTryFinished = lastGetPackListEndTime >= lastGetPackListStartTime;
        // Example for a finished request: end 5,000 ms ago passes the forced 1,000 ms delay but
        // not the automatic one-hour delay.
        boolean enoughElapsedTimeSinceLastEnd = (lastTryFinished && timeSinceLastEnd > minDelay);
        boolean lastTryTooOld = (!lastTryFinished && timeSinceLastTry > refreshTimeOut);

        if (enoughElapsedTimeSinceLastEnd || lastTryTooOld) {
            // Get the RESTClient instance located in Application class
            RestClient client = QEVLARApplication.getClient();
            // The current user is read only after the login check above, and the request carries
            // that user's id and token.
            User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());

            // Create an appropriate request object
            String userID = String.valueOf(user.getId());
            String token = user.getToken();
            RESTRequest<QuestionBundleList> listRequest = client.getQuestionBundles(userID, token);
            // The listener type is given as BundleListRequestListeners together with this
            // activity.
            listRequest.setRequestListeners(QuestionBundleTableActivity.this, BundleListRequestListeners.class);
            // launch request
            client.executeRequest(listRequest);

            SharedPreferences.Editor editor = preferences.edit();
            // The start time is stored after the request is handed to the client; with the end
            // time written in onFinished, start greater than end marks a request in flight.
            editor.putLong(SHARED_PREF_LAST_GET_PACK_LIST_START, currentTime);
            // commit writes the preference synchronously, so the next call sees the new start
            // time.
            editor.commit();
        }

    }
	
	/**
	 * A non-static inner class, so its callbacks can reach the activity's refresh item, context
	 * and restartLoader.
	 */
	public class BundleListRequestListeners extends RequestListeners {

        /**
         * Set when the request starts and used in onSucceeded to measure how long the list request
         * took.
         */
        long startTime = 0;
        /**
         * Only created when the bundles table is empty, so it stays null on later refreshes.
         */
        ProgressDialog dialog;

        /**
         * Field initializers run before this constructor body, so all four listeners are non-null
         * when registered.
         */
        public BundleListRequestListeners() {
			this.addOnStartedRequestListener(onStarted);
			this.addOnFailedRequestListener(onFailed);
			this.addOnFinishedRequestListener(onFinished);
			this.addOnSucceededRequestListener(onSucceeded);
		}

        private OnStartedRequestListener onStarted = new OnStartedRequestListener() {
            @Override
			public void onStartedRequest() {
                // If the database doesnt contains any element
                // that should lock the activity, at least wait for the
                // end of the first sync.
                BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();
                // If counting fails, count stays 0 and the blocking progress dialog is shown as
                // for an empty table.
                long count = 0;
                try {
                    count = dao.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

				// first time we display a progress dialog :
				if (count <= 0) {
					// With no local bundles there is nothing to list yet, so a dialog blocks the
					// screen until the request finishes.
					dialog = new ProgressDialog(QuestionBundleTableActivity.this);
					dialog.setTitle(R.string.contacting_server);
					dialog.setMessage(getText(R.string.please_wait));
					dialog.show();
				}

                // Rotate refresh symbol :
                if (refreshItem != null) {
                    Animation rotation = AnimationUtils.loadAnimation(QuestionBundleTableActivity.this, R.anim.rotate_refresh);
                    // The rotation repeats until onFinished clears it.
                    rotation.setRepeatCount(Animation.INFINITE);
                    refreshItem.getActionView().startAnimation(rotation);
                }
                // Taken after the dialog and animation are set up, as the base for the duration
                // reported on success.
                startTime = System.currentTimeMillis();
            }
		};
		
		private OnFailedRequestListener onFailed = new OnFailedRequestListener() {
			@Override
			public void onFailedRequest(int requestErrorCode) {
                // The failure is passed to the application's shared handler with this request, a
                // message resource, a log text and the error code.
                QEVLARApplication.handleResponseError(BundleListRequestListeners.this.mRequest, R.string.network_error, "Couldn't get bundle list", requestErrorCode);
			}
		};
		
		private OnFinishedRequestListener onFinished = new OnFinishedRequestListener() {
			@Override
			public void onFinishedRequest(int responseCode) {
                // Recording the end time makes lastTryFinished true again in refreshBundleList, so
                // the next refresh is limited by minDelay rather than by the two-minute timeout.
                Long currentTime = System.currentTimeMillis();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuestionBundleTableActivity.this.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(SHARED_PREF_LAST_GET_PACK_LIST_END, currentTime);
                editor.commit();

                // The dialog exists only if onStarted found an empty table.
                if(dialog != null) {
                    dialog.dismiss();
                }
                if (refreshItem != null) {
                    // Stops the rotation started in onStarted.
                    refreshItem.getActionView().clearAnimation();
                }
                // Reruns the list query so bundles stored from the response show up.
                restartLoader();

            }
		};

        private OnSucceededRequestListener onSucceeded = new OnSucceededRequestListener() {
            @Override
            public void onSucceededRequest(int responseCode) {
                // Elapsed milliseconds since onStarted, sent to the tracker as the event's value.
                long refreshBundleListTiming =
                        System.currentTimeMillis() - startTime;
                QEVLARApplication.getTracker().reportEvent("Bundle", "List", null,  refreshBundleListTiming);
            }
        };

	}


	/**
	 * Turns the outcome of a pack content request into local broadcasts, one action for success
	 * and one for failure, so receivers registered for them can continue or retry a paged
	 * download.
	 */
	public class GetPackContentRequestListeners extends RequestListeners {

		public GetPackContentRequestListeners() {
			this.addOnFailedRequestListener(onFailed);
			this.addOnSucceededRequestListener(onSucceeded);
			this.addOnFinishedRequestListener(onFinished);
		}

		private OnFailedRequestListener onFailed = new OnFailedRequestListener() {
			@Override
			public void onFailedRequest(int requestErrorCode) {
                // The failure is reported with the error code and a false flag, then relayed as a
                // broadcast.
                QEVLARApplication.getTracker().reportException("Failed getPackContent : "+requestErrorCode, false);

                Intent retry = new Intent("com.ixrivan.library.qevlar.intent.ERROR_PAGED_DOWNLOAD");
                LocalBroadcastManager.getInstance(QuestionBundleTableActivity.this.getApplicationContext()).sendBroadcast(retry);
			}
		};

		private OnSucceededRequestListener onSucceeded = new OnSucceededRequestListener() {
			
			@Override
			public void onSucceededRequest(int responseCode) {
                // Success is relayed only as a broadcast; nothing in this activity changes.
                Intent continuePagedDownload = new Intent("com.ixrivan.library.qevlar.intent.CONTINUE_PAGED_DOWNLOAD");
                LocalBroadcastManager.getInstance(QuestionBundleTableActivity.this.getApplicationContext()).sendBroadcast(continuePagedDownload);

			}
		};
		
		private OnFinishedRequestListener onFinished = new OnFinishedRequestListener() {
			
			@Override
			public void onFinishedRequest(int responseCode) {
			}
		};
	}

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The query includes _id, which CursorAdapter needs for row ids, plus the name and size
        // columns bound by the adapter.
        String query = "SELECT _id, name, size, iconURL FROM bundles";

        // Runs the raw query on the application database off the main thread; no selection
        // arguments are used.
        return new SQLiteCursorLoader(this, QEVLARApplication.getDatabase(), query, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
        // changeCursor closes the previous cursor, unlike swapCursor.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
        // Dropping the cursor when the loader resets keeps the adapter from reading data that is
        // about to go away.
        adapter.changeCursor(null);

    }



    /*
    The CustomCursorAdapter allows us to set the content of the bundle view depending on the bundle status
     */
    private class QuestionBundleCursorAdapter extends SimpleCursorAdapter {

        /**
         * Passes every argument straight to SimpleCursorAdapter.
         */
        public QuestionBundleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds name and size; the code below then loads the full bundle entity
            // by _id to fill the status text and icon.
            View result = super.getView(position, convertView, parent);

            final SQLiteCursor selectedBundle  = (SQLiteCursor) getItem(position);
            Integer objectID = selectedBundle.getInt(selectedBundle.getColumnIndex("_id"));
            BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();
            try {
               QuestionBundle  bundle = dao.queryForId(objectID);

                // The status text is the downloaded label when the bundle is downloaded, and the
                // download label otherwise.
                Integer currentStatus = bundle.isDownloaded() ? R.string.bundle_downloaded : R.string.bundle_download;
                final TextView bundleStateText = (TextView) result.findViewById(R.id.bundleState);
                // The null checks let a layout without these views still work.
                if (bundleStateText != null) {
                    bundleStateText.setText(currentStatus);
                }

                ImageView iconImageView = (ImageView) result.findViewById(R.id.bundleIcon);
                if (iconImageView != null) {
                    String iconURL = bundle.getIconURL();
                    // A null or empty URL shows the launcher icon; otherwise Picasso loads the
                    // icon with the launcher icon as placeholder.
                    if (iconURL == null || iconURL.equals("")) {
                        iconImageView.setImageResource(R.drawable.ic_launcher);
                    } else {
                        Picasso
                                .with(QuestionBundleTableActivity.this)
                                .load(iconURL)
                                .placeholder(R.drawable.ic_launcher)
                                .into(iconImageView);
                    }
                }
            } catch (SQLException e) {
                // On a query failure the row keeps only what the superclass bound, name and size.
                e.printStackTrace();
            }

            return result;
        }

    }


    private static final String DELETE_BUNDLE_PROGRESS_FRAGMENT_TAG  = "DELETE_BUNDLE_PROGRESS_FRAGMENT_TAG";

    /**
     * Static, so it has no implicit reference to the activity, and retained across configuration
     * changes so the running task and the bundle id survive rotation.
     */
    public static class DeleteBundleProgressFragment extends DialogFragment {

        private TextView statusText;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar ;
        private LinearLayout  buttonLayout;
        private Button cancelButton;
        private Button okButton;

        /**
         * Stays null until the first onStart; the retained instance keeps the task, so recreating
         * the view does not start a second deletion.
         */
        private DeleteBundleTask deleteBundleTask = null;
        private Integer bundleId = null;
        /**
         * Error message resource waiting to be shown; it is kept here because the task may finish
         * while no dialog exists.
         */
        private Integer dialogErrorMessage = null;

        public DeleteBundleProgressFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining the instance makes every field here outlive activity recreation.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Every view reference is refreshed on each inflate so the retained fragment never
            // points at views of a destroyed dialog.
            View v = inflater.inflate(R.layout.dialog_progress_bar, container);

            statusText = (TextView) v.findViewById(R.id.statusText);
            progressLayout = (RelativeLayout) v.findViewById(R.id.progressLayout);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            buttonLayout = (LinearLayout) v.findViewById(R.id.buttonLayout);
            cancelButton = (Button) v.findViewById(R.id.cancelButton);
            okButton = (Button) v.findViewById(R.id.okButton);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteBundleProgressFragment.this.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteBundleProgressFragment.this.dismiss();
                }
            });

            // Starts in progress state: indeterminate spinner, buttons hidden, wait message.
            progressBar.setIndeterminate(true);
            buttonLayout.setVisibility(View.GONE);
            statusText.setText(R.string.please_wait);
            // onCreateDialog runs before onCreateView when the fragment is shown as a dialog, so
            // getDialog is set here.
            getDialog().setTitle(getString(R.string.deleting_bundle));


            return v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Neither back nor touching outside closes it; it ends only through its buttons or a
            // successful task.
            dialog.setCancelable(false);
            this.setCancelable(false);
            return dialog;
        }


        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // Keep the retained dialog from being dismissed along with the view
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }

            super.onDestroyView();
        }

        /**
         * Only stores the id; the task reads it in onStart.
         */
        public void initTask(Integer bundleId) {
            this.bundleId = bundleId;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Starts the deletion only once per fragment instance, even when onStart runs again
            // after rotation.
            if (deleteBundleTask == null) {
                deleteBundleTask = new DeleteBundleTask(this);
                deleteBundleTask.execute(bundleId);
            }
            // Shows an error that arrived while no dialog existed.
            tryDisplayErrorMessage();
        }

        /**
         * Called from the task's onPostExecute; the message is stored first so onStart can show it
         * if the dialog is not there yet.
         */
        public void displayErrorMessage(int message) {
            dialogErrorMessage = message;
            tryDisplayErrorMessage();
        }

        /**
         * Since this can be called from onPostExecute, it may happen that the dialog is not yet created.
         * Hence the display will be performed later on when calling onStart
         */
        private void tryDisplayErrorMessage() {
            // Swaps the progress view for the button bar showing only OK, and puts the error text
            // in place of the wait message.
            if (dialogErrorMessage != null && getDialog() != null) {
                progressLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                statusText.setText(dialogErrorMessage);
            }
        }
    }

    /**
     * An asyncTask to delete a bundle.
     * Returns null if bundle deletion was ok and an error message id if it wasn't ok.
     */
    protected static class DeleteBundleTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * A weak reference lets a destroyed fragment be collected while the task is still running;
         * onPostExecute checks it before use.
         */
        protected WeakReference<DeleteBundleProgressFragment> fragmentRef = null;

        public DeleteBundleTask(DeleteBundleProgressFragment fragment) {
            super();
            fragmentRef = new WeakReference<DeleteBundleProgressFragment>(fragment);
        }


        @Override
        protected Integer doInBackground(Integer... params) {
            QEVLARApplication.resetBundleZip();
            Integer errorMessage = null;
            final DatabaseGateway database = QEVLARApplication.getDatabase();
            // Test if external storage is mounted
            String state = Environment.getExternalStorageState();
            // Without mounted storage the task returns the storage error and touches neither the
            // database nor the disk.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                errorMessage = R.string.missing_external_storage;
            } else {
                try {
                    final BundleDao bundleDao = database.getBundleDao();
                    final int bundleId = params[0];
                    // The bundle is loaded outside the batch because deleteFolderOnDisk needs it
                    // after the batch.
                    final QuestionBundle bundle = bundleDao.findById(bundleId);
                    // All the database changes run inside one callBatchTasks call.
                    bundleDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            final QuestionDao qDao = database.getQuestionDao();
                            // Refreshing first means the update writes the current row with only
                            // the two version fields cleared; the bundle row itself is kept.
                            bundleDao.refresh(bundle);
                            bundle.setLocalImagesVersion(null);
                            bundle.setLocalPackVersion(null);
                            bundleDao.update(bundle);
                            // Order matters: propositions, tag links, media links and groups are
                            // found through the bundle's questions, so they are deleted while
                            // those questions still exist and the questions go last; deleting
                            // questions first would make every subquery empty and leave those rows
                            // behind.
                            final String selectQuestionIDs = "SELECT _id FROM questions WHERE bundle_id = " + bundleId;
                            qDao.executeRaw("DELETE FROM propositions WHERE question_id IN (" + selectQuestionIDs + ")");
                            qDao.executeRaw("DELETE FROM tags2questions WHERE question_id IN (" + selectQuestionIDs + ")");
                            qDao.executeRaw("DELETE FROM questions2media WHERE question_id IN (" + selectQuestionIDs + ")");
                            final String selectGroupIds = "SELECT group_id FROM questions WHERE _id IN (" + selectQuestionIDs + ")";
                            qDao.executeRaw("DELETE FROM groups WHERE _id IN (" + selectGroupIds + ")");
                            qDao.executeRaw("DELETE FROM questions WHERE bundle_id = " + bundleId);
                            return null;
                        }
                    });
                    // The folder is removed only after the database batch succeeds; if the batch
                    // throws, the files stay.
                    bundle.deleteFolderOnDisk();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the database work or on disk becomes the generic unknown
                    // error message.
                    errorMessage = R.string.unknown_error;
                }
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(Integer errorMessage) {
            // Runs on the UI thread; if the fragment has been collected, nothing is shown and the
            // list is not reloaded.
            if (fragmentRef.get() != null) {
                if(errorMessage == null) {
                    // dismissAllowingStateLoss still works when the task ends after the activity
                    // has saved its state.
                    fragmentRef.get().dismissAllowingStateLoss();
                } else {
                    fragmentRef.get().displayErrorMessage(errorMessage);
                }

                // The list is reloaded on both success and failure, so it reflects whatever the
                // task did change.
                Activity parentActivity = fragmentRef.get().getActivity();
                if (parentActivity != null && parentActivity instanceof QuestionBundleTableActivity) {
                    ((QuestionBundleTableActivity) parentActivity).restartLoader();
                }
            }
        }
    }


}
