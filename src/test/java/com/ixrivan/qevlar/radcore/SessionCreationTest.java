/*
 * Tests starting a custom session from the session list under Robolectric. The list refuses
 * without a login or a usable bundle. Otherwise SessionCreationActivity opens, its tag pages
 * filter the questions, the limit follows the filtered count, and the start menu item creates a
 * Quiz and opens QuizActivity with its id. Tests that get past the list call AppRun.logIn and
 * makeDemoUsable before newQuizFromList, because both checks come first.
 */
package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuizActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionCreationActivity;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionCreationTest {

	/** What a granted, downloaded demo bundle holds (the expiry is the test's own grant). */
	private static void makeDemoUsable() throws Exception {
		DatabaseGateway db = QEVLARApplication.getDatabase();
		QuestionBundle demo = db.getBundleDao().queryForId(230166);
		// Sets the expiry one hour ahead and a local images version of 1, then saves them. Unlike
		// QuizTest.startWithDemo, it does not wait for any download.
		demo.setExpiryDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
		demo.setLocalImagesVersion(1);
		db.getBundleDao().update(demo);
		// Creates the bundle folder on disk; the mkdirs result is ignored.
		demo.getFolder().mkdirs();
	}

	private static SessionListActivity newQuizFromList() {
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		// The click either shows a toast or records an intent on the list's shadow; callers check
		// which.
		shadowOf(list).clickMenuItem(R.id.new_quiz);
		return list;
	}

	/** The check box of a tag, as its page's list makes it. */
	private static CompoundButton tagBox(View view, String name) {
		// Tag rows are built fresh from the adapter with a null convertView, and the first box
		// whose text equals the name is returned. If no row matches, the search goes on into the
		// list's children and the rest of the tree.
		if (view instanceof ListView && view.getId() == R.id.listViewTags) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				CompoundButton box = list.getAdapter().getView(i, null, list).findViewById(R.id.itemCheckBox);
				if (name.equals(box.getText().toString())) {
					return box;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CompoundButton found = tagBox(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void waitForFiltered(SessionCreationActivity activity, int count) throws Exception {
		TextView filtered = activity.findViewById(R.id.session_nb_question_filtered);
		// Formats the expected label from nb_question_filtered, then waits until the label shows
		// exactly that text.
		String expected = activity.getString(R.string.nb_question_filtered, count);
		AppRun.waitFor(() -> expected.equals(filtered.getText().toString()));
	}

	@Test
	public void newQuizNeedsALoginAndAnUsableBundle() throws Exception {
		SessionListActivity list = newQuizFromList();
		// Without a login, the list asks the user to log in.
		assertEquals(list.getString(R.string.msg_must_log_in), ShadowToast.getTextOfLatestToast());
		AppRun.logIn(101, "token", null, null);
		list = newQuizFromList();
		// Logged in but with no usable bundle, the list gives a different toast and starts
		// nothing.
		assertEquals(list.getString(R.string.no_active_bundles), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void tagsAndLimitShapeTheSessionThatStartOpens() throws Exception {
		AppRun.logIn(101, "token", null, null);
		makeDemoUsable();
		Intent intent = shadowOf(newQuizFromList()).getNextStartedActivity();
		SessionCreationActivity activity = Robolectric.buildActivity(SessionCreationActivity.class, intent).setup().get();
		// The creation screen opens with 7 tabs.
		assertEquals(7, activity.getActionBar().getTabCount());
		waitForFiltered(activity, 5);
		TextView limit = activity.findViewById(R.id.session_nb_question_limit);
		// The limit starts at the filtered count, 5.
		assertEquals(activity.getString(R.string.nb_question_limit, 5), limit.getText().toString());

		// without the Beginner tag, questions 1 and 5 go; the case keeps both its questions
		View pages = activity.findViewById(R.id.session_creation_pager);
		tagBox(pages, "Beginner").performClick();
		waitForFiltered(activity, 3);
		// Setting the limit updates its label straight away, without any filtering.
		activity.setQuestionsLimit(1);
		assertEquals(activity.getString(R.string.nb_question_limit, 1), limit.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.startCustomQuiz);
		Intent quizIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), quizIntent.getComponent().getClassName());
		// Reads the "quiz_id" extra with a default of 0, which matches no Quiz row.
		Quiz quiz = QEVLARApplication.getDatabase().getQuizDao().queryForId(quizIntent.getIntExtra("quiz_id", 0));
		assertEquals(activity.getString(R.string.custom_session_name), quiz.getName());
		// A custom session gets 90 minutes and shows the user's answers.
		assertEquals(Integer.valueOf(90), quiz.getDurationInMinutes());
		assertTrue(quiz.getShowUserAnswer());
		List<Question> questions = quiz.getQuestions();
		assertTrue(questions.size() >= 1);
		for (Question question : questions) {
			// With a limit of 1, a case can still bring both of its questions. Every question must
			// therefore be 500002 or belong to a group.
			assertTrue(question.getId() == 500002 || question.getGroup() != null);
		}
	}

	@Test
	public void startWithNothingFilteredIsRefused() throws Exception {
		AppRun.logIn(101, "token", null, null);
		makeDemoUsable();
		Intent intent = shadowOf(newQuizFromList()).getNextStartedActivity();
		SessionCreationActivity activity = Robolectric.buildActivity(SessionCreationActivity.class, intent).setup().get();
		waitForFiltered(activity, 5);
		View pages = activity.findViewById(R.id.session_creation_pager);
		// Unticking both tags leaves no question matching.
		for (String tag : new String[] {"Thorax", "MSK"}) {
			tagBox(pages, tag).performClick();
		}
		waitForFiltered(activity, 0);
		long before = QEVLARApplication.getDatabase().getQuizDao().countOf();
		shadowOf(activity).clickMenuItem(R.id.startCustomQuiz);
		assertEquals(activity.getString(R.string.no_question_filtered), ShadowToast.getTextOfLatestToast());
		// The refused start creates no Quiz row, so the count is unchanged.
		assertEquals(before, QEVLARApplication.getDatabase().getQuizDao().countOf());

		// the tags ticked again bring the limit back with the questions
		for (String tag : new String[] {"Thorax", "MSK"}) {
			tagBox(pages, tag).performClick();
		}
		waitForFiltered(activity, 5);
		TextView limit = activity.findViewById(R.id.session_nb_question_limit);
		assertEquals(activity.getString(R.string.nb_question_limit, 5), limit.getText().toString());
	}

	@Test
	public void theLimitPopupComesBackAfterTheAppWasKilled() throws Exception {
		AppRun.logIn(101, "token", null, null);
		makeDemoUsable();
		Intent intent = shadowOf(newQuizFromList()).getNextStartedActivity();
		ActivityController<SessionCreationActivity> controller = Robolectric.buildActivity(SessionCreationActivity.class, intent).setup();
		waitForFiltered(controller.get(), 5);
		controller.get().findViewById(R.id.nbQuestionsLimitButton).performClick();
		Bundle state = new Bundle();
		// Saves the state while the limit popup is open.
		controller.saveInstanceState(state);

		// a new activity from the saved state alone, as when the killed app is opened again
		SessionCreationActivity restored = Robolectric.buildActivity(SessionCreationActivity.class, intent).setup(state).get();
		// Finds the popup by the fragment tag it was restored under in the new activity.
		DialogFragment popup = (DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("POPUP_FRAGMENT_TAG");
		NumberPicker picker = popup.getDialog().findViewById(R.id.nbOfQuestionsPicker);
		assertTrue(picker.isShown());
		// The picker's maximum equals the filtered count, 5.
		assertEquals(5, picker.getMaxValue());
	}
}
