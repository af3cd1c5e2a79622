package com.ixrivan.qevlar.radcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/** The demo session opened from the list, its bundle granted by the test and installed. */
	static QuizActivity openDemo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		QuestionBundle demo = QEVLARApplication.getDatabase().getBundleDao().queryForId(230166);
		demo.setExpiryDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
		QEVLARApplication.getDatabase().getBundleDao().update(demo);
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		AppRun.waitFor(() -> QEVLARApplication.getDatabase().getBundleDao().queryForId(230166).isDownloaded());
		android.widget.ListView rows = list.getListView();
		AppRun.waitFor(() -> rows.getAdapter().getCount() == 1);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.sessionButton).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		AppRun.waitFor(() -> quiz.findViewById(R.id.quiz_root_layout).getVisibility() == View.VISIBLE);
		return quiz;
	}

	/** The first view under root of that type whose text starts with the prefix. */
	static <T extends View> T find(View root, Class<T> type, String prefix) {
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
		return null;
	}

	/** Waits for the page whose title starts with the prefix to be shown. */
	static View page(QuizActivity quiz, String title) throws Exception {
		AppRun.waitFor(() -> quiz.findViewById(R.id.content_scroll_view) != null
				&& quiz.findViewById(R.id.content_scroll_view).getVisibility() == View.VISIBLE
				&& find(quiz.findViewById(R.id.content_view), TextView.class, title) != null);
		return quiz.findViewById(R.id.content_view);
	}

	static void click(QuizActivity quiz, int button) throws Exception {
		AppRun.waitFor(() -> quiz.findViewById(button).isEnabled() && quiz.findViewById(button).isShown());
		quiz.findViewById(button).performClick();
		AppRun.waitFor(() -> true);
	}

	static String text(QuizActivity quiz, int id) {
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
		assertEquals("\"1\"", session.lastAnswerToQuestion(questions.get(0)).getUserInput());
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 1 of 5");
		click(quiz, R.id.quiz_next);

		page = page(quiz, "Question 2 of 5 - Multiple choice");
		find(page, CheckBox.class, "A)").performClick();
		find(page, CheckBox.class, "B)").performClick();
		find(page, CheckBox.class, "B)").performClick();
		Answer multiple = session.lastAnswerToQuestion(questions.get(1));
		assertEquals(1, multiple.getPropositions().size());
		assertEquals("{\"0\":1}", multiple.getUserInput());
		click(quiz, R.id.quiz_previous);
		page(quiz, "Question 1 of 5");
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 2 of 5");
		click(quiz, R.id.quiz_next);
		page(quiz, "Question 2 of 5");
		click(quiz, R.id.quiz_next);

		// the case: its statement, then questions whose answers are locked once given
		page(quiz, "Case");
		click(quiz, R.id.quiz_next);
		page = page(quiz, "Question 3 of 5 - Free text");
		assertFalse(quiz.findViewById(R.id.quiz_next).isEnabled());
		find(page, EditText.class, null).setText("pneumonia");
		assertEquals("pneumonia", session.lastAnswerToQuestion(questions.get(2)).getUserInput());
		click(quiz, R.id.quiz_next);
		assertEquals(quiz.getString(R.string.confirm_before_next_question), text(quiz, R.id.quiz_text_warning_before_next));
		click(quiz, R.id.quiz_confirm_next);
		page(quiz, "Question 3 of 5");
		click(quiz, R.id.quiz_next);

		page = page(quiz, "Question 4 of 5");
		find(page, RadioButton.class, "C)").performClick();
		assertEquals("\"2\"", session.lastAnswerToQuestion(questions.get(3)).getUserInput());
		assertFalse(session.canModifyAnswer(questions.get(2)));
	}
}
