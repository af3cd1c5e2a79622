/*
 * Robolectric tests of opening a session from SessionListActivity using only the seeded demo data;
 * no QuizServer is started. The session button checks the bundle's expiry, then whether it is
 * downloaded, then whether it is up to date, and only then starts QuizActivity. A quiz without
 * questions is refused, and a quiz with a password asks for it first. The account item logs out
 * after a confirm, wiping the tables and bundle folders unless external storage is missing.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuizActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OpenSessionTest {

	/**
	 * Waits for rows, taps the first row's button, then drains the looper so any toast, dialog or
	 * started activity is ready to check.
	 */
	private static void tapSession(SessionListActivity activity) throws Exception {
		ListView list = activity.getListView();
		AppRun.waitFor(() -> list.getAdapter().getCount() > 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.sessionButton).performClick();
		AppRun.waitFor(() -> true);
	}

	/**
	 * The demo bundle seeded on first start.
	 */
	private static QuestionBundle demoBundle() throws Exception {
		return QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
	}

	/** A row's session button refuses in the code's order, then opens QuizActivity. */
	@Test
	public void sessionOpensOnlyOnceEveryCheckPasses() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		QuestionBundle demo = demoBundle();

		tapSession(activity);
		// As seeded, the demo bundle fails the expiry check first.
		assertEquals("Your subscription to Demo bundle has expired", ShadowToast.getTextOfLatestToast());

		// One hour ahead is 3600 × 1000 = 3,600,000 ms. Each change is written with update,
		// because the screen reads the bundle from the database.
		demo.setExpiryDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
		db.getBundleDao().update(demo);
		tapSession(activity);
		assertEquals("The bundle Demo bundle is not downloaded", ShadowToast.getTextOfLatestToast());

		// With an images version, a pack version of 0 and the folder present, the bundle counts as
		// downloaded but not up to date.
		demo.setLocalImagesVersion(1);
		demo.setLocalPackVersion(0);
		db.getBundleDao().update(demo);
		demo.getFolder().mkdirs();
		tapSession(activity);
		assertEquals("The bundle Demo bundle is not up to date", ShadowToast.getTextOfLatestToast());

		// Pack version 1 passes the last check, and the session starts QuizActivity with the extra
		// "quiz_id" set to 1.
		demo.setLocalPackVersion(1);
		db.getBundleDao().update(demo);
		tapSession(activity);
		Intent quiz = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
		assertEquals(1, quiz.getIntExtra("quiz_id", 0));
	}

	@Test
	public void sessionWithoutQuestionsIsNotSynchronized() throws Exception {
		// The test expects this new quiz, which has no questions, in the first row.
		QEVLARApplication.getDatabase().getQuizDao().create(new Quiz());
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		tapSession(activity);
		assertEquals(activity.getString(R.string.quiz_not_synchronized), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordDialogRefusesAWrongPasswordAndSavesTheRightOne() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		QuestionBundle demo = demoBundle();
		// Only the expiry, the images version and the folder are set here; the pack version stays
		// as seeded.
		demo.setExpiryDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
		demo.setLocalImagesVersion(1);
		db.getBundleDao().update(demo);
		demo.getFolder().mkdirs();
		// Quiz 1 is the seeded demo session.
		Quiz session = db.getQuizDao().queryForId(1);
		session.setPassword("5eb65d433a752f20d1da4eb86c784c8a"); // md5 of "secret", as the server sends it
		db.getQuizDao().update(session);
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();

		tapSession(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.quiz_input_password)).setText("wrong");
		// The positive button checks the typed password against the quiz's stored one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(activity.getString(R.string.quiz_incorrect_password), ShadowToast.getTextOfLatestToast());
		// After a wrong password, no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		tapSession(activity);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.quiz_input_password)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		// The accepted plain password is saved on the quiz as its verified password.
		assertEquals("secret", db.getQuizDao().queryForId(1).getVerifiedPassword());
		assertEquals(QuizActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logging out after the confirm clears the tables and the bundle folders. */
	@Test
	public void logoutClearsEverythingAndRefreshesTheList() throws Exception {
		// Mounted storage lets logout delete the bundle folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DatabaseGateway db = QEVLARApplication.getDatabase();
		// A stored user row, even without a login name or password, makes the account item offer
		// logout instead of login.
		AppRun.logIn(101, "token", null, null);
		File folder = demoBundle().getFolder();
		folder.mkdirs();
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		ListView list = activity.getListView();
		// The single row is the seeded demo session.
		AppRun.waitFor(() -> list.getAdapter().getCount() == 1);

		shadowOf(activity).clickMenuItem(R.id.account);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_logout_warning), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty list means logout has finished and the list has been reloaded.
		AppRun.waitFor(() -> list.getAdapter().getCount() == 0);

		// Every table is emptied, the seeded data included.
		assertEquals(0, db.getQuizDao().countOf());
		assertEquals(0, db.getUserDao().countOf());
		assertEquals(0, db.getQuestionDao().countOf());
		assertEquals(0, db.getPropostionDao().countOf());
		assertEquals(0, db.getMediaDao().countOf());
		assertEquals(0, db.getQuizQuestionDao().countOf());
		assertEquals(0, db.getTagQuestionDao().countOf());
		assertEquals(0, db.getBundleDao().countOf());
		assertFalse(folder.exists());
		// The empty view now shows the not-connected text.
		assertEquals(activity.getString(R.string.empty_session_list_not_connected),
				((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
	}

	/** Without external storage, log out says so, closes its dialog and keeps everything. */
	@Test
	public void logoutWithoutStorageKeepsEverything() throws Exception {
		// With storage unmounted, logout stops after the confirm.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DatabaseGateway db = QEVLARApplication.getDatabase();
		AppRun.logIn(101, "token", null, null);
		SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.account);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The "logging_out_fragment" being removed marks the end of the logout attempt.
		AppRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag("logging_out_fragment") == null);
		assertEquals(activity.getString(R.string.missing_external_storage), ShadowToast.getTextOfLatestToast());
		// The session and the user are still stored, so nothing was deleted.
		assertEquals(1, db.getQuizDao().countOf());
		assertEquals(1, db.getUserDao().countOf());
	}
}
