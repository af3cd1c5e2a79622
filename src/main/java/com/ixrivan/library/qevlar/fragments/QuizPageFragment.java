/*
 * Shows one page of a quiz inside a hosting QuizActivity: a group's opening text, a group summary,
 * a question, a question's answer, or a "single page" that stacks a group's items from the first
 * one down to the current position. newInstance packs the item into the arguments; onCreateView
 * reads them back, or reads the saved state that onSaveInstanceState writes. Every content change
 * goes through createPageContent, which cancels any running DisplayContentTask and starts a new
 * one. The task loads entities off the UI thread, builds the views on it, and keeps a loading
 * spinner up until embedded web views report a height. Answers typed or ticked in the widgets are
 * written straight to the Quiz, and the activity's next button is refreshed.
 */
package com.ixrivan.library.qevlar.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuizActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.daos.GroupDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Entity;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Proposition;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.fragments.QuizItemFragmentAdapter.QUIZ_ITEM_TYPE;
import com.ixrivan.library.qevlar.fragments.QuizItemFragmentAdapter.QuizItem;
import com.ixrivan.library.qevlar.views.WebViewWithInvalidateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QuizPageFragment extends Fragment {
	
	private static final String EXTRA_ENTITY_ID = "identifier";
	private static final String EXTRA_IS_FINISHED = "isFinished";
	private static final String EXTRA_SHOW_SOLUTION = "showSolution";
	private static final String EXTRA_QUIZ_ITEM_TYPE = "quizItemType";
	private static final String EXTRA_QUIZ_QUESTION_NUMBER = "quizQuestionNumber";
	private static final String EXTRA_ITEM_QUESTION_NUMBER_IN_GROUP = "itemQuestionNumberInGroup";
	private static final String EXTRA_QUIZ_TOTAL_NB_QUESTION = "quizTotalNbOfQuestion";
	private static final String EXTRA_ITEM_CHILDREN_ID = "itemChildrenId";
	private static final String EXTRA_ITEM_CHILDREN_TYPE = "itemChildrenType";
	private static final String EXTRA_ITEM_CHILDREN_QUESTION_NUMBER = "itemChildrenQuestionNumber";
	private static final String EXTRA_ITEM_CHILDREN_QUESTION_NUMBER_IN_GROUP = "itemChildrenQuestionNumberInGroup";
	private static final String EXTRA_CURRENT_ITEM_POSITION = "currentItemPosition";	
	
	/**
	 * Labels for propositions: the proposition's position in the sorted list picks its letter, so
	 * the first is "A)" and the third is "C)".
	 */
	private static final char[] QUESTION_INDEXES = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	/**
	 * TEXT_SIZE_DP is a compile-time constant, so it is inlined here as 19 even though it is
	 * declared further down.
	 */
	private static final String CSS_STYLE = "<style type=\"text/css\"> body, html {" +
			"color: white; text-align: left; font-size: " + QuizPageFragment.TEXT_SIZE_DP + "; background-color:black; margin:0; padding:0}</style>";
	
	/**
	 * Tells the caller whether a move was handled inside this fragment's own children
	 * (MOVING_INSIDE) or whether the caller has to change to another page (MUST_MOVE_OUTSIDE).
	 */
	public enum GO_TO_ITEM_ANSWER {
		MOVING_INSIDE,
		MUST_MOVE_OUTSIDE
	}
		
	private boolean mIsFinished = false;
	private boolean mShowSolution = false;
	private QUIZ_ITEM_TYPE mTopQuizItemType = null;
	private Integer mEntityId = null;
	private Integer mQuestionNumberInGroup = null;
	/**
	 * Index into the mChildren arrays for single pages; -1 means not yet set, which lets
	 * onCreateView tell a fresh instance from a retained one.
	 */
	private int mCurrentItemPosition = -1;	
	/**
	 * Parallel arrays, one entry per child of a single page and indexed by child position; the
	 * types are QUIZ_ITEM_TYPE ordinals.
	 */
	private int[] mChildrenIds = null;
	private int[] mChildrenTypes = null;
	private int[] mChildrenQuestionNumber = null;
	private int[] mChildrenQuestionNumberInGroup = null;
	private int mQuizQuestionNumber = 0;
	private int mQuizTotalNbOfQuestion = 0;
	
	private ScrollView mContentScrollView = null;
	private LinearLayout mContent = null;
	private View mContentLoadingView = null;
	/**
	 * Question behind the last item shown, set only when a DisplayContentTask finishes; null until
	 * the first one does.
	 */
	private Question mCurrentItemQuestion = null;
	private DisplayContentTask mDisplayContentTask = null;
	/**
	 * Reset to true when each build starts, then overwritten by each question that is added, so on
	 * a stacked page the last question decides the value.
	 */
	private boolean mCouldAnswerQuestionWhenDisplayed = true;
	
	private Handler mContentHandler = null;
	/**
	 * Content height seen by the previous poll; -1 forces at least one more poll, since a real
	 * height is never negative.
	 */
	private int mContentPreviousHeight = -1;
	private int mDefaultPadding = 0;
	private int mTitleSeparatorPadding = 0;
	
	private static final int TEXT_SIZE_DP = 19;
	private static final int TEXT_PROP_SIZE_DP = 17;
	private static final int TITLE_TEXT_COLOR = Color.argb(0xff, 0xa4, 0xa4, 0xa4);
	
	
	/**
	 * A single page is flattened into four int arrays, because a Bundle cannot hold QuizItem
	 * objects, and it always starts at child 0. Any other item keeps only its entity id and its
	 * number in its group. For example, children of types [CASE_ENONCE, CASE_QUESTION] give
	 * childrenTypes = [CASE_ENONCE.ordinal(), CASE_QUESTION.ordinal()].
	 */
	public static final QuizPageFragment newInstance(QuizItem item, boolean isFinished, boolean showSolution, int quizTotalNbOfQuestion) {		
		QUIZ_ITEM_TYPE quizItemType = item.type;
		QuizPageFragment frag = new QuizPageFragment();
        Bundle bdl = new Bundle();
        if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(quizItemType)) {
        	List<QuizItem> quizItemChildren = item.singlePageItems;
        	final int nbOfChildren = quizItemChildren.size();
        	final int[] childrenIds = new int[ nbOfChildren ];
        	final int[] childrenTypes = new int[ nbOfChildren ];
        	int[] childrenQuestionNumber = new int[ nbOfChildren ];
        	int[] childrenQuestionNumberInGroup = new int[ nbOfChildren ];
        	for (int i = 0; i < nbOfChildren; ++i) {
        		QuizItem child = quizItemChildren.get(i);
        		Entity<?> entity = child.entity;
        		childrenIds[ i ] = entity.getId();
        		childrenTypes[ i ] = child.type.ordinal();
        		childrenQuestionNumber[ i ] = child.questionNumber;
        		childrenQuestionNumberInGroup[ i ] = child.questionNumberInGroup;
        	}        	
        	bdl.putIntArray(EXTRA_ITEM_CHILDREN_ID, childrenIds);
        	bdl.putIntArray(EXTRA_ITEM_CHILDREN_TYPE, childrenTypes);
        	bdl.putIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER, childrenQuestionNumber);
        	bdl.putIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER_IN_GROUP, childrenQuestionNumberInGroup);
        	bdl.putInt(EXTRA_CURRENT_ITEM_POSITION, 0);        
        } else {
        	bdl.putInt(EXTRA_ENTITY_ID, item.entity.getId());
        	bdl.putInt(EXTRA_ITEM_QUESTION_NUMBER_IN_GROUP, item.questionNumberInGroup);
        }
        bdl.putBoolean(EXTRA_IS_FINISHED, isFinished);
        bdl.putBoolean(EXTRA_SHOW_SOLUTION, showSolution);
        bdl.putSerializable(EXTRA_QUIZ_ITEM_TYPE, quizItemType);
        bdl.putInt(EXTRA_QUIZ_QUESTION_NUMBER, item.questionNumber);
        bdl.putInt(EXTRA_QUIZ_TOTAL_NB_QUESTION, quizTotalNbOfQuestion);
        frag.setArguments(bdl);
        return frag;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.quiz_page_container, container, false);		
		mDefaultPadding = getResources().getDimensionPixelSize(R.dimen.default_padding);
		mTitleSeparatorPadding = getResources().getDimensionPixelSize(R.dimen.title_separator_padding);		
		mContentHandler = new Handler();
		mContentScrollView = (ScrollView)v.findViewById(R.id.content_scroll_view);
		mContent = (LinearLayout) v.findViewById(R.id.content_view);
		mContentLoadingView = v.findViewById(R.id.content_loading_view);
		// Below API 16 the scroll view (and each web view below) is drawn in software.
		if (Build.VERSION.SDK_INT < 16)
			mContentScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Saved state wins over the arguments, so a child position reached by navigation survives
		// recreation.
		Bundle bundle = null;
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else
			bundle = getArguments();
		
		mIsFinished = bundle.getBoolean(EXTRA_IS_FINISHED); 
		mShowSolution = bundle.getBoolean(EXTRA_SHOW_SOLUTION);		
		mTopQuizItemType = (QUIZ_ITEM_TYPE)bundle.getSerializable(EXTRA_QUIZ_ITEM_TYPE);
		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
			mChildrenIds = (int[])bundle.getIntArray(EXTRA_ITEM_CHILDREN_ID);
			mChildrenTypes = bundle.getIntArray(EXTRA_ITEM_CHILDREN_TYPE);
			mChildrenQuestionNumber = bundle.getIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER);
			mChildrenQuestionNumberInGroup = bundle.getIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER_IN_GROUP);
			// A retained instance whose view is rebuilt keeps its in-memory position; only a fresh
			// instance reads it from the bundle.
			if (mCurrentItemPosition < 0) {
				mCurrentItemPosition = bundle.getInt(EXTRA_CURRENT_ITEM_POSITION, 0);
			}
			// Clamps into the child range: with 5 children, a stored 7 becomes 4 and a stored -3
			// becomes 0.
			mCurrentItemPosition = Math.min(Math.max(mCurrentItemPosition, 0), mChildrenIds.length - 1);
		} else {
			mEntityId = bundle.getInt(EXTRA_ENTITY_ID);
			mQuestionNumberInGroup = bundle.getInt(EXTRA_ITEM_QUESTION_NUMBER_IN_GROUP);
		}
		mQuizQuestionNumber = bundle.getInt(EXTRA_QUIZ_QUESTION_NUMBER);
		mQuizTotalNbOfQuestion = bundle.getInt(EXTRA_QUIZ_TOTAL_NB_QUESTION);
		createPageContent();
		return v;
	    }
	
	@Override
	public void onResume() {
		super.onResume();
		// A build cancelled in onPause leaves the scroll view hidden, so it is restarted here.
		if (isContentLoading())
			createPageContent();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		cancelDisplayContentTask();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_IS_FINISHED, mIsFinished);
		outState.putBoolean(EXTRA_SHOW_SOLUTION, mShowSolution);
		outState.putSerializable(EXTRA_QUIZ_ITEM_TYPE, mTopQuizItemType);
		outState.putInt(EXTRA_QUIZ_QUESTION_NUMBER, mQuizQuestionNumber);
		outState.putInt(EXTRA_QUIZ_TOTAL_NB_QUESTION, mQuizTotalNbOfQuestion);
		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
			outState.putIntArray(EXTRA_ITEM_CHILDREN_ID, mChildrenIds);		
	    	outState.putIntArray(EXTRA_ITEM_CHILDREN_TYPE, mChildrenTypes);
	    	outState.putIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER, mChildrenQuestionNumber);
	    	outState.putIntArray(EXTRA_ITEM_CHILDREN_QUESTION_NUMBER_IN_GROUP, mChildrenQuestionNumberInGroup);
	    	outState.putInt(EXTRA_CURRENT_ITEM_POSITION, mCurrentItemPosition);
		} else {
			outState.putInt(EXTRA_ENTITY_ID, mEntityId);
			outState.putInt(EXTRA_ITEM_QUESTION_NUMBER_IN_GROUP, mQuestionNumberInGroup);
		}
	} 
	
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			if (mContent != null) {
				if (mTopQuizItemType == QUIZ_ITEM_TYPE.CASE_QUESTION ||
					mTopQuizItemType == QUIZ_ITEM_TYPE.INDIVIDUAL_QUESTION ||
					mTopQuizItemType == QUIZ_ITEM_TYPE.QUESTION_ANSWER) {
					createPageContent();
				} else if (mTopQuizItemType == QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE) {
					createPageContent();
				}
			}
		}
	}
	
	public boolean isSinglePage() {		
		return QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType);
	}
	
	/**
	 * The scroll view is hidden exactly while a build is in progress, from setContentLoading until
	 * the delayed reveal in setContentNotLoading.
	 */
	protected boolean isContentLoading() {
		return (mContentScrollView.getVisibility() != View.VISIBLE);
	}
	
	protected void setContentLoading() {
		mContentScrollView.setVisibility(View.INVISIBLE);
		// Drops reveal and scroll runnables left over from a previous build so they cannot show
		// this build half-made.
		mContentHandler.removeCallbacksAndMessages(null);
		mContentLoadingView.clearAnimation();
		final Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
		rotation.setRepeatCount(Animation.INFINITE);
		mContentLoadingView.startAnimation(rotation);
		mContentLoadingView.setVisibility(View.VISIBLE);
	}
	
	protected void setContentNotLoading(long startTime) {		
		// Keeps the spinner on screen for at least 200 ms: a build that started 50 ms ago waits
		// another 150 ms, and one that started 300 ms ago is revealed at once.
		final long remainingTime = Math.min(Math.max(0L, 200L - (SystemClock.elapsedRealtime() - startTime)), 200L);
		mContentHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mContentScrollView.setVisibility(View.VISIBLE);
				mContentLoadingView.clearAnimation();
				mContentLoadingView.setVisibility(View.GONE);
			}
		}, remainingTime);		
	}
	
	public void cancelDisplayContentTask() {
		if (mDisplayContentTask != null) {
			mDisplayContentTask.cancel(true);
			mDisplayContentTask = null;
		}
	}
	
	/**
	 * Only a CASE_QUESTION child of a single page asks the quiz, using the question from the last
	 * finished build; every other case allows the move.
	 */
	public boolean canGoToNextItem() {
		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
			QUIZ_ITEM_TYPE currentItemType = QUIZ_ITEM_TYPE.values()[mChildrenTypes[ mCurrentItemPosition ]];
			if (currentItemType == QUIZ_ITEM_TYPE.CASE_QUESTION &&
				!getQuiz().canGoToNextQuestion(mCurrentItemQuestion))
				return false;
		}
		return true;
	}
	
	/**
	 * Same rule as canGoToNextItem, but asks the quiz whether the answer may still be changed.
	 */
	public boolean canModifyItemAnswer() {
		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
			QUIZ_ITEM_TYPE currentItemType = QUIZ_ITEM_TYPE.values()[mChildrenTypes[ mCurrentItemPosition ]];
			if (currentItemType == QUIZ_ITEM_TYPE.CASE_QUESTION &&
				!getQuiz().canModifyAnswer(mCurrentItemQuestion)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Steps back one child on a single page and rebuilds; on child 0, or on any other page type,
	 * the caller must change page instead.
	 */
	public GO_TO_ITEM_ANSWER goToPreviousItem() {
		GO_TO_ITEM_ANSWER answer = null;
		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType) && (mCurrentItemPosition > 0)) {			
			--mCurrentItemPosition;
			createPageContent();
			answer = GO_TO_ITEM_ANSWER.MOVING_INSIDE;
		} else {
			answer = GO_TO_ITEM_ANSWER.MUST_MOVE_OUTSIDE;
		}
		return answer;		
	}
	
	/**
	 * goToNextItemAnswer decides; the position only advances and the content only rebuilds when
	 * the move stays inside this page.
	 */
	public GO_TO_ITEM_ANSWER goToNextItem() {
		GO_TO_ITEM_ANSWER answer = goToNextItemAnswer();
		if (answer == GO_TO_ITEM_ANSWER.MOVING_INSIDE) {
			++mCurrentItemPosition;
			createPageContent();
		}
		return answer;
	}
	
	public GO_TO_ITEM_ANSWER goToNextItemAnswer() {
		return (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType) && (mCurrentItemPosition < (mChildrenIds.length - 1))) ?
				GO_TO_ITEM_ANSWER.MOVING_INSIDE : GO_TO_ITEM_ANSWER.MUST_MOVE_OUTSIDE;
	}
	
	/**
	 * No range check is done here, so callers must pass a valid child index.
	 */
	public void goToItem(int itemPosition) {
		mCurrentItemPosition = itemPosition;
		createPageContent();
	}
	
	public Integer getCurrentItemPosition() {
		return mCurrentItemPosition;
	}
	
	public QUIZ_ITEM_TYPE getCurrentItemType() {
		return (mTopQuizItemType == QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE) ? QUIZ_ITEM_TYPE.values()[mChildrenTypes[mCurrentItemPosition]] : mTopQuizItemType;
	}
	
	public boolean couldAnswerQuestionWhenDisplayed() {
		return mCouldAnswerQuestionWhenDisplayed;		
	}
	
	/**
	 * Pages that are not single pages have no children and count as both first and last.
	 */
	public boolean isFirstItem() {
		return (mChildrenIds == null) || (mCurrentItemPosition == 0);
	}
	
	public boolean isLastItem() {
		return (mChildrenIds == null) || (mCurrentItemPosition == (mChildrenIds.length - 1));
	}
	
	/**
	 * Cancelling first means at most one build runs at a time; before onCreateView (mContent null)
	 * nothing starts, and onCreateView builds the content itself.
	 */
	private void createPageContent() {
		cancelDisplayContentTask();
		if (mContent != null) {
			mDisplayContentTask = new DisplayContentTask();
			mDisplayContentTask.execute();
		}
	}	
	
	private QuizActivity getQuizActivity() {
		return (QuizActivity)getActivity();
	}	
	
	private Quiz getQuiz() {		
		QuizActivity activity = (QuizActivity) getActivity();
		return activity.getQuiz();
	}	
	
	/**
	 * Builds a full-width grey title whose whole text is made bold with a span.
	 */
	private TextView getTitleTextView(String title) {
		TextView titleTextView = new TextView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTextView.setLayoutParams(layoutParams);
		titleTextView.setTextColor(TITLE_TEXT_COLOR);
		titleTextView.setPadding(mDefaultPadding, mTitleSeparatorPadding, mDefaultPadding, mTitleSeparatorPadding);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_DP);
		StyleSpan style = new StyleSpan(android.graphics.Typeface.BOLD);
		SpannableString titleString = new SpannableString(title);
		titleString.setSpan(style, 0, titleString.length(), 0);
		titleTextView.setText(titleString);			
		return titleTextView;
	}
	
	/**
	 * One row to render; position is the child index used to look up that row's question numbers.
	 */
	public static class QuizPageItem {		
		public QUIZ_ITEM_TYPE type;
		public Entity<?> entity;
		public boolean forceDisableAnswerModification;
		public int position;
		
		public QuizPageItem(QUIZ_ITEM_TYPE type, Entity<?> entity, boolean forceDisableAnswerModification, int position) {
			super();
			this.type = type;
			this.entity = entity;
			this.forceDisableAnswerModification = forceDisableAnswerModification;
			this.position = position;
		}
	}
	
	/**
	 * Builds the page in three phases: onPreExecute shows the spinner, doInBackground loads
	 * entities, and onPostExecute creates the views and decides when to reveal them.
	 */
	protected class DisplayContentTask extends AsyncTask<Void, Void, List<QuizPageItem>> {
		
		protected long mStartTime;
		/**
		 * Questions already loaded during this build, by id, so a question that appears twice is
		 * read from the DAO once.
		 */
		protected SparseArray<Question> mMapOfQuestions = new SparseArray<Question>(); 
		/**
		 * Web views still waiting for a non-zero height; the 5-second fallback sets it to -1 so
		 * later decrements never reach 0 and cannot reveal a second time.
		 */
		protected int mNbOfWebPageLoading = 0;
				
		@Override
		protected void onPreExecute() {
			setContentLoading();
			mCouldAnswerQuestionWhenDisplayed = true;
			mStartTime = SystemClock.elapsedRealtime();
			// Clearing here, on the UI thread, removes the old page before loading begins.
			mContent.removeAllViews();
		}
		
		@Override
		protected List<QuizPageItem> doInBackground(Void... params) {
			List<QuizPageItem> listOfQuizPageItem;
			if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
				// A single page shows every child from 0 up to and including the current one. For
				// types [ENONCE, CASE_Q, ANSWER, CASE_Q] at position 3, rows 0, 2 and 3 are built:
				// row 1 is dropped because its answer row follows.
				final int positionOfLastItem = Math.min(mChildrenIds.length - 1, mCurrentItemPosition);
				listOfQuizPageItem = new ArrayList<QuizPageItem>(positionOfLastItem + 1);
				for (int i = 0; i <= positionOfLastItem; ++i) {
					if (isCancelled())
						return null;
					
					final int childId = mChildrenIds[i];
					final QUIZ_ITEM_TYPE childType = QUIZ_ITEM_TYPE.values()[mChildrenTypes[ i ]];
					//Cas d'une question de type case_question qui n'est pas le dernier item:
					//on ne l'ajoute que si le prochain item n'est pas sa reponse
					if (i < positionOfLastItem &&
						childType == QUIZ_ITEM_TYPE.CASE_QUESTION) {
						
						QUIZ_ITEM_TYPE nextItemType = QUIZ_ITEM_TYPE.values()[mChildrenTypes[ i+1 ]];
						if (nextItemType != QUIZ_ITEM_TYPE.QUESTION_ANSWER) {
							// An earlier case question is shown locked unless its group allows
							// changing answers.
							QuizPageItem item = getQuizItem(childType, childId, true, i);
							Group itemGroup = ((Question)item.entity).getGroup();
							if (itemGroup.canModifyAnswer())
								item.forceDisableAnswerModification = false;								
							listOfQuizPageItem.add(item);
						}
					}
					//Les autres cas normaux:
					else {
			        	// The last row, and any row that is not a case question, is never forced
			        	// read-only here.
			        	listOfQuizPageItem.add(getQuizItem(childType, childId, false, i));
					}
				}
			} else {
				listOfQuizPageItem = new ArrayList<QuizPageItem>(1);
				listOfQuizPageItem.add(getQuizItem(mTopQuizItemType, mEntityId, false, 0));
			}
			return listOfQuizPageItem;
		}
		
		@Override
		protected void onPostExecute(final List<QuizPageItem> result) {
			// A build cancelled or finishing after the fragment left its activity does nothing,
			// because it would need getActivity() and resources.
			if (isCancelled() || !isAdded() || isDetached())
				return;
			
			mContent.removeAllViews();
			Question currentQuestion = null;
			boolean firstItem = true;
			// A 2 dp separator, rounded and kept to at least one pixel on low-density screens; the
			// margin is 8 dp.
			final int separatorHeight = Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())));
			final int separatorMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
			boolean groupsHaveIndependantIndex = QEVLARApplication.getQuizConfig().groupsHaveIndependantIndex();
			// Defaults to the quiz-wide count; the first row's group can replace it with the
			// group's own question count.
			int totalNbOfQuestionToDisplay = mQuizTotalNbOfQuestion;
			for (QuizPageItem quizPageItem : result) {
				final LinearLayout itemLayout = new LinearLayout(getActivity());
				itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
																		LinearLayout.LayoutParams.WRAP_CONTENT));
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				
				//Titre du groupe pour le premier item, separateur entre les items suivants
				if (firstItem) {
					firstItem = false;
					final Group currentGroup = (quizPageItem.entity instanceof Group) ? (Group)quizPageItem.entity : ((Question)quizPageItem.entity).getGroup();
					if (currentGroup != null) {
						if (groupsHaveIndependantIndex)
							totalNbOfQuestionToDisplay = currentGroup.getQuestions().size();
						TextView groupTextView = getTitleTextView(currentGroup.getNameToDisplay(getActivity(), null));
						itemLayout.addView(groupTextView);						
					}
				} else {
					final View separator = new View(QuizPageFragment.this.getActivity());
					separator.setBackgroundColor(Color.argb(0xff, 0x66, 0x66, 0x66));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
					lp.setMargins(0, separatorMargin, 0, separatorMargin);
					// The separator goes straight into mContent, between the previous row and this
					// one.
					mContent.addView(separator, lp);	//On ajoute le separateur directement dans le parent
				}
				
				QUIZ_ITEM_TYPE quizItemType = quizPageItem.type;
				switch (quizItemType) {
					case CASE_ENONCE:
					case CASE_SUMMARY:
						Group group = (Group) quizPageItem.entity;							
						if (quizItemType == QUIZ_ITEM_TYPE.CASE_ENONCE) {
							View content = createContentWebView(group.getEnonce());
							itemLayout.addView(content);
							// The opening text of a group is tied to its first question, and the
							// summary (below) to its last one, so mCurrentItemQuestion always
							// names a question.
							currentQuestion = (Question) group.getQuestions().toArray()[0];
						} else if (quizItemType == QUIZ_ITEM_TYPE.CASE_SUMMARY) {
							View content = createContentWebView(group.getComments());
							itemLayout.addView(content);
							Object[] questions = group.getQuestions().toArray();
							currentQuestion = (Question) questions[questions.length - 1];
						}
						break;					
					case INDIVIDUAL_QUESTION:
					case CASE_QUESTION:
					case QUESTION_ANSWER:
						currentQuestion = (Question) quizPageItem.entity;
						String questionFormatToDisplay = currentQuestion.getFormatToDisplay(getActivity());
						int questionNumberToDisplay;
						// The number is the position within the group only when groups are indexed
						// independently and the question has a stub group. Otherwise it is the
						// quiz-wide number: on a single page, each item's own.
						if (groupsHaveIndependantIndex &&
							(currentQuestion.getStubGroup() != null)) {
							if (isSinglePage())
								questionNumberToDisplay = mChildrenQuestionNumberInGroup[quizPageItem.position];
							else
								questionNumberToDisplay = mQuestionNumberInGroup;
						} else if (isSinglePage())
							questionNumberToDisplay = mChildrenQuestionNumber[quizPageItem.position];
						else
							questionNumberToDisplay = mQuizQuestionNumber; 
						// The title is filled with the question number, the total computed above
						// and the format label.
						final String questionItemTitle = String.format(getString(R.string.question_quiz_item_title), questionNumberToDisplay, totalNbOfQuestionToDisplay, questionFormatToDisplay);
						final TextView questionItemTitleTextView = getTitleTextView(questionItemTitle);
						itemLayout.addView(questionItemTitleTextView);												
						// An answer row is drawn with the solution flag set, which
						// addContentQuestion turns into read-only mode.
						if (quizItemType == QUIZ_ITEM_TYPE.CASE_QUESTION ||
							quizItemType == QUIZ_ITEM_TYPE.INDIVIDUAL_QUESTION)
							addContentQuestion(itemLayout, currentQuestion, false, quizPageItem.forceDisableAnswerModification);
						else if (quizItemType == QUIZ_ITEM_TYPE.QUESTION_ANSWER)
							addContentQuestion(itemLayout, currentQuestion, true, quizPageItem.forceDisableAnswerModification);
						break;
					default:
						break;
				}				
				//Ajouter l'element courant d'un coup ici:
				mContent.addView(itemLayout);
			}
			// With several rows this is the last row's question, the one the navigation methods
			// check.
			mCurrentItemQuestion = currentQuestion;
			mDisplayContentTask = null;		//La tache est terminee
			
			//Si c'est une page unique => Il faut mettre a jour l'affichage des questions
			if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType)) {
				QuizActivity quizActivity = getQuizActivity();
				// Tells the activity which question and quiz-wide number the current child has.
				quizActivity.updateViewForSinglePageQuestion(mCurrentItemQuestion, mChildrenQuestionNumber[mCurrentItemPosition]);
			}
			//On attend que toutes les pages soient chargees pour pouvoir faire le scrollTo et afficher le contenu
			if (mNbOfWebPageLoading == 0)
				displayContent();
			else
				mContentHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mNbOfWebPageLoading > 0) {
							// After 5 seconds, pages still loading are given up on: the count goes
							// to -1 and the content is shown anyway.
							mNbOfWebPageLoading = -1;
							displayContent();
						}						
					}
				}, 5000L);
		}
		
		private void displayContent() {
			// Only a stacked page with more than one child needs scrolling to its last row;
			// anything else is revealed on the next loop.
			if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(mTopQuizItemType) && (mContent.getChildCount() > 1)) {
				//Attendre que la hauteur du contenu soit stable avant de scroller sur le dernier item
				mContentPreviousHeight = -1;
				mContentHandler.postDelayed(getScrollThenDisplayContentRunnable(), 500L);
			} else {
				//Chargement en partie termine
				mContentHandler.post(new Runnable() {
					
					@Override
					public void run() {
						setContentNotLoading(mStartTime);
					}					
				});
			}
			
		}
		
		/**
		 * Polls every 500 ms until two reads of the content height match, which means web views
		 * have stopped resizing, then scrolls to the top of the last child and reveals the page.
		 */
		private Runnable getScrollThenDisplayContentRunnable() {
			return new Runnable() {
				
				@Override
				public void run() {
					int contentNewHeight = mContent.getHeight();
					if (mContentPreviousHeight != contentNewHeight) {
						mContentPreviousHeight = contentNewHeight;
						mContentHandler.postDelayed(getScrollThenDisplayContentRunnable(), 500L);						
					} else {
						//Chargement completement termine
						int nbOfItem = mContent.getChildCount();
						if (nbOfItem > 1) {
							View lastChild = mContent.getChildAt(nbOfItem - 1);
							mContentScrollView.scrollTo(0, lastChild.getTop());
						}								
						setContentNotLoading(mStartTime);
					}					
				}
			};
		}
		
		/**
		 * Loads a group for CASE_ENONCE and CASE_SUMMARY and a question for the three question
		 * types. A failed lookup is printed and the row is still returned with a null entity.
		 */
		private QuizPageItem getQuizItem(QUIZ_ITEM_TYPE quizItemType, int entityId, boolean forceDisableAnswerModification, int position) {
			Entity<?> entity = null;
			switch (quizItemType) {
				case CASE_ENONCE:
				case CASE_SUMMARY:
					GroupDao dao = QEVLARApplication.getDatabase().getGroupDao();
					try {
						entity = (Entity)dao.findById(entityId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;					
				case INDIVIDUAL_QUESTION:
				case CASE_QUESTION:
				case QUESTION_ANSWER:
					entity = mMapOfQuestions.get(entityId);
					if (entity == null) {
						final QuestionDao questionDao = QEVLARApplication.getDatabase().getQuestionDao();
						Question question;
						try {
							question = questionDao.findById(entityId);
							mMapOfQuestions.put(entityId, question);
							entity = question;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}
			return new QuizPageItem(quizItemType, entity, forceDisableAnswerModification, position);			
		}
		
		/**
		 * Wraps the text in an HTML page with the white-on-black style and loads it with no base
		 * URL; each call adds one to the count of web views still loading.
		 */
		private View createContentWebView(final String text) {
			final FrameLayout parent = new FrameLayout(getActivity());
			parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));			
			parent.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
			final WebViewWithInvalidateListener webView = new WebViewWithInvalidateListener(getActivity());
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (Build.VERSION.SDK_INT < 16) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.setBackgroundColor(Color.BLACK);
			}
			String summary = "<html><head>" + CSS_STYLE + "</head><body style=\"text-align:left\"><p>" + text + "</p></body></html>";
			webView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
			mNbOfWebPageLoading++;
			webView.setOnInvalidateListener(new WebViewWithInvalidateListener.OnInvalidate() {
				
				@Override
				public void onInvalidate() {
					// A web view also invalidates before its page has laid out, so only a non-zero
					// height counts as loaded.
					final int contentHeight = webView.getContentHeight();
					//Lorsque la page de la webview a fini de se charger elle se met egalement a jour.
					//donc meme apres qu'elle soit chargee, on peut demander une mise a jour de contenu
					//Il faut donc verifier que la hauteur n'est pas nulle
					if (contentHeight != 0) {
						// Removing the listener makes each web view count down exactly once.
						webView.setOnInvalidateListener(null);
						// A cancelled build must not reveal views for a build that replaced it.
						if (!isCancelled()) {
							--mNbOfWebPageLoading;
							if (mNbOfWebPageLoading == 0)
								displayContent();
						}				
					}
				}
			});
			parent.addView(webView);
			return parent;
		}
		
		/**
		 * Shows a proposition's comment in light-grey italics, indented 40 dp on the left so it
		 * sits under its proposition.
		 */
		private View createContentComments(final String comments) {
			final TextView commentsView = new TextView(getActivity());
			commentsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())); 
			int paddingLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
			commentsView.setPadding(paddingLeft, padding, padding, padding);			
			StyleSpan style = new StyleSpan(android.graphics.Typeface.ITALIC);
			final SpannableString commentsString = new SpannableString(comments);
			commentsString.setSpan(style, 0, commentsString.length(), 0);
			commentsView.setText(commentsString);
			commentsView.setTextColor(Color.LTGRAY);
			commentsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_PROP_SIZE_DP);
			return commentsView;
		}
		
		/**
		 * Chooses the mode first. An answer row or a finished quiz shows the solution only if
		 * mShowSolution is set and never allows editing; otherwise editing follows the forced flag
		 * and the quiz, and no solution is shown. The widgets then depend on the question format:
		 * checkboxes, radio buttons, or a text field.
		 */
		private void addContentQuestion(ViewGroup parent, final Question question, boolean showSolution, boolean forceDisableAnswerModification) {
			Quiz quiz = getQuiz();
			boolean enableAnswerModification;
			if (showSolution) {
				showSolution = mShowSolution;
				enableAnswerModification = false;
			} else if (mIsFinished) {
				showSolution = mShowSolution;
				enableAnswerModification = false;				
			} else {
				enableAnswerModification = (!forceDisableAnswerModification && quiz.canModifyAnswer(question));				
			}
			// Lets the activity know whether the question just added can still be answered.
			mCouldAnswerQuestionWhenDisplayed = enableAnswerModification;
			String enonce = question.getEnonce();
			if ((enonce != null) && (!enonce.equals(""))) {
				View content = createContentWebView(enonce);
				parent.addView(content);
			}
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
			textView.setText(question.getText());
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_DP);
			parent.addView(textView);
			
			// A copy is sorted, so the letters follow Proposition's ordering and not the
			// collection's own order.
			ArrayList<Proposition> propositions = new ArrayList<Proposition>(question.getPropositions());
			Collections.sort(propositions);
			// A previous answer pre-checks the options whose proposition index equals their
			// position in the sorted list.
			Answer ans = quiz.lastAnswerToQuestion(question);
			Collection<Proposition> answeredPropositions = null;
			if (ans != null)
				answeredPropositions = ans.getPropositions();
			String questionFormat = question.getFormat();
			if ("question_ma".equals(questionFormat)) {
				for (int i = 0; i < propositions.size(); ++i) {					
					Proposition proposition = propositions.get(i);
					final CheckBox button = new CheckBox(getActivity());
					button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					button.setText(QUESTION_INDEXES[i] + ") " + proposition.getText());
					button.setTextColor(Color.WHITE);
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_PROP_SIZE_DP);
					button.setEnabled(enableAnswerModification);						
					if (answeredPropositions != null) {
						for (Proposition prop : answeredPropositions) {
							if (prop.getIndex() == i) {
								button.setChecked(true);
								// An answered option that is wrong turns red; the check just below
								// turns any correct option green, so an answered correct option
								// ends up green.
								if (showSolution) {
									if (!prop.isCorrect())
										button.setTextColor(Color.RED);
								}
							}
						}
					}
					if (showSolution && proposition.isCorrect())
						button.setTextColor(Color.GREEN);
					//Pas de listener lorsque la reponse ne peut pas etre modifiee
					if (enableAnswerModification) {
						final Proposition blocked = proposition;
						button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (button.isChecked())
									quiz.checkedProposition(blocked);
								else
									quiz.uncheckedProposition(blocked);
								QuizPageFragment.this.getQuizActivity().updateNextButtonState();
							}
						});
					}				
					parent.addView(button);
					if (showSolution) {
						String comments = proposition.getComments();
						if (comments != null) {
							View commentsView = createContentComments(comments);
							parent.addView(commentsView);
						}
					}						
				}
			} else if ("question_sa".equals(questionFormat) || 
					   "question_scale".equals(questionFormat)) {
				final RadioGroup group = new RadioGroup(getActivity());
				for (int i = 0; i < propositions.size(); ++i) {					
					Proposition proposition = propositions.get(i);
					final RadioButton button = new RadioButton(getActivity());
					button.setText(QUESTION_INDEXES[i] + ") " + proposition.getText());
					button.setTextColor(Color.WHITE);
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_PROP_SIZE_DP);
					button.setEnabled(enableAnswerModification);
					// The tag lets the group listener find the proposition from the checked
					// button's id.
					button.setTag(proposition);
					group.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					if (answeredPropositions != null) {
						for (Proposition prop : answeredPropositions) {
							if (prop.getIndex() == i) {
								button.setChecked(true);
								if (showSolution) {
									if (!prop.isCorrect())
										button.setTextColor(Color.RED);
								}
							}
						}
					}	
					// Scale questions show each option's weight after its text: above 0.00001 it
					// is green, otherwise red, and an option with no weight stays white.
					if (showSolution) {
						if ("question_scale".equals(questionFormat)) {
							Float weight = proposition.getWeight();
							if (weight != null) {
								button.setText(button.getText() + " (" + weight + ")");
								if (weight > 0.00001f)
									button.setTextColor(Color.GREEN);
								else
									button.setTextColor(Color.RED);
							} else
								button.setTextColor(Color.WHITE);
						} else {
							if (proposition.isCorrect())
								button.setTextColor(Color.GREEN);
						}
						String comments = proposition.getComments();
						if (comments != null) {
							View commentsView = createContentComments(comments);
							// Comments go inside the RadioGroup as plain views right after their
							// button.
							group.addView(commentsView);
						}						
					}
				}
				
				if (enableAnswerModification) {
					// Attached only after the previous answer has been restored, so pre-checking
					// does not write back to the quiz.
					group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Only a checked radio button is reported; an id with no matching view
							// is ignored.
							View view = group.findViewById(checkedId);
							if (view != null) {
								RadioButton button = (RadioButton) view;
								Proposition proposition = (Proposition)button.getTag();
								if (button.isChecked())
									quiz.checkedProposition(proposition);
								else
									quiz.uncheckedProposition(proposition);								
								QuizPageFragment.this.getQuizActivity().updateNextButtonState();							
							}
						}
					});
				}		
				parent.addView(group);
			} else if ("question_freetext".equals(questionFormat)) {
				final EditText freeTextView = new EditText(getActivity());
				freeTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				freeTextView.setTextColor(Color.WHITE);
				final String userInput = quiz.getQuestionUserInput(question);
				// The stored text is set before the watcher is added, so filling it in does not
				// write it back to the quiz.
				freeTextView.setText(userInput);					
				if (enableAnswerModification) {
					freeTextView.setMinLines(2);					
					freeTextView.setEnabled(true);
					freeTextView.setBackgroundColor(Color.DKGRAY);
					final Question freeTextQuestion = question;
					freeTextView.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable editable) {
							// Every edit stores the whole current text, so the quiz always holds
							// the latest input.
							quiz.setQuestionUserInput(freeTextQuestion, editable.toString());
							QuizPageFragment.this.getQuizActivity().updateNextButtonState();
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}						
					});
					//Desactiver le clavier des que l'on quitte le focus du EditText
					freeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								// Any failure while hiding the keyboard, such as a fragment with
								// no activity, is ignored.
								try {
									InputMethodManager inputMethodManager = (InputMethodManager)
											getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(freeTextView.getWindowToken(), 0);
								} catch (Exception e) {									
								}
							}							
						}
					});
						
				} else {
					freeTextView.setMinLines(1);					
					freeTextView.setEnabled(false);
					freeTextView.setBackgroundColor(Color.BLACK);
					freeTextView.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
					// A read-only answer gets a title above it.
					TextView yourAnswerText = getTitleTextView(getString(R.string.freetext_answered));
					parent.addView(yourAnswerText);
				}
				parent.addView(freeTextView);
				if (showSolution) {
					TextView expectedAnswerText = getTitleTextView(getString(R.string.freetext_expected_answer));
					parent.addView(expectedAnswerText);
					TextView solutionText = new TextView(getActivity());
					solutionText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					solutionText.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
					solutionText.setTextColor(Color.GREEN);
					solutionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_DP);					
					// The expected answer is the first proposition's text; a null text shows as
					// empty and a question with no propositions leaves the field blank.
					if (propositions.size() > 0) {
						String solution = propositions.get(0).getText();
						if (solution != null)
							solutionText.setText(solution);
						else
							solutionText.setText("");
					}
					parent.addView(solutionText);					
				}				
			}
			//Dans tous les cas, on affiche la solution si besoin:
			if (showSolution) {
				//Afficher les commentaires:
				String comments = question.getComments();
				if (comments != null) {
					TextView commentsTitleView = getTitleTextView(getString(R.string.quiz_page_content_comment));
					parent.addView(commentsTitleView);
					// This web view is counted like the others, so the page waits for it too
					// before being revealed.
					View commentsView = createContentWebView(comments);
					parent.addView(commentsView);
				}				
			}
		}		
	}   
}
