/*
 * Builds a custom quiz session through a paged wizard. The pages are a bundle page, one checkbox
 * page per top-level tag, a mode page and a limit page, and each page is mirrored by an action bar
 * tab. Public setters change the bundle, the tags, the limits and the options. Changing the bundle
 * or the tags restarts a background task that recomputes the filtered question IDs. The task's
 * callbacks first clear those IDs, then store the result, re-clamp the question limit and switch
 * the header between a progress bar and the counts. The start menu item loads the filtered
 * questions, picks up to the limit (expanding groups), saves a Quiz and opens QuizActivity.
 */
package com.ixrivan.library.qevlar;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.Tag;
import com.ixrivan.library.qevlar.fragments.SessionCreationBundleFragment;
import com.ixrivan.library.qevlar.fragments.SessionCreationCheckBoxListFragment;
import com.ixrivan.library.qevlar.fragments.SessionCreationConfigLimitFragment;
import com.ixrivan.library.qevlar.fragments.SessionCreationConfigModeFragment;
import com.ixrivan.library.qevlar.fragments.SessionCreationInterfaceFragment;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class SessionCreationActivity extends FragmentActivity
{
	/**
	 * Starting value for both the clamped and the requested limit when there is no saved state.
	 */
	private static final int DEFAULT_NB_QUESTION_IN_SESSION = 30;

	/**
	 * Upper bound applied in getMaxNbOfQuestions, so the limit never exceeds the smaller of the
	 * filtered count and 300.
	 */
	private static final int MAX_NB_QUESTION_IN_SESSION = 300;



	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	private ViewPager pager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private ScreenSlidePagerAdapter pagerAdapter;

	private ProgressBar sessionNbOfQuestionProgress;

	private LinearLayout sessionNbOfQuestionInfo;

	private TextView nbOfQuestionLimitText;

	private TextView nbOfQuestionFilteredText;

	/**
	 * Set in onCreate to the first accessible, downloaded bundle, or left null when there is none;
	 * a null bundle makes the filter task report failure.
	 */
	private QuestionBundle selectedBundle;

	/**
	 * Keyed by top-level tag id; onCreate fills every key with all of that tag's children. This
	 * same instance is handed to each filter task.
	 */
	private SparseArray<List<Tag>> listOfSelectedTagsByParents = new SparseArray<List<Tag>>();

	/**
	 * The clamped limit used to build the quiz; starting a session requires it to be above zero.
	 */
	private int questionsLimit = DEFAULT_NB_QUESTION_IN_SESSION;

	/** The limit last asked for, which questionsLimit follows as far as the filter allows. */
	private int requestedQuestionsLimit = DEFAULT_NB_QUESTION_IN_SESSION;

	private int hoursLimit = 1;

	private int minutesLimit = 30;

	private String customSessionName = "";

	private boolean showUserAnswer = true;

	private boolean isShuffled = true;

	/**
	 * Null before the first successful filter and while a filter is running, which keeps the start
	 * action blocked.
	 */
	private List<Integer> filteredQuestionIDs = null;

	/**
	 * The only task tracked; each restart cancels it and replaces it.
	 */
	private AsyncUpdateFilteredQuestions asyncUpdateFilteredQuestions = null;



	/**
	 * Runs the bundle's tag filter off the main thread and reports the result back through the
	 * activity's public callbacks. The activity is held weakly, so a pending task does not keep it
	 * reachable.
	 */
	private static class AsyncUpdateFilteredQuestions extends AsyncTask<Void, Void, Boolean>
	{
		private WeakReference<SessionCreationActivity> activity  = null;

		private List<Integer> futureFilteredQuestionIDs;

		private QuestionBundle selectedBundle;

		private SparseArray<List<Tag>> listOfSelectedTagsByParents;



		public AsyncUpdateFilteredQuestions(SessionCreationActivity activity, QuestionBundle selectedBundle, SparseArray<List<Tag>> listOfSelectedTagsByParents)
		{
			this.activity = new WeakReference<SessionCreationActivity>(activity);
			this.futureFilteredQuestionIDs = null;
			this.selectedBundle = selectedBundle;
			this.listOfSelectedTagsByParents = listOfSelectedTagsByParents;
		}



		@Override
		protected void onPreExecute()
		{
			// The activity may already have been collected; in that case no UI is prepared.
			if (this.activity.get() != null)
			{
				this.activity.get().prepareUpdatingFilteredQuestions();
			}
		}



		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean result;
			// No bundle, for example when none is downloaded, yields false, and the activity then
			// shows the failed state.
			if (this.selectedBundle == null || this.listOfSelectedTagsByParents == null)
			{
				result = false;
			}
			else if (this.isCancelled())
			{
				result = false;
			}
			else
			{
				// The cancellation checks before and after this query make a cancelled task return
				// false without handing its IDs back.
				this.futureFilteredQuestionIDs = this.selectedBundle.getFilteredQuestions(this.listOfSelectedTagsByParents);
				if (this.futureFilteredQuestionIDs == null)
				{
					result = false;
				}
				else
				{
					if(this.isCancelled())
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
			return result;
		}



		protected void onPostExecute(Boolean succeeded)
		{
			// Results of a task cancelled by a newer selection or by onPause are dropped here.
			if (this.activity.get() != null && !this.isCancelled())
			{
				if (succeeded)
				{
					this.activity.get().succeedUpdatingFilteredQuestions(this.futureFilteredQuestionIDs);
				} else
				{
					this.activity.get().failedUpdatingFilteredQuestions();
				}
			}
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the limits and the name survive recreation; the bundle, the tags and the filtered
		// IDs are rebuilt below and in onResume.
		if (savedInstanceState != null)
		{
			this.questionsLimit = savedInstanceState.getInt("questionsLimit");
			this.requestedQuestionsLimit = savedInstanceState.getInt("requestedQuestionsLimit");
			this.hoursLimit = savedInstanceState.getInt("hoursLimit");
			this.minutesLimit = savedInstanceState.getInt("minutesLimit");
			this.customSessionName = savedInstanceState.getString("customSessionName");
		}

		this.setContentView(R.layout.activity_session_creation);
		this.sessionNbOfQuestionProgress = (ProgressBar) this.findViewById(R.id.session_nb_question_progress);
		this.sessionNbOfQuestionInfo = (LinearLayout) this.findViewById(R.id.session_nb_question_info);
		this.nbOfQuestionLimitText = (TextView) this.findViewById(R.id.session_nb_question_limit);
		this.nbOfQuestionFilteredText = (TextView) this.findViewById(R.id.session_nb_question_filtered);

		/* init pages */
		List<String> pagesTitles = new ArrayList<String>();
		List<Fragment> fragments = new ArrayList<Fragment>();
		// Titles are kept parallel to the fragments, so title i labels page i when the tabs are
		// added.
		pagesTitles.add(SessionCreationActivity.this.getString(R.string.select_bundle_title));

		{
			SessionCreationBundleFragment f = new SessionCreationBundleFragment();
			BundleDao bundleDao = QEVLARApplication.getDatabase().getBundleDao();

			/* read bundles */
			List<QuestionBundle> listOfAllBundles = null;
			try
			{
				// A query failure is only logged; the bundle page then gets an empty list and
				// selectedBundle stays null.
				listOfAllBundles = bundleDao.queryForAll();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			ArrayList<QuestionBundle> listOfBundle = new ArrayList<QuestionBundle>();
			if (listOfAllBundles != null)
			{
				for (QuestionBundle bundle : listOfAllBundles)
				{
					/* only select bundles that are available for the device */
					if (bundle.canAccessContent() && bundle.isDownloaded())
					{
						listOfBundle.add(bundle);
					}
				}
			}
			if (listOfBundle.size() > 0)
			{
				this.selectedBundle = listOfBundle.get(0);
			}
			f.initListOfBundle(listOfBundle);
			fragments.add(f);
		}
		List<Tag> topLevelTags = QEVLARApplication.getQuizConfig().getTopLevelTags();
		for (Tag topLevelTag : topLevelTags)
		{
			pagesTitles.add(topLevelTag.getName());

			/* select all children by default */
			SessionCreationCheckBoxListFragment f = new SessionCreationCheckBoxListFragment();
			// One copy of the children is passed both to the page and to the selection map, so
			// every child starts selected without sharing the tag's own collection.
			ArrayList<Tag> children = new ArrayList<Tag>(topLevelTag.getChildren());
			f.initListOfTags(topLevelTag.getName(), topLevelTag.getId(), children);
			this.listOfSelectedTagsByParents.put(topLevelTag.getId(), children);
			fragments.add(f);
		}

		pagesTitles.add(SessionCreationActivity.this.getString(R.string.select_config_advanced_title));
		{
			SessionCreationConfigModeFragment f = new SessionCreationConfigModeFragment();
			fragments.add(f);
		}

		pagesTitles.add(SessionCreationActivity.this.getString(R.string.select_config_limit_title));
		{
			SessionCreationConfigLimitFragment f = new SessionCreationConfigLimitFragment();
			// The default name is used only on a fresh start, so a restored custom name is kept.
			if (savedInstanceState == null)
				this.customSessionName = this.getString(R.string.custom_session_name);
			f.initCustomSession(customSessionName);
			fragments.add(f);
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float pageWidth;
		// 600dp converted to pixels. At density 2.0 that is 1200px, so a 1080px-wide screen shows
		// full-width pages and a 1600px-wide screen shows two half-width pages side by side.
		int sw600dpInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, getResources().getDisplayMetrics());
		if (size.x < sw600dpInPixel)
		{
			pageWidth = 1.0f;
		}
		else
		{
			pageWidth = 0.5f;
		}

		this.pager = (ViewPager) super.findViewById(R.id.session_creation_pager);
		// Keeps every page alive on each side, so the fragments found through getItem stay
		// instantiated.
		this.pager.setOffscreenPageLimit(fragments.size());
		this.pagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager(), fragments, pageWidth);
		this.pager.setAdapter(this.pagerAdapter);
		// Pager to tab sync; the tab listener below does the reverse, so swiping and tapping
		// agree.
		this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				getActionBar().setSelectedNavigationItem(position);
			}
		});


		final ActionBar actionBar = super.getActionBar();

		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create a tab listener that is called when the user
		// changes tabs.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// show the given tab
				pager.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// when a tab is unselected, we do not need to do anything
			}

			public void onTabReselected(final ActionBar.Tab tab, FragmentTransaction ft) {
				// when a tab is reselected, we do not need to do anything
			}
		};

		// One tab per page, in the same order as pagesTitles.
		for (int i = 0; i < this.pagerAdapter.getCount(); i++)
		{
			// Create a tab with text corresponding to the page title, using
			// the shared tab listener as the callback for when this tab is selected.
			actionBar.addTab(actionBar.newTab().setText(pagesTitles.get(i)).setTabListener(tabListener));
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.menu_session_creation, menu);
		return true;
	}



	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item)
	{
		if (item.getItemId() == R.id.startCustomQuiz)
		{
			// Requires a finished filter with at least one question and a positive limit; a limit
			// of -1 set during filtering falls into the toast branch.
			if (this.filteredQuestionIDs != null && this.filteredQuestionIDs.size() > 0 && this.questionsLimit > 0)
			{
				/* create new session */
				Quiz newQuiz = new Quiz();

				try
				{
					// The row is created before its questions are set and is updated afterwards. A
					// failure here is only logged and the flow continues.
					QEVLARApplication.getDatabase().getQuizDao().create(newQuiz);
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}

				List<Question> filteredQuestionsList = null;
				try
				{
					// Loads the Question rows whose "_id" is in the filtered set, in the order the
					// query returns them.
					filteredQuestionsList = QEVLARApplication.getDatabase().getQuestionDao().queryBuilder().where().in("_id", this.filteredQuestionIDs).query();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				if (filteredQuestionsList == null)
				{
					Toast.makeText(SessionCreationActivity.this, SessionCreationActivity.this.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
					// Returns without starting a quiz; the wizard stays open.
					return super.onMenuItemSelected(featureId, item);
				}
				if (this.isShuffled)
				{
					// Shuffling before selection makes the first questions picked random;
					// unshuffled selection follows query order and is then sorted by priority.
					Collections.shuffle(filteredQuestionsList);
				}
				List<Question> selectedList = this.generateSessionQuestions(filteredQuestionsList, this.questionsLimit, this.isShuffled);

				newQuiz.setQuestions(selectedList);
				newQuiz.setName(this.customSessionName);
				newQuiz.setShowUserAnswer(this.showUserAnswer);
				newQuiz.setShowSolution(true);
				// With the defaults, 1 hour and 30 minutes gives 90 minutes.
				int durationInMinutes = this.hoursLimit * 60 + this.minutesLimit;
				newQuiz.setDurationInMinutes(durationInMinutes);

				Integer quizId = newQuiz.getId();
				try
				{
					QEVLARApplication.getDatabase().getQuizDao().update(newQuiz);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}

				Intent intent = new Intent(SessionCreationActivity.this, QuizActivity.class);
				intent.putExtra("quiz_id", quizId);
				SessionCreationActivity.this.startActivity(intent);
				// Finishing removes the wizard, so going back from the quiz does not return here.
				SessionCreationActivity.this.finish();

				/* tracking */
				QEVLARApplication.getTracker().reportCreateNewSession(this.selectedBundle.getId(), newQuiz.getShowUserAnswer(), this.isShuffled, selectedList.size(), durationInMinutes);
			}
			else
			{
				Toast.makeText(SessionCreationActivity.this, SessionCreationActivity.this.getString(R.string.no_question_filtered), Toast.LENGTH_LONG).show();
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}



	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate.
		outState.putInt("questionsLimit", this.questionsLimit);
		outState.putInt("requestedQuestionsLimit", this.requestedQuestionsLimit);
		outState.putInt("hoursLimit", this.hoursLimit);
		outState.putInt("minutesLimit", this.minutesLimit);
		outState.putString("customSessionName", this.customSessionName);
	}



	@Override
	protected void onStart()
	{
		super.onStart();
		QEVLARApplication.getTracker().reportActivityStart(this, this.getClass().getSimpleName());
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		// onCreate never filters, so this is where the first filter runs; it also recomputes after
		// every pause.
		this.startUpdatingFilteredQuestions();
	}



	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancels so no result lands while paused; onResume starts a fresh one.
		this.stopUpdatingFilteredQuestions();
	}



	@Override
	protected void onStop()
	{
		super.onStop();
		QEVLARApplication.getTracker().reportActivityStop(this, this.getClass().getSimpleName());
	}



	/**
	 * A pager adapter that represents the session creation fragments, in
	 * sequence, each page taking the given width.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
	{
		List<Fragment> fragments;

		float pageWidth = 1.0f;



		public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments, float pageWidth)
		{
			super(fm);
			this.fragments = fragments;
			this.pageWidth = pageWidth;
		}



		@Override
		public Fragment getItem(int position)
		{
			// Out-of-range positions are clamped, e.g. -1 gives the first page and size gives the
			// last.
			return position < 0 ? this.fragments.get(0) : (position >= this.fragments.size() ? this.fragments.get(this.fragments.size() - 1) : this.fragments.get(position));
		}



		@Override
		public int getCount()
		{
			return this.fragments.size();
		}



		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
			// FragmentPagerAdapter may return an existing fragment restored by the manager instead
			// of the one built in onCreate. Storing it makes later getItem calls reach the page
			// actually shown.
			this.fragments.set(position, createdFragment);

			final int nbTabs = SessionCreationActivity.this.pagerAdapter.getCount();
			// Every page must implement SessionCreationInterfaceFragment or this cast throws; each
			// page is given the current selection as it is created.
			if (position >= 0 && position < nbTabs)
			{
				((SessionCreationInterfaceFragment) SessionCreationActivity.this.pagerAdapter.getItem(position)).updateSelection(SessionCreationActivity.this);
			}

			return createdFragment;
		}



		@Override
		public float getPageWidth(int position) {
			// 1.0 or 0.5 as chosen in onCreate from the screen width.
			return this.pageWidth;
		}
	}



	public QuestionBundle getSelectedBundle()
	{
		return selectedBundle;
	}



	/**
	 * A new bundle invalidates the filtered IDs, so filtering restarts.
	 */
	public void setSelectedBundle(final QuestionBundle newBundle)
	{
		this.selectedBundle = newBundle;
		startUpdatingFilteredQuestions();
	}



	/**
	 * Replaces the selection for one top-level tag only; the other tags keep theirs.
	 */
	public void setSelectedTags(final int topLevelTagId, final ArrayList<Tag> newTags)
	{
		this.listOfSelectedTagsByParents.put(topLevelTagId, newTags);
		startUpdatingFilteredQuestions();
	}



	public List<Tag> getSelectedTags(final int topLevelTagId)
	{
		return this.listOfSelectedTagsByParents.get(topLevelTagId);
	}



	/**
	 * Returns -1 while no filter result exists. For example, 450 filtered questions give 300 and
	 * 12 give 12.
	 */
	public int getMaxNbOfQuestions()
	{
		return this.filteredQuestionIDs == null ? -1 : Math.min(this.filteredQuestionIDs.size(), MAX_NB_QUESTION_IN_SESSION);
	}



	public int getQuestionsLimit()
	{
		return this.questionsLimit;
	}



	public void setQuestionsLimit(int questionsLimit)
	{
		// The limit can only be lowered here, never raised above the current maximum. Example: a
		// request for 30 with 12 filtered stores 12, and a later filter of 40 gives the 30 back.
		this.requestedQuestionsLimit = questionsLimit;
		// While a filter is pending the maximum is -1, so the stored limit becomes -1 until
		// succeedUpdatingFilteredQuestions re-applies the requested value.
		this.questionsLimit = Math.min(questionsLimit, this.getMaxNbOfQuestions());
		// Pushes the clamped value to the limit page so its text matches what will be used.
		final int nbTabs = this.pagerAdapter.getCount();
		for (int i = 0; i < nbTabs; i++)
		{
			Fragment f = SessionCreationActivity.this.pagerAdapter.getItem(i);
			if (f instanceof SessionCreationConfigLimitFragment)
			{
				((SessionCreationConfigLimitFragment) f).updateNbQuestionsText(this.questionsLimit);
			}
		}
		// Only the limit text changes; the filtered count and the progress visibility are left as
		// they are.
		this.updateCurrentSelectionInfo(CurrentSelectionInfoStatus.UPDATE_LIMIT);
	}



	/**
	 * Stored as given, without validation, and echoed to the limit page; the duration is computed
	 * only when the quiz is built.
	 */
	public void setTimeLimit(int hoursLimit, int minutesLimit)
	{
		this.hoursLimit = hoursLimit;
		this.minutesLimit = minutesLimit;
		final int nbTabs = this.pagerAdapter.getCount();
		for (int i = 0; i < nbTabs; i++)
		{
			Fragment f = SessionCreationActivity.this.pagerAdapter.getItem(i);
			if(f instanceof SessionCreationConfigLimitFragment)
			{
				((SessionCreationConfigLimitFragment) f).updateTimeLimitText(this.hoursLimit, this.minutesLimit);
			}
		}
	}



	public int getHoursLimit()
	{
		return hoursLimit;
	}



	public int getMinutesLimit()
	{
		return minutesLimit;
	}



	public void setCustomSessionName(String customSessionName)
	{
		this.customSessionName = customSessionName;
	}



	public void setShowUserAnswer(boolean showUserAnswer)
	{
		this.showUserAnswer = showUserAnswer;
	}



	public void setShuffled(final boolean isShuffled)
	{
		this.isShuffled = isShuffled;
	}



	/**
	 * status for the text and top progress bar displayed to say what is the current selection of questions
	 */
	private enum CurrentSelectionInfoStatus
	{
		STARTED,
		FAILED,
		SUCCEEDED,
		/** only the limit we try to apply have changed */
		UPDATE_LIMIT
	}



	/**
	 * change the info text and top progress bar displayed to say what is the current selection of questions
	 * @param status new status to apply to the selection info
	 */
	private void updateCurrentSelectionInfo(final CurrentSelectionInfoStatus status)
	{
		String nbOfQuestionsLimit;
		String nbOfQuestionsFiltered;

		switch (status)
		{
			case FAILED:
				// A failed filter shows -1 for both counts.
				nbOfQuestionsLimit = String.format(this.getString(R.string.nb_question_limit), -1);
				nbOfQuestionsFiltered = String.format(this.getString(R.string.nb_question_filtered), -1);
				break;

			case SUCCEEDED:
				nbOfQuestionsLimit = String.format(this.getString(R.string.nb_question_limit), this.questionsLimit);
				// Safe to read here because succeedUpdatingFilteredQuestions sets the IDs before
				// reporting SUCCEEDED.
				nbOfQuestionsFiltered = String.format(this.getString(R.string.nb_question_filtered), this.filteredQuestionIDs.size());
				break;

			case UPDATE_LIMIT:
				nbOfQuestionsLimit = String.format(this.getString(R.string.nb_question_limit), this.questionsLimit);
				nbOfQuestionsFiltered = "";
				break;

			default:
				nbOfQuestionsLimit = "";
				nbOfQuestionsFiltered = "";
				break;
		}

		this.nbOfQuestionLimitText.setText(nbOfQuestionsLimit);
		// UPDATE_LIMIT leaves the filtered count text from the last result untouched.
		if (status != CurrentSelectionInfoStatus.UPDATE_LIMIT)
		{
			this.nbOfQuestionFilteredText.setText(nbOfQuestionsFiltered);
		}

		// STARTED swaps the counts for the progress bar; FAILED and SUCCEEDED swap back;
		// UPDATE_LIMIT keeps whatever is visible.
		switch (status)
		{
			case STARTED:
				this.sessionNbOfQuestionInfo.setVisibility(View.GONE);
				this.sessionNbOfQuestionProgress.setVisibility(View.VISIBLE);
				break;

			case FAILED:
			case SUCCEEDED:
				this.sessionNbOfQuestionInfo.setVisibility(View.VISIBLE);
				this.sessionNbOfQuestionProgress.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}



	private void startUpdatingFilteredQuestions()
	{
		// Cancelling the previous task ensures only the latest bundle and tag selection can
		// deliver a result.
		if (this.asyncUpdateFilteredQuestions != null)
		{
			this.asyncUpdateFilteredQuestions.cancel(true);
		}
		this.asyncUpdateFilteredQuestions = new AsyncUpdateFilteredQuestions(this, this.selectedBundle, this.listOfSelectedTagsByParents);
		// execute calls onPreExecute on the main thread before returning, so the IDs are cleared
		// and the progress bar shows at once.
		this.asyncUpdateFilteredQuestions.execute();
	}



	public void prepareUpdatingFilteredQuestions()
	{
		// Clearing here keeps the start action blocked until the new result arrives.
		this.filteredQuestionIDs = null;
		this.updateCurrentSelectionInfo(CurrentSelectionInfoStatus.STARTED);
	}



	public void succeedUpdatingFilteredQuestions(List<Integer> futureFilteredQuestionIDs)
	{
		// The IDs must be stored before re-clamping so the limit uses the new count. SUCCEEDED
		// then rewrites both texts after the UPDATE_LIMIT pass.
		this.filteredQuestionIDs = futureFilteredQuestionIDs;
		// Re-applies the limit asked for, clamped to the new number of filtered questions.
		this.setQuestionsLimit(this.requestedQuestionsLimit);
		this.updateCurrentSelectionInfo(CurrentSelectionInfoStatus.SUCCEEDED);
	}



	public void failedUpdatingFilteredQuestions()
	{
		// The IDs stay null from prepareUpdatingFilteredQuestions, so the session cannot be
		// started.
		this.updateCurrentSelectionInfo(CurrentSelectionInfoStatus.FAILED);
	}



	private void stopUpdatingFilteredQuestions()
	{
		if (this.asyncUpdateFilteredQuestions != null)
		{
			this.asyncUpdateFilteredQuestions.cancel(true);
			// Cleared so a later start does not cancel an already cancelled task.
			this.asyncUpdateFilteredQuestions = null;
		}
	}



	/**
	 * Walks the questions in the given order and stops once the count reaches the limit. A
	 * question with a group pulls in its whole group, so the result can exceed the limit: with a
	 * limit of 30, 28 taken and a next question in a group of 5, the session has 33. The ordered
	 * set drops questions already added by their group and keeps insertion order.
	 */
	private List<Question> generateSessionQuestions(final Collection<Question> filteredQuestions, final int questionsLimit, final boolean isShuffled)
	{
		int currentNbOfQuestions = 0;
		LinkedHashSet<Question> sessionQuestionsOrdered = new LinkedHashSet<Question>(filteredQuestions.size());

		for (Question currentQuestion : filteredQuestions)
		{
			if (currentNbOfQuestions >= questionsLimit)
			{
				break;
			}
			if (!sessionQuestionsOrdered.contains(currentQuestion))
			{
				if (currentQuestion.getGroup() != null)
				{
					Collection<Question> currentGroupQuestions = currentQuestion.getGroup().getQuestions();
					currentNbOfQuestions += currentGroupQuestions.size();
					sessionQuestionsOrdered.addAll(currentGroupQuestions);
				}
				else
				{
					currentNbOfQuestions++;
					sessionQuestionsOrdered.add(currentQuestion);
				}
			}
		}

		List<Question> result = new ArrayList<Question>(sessionQuestionsOrdered);
		// Shuffled sessions keep the random pick order; otherwise the result is sorted by
		// priority.
		if (!isShuffled)
		{
			// Ungrouped questions are ranked by their own priority and grouped ones by their
			// group's priority. Two questions in the same group are ranked by their own
			// priorities. Example: an ungrouped question of priority 3 against a question whose
			// group has priority 5 gives 3 - 5 = -2, so the ungrouped one comes first.
			Collections.sort(result, new Comparator<Question>()
			{
				@Override
				public int compare(final Question lhs, final Question rhs)
				{
					int result = 0;
					// Nulls compare against the other side's priority; with rhs priority 4 a null
					// lhs gives -4 and sorts first.
					if (lhs == null && rhs == null)
					{
						result = 0;
					}
					else
					{
						if (lhs == null)
						{
							result = 0 - rhs.getPriority();
						}
						else
						{
							if (rhs == null)
							{
								result = lhs.getPriority();
							}
							else
							{
								if (lhs.equals(rhs))
								{
									result = 0;
								}
								else
								{
									Group gl = lhs.getGroup();
									Group gr = rhs.getGroup();
									if (gl == null && gr == null)
									{
										result = lhs.getPriority() - rhs.getPriority();
									}
									else
									{
										if (gl == null)
										{
											result = lhs.getPriority() - gr.getPriority();
										}
										else
										{
											if (gr == null)
											{
												result = gl.getPriority() - rhs.getPriority();
											}
											else
											{
												if (gl.equals(gr))
												{
													result = lhs.getPriority() - rhs.getPriority();
												}
												else
												{
													result = gl.getPriority() - gr.getPriority();
												}
											}
										}
									}
								}
							}
						}
					}
					return result;
				}
			});
		}
		return result;
	}

}
