/*
 * Sends the app's analytics to Google Analytics. One Tracker is built from the default_tracker XML
 * config, and it sends screen views tagged with the current user id, exception hits, and quiz
 * events whose label is a brace-delimited key:value string. initTracker must run before any
 * report, because every report method uses mTracker. initTracker also installs an
 * ExceptionReporter as the default uncaught-exception handler. Session and question events add an
 * online or offline status read from ConnectivityManager at the moment of the call.
 */
package com.ixrivan.library.qevlar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.ixrivan.library.qevlar.entities.User;

import java.util.ArrayList;
import java.util.Collection;

public class GoogleAnalyticsTracker extends AbstractTracker {

	/**
	 * Built once, on the first getErrorParser call, and shared by all instances. It holds the
	 * single package prefix that StandardExceptionParser uses to pick the relevant stack frame.
	 */
	protected static Collection<String> PACKAGES = null;

	protected Tracker mTracker = null;

	@Override
	public void initTracker(Context context) {
		// Repeat calls do nothing, so the default handler is wrapped only once.
		if(mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			mTracker = analytics.newTracker(R.xml.default_tracker);

			initErrorReporter(context);
		}
	}

	protected void initErrorReporter(Context context) {
		// The reporter keeps the previous default handler and passes crashes on to it after
		// recording them.
		ExceptionReporter reporter = new ExceptionReporter(mTracker,
				Thread.getDefaultUncaughtExceptionHandler(), context);

		ExceptionParser parser = getErrorParser(context);
		reporter.setExceptionParser(parser);
		Thread.setDefaultUncaughtExceptionHandler(reporter);
	}

	protected ExceptionParser getErrorParser(Context context) {
		if(PACKAGES == null) {
			PACKAGES = new ArrayList<String>();
			PACKAGES.add("com.ixrivan");
		}
		return new StandardExceptionParser(context, PACKAGES);
	}

	@Override
	public void setUserId(String userId) {
		// "&uid" is the analytics user-id field; setting it on the tracker tags every later hit.
		mTracker.set("&uid", userId);
	}

	@Override
	public void reportActivityStart(Activity activity, String category) {
		String previousUID = mTracker.get("&uid");
		User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());
		String userID = user!=null ? user.getId().toString() : null;

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		// This starts a new session whenever the stored id and the current user's id differ.
		// Stored null and user 5 gives a new session with "5". Stored "5" and no user gives a new
		// session and clears the id to null. Stored "5" and user 5 gives no new session.
		if((previousUID == null && userID != null) || (previousUID != null && !previousUID.equals(userID))) {
			// Set the session to start .. a new session !
			builder.setNewSession();

			// And store the current UID for following displays
			setUserId(userID);
		}
		// The category, not the activity, becomes the screen name; activity is not read.
		mTracker.setScreenName(category);
		mTracker.send(builder.build());
		
	}

	@Override
	public void reportActivityStop(Activity activity, String category) {
		/* nothing to do */
	}

	@Override
	public void reportException(Context context, Exception exception,
			String description, boolean doubt) {
		// Produces text such as "Load failed : " followed by the parser's description of the
		// exception on the current thread.
		description += " : " + getErrorParser(context).getDescription(Thread.currentThread().getName(), exception);
		reportException(description, doubt);
	}

	@Override
	public void reportException(String description, boolean doubt) {
		HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(doubt);
		mTracker.send(builder.build());
	}

	@Override
	public void reportEvent(String category, String action, String label, Long value) {
		// A null label or value is left off the hit.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
		if(label != null) {
			builder.setLabel(label);
		}
		if(value != null) {
			builder.setValue(value);
		}
		
		mTracker.send(builder.build());
	}

	@Override
	public void reportCreateNewSession(int bundle_id, boolean showAnswer,
			boolean shuffle, int questionCount, int duration) {
		String status = "offline";
		ConnectivityManager manager = (ConnectivityManager) QEVLARApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
			status = "online";
		}
		// For bundle 3 with showAnswer true, shuffle false, 20 questions and duration 30 while
		// online, the label is {bundle:3,status:online,sa:true,shuffle:false,qc:20,qtl:30}.
		String label = "{bundle:" + bundle_id + ",status:" + status + ",sa:" + showAnswer + ",shuffle:" + shuffle + ",qc:" + questionCount + ",qtl:" + duration + "}";
		reportEvent(CATEGORY_SESSION, ACTION_CREATE, label, null);
		
	}

	@Override
	public void reportDisplaySession(Integer sessionId) {
		String status = "offline";
		ConnectivityManager manager = (ConnectivityManager) QEVLARApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
			status = "online";
		}
		String label = "{id:" + sessionId + ",status:" + status + "}";
		reportEvent(CATEGORY_SESSION, ACTION_DISPLAY_SESSION, label, null);
	}

	@Override
	public void reportDisplayQuestion(int questionId, long timeDisplayed,
			boolean review) {
		String status = "offline";
		ConnectivityManager manager = (ConnectivityManager) QEVLARApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
			status = "online";
		}

		String label = "{id:" + questionId + ",review:" + review + ",status:" + status + "}";
		reportEvent(CATEGORY_SESSION, review ? ACTION_REVIEW_QUESTION : ACTION_DISPLAY_QUESTION, label, timeDisplayed);
	}

	@Override
	public void reportFinishSession(Integer id, boolean timedOut, Long remainingTime) {
		String status = "offline";
		ConnectivityManager manager = (ConnectivityManager) QEVLARApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
			status = "online";
		}
		
		// The remaining part appears only when remainingTime is non-null. For example, id 7 with
		// 120 remaining while offline gives {id:7,status:offline,remaining:120}, also sent as the
		// value.
		String label = "{id:" + id + ",status:" + status + (remainingTime != null ? ",remaining:" + remainingTime : "") + "}";
		reportEvent(CATEGORY_FINISH, timedOut ? ACTION_TIMED_OUT : ACTION_CLICK_FINISH, label, remainingTime);
	}

	@Override
	public void reportDownloadQuestions(int id, Long downloadLength) {
		// Download events carry only the id in the label, with no network status, and send the
		// length as the value.
		String label = "{id:" + id + "}";
		reportEvent(CATEGORY_BUNDLE, ACTION_DOWNLOAD_QUESTIONS, label, downloadLength);
	}

	@Override
	public void reportDownloadMedia(int id, Long downloadLength) {
		String label = "{id:" + id + "}";
		reportEvent(CATEGORY_BUNDLE, ACTION_DOWNLOAD_MEDIA, label, downloadLength);
	}



}
