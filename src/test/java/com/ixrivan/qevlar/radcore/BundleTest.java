/*
 * Robolectric tests of the question bundle screen, run against a QuizServer with user 101 logged
 * in. They check that the list loads three packs and that access follows an expiry the server
 * grants. They check that the automatic pack-list refresh is limited through shared-preference
 * timestamps, and that a tap downloads questions with page retries before media and images. The
 * last test checks that a long press deletes a bundle's rows and folder. The helpers find a
 * bundle's row by its adapter item id, which is the bundle id, and build a fresh row view on each
 * call.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuestionBundleTableActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Media;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class BundleTest {

	/**
	 * Server id of the chest pack used by every test. 230166 is the demo pack seeded on first
	 * start.
	 */
	private static final int CHEST = 230200;

	private QuizServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server and a stored login before any screen is built, so requests
		// carry that user's token.
		server = AppRun.startServer();
		AppRun.logIn(server, 101, "doctor", "radiology");
		// Downloading and deleting bundle folders need external storage to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The bundle screen as the session list's menu opens it, once its list came from the server. */
	private ActivityController<QuestionBundleTableActivity> openBundles() throws Exception {
		// The bundle screen is opened through the session list's menu, so it receives the same
		// intent the app itself starts.
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.question_bundles);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<QuestionBundleTableActivity> controller =
				Robolectric.buildActivity(QuestionBundleTableActivity.class, intent).setup();
		ListView rows = controller.get().getListView();
		// A count of three means the server list has been fetched and shown; every helper below
		// assumes this wait has completed.
		AppRun.waitFor(() -> rows.getAdapter().getCount() == 3);
		return controller;
	}

	/**
	 * Linear search over item ids. It throws instead of returning -1, so a missing bundle fails
	 * the test with its id in the message.
	 */
	private static int position(QuestionBundleTableActivity activity, int bundleId) {
		ListView rows = activity.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItemId(i) == bundleId) {
				return i;
			}
		}
		throw new AssertionError("no row for " + bundleId);
	}

	private static View row(QuestionBundleTableActivity activity, int bundleId) {
		ListView rows = activity.getListView();
		// A new row view is built from the adapter on each call, so the texts read from it reflect
		// the current data rather than rows already drawn.
		return rows.getAdapter().getView(position(activity, bundleId), null, rows);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static QuestionBundle bundle(int id) throws Exception {
		return QEVLARApplication.getDatabase().getBundleDao().queryForId(id);
	}

	private static void tap(QuestionBundleTableActivity activity, int bundleId) {
		ListView rows = activity.getListView();
		// The bundle id is passed as the row id, as a real click on that row would pass it.
		rows.performItemClick(row(activity, bundleId), position(activity, bundleId), bundleId);
	}

	@Test
	public void listShowsTheServerPacksAndOnlyAGrantedOneIsUsable() throws Exception {
		QuestionBundleTableActivity activity = openBundles().get();
		View chest = row(activity, CHEST);
		assertEquals("Chest imaging", text(chest, R.id.bundleName));
		// The expected size label for the chest pack as listed by the server is "1 KB", and its
		// state offers a download.
		assertEquals("1 KB", text(chest, R.id.bundleSize));
		assertEquals(activity.getString(R.string.bundle_download), text(chest, R.id.bundleState));
		// The chest icon is fetched in the background from files/230200/icon.png. The demo row
		// still shows the launcher icon resource.
		AppRun.waitFor(() -> server.calls("files/" + CHEST + "/icon.png") > 0);
		View demo = row(activity, 230166);
		ImageView demoIcon = demo.findViewById(R.id.bundleIcon);
		assertEquals(R.drawable.ic_launcher, shadowOf(demoIcon.getDrawable()).getCreatedFromResId());
		// Before any grant, the chest bundle refuses content access.
		assertFalse(bundle(CHEST).canAccessContent());

		// The grant runs 30 days ahead: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The long suffix
		// keeps this product from overflowing an int.
		server.grantExpiry(CHEST, new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		Thread.sleep(1100);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The manual refresh makes the second pack-list call, and the new expiry then makes the
		// content accessible.
		AppRun.waitFor(() -> server.calls("quiz/2/getPacksList") == 2);
		AppRun.waitFor(() -> bundle(CHEST).canAccessContent());
	}

	@Test
	public void automaticRefreshHappensAtMostHourly() throws Exception {
		ActivityController<QuestionBundleTableActivity> controller = openBundles();
		// The END timestamp is written once the first fetch completes. Waiting for it means the
		// check on resume sees a fetch that has just happened.
		AppRun.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(controller.get())
				.getLong(QuestionBundleTableActivity.SHARED_PREF_LAST_GET_PACK_LIST_END, 0) > 0);
		// Pausing and resuming runs the automatic check. Less than an hour after the fetch it must
		// not ask the server again, so the count stays at one.
		controller.pause().resume();
		AppRun.waitFor(() -> true);
		assertEquals(1, server.calls("quiz/2/getPacksList"));

		// Two hours is 2 × 3600 × 1000 = 7,200,000 ms. Moving both START and END back by that much
		// puts the last fetch past the one-hour limit, so the next resume fetches again.
		long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putLong(QuestionBundleTableActivity.SHARED_PREF_LAST_GET_PACK_LIST_START, twoHoursAgo)
				.putLong(QuestionBundleTableActivity.SHARED_PREF_LAST_GET_PACK_LIST_END, twoHoursAgo).commit();
		controller.pause().resume();
		AppRun.waitFor(() -> server.calls("quiz/2/getPacksList") == 2);
	}

	@Test
	public void tapDownloadsQuestionsThenMediaAndImagesOpenFromTheZip() throws Exception {
		QuestionBundleTableActivity activity = openBundles().get();
		// The next three page requests fail, then one succeeds. That gives the four getPackContent
		// calls checked below, showing a page survives three failed attempts.
		server.failNextPages(3);
		tap(activity, CHEST);
		AppRun.waitFor(() -> bundle(CHEST).isDownloaded());
		// The test also waits for the download fragment to be removed, so the task has finished
		// before files and rows are checked.
		AppRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag(QuestionBundleTableActivity.DOWNLOAD_QUESTIONS_FRAGMENT_TAG) == null);

		assertEquals(4, server.calls("quiz/2/getPackContent"));
		QuestionBundle chest = bundle(CHEST);
		assertEquals(6, chest.getQuestions().size());
		assertTrue(chest.checkIfPackIsUpToDate() && chest.checkIfImagesAreUpToDate());
		// Question 600002 of the chest pack carries a picture series first and a video second.
		Question withMedia = QEVLARApplication.getDatabase().getQuestionDao().queryForId(600002);
		Media series = withMedia.getMedia().get(0);
		assertTrue(series.isSeriesMultiplePicture());
		// Index 1 is the second picture. A non-null image shows that the images zip was fetched
		// and contains that name.
		assertNotNull(withMedia.imageAtIndex(series, 1));
		Media video = withMedia.getMedia().get(1);
		// The video and its thumbnail are separate files in the bundle folder.
		assertTrue(withMedia.getVideoFromMedia(video).exists());
		assertTrue(withMedia.getVideoThumbFromMedia(video).exists());
		assertEquals(activity.getString(R.string.bundle_downloaded), text(row(activity, CHEST), R.id.bundleState));

		// a later list refresh keeps what was downloaded
		Thread.sleep(1100);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppRun.waitFor(() -> server.calls("quiz/2/getPacksList") == 2);
		// Remaining looper work is drained so the refreshed list has been stored before the bundle
		// is read again.
		AppRun.waitFor(() -> true);
		assertTrue(bundle(CHEST).isDownloaded());
	}

	@Test
	public void aPageFailingFourTimesShowsTheError() throws Exception {
		QuestionBundleTableActivity activity = openBundles().get();
		// Four failures on one page exceed what the download tolerates. It stops and the progress
		// dialog's message becomes the error text naming the pack.
		server.failNextPages(4);
		tap(activity, CHEST);
		String error = activity.getString(R.string.msg_bundle_download_error, "Chest imaging");
		// String.valueOf turns a null message into "null", so the comparison never throws while
		// the dialog has no message.
		AppRun.waitFor(() -> error.equals(String.valueOf(
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
		assertFalse(bundle(CHEST).isDownloaded());
	}

	@Test
	public void longPressDeletesADownloadedBundle() throws Exception {
		QuestionBundleTableActivity activity = openBundles().get();
		tap(activity, CHEST);
		AppRun.waitFor(() -> bundle(CHEST).isDownloaded());
		AppRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag(QuestionBundleTableActivity.DOWNLOAD_QUESTIONS_FRAGMENT_TAG) == null);
		// The folder is captured before the delete so its removal can be checked afterwards.
		File folder = bundle(CHEST).getFolder();

		ListView rows = activity.getListView();
		// The long-click listener is called directly; this starts the action mode that holds the
		// delete item.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(activity, CHEST), position(activity, CHEST), CHEST);
		// The action mode is kept only in the private actionBarMode field, so the test reads it by
		// reflection. Renaming that field breaks this test.
		Field modeField = QuestionBundleTableActivity.class.getDeclaredField("actionBarMode");
		modeField.setAccessible(true);
		ActionMode mode = (ActionMode) modeField.get(activity);
		// performIdentifierAction runs the delete as if the menu item had been chosen.
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		AppRun.waitFor(() -> !bundle(CHEST).isDownloaded() && !folder.exists());
		AppRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag("DELETE_BUNDLE_PROGRESS_FRAGMENT_TAG") == null);

		DatabaseGateway db = QEVLARApplication.getDatabase();
		// The delete removes the pack's questions and, for questions 600001 and 600002, their
		// propositions, media links and tag links, as well as group 7101.
		assertEquals(0, db.getQuestionDao().queryBuilder().where().eq("bundle_id", CHEST).countOf());
		assertEquals(0, db.getPropostionDao().queryBuilder().where().in("question_id", 600001, 600002).countOf());
		assertEquals(0, db.getQuestionMediaDao().queryBuilder().where().in("question_id", 600001, 600002).countOf());
		assertEquals(0, db.getTagQuestionDao().queryBuilder().where().in("question_id", 600001, 600002).countOf());
		assertEquals(0, db.getGroupDao().queryBuilder().where().eq("_id", 7101).countOf());
		// Once deleted, the row offers a download again.
		assertEquals(activity.getString(R.string.bundle_download), text(row(activity, CHEST), R.id.bundleState));
	}
}
