/*
 * Shows the end-of-quiz screen for the quiz whose id arrives in the intent, picking one of four
 * messages from whether the configuration allows showing a score and whether the quiz ran out of
 * time. Both buttons lead to completeQuiz, directly for a logged-in user or after a confirmation
 * dialog in demo mode. completeQuiz marks an unfinished quiz as timed out or completed, reports
 * the session to the tracker and saves it, then opens either the answer review or the session list
 * and closes this screen.
 */
package com.ixrivan.library.qevlar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.User;

import java.sql.SQLException;
import java.util.Date;

public class QuizFinishedActivity extends Activity {
	public static String QUIZ_ID_EXTRA = "quiz_id";
	private Quiz quiz;
	AlertDialog alert = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_quiz_finished);
		TextView quiz_finished_msg = (TextView)findViewById(R.id.quiz_finished_msg);
		// getInt returns 0 when the extra is absent.
		Integer quiz_id = getIntent().getExtras().getInt(QUIZ_ID_EXTRA);
		QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
		
		try {
			this.quiz = dao.queryForId(quiz_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		Spanned msg;
		// The score variants format the quiz percentage into the string before the result is
		// parsed as HTML.
		if (QEVLARApplication.getQuizConfig().canDisplayScore()) {
			if (quiz.shouldTimeout()) {
				msg = Html.fromHtml(String.format(getString(R.string.finish_quiz_msg_timedout),quiz.percentage()));
			} else {
				msg = Html.fromHtml(String.format(getString(R.string.finish_quiz_msg_with_percent),quiz.percentage()));
			}
		} else {
			if (quiz.shouldTimeout()) {
				msg = Html.fromHtml(getString(R.string.finish_quiz_msg_timedout_no_score));
			} else {
				msg = Html.fromHtml(getString(R.string.finish_quiz_msg_no_score));
			}
		}
		
		
		quiz_finished_msg.setText(msg);
		
		final Button finish = (Button)findViewById(R.id.btn_finish_quiz);
		finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(User.isLoggedIn(QEVLARApplication.getDatabase())) {
					completeQuiz(false);
				} else {
					showEndDemoAlert(false);
				}	
			}
		});
		
		Button seeAnswers = (Button)findViewById(R.id.btn_finish_see_answers);
		seeAnswers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(User.isLoggedIn(QEVLARApplication.getDatabase())) {
					completeQuiz(true);
				} else {
					showEndDemoAlert(true);
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		QEVLARApplication.getTracker().reportActivityStart(this, getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		// Dismissing the dialog here keeps it from outliving the stopped activity; any error from
		// dismiss is ignored.
		if(alert != null) {
			try {
				alert.dismiss();
			} catch (Exception e) {}
		}
		super.onStop();
		QEVLARApplication.getTracker().reportActivityStop(this, getClass().getSimpleName());
	}
	
	public void showEndDemoAlert(boolean displayAnswers) {
		// Copied into a final local so the anonymous dialog listener can read it.
		final boolean finalDisplayAnswers = displayAnswers;
		alert = new AlertDialog.Builder(this).create();
		alert.setMessage(getText(R.string.confirm_end_demo));
		alert.setTitle(getText(R.string.end_of_demo));
		// Cancel only closes the dialog and leaves the quiz untouched.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.finish), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				completeQuiz(finalDisplayAnswers);
			}
		});
		alert.show();
	}
	public void completeQuiz(boolean displayAnswers) {
		// An already finished quiz is not updated or reported again; only the navigation below
		// happens.
		if (!quiz.isFinished()) {
			// A timed-out session is reported with no remaining time; an unlimited one also passes
			// null, and a timed one passes timeRemaining().
			if (quiz.shouldTimeout()) {
				quiz.timedOut();
				QEVLARApplication.getTracker().reportFinishSession(quiz.getId(), true, null);
			} else {
				if (quiz.isUnlimited()) {
					QEVLARApplication.getTracker().reportFinishSession(quiz.getId(), false, null);
				} else {
					QEVLARApplication.getTracker().reportFinishSession(quiz.getId(), false, quiz.timeRemaining());
				}
				quiz.setStatus(Quiz.QUIZ_COMPLETED);
			}
			// The end date is set on both branches before the quiz is saved.
			quiz.setEndDate(new Date());
			
			QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
			
			try {
				dao.update(quiz);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		if (displayAnswers) {
			Integer quiz_id = this.quiz.getId();
			Intent review = new Intent(QuizFinishedActivity.this, QuizActivity.class);
			review.putExtra("quiz_id", quiz_id);
			// CLEAR_TOP drops any activities above an existing instance of the target, and
			// finish() below removes this screen as well.
			review.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(review);
		} else {
			Intent home = new Intent(QuizFinishedActivity.this, SessionListActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}
        finish();
	}
}
