/*
 * Shows the quiz sessions stored in the local quizzes table as a list, read through a cursor
 * loader, and lets the user log in or out, refresh the list from the server, open a session or
 * synchronize one. onCreate installs the adapter and starts the loader, onLoadFinished hands each
 * new cursor to the adapter, and the adapter's getView loads the full Quiz for every row to build
 * its status and detail text and to wire the row's two buttons. Login state is read from the
 * database at each check rather than cached, and refreshViewUserState keeps the account menu title
 * and the empty-list prompt in line with it. Server requests carry their start time in their extra
 * parameters, and the listener inner classes use it to report timing, stop the refresh spinner,
 * restart the loader or dismiss the sync dialog. Opening a session passes through a chain of
 * bundle checks and, when needed, a retained password dialog before QuizActivity starts.
 */
package com.ixrivan.library.qevlar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.QuizStubList;
import com.ixrivan.library.qevlar.entities.User;
import com.ixrivan.library.qevlar.fragments.InstallDemoBundleFragment;
import com.ixrivan.library.qevlar.fragments.SyncSessionFragment;

import fr.pcreations.labs.RESTDroid.core.RESTRequest;
import fr.pcreations.labs.RESTDroid.core.RequestListeners;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the loader callback, so every initLoader and restartLoader call passes
 * this activity (or SessionListActivity.this from inner classes) for the one session loader.
 */
public class SessionListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag used to find an install dialog that is already attached, so a recreated activity does
     * not show a second one.
     */
    private final static String INSTALL_DEMO_FRAGMENT_TAG = "install_demo_fragment";
    /**
     * Tag shared by syncSession, which shows the progress dialog under it, and
     * SyncSessionRequestListeners, which looks the dialog up by it to dismiss it.
     */
    private final static String SYNC_SESSION_FRAGMENT_TAG = "sync_session_fragment";
    /**
     * Request codes for started activities; onActivityResult acts only on LOGIN_REQUEST_CODE, and
     * results for the other two fall through to the default branch.
     */
    private final static int BUNDLES_REQUEST_CODE = 8;
    private final static int LOGIN_REQUEST_CODE = 7;
    private final static int QUIZ_REQUEST_CODE = 12;
    /**
     * Single loader id for the session cursor; restarting this loader re-runs the query in
     * onCreateLoader.
     */
    private final static int SESSIONS_LOADER_IDENTIFIER = 9;

    /**
     * Captured in onCreateOptionsMenu and null until then, which is why refreshViewUserState and
     * the request listeners check them before use.
     */
    private MenuItem loginMenuItem = null;
    private MenuItem refreshMenuItem = null;

    /**
     * The list's empty view; refreshViewUserState switches its text and its click action with the
     * login state.
     */
    private TextView mEmptyListButton = null;

    /**
     * True when the display is wider than 500dp; getView then joins detail parts with " - "
     * instead of an HTML line break.
     */
    private boolean isWideScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_list);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Converts 500dp to pixels to decide whether the screen is wide
        int sw500dpInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
        // With a density of 2.0, 500dp is 1000 pixels, so a display 1080 pixels wide counts as
        // wide and one 720 pixels wide does not.
        isWideScreen = size.x > sw500dpInPixel;

        // Here we check if the demo bundle needs to be installed
        if (QEVLARApplication.getQuizConfig().getDemoBundleID() != null) {
            // The demo is offered only when all of these hold: a demo bundle id is configured, no
            // install dialog is attached, the demoBundleInstalled preference is false, and no user
            // is logged in.
            if (getFragmentManager().findFragmentByTag(INSTALL_DEMO_FRAGMENT_TAG) == null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QEVLARApplication.getContext());
                boolean demoBundleInstalled = preferences.getBoolean("demoBundleInstalled", false);
                if (!demoBundleInstalled && !User.isLoggedIn(QEVLARApplication.getDatabase())) {
                    // Let's check if there is an external storage available to install the demo bundle
                    String state = Environment.getExternalStorageState();
                    if (!state.equals(Environment.MEDIA_MOUNTED)) {
                        // No external storage available, the demo bundle can't be installed
                        Toast.makeText(this, getString(R.string.missing_external_storage), Toast.LENGTH_LONG).show();
                    } else {
                        // Display a dialog allowing the user to install the demo bundle
                        InstallDemoBundleFragment installDemoBundle = new InstallDemoBundleFragment();
                        installDemoBundle.show(getFragmentManager(), INSTALL_DEMO_FRAGMENT_TAG);
                    }
                }
            }
        }

        // We configure the list view to display a cursor
        // The following lines are used to configure the binding of the listview elements
        String[] uiBindFrom = {"name"};
        int[] uiBindTo = {R.id.sessionName};
        // The adapter starts with no cursor and is filled by onLoadFinished; flags 0 turn off
        // automatic requery and content observation, so the list changes only when the loader is
        // restarted.
        SessionsCurserAdapter listAdapter = new SessionsCurserAdapter(this, R.layout.quiz_session_item, null, uiBindFrom, uiBindTo, 0);
        setListAdapter(listAdapter);
        // initLoader reuses an existing loader with this id across a configuration change instead
        // of starting a new query.
        getLoaderManager().initLoader(SESSIONS_LOADER_IDENTIFIER, null, this);

        ListView listView = getListView();
        // Lets the buttons inside each row take focus and clicks; the rows rely on those buttons
        // rather than on list item clicks.
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Must be set here before onResume calls refreshViewUserState, which dereferences it
        // without a null check.
        mEmptyListButton = (TextView) findViewById(android.R.id.empty);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported under the activity's simple class name, so the tracker pairs
        // the two events by that name.
        QEVLARApplication.getTracker().reportActivityStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        QEVLARApplication.getTracker().reportActivityStop(this, getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.session_table, menu);
        loginMenuItem = menu.findItem(R.id.account);
        refreshMenuItem = menu.findItem(R.id.refresh);

        // The refresh item gets a custom action view so it can be spun by the rotation animation;
        // taps on that view go to its own listener rather than to onMenuItemSelected, so the
        // listener calls refresh directly.
        refreshMenuItem.setActionView(R.layout.action_view_refresh);
        refreshMenuItem.getActionView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // onResume may already have run while loginMenuItem was still null; this call sets the
        // login or logout title now that the item exists.
        refreshViewUserState();
        // When the configuration forbids creating sessions the new quiz item is both hidden and
        // disabled.
        if (!QEVLARApplication.getQuizConfig().canCreateSession()) {
            MenuItem newQuizMenuItem = menu.findItem(R.id.new_quiz);
            newQuizMenuItem.setVisible(false);
            newQuizMenuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The account item toggles: a logged-in user gets a logout confirmation, anyone else is
        // sent to LoginActivity.
        if (item.getItemId() == R.id.account) {
            if (User.isLoggedIn(QEVLARApplication.getDatabase())) { // the user wants to logout, let's ask him if he's sure
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(R.string.are_you_sure);
                alert.setMessage(getText(R.string.msg_logout_warning));
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), //
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nope, do nothing
                            }
                        });
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.logout), //
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // yeah, logout
                                User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());
                                user.logout(SessionListActivity.this);
                                // After logout the menu title, the empty-list prompt and the list
                                // are all re-read so that none of them still reflects the
                                // logged-in state.
                                refreshViewUserState();
                                getLoaderManager().restartLoader(SESSIONS_LOADER_IDENTIFIER, null, SessionListActivity.this);
                            }
                        });
                alert.show();
            } else { // the user has to login, let's display the login screen
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        } else if (item.getItemId() == R.id.new_quiz) {
            displayNewQuizActivity();
        } else if (item.getItemId() == R.id.question_bundles) {
            Intent intent = new Intent(this, QuestionBundleTableActivity.class);
            startActivityForResult(intent, BUNDLES_REQUEST_CODE);
        } else if (item.getItemId() == R.id.refresh) {
            refresh();
        }
        // Every branch ends here, so the superclass result is returned even for items handled
        // above.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Login is checked before bundles, so a logged-out user sees the must-log-in message even when
     * no bundle is available.
     */
    protected void displayNewQuizActivity() {
        if (User.isLoggedIn(QEVLARApplication.getDatabase())) {
            if (QuestionBundle.atLeastOneBundleAvailable()) {
                Intent intent = new Intent(this, SessionCreationActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, getText(R.string.no_active_bundles), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getText(R.string.msg_must_log_in), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                // Only SUCCESSFUL_LOGIN_CODE counts as a successful login. Any other code,
                // including a cancelled login, leaves the screen as it is.
                if (resultCode == LoginActivity.SUCCESSFUL_LOGIN_CODE) {
                    refreshViewUserState();
                    refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        @SuppressWarnings("deprecation")
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
        // The adapter is installed in onCreate, so on a normal resume the loader is restarted and
        // the list re-reads the quizzes table after returning from another screen.
        if (adapter != null) {
            getLoaderManager().restartLoader(SESSIONS_LOADER_IDENTIFIER, null, this);
        }
        refreshViewUserState();
    }

    /**
     * Three states: logged out, the prompt opens LoginActivity; logged in and allowed to create
     * sessions, it opens session creation; logged in but not allowed, it triggers a refresh. Each
     * call replaces the previous click listener.
     */
    private void refreshViewUserState() {
        if (User.isLoggedIn(QEVLARApplication.getDatabase())) {
            if (loginMenuItem != null) {
                loginMenuItem.setTitle(R.string.logout);
            }
            if (QEVLARApplication.getQuizConfig().canCreateSession()) {
                mEmptyListButton.setText(R.string.empty_session_list_connected);
                mEmptyListButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayNewQuizActivity();
                    }
                });
            } else {
                mEmptyListButton.setText(R.string.empty_session_list_cant_create);
                mEmptyListButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                });
            }
        } else {
            if (loginMenuItem != null) {
                loginMenuItem.setTitle(R.string.login);
            }
            mEmptyListButton.setText(R.string.empty_session_list_not_connected);
            mEmptyListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SessionListActivity.this, LoginActivity.class);
                    startActivityForResult(intent, LOGIN_REQUEST_CODE);
                }
            });
        }
    }

    /**
     * Passed by class to setRequestListeners in refresh; as an inner class it reaches the
     * activity's refresh menu item and loader manager. Its constructor registers all four listener
     * kinds.
     */
    private class CurrentSessionsListRequestListeners extends RequestListeners {

        private OnFinishedRequestListener onFinished = new OnFinishedRequestListener() {
            @Override
            public void onFinishedRequest(int resultCode) {
                if (refreshMenuItem != null) {
                    refreshMenuItem.getActionView().clearAnimation();
                }
                // Runs on completion whatever the result code: it stops the spinner and restarts
                // the loader so the list is re-read from the quizzes table.
                getLoaderManager().restartLoader(SESSIONS_LOADER_IDENTIFIER, null, SessionListActivity.this);
            }
        };

        private OnSucceededRequestListener onSucceed = new OnSucceededRequestListener() {
            @Override
            public void onSucceededRequest(@SuppressWarnings("unused") int resultCode) {
                // The extra parameter must be the Long set in refresh; for example, a request
                // started at 1000 ms that succeeds at 3500 ms reports 2500 ms.
                long syncSessionListTiming = System.currentTimeMillis() - (Long) mRequest.getExtraParams();
                QEVLARApplication.getTracker().reportEvent("Synchronization", "SessionList", null, syncSessionListTiming);
            }
        };

        private OnStartedRequestListener onStarted = new OnStartedRequestListener() {
            @Override
            public void onStartedRequest() {
                if (refreshMenuItem != null) {
                    Animation rotation = AnimationUtils.loadAnimation(SessionListActivity.this, R.anim.rotate_refresh);
                    // The rotation repeats indefinitely and is stopped only by clearAnimation in
                    // onFinished.
                    rotation.setRepeatCount(Animation.INFINITE);
                    refreshMenuItem.getActionView().startAnimation(rotation);
                }
            }
        };

        private OnFailedRequestListener onFailed = new OnFailedRequestListener() {
            @Override
            public void onFailedRequest(int resultCode) {
                // Error handling is delegated with the network error message resource and a log
                // label for this request.
                QEVLARApplication.handleResponseError(mRequest, R.string.network_error, "Sync session list failed", resultCode);
            }
        };

        public CurrentSessionsListRequestListeners() {
            addOnFinishedRequestListener(onFinished);
            addOnSucceededRequestListener(onSucceed);
            addOnStartedRequestListener(onStarted);
            addOnFailedRequestListener(onFailed);
        }

    }

    /**
     * Two preconditions, each showing a toast and returning early: a logged-in user and an active
     * connected network. The request is then built from the user's id, as a string, and token.
     */
    private void refresh() {
        if (!User.isLoggedIn(QEVLARApplication.getDatabase())) {
            Toast.makeText(this, getText(R.string.msg_must_log_in), Toast.LENGTH_LONG).show();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || netInfo.isConnected() == false) {
            Toast.makeText(this, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            return;
        }
        RestClient client = QEVLARApplication.getClient();
        User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());
        String userID = String.valueOf(user.getId());
        String token = user.getToken();
        RESTRequest<QuizStubList> currentSessionsListRequest = client.getCurrentSessionsList(userID, token);
        currentSessionsListRequest.setExtraParams(System.currentTimeMillis()); // Attach the current time of execution to the request
        // The listener class, not an instance, is registered; its callbacks use the start time
        // attached above.
        currentSessionsListRequest.setRequestListeners(this, CurrentSessionsListRequestListeners.class);
        client.executeRequest(currentSessionsListRequest);
    }

    // Loader manager functions ///////////////////////////////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(@SuppressWarnings("unused") int id, @SuppressWarnings("unused") Bundle args) {
        // Only _id and name are read, _id being the column a cursor adapter needs for row ids;
        // ordering by _id descending puts the most recently inserted sessions first.
        return new SQLiteCursorLoader(this, QEVLARApplication.getDatabase(), //
                "SELECT _id, name FROM quizzes ORDER BY _id DESC", null);
    }

    @Override
    public void onLoadFinished(@SuppressWarnings("unused") Loader<Cursor> loader, Cursor cursor) {
        @SuppressWarnings("deprecation")
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
        // changeCursor also closes the previous cursor, so each reload releases the cursor it
        // replaces.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(@SuppressWarnings("unused") Loader<Cursor> loader) {
        @SuppressWarnings("deprecation")
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
        // Drops the adapter's cursor when the loader is reset so it no longer uses data the loader
        // is releasing.
        adapter.changeCursor(null);
    }

    /**
     * Public entry that refreshes the empty-list prompt and menu title and then re-reads the list.
     */
    public void restartLoader() {
        refreshViewUserState();
        getLoaderManager().restartLoader(SESSIONS_LOADER_IDENTIFIER, null, this);
    }

    /**
     * Extends the plain name binding: every row loads its Quiz by _id to show a status and
     * details, and its two buttons open or synchronize that session.
     */
    private class SessionsCurserAdapter extends SimpleCursorAdapter {

        public SessionsCurserAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @SuppressLint("ResourceAsColor")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // We get the bound view and add the button callbacks
            View view = super.getView(position, convertView, parent);
            // We attach the listener attached to the button to handle the click event.
            View sessionButton = view.findViewById(R.id.sessionButton);
            // Rows are recycled, so the position is stored again on each call and read back from
            // the tag at click time, keeping the click tied to the row's current position.
            sessionButton.setTag(Integer.valueOf(position));
            sessionButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    displaySessionAtPosition(position);
                }
            });
            // We attach the listener attached to the synchronize button to handle the click event.
            View syncButtonView = view.findViewById(R.id.syncButton);
            syncButtonView.setTag(Integer.valueOf(position));
            syncButtonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    syncSession(position);
                }
            });
            // getItem returns the adapter's cursor moved to this position, from which the row's
            // _id is read.
            SQLiteCursor cursor = (SQLiteCursor) getItem(position);
            Integer quizID = cursor.getInt(cursor.getColumnIndex("_id"));
            QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
            try {
                Quiz quiz = quizDao.queryForId(quizID);
                // If no quiz matches the id, the row keeps only the name bound by the superclass.
                if (quiz != null) {
                    TextView sessionNameView = (TextView) view.findViewById(R.id.sessionName);
                    TextView sessionInfosView = (TextView) view.findViewById(R.id.sessionInfos);

                    // Depending on the screen size we compute the formatted string accordingly
                    final String separator = isWideScreen ? " - " : "<br/>";
                    List<Question> sessionQuestions = quiz.getQuestions();
                    // Status precedence: timed out wins over finished, which wins over paused; a
                    // quiz with no questions is shown as not synchronized instead.
                    if (sessionQuestions != null && sessionQuestions.size() > 0) {
                        String sessionStatus;
                        if (quiz.isTimeOut()) {
                            sessionStatus = String.format(getString(R.string.session_formated_status), getString(R.string.session_status_expired));
                        } else if (quiz.isFinished()) {
                            sessionStatus = String.format(getString(R.string.session_formated_status), getString(R.string.session_status_finished));
                        } else {
                            sessionStatus = String.format(getString(R.string.session_formated_status), getString(R.string.session_status_paused));
                        }
                        String sessionName = quiz.getName();
                        if (sessionName == null) {
                            sessionName = "";
                        }
                        // For a name "Math" the builder holds "Math " of length 5, so the small
                        // text appearance spans from 5 to the end and covers only the status.
                        SpannableStringBuilder sessionNameToDisplay = new SpannableStringBuilder(sessionName + " ");
                        int start = sessionNameToDisplay.length();
                        sessionNameToDisplay.append(Html.fromHtml(sessionStatus));
                        sessionNameToDisplay.setSpan(new TextAppearanceSpan(parent.getContext(), android.R.style.TextAppearance_Small),
                                start, sessionNameToDisplay.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        sessionNameView.setText(sessionNameToDisplay);

                        StringBuilder sessionInfosBuilder = new StringBuilder();
                        // The bundle segment and its separator are added only when the bundle and
                        // its name are both present.
                        QuestionBundle bundle = Quiz.getBundleFromQuestionList(sessionQuestions);
                        if (bundle != null) {
                            String sessionBundleName = bundle.getName();
                            if (sessionBundleName != null) {
                                sessionInfosBuilder.append(String.format(getString(R.string.session_formated_question_bundle), sessionBundleName))//
                                        .append(separator);
                            }
                        }
                        // The details read bundle, separator, question count, an optional
                        // hidden-answers note, then separator and start date; on narrow screens
                        // the "<br/>" separators become line breaks through Html.fromHtml.
                        int nbOfQuestion = sessionQuestions.size();
                        sessionInfosBuilder.append(String.format(getString(R.string.session_formated_nb_of_questions), nbOfQuestion));
                        if (quiz.getShowSolution() == false) {
                            sessionInfosBuilder.append(" ").append(getString(R.string.session_with_answer_hidden));
                        }
                        Date startDate = quiz.getStartDate();
                        if (startDate != null) {
                            String formatedStartDate = QEVLARApplication.getSessionDisplayDateFormater().format(startDate);
                            sessionInfosBuilder.append(separator)//
                                    .append(String.format(getString(R.string.session_formated_started_on), formatedStartDate));
                        }
                        sessionInfosView.setText(Html.fromHtml(sessionInfosBuilder.toString()));
                    } else { // the session has no questions yet
                        sessionInfosView.setText(Html.fromHtml(String.format(getString(R.string.session_formated_status),
                                getString(R.string.session_status_not_synchronized))));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Maps a list position to the quiz _id through the cursor, loads the Quiz and hands it to
     * displaySession; a failed query is logged and reported to the tracker, and quiz keeps its
     * null value.
     */
    public void displaySessionAtPosition(int position) {
        // Here we computes the quiz id from the layout element position
        @SuppressWarnings("deprecation")
        SQLiteCursor cursor = (SQLiteCursor) getListView().getItemAtPosition(position);
        Integer objectID = cursor.getInt(cursor.getColumnIndex("_id"));
        QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
        Quiz quiz = null;
        try {
            quiz = dao.queryForId(objectID);
        } catch (SQLException exception) {
            Log.e("Display Session", "Error: " + exception.getMessage());
            QEVLARApplication.getTracker().reportException(this, exception, "Failed to display quiz session", false);
        }
        displaySession(quiz);
    }

    /**
     * Checks run in order, each showing a toast with the bundle name and returning: bundle and
     * name present, content access allowed, bundle downloaded, then pack and images up to date.
     */
    public void displaySession(Quiz quiz) {
        QuestionBundle bundle = quiz.getBundle();
        if (bundle == null || bundle.getName() == null) { // The session is not synchronized yet.
            Toast.makeText(this, getText(R.string.quiz_not_synchronized), Toast.LENGTH_LONG).show();
            return;
        }
        if (!bundle.canAccessContent()) {
            String format = getString(R.string.subscription_expired_msg);
            Toast.makeText(this, String.format(format, bundle.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        if (!bundle.isDownloaded()) {
            String format = getString(R.string.bundle_not_downloaded);
            Toast.makeText(this, String.format(format, bundle.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        // The images check runs only when the pack check passes, because && stops at the first
        // false.
        if (bundle.checkIfPackIsUpToDate() && bundle.checkIfImagesAreUpToDate()) {
            //We need the user to input a password to access this session
            if (quiz.haveToVerifyPasword()) {

                // The quiz is given to the dialog before it is shown, since its OK handler reads
                // it; a correct password leads back into displaySession, which runs these checks
                // again.
                QuizPasswordFragment passwordFragment = new QuizPasswordFragment();
                passwordFragment.checkPassword(quiz);
                passwordFragment.show(getFragmentManager(), "quiz_passord_fragement");
            } else {
                Integer quiz_id = quiz.getId();
                Intent intent = new Intent(this, QuizActivity.class);
                // QuizActivity gets the local id as the Integer extra "quiz_id", while the tracker
                // gets the server identifier.
                intent.putExtra("quiz_id", quiz_id);
                startActivityForResult(intent, QUIZ_REQUEST_CODE);

                // Report the session display to the tracker
                Integer quizServerId = quiz.getServerIdentifier();
                QEVLARApplication.getTracker().reportDisplaySession(quizServerId);
            }
        } else {
            String format = getString(R.string.bundle_not_updated);
            Toast.makeText(this, String.format(format, bundle.getName()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static so the framework can recreate it; the retained instance keeps mQuiz, which is set
     * only through checkPassword and not stored in the arguments.
     */
    public static class QuizPasswordFragment extends DialogFragment {

        public final static String DIALOG_INPUT_PASSWORD = "dialog_input_password";
        public EditText mPasswordInput;
        public Quiz mQuiz;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining the instance keeps mQuiz and the last EditText reference across activity
            // recreation.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @SuppressLint("InflateParams")
        @Override
        @SuppressWarnings("deprecation")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            String previousInput = null;
            // A retained fragment still holds the EditText from the previous dialog, so its text
            // is copied into the new one and the typed password survives rotation.
            if (mPasswordInput != null) {
                previousInput = mPasswordInput.getText().toString();
            }
            // Inflate the layout for the dialog
            View root = inflater.inflate(R.layout.fragment_quiz_password, null);
            mPasswordInput = (EditText) root.findViewById(R.id.quiz_input_password);
            if (previousInput != null) {
                mPasswordInput.setText(previousInput);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(root)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The quiz is re-read before the verified password is set, so the
                            // update starts from the stored row rather than from the copy held
                            // since the dialog opened.
                            Quiz quiz = mQuiz;
                            String password = mPasswordInput.getText().toString();
                            if (quiz.verifyPassword(password)) {
                                try {
                                    // We also save the password in the quiz to avoid having to ask for it later
                                    QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
                                    quizDao.refresh(quiz);
                                    quiz.setVerifiedPassword(password);
                                    quizDao.update(quiz);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    // A save failure is rethrown unchecked out of the click
                                    // handler, so the session is not opened.
                                    throw new IllegalStateException("Couldn't save session's password in database", e);
                                }
                                ((SessionListActivity) getActivity()).displaySession(quiz);
                            } else {
                                Toast.makeText(getActivity(), R.string.quiz_incorrect_password, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                            // Cancel just closes the dialog; nothing is stored.
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // Keeps the retained dialog from being dismissed when its view is destroyed
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        /**
         * Only stores the quiz; it must be called before the dialog's OK button can be pressed.
         */
        public void checkPassword(Quiz quiz) {
            mQuiz = quiz;
        }
    }

    // Session synchronization ////////////////////////////////////////////////////////////
    public void syncSession(int position) {
        // Same preconditions as refresh: a logged-in user and a connected network, each failing
        // with a toast and early return. The quiz is then loaded by the _id at this position; a
        // database error is reported and shown as an unknown error.
        if (!User.isLoggedIn(QEVLARApplication.getDatabase())) {
            Toast.makeText(this, getText(R.string.msg_must_log_in), Toast.LENGTH_LONG).show();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || netInfo.isConnected() == false) {
            Toast.makeText(this, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            return;
        }
        // Here we computes the quiz id from the view element position
        @SuppressWarnings("deprecation")
        SQLiteCursor cursor = (SQLiteCursor) getListView().getItemAtPosition(position);
        Integer objectID = cursor.getInt(cursor.getColumnIndex("_id"));
        QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
        Quiz quiz;
        try {
            quiz = quizDao.queryForId(objectID);
        } catch (SQLException exception) {
            QEVLARApplication.getTracker().reportException(this, exception, "Failed to sync quiz session", false);
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // We display the synch dialog
        SyncSessionFragment alert = new SyncSessionFragment();
        // Shown under SYNC_SESSION_FRAGMENT_TAG so SyncSessionRequestListeners can find and
        // dismiss it when the request ends; initSync then receives this activity and the quiz.
        alert.show(getFragmentManager(), SYNC_SESSION_FRAGMENT_TAG);
        alert.initSync(this, quiz);
    }

    /**
     * Listener set for a single-session sync request; unlike the list listeners it does not
     * restart the loader and only closes the progress dialog and reports timing or errors.
     */
    public class SyncSessionRequestListeners extends RequestListeners {

        private OnFinishedRequestListener onFinished = new OnFinishedRequestListener() {
            @Override
            public void onFinishedRequest(@SuppressWarnings("unused") int resultCode) {
                // We get a reference to the fragment created to display the progress bar
                Fragment alert = getFragmentManager().findFragmentByTag(SYNC_SESSION_FRAGMENT_TAG);
                // The lookup returns null when the dialog is already gone, in which case nothing
                // is dismissed.
                if (alert != null) {
                    // We destroy it by calling the dismiss method (we use the "allowing" one to avoid crashing the activity
                    // if something happens)
                    ((SyncSessionFragment) alert).dismissAllowingStateLoss();
                }
            }
        };

        private OnSucceededRequestListener onSucceed = new OnSucceededRequestListener() {
            @Override
            public void onSucceededRequest(@SuppressWarnings("unused") int resultCode) {
                // Same timing rule as the list refresh: the extra parameter must be the Long start
                // time in milliseconds.
                long syncSessionTiming = System.currentTimeMillis() - (Long) mRequest.getExtraParams();
                QEVLARApplication.getTracker().reportEvent("Synchronization", "Session", null, syncSessionTiming);
            }
        };

        /**
         * Intentionally empty, but registered in the constructor like the other three listener
         * kinds.
         */
        private OnStartedRequestListener onStarted = new OnStartedRequestListener() {
            @Override
            public void onStartedRequest() {
            }
        };

        private OnFailedRequestListener onFailed = new OnFailedRequestListener() {
            @Override
            public void onFailedRequest(int resultCode) {
                QEVLARApplication.handleResponseError(mRequest, R.string.network_error, "Sync session failed", resultCode);
            }
        };

        public SyncSessionRequestListeners() {
            addOnFinishedRequestListener(onFinished);
            addOnSucceededRequestListener(onSucceed);
            addOnStartedRequestListener(onStarted);
            addOnFailedRequestListener(onFailed);
        }
    }
}
