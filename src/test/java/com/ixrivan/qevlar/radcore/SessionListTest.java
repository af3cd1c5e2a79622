/*
 * Robolectric tests of the session list screen and the app state behind it: the order and text of
 * the rows, the empty-list text and its login link, the one-time demo bundle install, when a
 * bundle counts as downloaded, which user is current, and the database wipe when the stored
 * version is old. The tests read the application's database through QEVLARApplication.getDatabase
 * and, where they need the screen, build SessionListActivity through Robolectric. The list fills
 * and the install runs asynchronously, so the tests poll with AppRun.waitFor before asserting.
 * They rely on data present at start: session 1 with five questions of "Demo bundle", and bundle
 * 230166 stored but not yet downloaded.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.LoginActivity;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.User;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

	/**
	 * Builds a new row view for the position with no view to recycle, so the adapter binds it from
	 * its current data whatever the list has drawn, then reads one TextView of it as a String.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsSessionsNewestFirstWithTheirInfos() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		Quiz later = new Quiz();
		later.setName("Later");
		db.getQuizDao().create(later);
		// Gives the new session the first two of session 1's questions, so its row must show "2
		// questions" while the demo row shows "5 questions".
		later.setQuestions(new ArrayList<>(db.getQuizDao().queryForId(1).getQuestions().subList(0, 2)));

		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		ListView list = activity.getListView();
		// The rows arrive asynchronously; polling until both sessions are counted keeps the
		// asserts from reading a half-filled adapter.
		AppRun.waitFor(() -> list.getAdapter().getCount() == 2);

		// Newest first: the session created in this test comes before the demo session, and its
		// name carries the in-progress mark.
		assertEquals("Later (in progress)", rowText(list, 0, R.id.sessionName));
		String infos = rowText(list, 1, R.id.sessionInfos);
		// The whole info text is the assert message, so a mismatch shows the line that was built.
		assertTrue(infos, infos.startsWith("Bundle: Demo bundle"));
		assertTrue(infos, infos.contains("5 questions"));
		assertTrue(infos, infos.contains("Started on "));
		assertTrue(rowText(list, 0, R.id.sessionInfos).contains("2 questions"));
	}

	@Test
	public void emptyListTextFollowsTheLoginState() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		// Empties the session table, so the list shows its empty view instead of rows.
		TableUtils.clearTable(db.getConnectionSource(), Quiz.class);
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		TextView empty = activity.findViewById(android.R.id.empty);
		assertEquals(activity.getString(R.string.empty_session_list_not_connected), empty.getText().toString());
		// While logged out, a tap on the empty text starts LoginActivity.
		empty.performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// A non-empty token makes user 7 count as logged in, as the current-user test below shows.
		AppRun.logIn(7, "token", null, null);
		Robolectric.buildActivity(SessionListActivity.class).setup();
		// Only a freshly built activity is checked for the connected text; the logged-out one
		// above is not revisited.
		activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		empty = activity.findViewById(android.R.id.empty);
		assertEquals(activity.getString(R.string.empty_session_list_connected), empty.getText().toString());
	}

	@Test
	public void firstStartInstallsTheDemoBundleOnce() throws Exception {
		// Set before the activity is built, so its setup already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		AppRun.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("demoBundleInstalled", false));
		// Both waits matter: the preference marks the install as done, and the fragment's removal
		// marks the end of its work on screen.
		AppRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag("install_demo_fragment") == null);

		QuestionBundle demo = QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
		File zip = demo.getImagesFileOnDisk();
		// The archive lands under the bundles folder as 230166/230166, with the byte length of the
		// packaged asset 230166.zip.
		assertEquals(new File(QuestionBundle.getBundlesFolder(), "230166/230166"), zip);
		assertEquals(activity.getAssets().openFd("230166.zip").getLength(), zip.length());
		assertTrue(demo.isDownloaded());
		assertTrue(demo.checkIfImagesAreUpToDate());

		SessionListActivity again = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		// With the preference already true, a second start adds no install fragment.
		assertNull(again.getFragmentManager().findFragmentByTag("install_demo_fragment"));
	}

	@Test
	public void bundleIsDownloadedOnlyWithBothVersionsAndItsFolder() throws Exception {
		QuestionBundle demo = QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
		// Trace for this seeded bundle: false at start, still false with images version 1 while
		// its folder is missing, true once the folder exists, false again without a pack version;
		// so all three are required, and its pack version is set at start.
		assertFalse(demo.isDownloaded());
		demo.setLocalImagesVersion(1);
		assertFalse(demo.isDownloaded());
		demo.getFolder().mkdirs();
		assertTrue(demo.isDownloaded());
		demo.setLocalPackVersion(null);
		assertFalse(demo.isDownloaded());
	}

	@Test
	public void currentUserIsTheLastStoredAndNeedsATokenToBeLoggedIn() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		// No user is stored at start.
		assertNull(User.currentUser(db.getUserDao()));
		assertFalse(User.isLoggedIn(db));
		AppRun.logIn(1, "a", null, null);
		// Stored last with an empty token: it becomes the current user, and it is not logged in
		// even though user 1 had a token.
		AppRun.logIn(2, "", null, null);
		assertEquals(Integer.valueOf(2), User.currentUser(db.getUserDao()).getId());
		assertFalse(User.isLoggedIn(db));
	}

	@Test
	public void storedVersionBelowOneWipesTheDatabaseAtStart() throws Exception {
		Quiz extra = new Quiz();
		// Adds a second session beside the demo one.
		QEVLARApplication.getDatabase().getQuizDao().create(extra);
		QEVLARApplication.getDatabase().close();
		// A restart that leaves the stored version alone keeps both sessions.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(2, QEVLARApplication.getDatabase().getQuizDao().countOf());

		// commit writes synchronously, so the next onCreate reads the 0 stored here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("VERSION", 0).commit();
		QEVLARApplication.getDatabase().close();
		RuntimeEnvironment.getApplication().onCreate();
		// Version 0 is below 1: the extra session is gone, one session remains, and the stored
		// version is raised to 1.
		assertEquals(1, QEVLARApplication.getDatabase().getQuizDao().countOf());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("VERSION", 0));
	}
}
