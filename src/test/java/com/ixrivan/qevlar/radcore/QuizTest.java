/*
 * Drives QuizActivity the way a user would, under Robolectric, using either the demo session
 * opened from the session list or sessions built directly in the database. The tests cover
 * answering each question format, moving between pages, the question drawer, the timer, the finish
 * and review screens, and the media blocks. The helpers chain together: startWithDemo puts the
 * demo bundle in place, openDemo or open builds a QuizActivity and waits for its root layout, page
 * waits for a title, and find and click locate and press views. Every test goes through
 * startWithDemo first, directly or through openDemo. The helpers are package-visible statics, and
 * ScoreTest reuses question.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;
import com.ixrivan.library.qevlar.QuizFinishedActivity;
import com.ixrivan.library.qevlar.views.CaseImageView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.Duration;
import java.util.ArrayList;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuizActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.QuestionMedia;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/** The demo session opened from the list, its bundle granted by the test and installed. */
	static SessionListActivity startWithDemo() throws Exception {
		// Marks external storage as mounted in the Robolectric environment before anything reads
		// bundle files from disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		QuestionBundle demo = QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
		// Sets the expiry one hour ahead (3600 × 1000 ms) and saves it. This must happen before
		// the list activity is built below, so that the list sees the grant.
		demo.setExpiryDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
		QEVLARApplication.getDatabase().getBundleDao().update(demo);
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		// Queries the bundle again on each check. The local demo object is never refreshed, so
		// only a fresh read can see the downloaded flag change.
		AppRun.waitFor(() -> QEVLARApplication.getDatabase().getBundleDao().queryForId(230166).isDownloaded());
		return list;
	}

	static QuizActivity openDemo() throws Exception {
		SessionListActivity list = startWithDemo();
		android.widget.ListView rows = list.getListView();
		// The list must show exactly one row before row 0 is used.
		AppRun.waitFor(() -> rows.getAdapter().getCount() == 1);
		// getView with a null convertView builds a fresh view for row 0. Clicking its session
		// button records an intent on the list's shadow; it does not start anything.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.sessionButton).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Robolectric starts no activity by itself, so the recorded intent is handed to a new
		// QuizActivity controller.
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		AppRun.waitFor(() -> quiz.findViewById(R.id.quiz_root_layout).getVisibility() == View.VISIBLE);
		return quiz;
	}

	/** The first view under root of that type whose text starts with the prefix. */
	static <T extends View> T find(View root, Class<T> type, String prefix) {
		// Searches depth-first, checking the root before its children, so the first match in tree
		// order wins. A null prefix accepts any view of the type. A non-null prefix casts to
		// TextView, so the type must be TextView or a subclass (RadioButton, CheckBox and EditText
		// are used here); any other type throws ClassCastException.
		if (type.isInstance(root) && (prefix == null
				|| ((TextView) root).getText().toString().startsWith(prefix))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, prefix);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when nothing matches. Callers that chain performClick on the result would then
		// throw NullPointerException.
		return null;
	}

	/** Waits for the page whose title starts with the prefix to be shown. */
	static View page(QuizActivity quiz, String title) throws Exception {
		// The page counts as shown only when the scroll view exists, is visible, and the content
		// view holds a TextView whose text starts with the title. Because this is a prefix match,
		// "Question 1 of 5" also matches the page titled "Question 1 of 5 - Single answer".
		AppRun.waitFor(() -> quiz.findViewById(R.id.content_scroll_view) != null
				&& quiz.findViewById(R.id.content_scroll_view).getVisibility() == View.VISIBLE
				&& find(quiz.findViewById(R.id.content_view), TextView.class, title) != null);
		// Returns the same content view that was searched, so callers can find the page's inputs
		// in it.
		return quiz.findViewById(R.id.content_view);
	}

	static void click(QuizActivity quiz, int button) throws Exception {
		// isShown is true only when the button and all its ancestors are visible. A button that is
		// enabled but hidden is therefore not clicked yet.
		AppRun.waitFor(() -> quiz.findViewById(button).isEnabled() && quiz.findViewById(button).isShown());
		quiz.findViewById(button).performClick();
		// Called with a condition that already holds. It only gives AppRun.waitFor its turn after
		// the click before the next step runs.
		AppRun.waitFor(() -> true);
	}

	static String text(Activity quiz, int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// view is absent.
		return ((TextView) quiz.findViewById(id)).getText().toString();
	}

	@Test
	public void takeTheDemoQuizAnsweringEachFormat() throws Exception {
		QuizActivity quiz = openDemo();
		Quiz session = quiz.getQuiz();
		List<Question> questions = session.getQuestions();
		assertEquals("Demo session", quiz.getActionBar().getTitle());

		View page = page(quiz, "Question 1 of 5 - Single answer");
		assertEquals("1 / 5", text(quiz, R.id.quiz_bottom_text));
		find(page, RadioButton.class, "B)").performClick();
		// User input is the zero-based index of the chosen answer as a JSON string: B) is index 1,
		// so it is stored as "\"1\"".
		assertEquals("\"1\"", session.lastAnswerToQuestion(questions.get(0)).getUserInput());
		// The first Next keeps the page on question 1 (its title still matches); only the second
		// Next moves to question 2.
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 1 of 5");
		click(quiz, R.id.quiz_next);

		page = page(quiz, "Question 2 of 5 - Multiple choice");
		find(page, CheckBox.class, "A)").performClick();
		// B) is clicked twice, so it ends unchecked. Only A) remains, which gives one proposition
		// and the input {"0":1}, keyed by A's index 0.
		find(page, CheckBox.class, "B)").performClick();
		find(page, CheckBox.class, "B)").performClick();
		Answer multiple = session.lastAnswerToQuestion(questions.get(1));
		assertEquals(1, multiple.getPropositions().size());
		assertEquals("{\"0\":1}", multiple.getUserInput());
		click(quiz, R.id.quiz_previous);
		page(quiz, "Question 1 of 5");
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 2 of 5");
		// As on question 1, two Next clicks are needed to leave question 2.
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 2 of 5");
		click(quiz, R.id.quiz_next);

		// the case: its statement, then questions whose answers are locked once given
		page(quiz, "Case");
		click(quiz, R.id.quiz_next);
		page = page(quiz, "Question 3 of 5 - Free text");
		// Next stays disabled while the free-text answer is empty.
		assertFalse(quiz.findViewById(R.id.quiz_next).isEnabled());
		// A null prefix takes the first EditText on the page. Setting its text alone updates the
		// session's answer, with no button pressed.
		find(page, EditText.class, null).setText("pneumonia");
		assertEquals("pneumonia", session.lastAnswerToQuestion(questions.get(2)).getUserInput());
		// Next does not leave the page yet. It shows the confirm-before-next warning, and only
		// quiz_confirm_next goes on, after which one more Next reaches question 4.
		click(quiz, R.id.quiz_next);
		assertEquals(quiz.getString(R.string.confirm_before_next_question), text(quiz, R.id.quiz_text_warning_before_next));
		click(quiz, R.id.quiz_confirm_next);
		page(quiz, "Question 3 of 5");
		click(quiz, R.id.quiz_next);

		page = page(quiz, "Question 4 of 5");
		find(page, RadioButton.class, "C)").performClick();
		assertEquals("\"2\"", session.lastAnswerToQuestion(questions.get(3)).getUserInput());
		// Once the page has moved past question 3, its answer can no longer be modified.
		assertFalse(session.canModifyAnswer(questions.get(2)));
	}

	/** Lets animations run: the looper's clock moves on and the screen is drawn. */
	static void animate(Activity activity) {
		// Drawing the decor view onto an off-screen 320 × 470 canvas runs a draw pass at each
		// step. 20 steps of 50 ms advance the main looper by one second in total.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** The item view of the drawer whose text starts with the prefix. */
	static View drawerItem(QuizActivity quiz, String name) {
		// Returns the parent of the matching label, which is the row that handles the click.
		// Throws NullPointerException if no label matches.
		return (View) find(quiz.findViewById(R.id.drawer_content), TextView.class, name).getParent();
	}

	@Test
	public void drawerListsTheQuestionsAndJumps() throws Exception {
		QuizActivity quiz = openDemo();
		page(quiz, "Question 1 of 5");
		shadowOf(quiz).clickMenuItem(R.id.open_quiz_drawer);
		// Lets the drawer's opening animation run before its content is read.
		animate(quiz);
		ViewGroup drawer = quiz.findViewById(R.id.drawer_content);
		// Five questions give four entries. The demo's case questions (3 and 4 in the first test)
		// share one "Case" entry beside questions 1, 2 and 5.
		AppRun.waitFor(() -> drawer.getChildCount() == 4);
		assertNotNull(find(drawer, TextView.class, "Case"));
		// Jumps straight to the last question, skipping every page in between.
		drawerItem(quiz, "Question 5").performClick();
		page(quiz, "Question 5 of 5");
		assertEquals("5 / 5", text(quiz, R.id.quiz_bottom_text));
	}

	/** A session of the given questions, as SessionCreationActivity makes one. */
	static Quiz session(String name, int minutes, boolean showUserAnswer, int... questionIds) throws Exception {
		Quiz session = new Quiz();
		// The Quiz row is created first so the session has an id. The update below saves the
		// fields set afterwards.
		QEVLARApplication.getDatabase().getQuizDao().create(session);
		List<Question> questions = new ArrayList<>();
		for (int id : questionIds) {
			questions.add(QEVLARApplication.getDatabase().getQuestionDao().queryForId(id));
		}
		session.setQuestions(questions);
		session.setName(name);
		session.setShowUserAnswer(showUserAnswer);
		session.setShowSolution(true);
		session.setDurationInMinutes(minutes);
		QEVLARApplication.getDatabase().getQuizDao().update(session);
		return session;
	}

	static QuizActivity open(Quiz session) throws Exception {
		// Passes the session id under "quiz_id", the same extra SessionCreationTest reads from the
		// intent that the start button produces.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("quiz_id", session.getId());
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		AppRun.waitFor(() -> quiz.findViewById(R.id.quiz_root_layout).getVisibility() == View.VISIBLE);
		return quiz;
	}

	@Test
	public void timerShowsInTheActionBarAndTimeOutLeadsToTheFinishScreen() throws Exception {
		// Its return value is unused; the call only puts the demo bundle in place.
		startWithDemo();
		QuizActivity quiz = open(session("Timed", 1, false, 500001, 500005));
		page(quiz, "Question 1 of 2");
		// After 5 s of main-looper time in a one-minute session, the subtitle is expected in
		// 00:00:SS form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(String.valueOf(quiz.getActionBar().getSubtitle()).matches("00:00:[0-5][0-9]"));
		// 65 s have now passed in total, beyond the 60 s allowed. The next click then leads to the
		// finish screen, which starts with "Time is up." and finishes the quiz activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		click(quiz, R.id.quiz_next);
		Intent finished = shadowOf(quiz).getNextStartedActivity();
		assertEquals(QuizFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertTrue(quiz.isFinishing());
		QuizFinishedActivity screen = Robolectric.buildActivity(QuizFinishedActivity.class, finished).setup().get();
		assertTrue(text(screen, R.id.quiz_finished_msg).startsWith("Time is up."));
	}

	/** One question, partly right: the score counts the part, then the review shows the solution. */
	@Test
	public void finishShowsTheScoreThenTheReviewShowsSolutionsAndComments() throws Exception {
		startWithDemo();
		Quiz session = session("Single", 0, false, 500002);
		QuizActivity quiz = open(session);
		View page = page(quiz, "Question 1 of 1");
		// A) and B) together score half, which matches ScoreTest, where checking A and then B on
		// this question gives 0.5.
		find(page, CheckBox.class, "A)").performClick();
		find(page, CheckBox.class, "B)").performClick();
		click(quiz, R.id.quiz_finish);
		Intent finished = shadowOf(quiz).getNextStartedActivity();
		QuizFinishedActivity screen = Robolectric.buildActivity(QuizFinishedActivity.class, finished).setup().get();
		assertEquals("Your score: 50%", text(screen, R.id.quiz_finished_msg));

		// In the demo, seeing the answers first asks for confirmation. Only the positive button
		// starts the review and marks the session finished in the database.
		screen.findViewById(R.id.btn_finish_see_answers).performClick();
		AlertDialog endOfDemo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.confirm_end_demo), shadowOf(endOfDemo).getMessage().toString());
		endOfDemo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		Intent review = shadowOf(screen).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), review.getComponent().getClassName());
		assertTrue(QEVLARApplication.getDatabase().getQuizDao().queryForId(session.getId()).isFinished());

		// The review is a new QuizActivity built from the finish screen's intent.
		QuizActivity reviewed = Robolectric.buildActivity(QuizActivity.class, review).setup().get();
		page = page(reviewed, "Question 1 of 1");
		// In the review, B) is coloured Color.GREEN and A) can no longer be changed. The page also
		// carries an "About" text and the comment heading.
		assertEquals(Color.GREEN, find(page, CheckBox.class, "B)").getCurrentTextColor());
		assertFalse(find(page, CheckBox.class, "A)").isEnabled());
		assertNotNull(find(page, TextView.class, "About: Air bronchogram"));
		assertNotNull(find(page, TextView.class, reviewed.getString(R.string.quiz_page_content_comment)));
	}

	@Test
	public void finishWhenLoggedInReturnsToTheSessionList() throws Exception {
		startWithDemo();
		// Logging in through AppRun.logIn changes what the finish button does.
		AppRun.logIn(101, "token", null, null);
		QuizActivity quiz = open(session("Single", 0, false, 500005));
		page(quiz, "Question 1 of 1");
		click(quiz, R.id.quiz_finish);
		QuizFinishedActivity screen = Robolectric.buildActivity(QuizFinishedActivity.class,
				shadowOf(quiz).getNextStartedActivity()).setup().get();
		// Question 500005 is left unanswered, so the score is 0%.
		assertEquals("Your score: 0%", text(screen, R.id.quiz_finished_msg));
		screen.findViewById(R.id.btn_finish_quiz).performClick();
		assertEquals(SessionListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Through the demo case's statement and free-text question to its scale question's page. */
	static View toTheCaseScaleQuestion(QuizActivity quiz) throws Exception {
		// Expects a two-question session of 500003 and 500004. The free-text answer must be
		// confirmed before moving on, so the confirm click is needed here.
		page(quiz, "Case");
		click(quiz, R.id.quiz_next);
		find(page(quiz, "Question 1 of 2"), EditText.class, null).setText("pneumonia");
		click(quiz, R.id.quiz_next);
		click(quiz, R.id.quiz_confirm_next);
		return page(quiz, "Question 2 of 2");
	}

	/** The demo case on one page, as the service sends such cases: each question its own number. */
	@Test
	public void aSinglePageCaseNumbersEachOfItsQuestions() throws Exception {
		startWithDemo();
		// Group 7001 is switched to a single page and saved before the session is opened, so the
		// page reads the new setting.
		Group group = QEVLARApplication.getDatabase().getGroupDao().queryForId(7001);
		group.setSinglePage(1);
		QEVLARApplication.getDatabase().getGroupDao().update(group);
		QuizActivity quiz = open(session("Case", 0, false, 500003, 500004));
		View page = toTheCaseScaleQuestion(quiz);
		// On a single page, the scale question's page still carries the first question's title;
		// the bottom counter alone shows 2 / 2.
		assertNotNull(find(page, TextView.class, "Question 1 of 2"));
		assertEquals("2 / 2", text(quiz, R.id.quiz_bottom_text));
	}

	/** A case statement shows no media, though its first question has some. */
	@Test
	public void aCaseStatementShowsNoMedia() throws Exception {
		startWithDemo();
		// Links media 9001 to the case's first question before the session is opened.
		QEVLARApplication.getDatabase().getQuestionMediaDao().create(new QuestionMedia(
				question(500003), QEVLARApplication.getDatabase().getMediaDao().queryForId(9001)));
		QuizActivity quiz = open(session("Case", 0, false, 500003, 500004));
		page(quiz, "Case");
		assertFalse(quiz.findViewById(R.id.media_block_1).isShown());
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 1 of 2");
		assertTrue(quiz.findViewById(R.id.media_block_1).isShown());
	}

	/** The demo scale question's best answer scores in full. */
	@Test
	public void theBestScaleAnswerCountsInTheScore() throws Exception {
		startWithDemo();
		QuizActivity quiz = open(session("Case", 0, false, 500003, 500004));
		// The free text "pneumonia" and C) on the scale each score 1 in ScoreTest, so (1 + 1) / 2
		// gives 100%.
		find(toTheCaseScaleQuestion(quiz), RadioButton.class, "C)").performClick();
		click(quiz, R.id.quiz_finish);
		QuizFinishedActivity screen = Robolectric.buildActivity(QuizFinishedActivity.class,
				shadowOf(quiz).getNextStartedActivity()).setup().get();
		assertEquals("Your score: 100%", text(screen, R.id.quiz_finished_msg));
	}

	static Question question(int id) throws Exception {
		return QEVLARApplication.getDatabase().getQuestionDao().queryForId(id);
	}

	static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		// Sends one gesture sharing downTime t: down, a move to the midpoint, a move to the end,
		// then up, 10 ms apart. For example, (100, 20) to (100, 300) passes through (100, 160).
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	static void tap(View view, long delay) {
		// Down and up at (10, 10), 20 ms apart. The delay shifts both event times, so two calls
		// with 0 and 100 read as two taps in quick succession.
		long t = SystemClock.uptimeMillis() + delay;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Which of the media logos a block's icon shows. */
	static int icon(View block) {
		// A drawable loaded from the same resource shares its ConstantState, so comparing states
		// tells which logo is shown. Returns 0 when none of the three matches.
		Drawable.ConstantState shown = ((ImageView) block.findViewById(R.id.media_icon)).getDrawable().getConstantState();
		for (int logo : new int[] {R.drawable.logo_single_picture, R.drawable.logo_series, R.drawable.logo_video}) {
			if (block.getContext().getDrawable(logo).getConstantState().equals(shown)) {
				return logo;
			}
		}
		return 0;
	}

	@Test
	public void aZipThatCannotOpenGivesNoImageAndAViewWithoutImageTakesAScroll() throws Exception {
		openDemo();
		QuestionBundle demo = QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
		// The bundle's images file opens as a zip; a path with no file gives null.
		assertNotNull(QEVLARApplication.getBundleZip(demo.getImagesFileOnDisk().getAbsolutePath()));
		assertNull(QEVLARApplication.getBundleZip(new File(demo.getFolder(), "missing.zip").getAbsolutePath()));

		CaseImageView viewer = new CaseImageView(RuntimeEnvironment.getApplication());
		// A viewer that never received an image still takes a swipe without throwing, and keeps no
		// drawable.
		swipe(viewer, 100, 20, 100, 300);
		assertNull(viewer.getDrawable());
	}

	@Test
	public void mediaShowFromTheZipSwipeSwitchAndPlay() throws Exception {
		QuizActivity quiz = openDemo();
		page(quiz, "Question 1 of 5");
		View block1 = quiz.findViewById(R.id.media_block_1);
		CaseImageView viewer1 = block1.findViewById(R.id.media_image_viewer);
		assertEquals("Chest radiograph", ((TextView) block1.findViewById(R.id.media_title)).getText().toString());
		assertEquals(R.drawable.logo_single_picture, icon(block1));
		assertNotNull(((BitmapDrawable) viewer1.getDrawable()).getBitmap());

		// The same two Next clicks as in the first test lead to question 2.
		click(quiz, R.id.quiz_next);
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 2 of 5");
		assertEquals("Chest CT", ((TextView) block1.findViewById(R.id.media_title)).getText().toString());
		assertEquals("\u25CF\u25CB", ((TextView) block1.findViewById(R.id.media_identifier)).getText().toString());
		Object firstImage = ((BitmapDrawable) viewer1.getDrawable()).getBitmap();
		swipe(viewer1, 100, 20, 100, 300);
		// assertNotSame checks object identity: after the vertical swipe, a different Bitmap
		// instance is shown.
		assertNotSame(firstImage, ((BitmapDrawable) viewer1.getDrawable()).getBitmap());

		// one block, then two: the video shows in the second
		View block2 = quiz.findViewById(R.id.media_block_2);
		assertFalse(block2.isShown());
		// The menu item switches from one media block to two.
		shadowOf(quiz).clickMenuItem(R.id.switch_media_blocks);
		assertTrue(block2.isShown());
		assertEquals("Ultrasound clip", ((TextView) block2.findViewById(R.id.media_title)).getText().toString());

		// swipe the first block on to the video, and play it
		swipe(viewer1, 300, 100, 20, 100);
		assertEquals("Ultrasound clip", ((TextView) block1.findViewById(R.id.media_title)).getText().toString());
		assertEquals(R.drawable.logo_video, icon(block1));
		tap(block1.findViewById(R.id.media_video_thumb), 0);
		// Gives the main looper time after the tap so that the video container can be filled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ViewGroup video = block1.findViewById(R.id.media_video_container);
		assertTrue(video.isShown());
		assertTrue(video.getChildAt(0) instanceof VideoView);

		// double tap: media full screen
		View pageContainer = quiz.findViewById(R.id.quiz_page_container);
		// Two taps 100 ms apart on the viewer make a double tap, which hides the page container.
		tap(viewer1, 0);
		tap(viewer1, 100);
		AppRun.waitFor(() -> true);
		assertEquals(View.GONE, pageContainer.getVisibility());
	}
}
