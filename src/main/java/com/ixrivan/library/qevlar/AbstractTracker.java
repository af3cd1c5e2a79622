/*
 * Defines the analytics contract: string constants for event categories and actions, plus abstract
 * hooks for activity start and stop, exceptions, generic events and quiz events such as session
 * creation, question display, session finish and downloads. GoogleAnalyticsTracker implements it.
 * AbstractQuizConfig.getTracker hands out one shared instance and calls initTracker on it right
 * after creating it.
 */
package com.ixrivan.library.qevlar;

import android.app.Activity;
import android.content.Context;

public abstract class AbstractTracker {

	/**
	 * Category names passed as the first argument of reportEvent; they group the actions below.
	 */
	public static final String CATEGORY_BUNDLE  = "Bundle";
	public static final String CATEGORY_SESSION = "Session";
	public static final String CATEGORY_FINISH  = "Finish";
	public static final String CATEGORY_USER    = "User";
	public static final String CATEGORY_SYNC    = "Synchronization";

	/**
	 * Action names paired with a category in reportEvent; the implementation picks between some
	 * pairs by a flag, for example TimedOut versus ClickFinish.
	 */
	public static final String ACTION_BUNDLE_LIST		= "List";
	public static final String ACTION_SESSION_LIST		= "SessionList";
	public static final String ACTION_SESSION			= "Session";
	public static final String ACTION_CREATE			= "Create";
	public static final String ACTION_DISPLAY_SESSION	= "DisplaySession";
	public static final String ACTION_DISPLAY_QUESTION	= "DisplayQuestion";
	public static final String ACTION_REVIEW_QUESTION	= "ReviewQuestion";
	public static final String ACTION_CLICK_FINISH		= "ClickFinish";
	public static final String ACTION_TIMED_OUT			= "TimedOut";
	public static final String ACTION_DOWNLOAD_QUESTIONS= "DownloadQuestions";
	public static final String ACTION_DOWNLOAD_MEDIA	= "DownloadMedia";
	public static final String ACTION_LOGIN				= "Login";
	public static final String ACTION_LOGOUT			= "Logout";

	public abstract void initTracker(Context context);
	public abstract void setUserId(String id);
	public abstract void reportActivityStart(Activity activity, String category);
	public abstract void reportActivityStop(Activity activity, String category);
	/**
	 * The implementation appends the parsed exception text to description, and sends doubt as the
	 * fatal flag of the hit.
	 */
	public abstract void reportException(Context context, Exception ex,
			String description, boolean doubt);
	public abstract void reportException(String description, boolean doubt);
	public abstract void reportEvent(String category, String action, String label, Long value);
	public abstract void reportCreateNewSession(int bundle_id, boolean showAnswer, boolean shuffle, int questionCount, int duration);
	public abstract void reportDisplaySession(Integer sessionId);
	/**
	 * timeDisplayed is sent as the event value, and review selects ReviewQuestion instead of
	 * DisplayQuestion.
	 */
	public abstract void reportDisplayQuestion(int questionId, long timeDisplayed, boolean review);
	public abstract void reportFinishSession(Integer id, boolean timedOut, Long remainingTime);
	public abstract void reportDownloadQuestions(int id, Long downloadLength);
	public abstract void reportDownloadMedia(int id, Long downloadLength);
}
