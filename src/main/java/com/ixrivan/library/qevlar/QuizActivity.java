package com.ixrivan.library.qevlar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.entities.Entity;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Media;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.fragments.QuizItemFragmentAdapter;
import com.ixrivan.library.qevlar.fragments.QuizItemFragmentAdapter.QUIZ_ITEM_TYPE;
import com.ixrivan.library.qevlar.fragments.QuizItemFragmentAdapter.QuizItem;
import com.ixrivan.library.qevlar.fragments.QuizPageFragment;
import com.ixrivan.library.qevlar.views.CaseImageView;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuizActivity extends Activity {


	/***************************************************************************
	 * INNER ENUM AND CLASSES
	 **************************************************************************/
	public enum DRAWER_ITEM_STATUS {
		/**
		 * The drawer task assigns only UNANSWERED and ANSWERED_UNKNOWN; setDrawerItemViewStatus
		 * styles every answered value alike.
		 */
		UNANSWERED, ANSWERED_UNKNOWN, ANSWERED_INCORRECT, ANSWERED_CORRECT
	};


	/***************************************************************************
	 * STATIC CONSTANTS
	 **************************************************************************/
	public static final int DRAWER_LAYOUT_GRAVITY = Gravity.RIGHT;
	public static final String QUIZ_ID_EXTRA = "quiz_id";
	/**
	 * Stores the number of media blocks chosen by the user: 1, 2 or 4.
	 */
	private static final String PREF_NB_OF_MEDIA_VIEWS = "nb_of_media_views";
	/**
	 * Milliseconds for which Next, Finish and Confirm stay disabled after they appear or are
	 * tapped.
	 */
	private static final int DELAY_BEFORE_NEW_CLICK = 500;

	/**
	 * Must match the four media_block views and the fixed indexes 0 to 3 in
	 * updateMediaBlocksVisibility.
	 */
	private static final int NB_OF_MEDIA_VIEWS = 4;


	/***************************************************************************
	 * INNER CLASSES
	 **************************************************************************/
	public static class DrawerItem {


		/** PUBLIC FIELDS ***/
		public Integer                 mId;
		/**
		 * mId is a question id or a group id. mPosition is the adapter page. mQuestion is null for
		 * groups; only groups get children.
		 */
		public String                  mName;
		public int                     mPosition;
		public boolean                 mIsGroup;
		public Question                mQuestion;
		public DRAWER_ITEM_STATUS      mStatus;
		public List<DrawerSubItem>     children;


		/** CONSTRUCTORS ***/
		public DrawerItem(Integer itemId, String itemName, int itemPosition,
						  boolean isGroup, Question question) {

			this.children = new ArrayList<DrawerSubItem>();

			this.mId       = itemId;
			this.mName     = itemName;
			this.mPosition = itemPosition;
			this.mIsGroup  = isGroup;
			this.mQuestion = question;
			this.mStatus   = DRAWER_ITEM_STATUS.UNANSWERED;
		}
	}


	/**
	 * mChildPosition is null for case questions on their own page. For single-page cases it holds
	 * the inner item index. mIsBlocking marks groups whose answers cannot be modified.
	 */
	public static class DrawerSubItem {


		/** PUBLIC FIELDS ***/
		public int 						mId;
		public String                   mName;
		public int                      mPosition;
		public Integer                  mChildPosition;
		public Question                 mQuestion;
		public boolean                  mIsBlocking;
		public DRAWER_ITEM_STATUS       mStatus;


		/** CONSTRUCTORS ***/
		public DrawerSubItem(Integer itemId, String itemName, int itemPosition, Integer
									 childPosition, Question questionSub, boolean blocking) {

			this.mId             = itemId;
			this.mName           = itemName;
			this.mPosition       = itemPosition;
			this.mChildPosition  = childPosition;
			this.mQuestion       = questionSub;
			this.mIsBlocking     = blocking;
			this.mStatus         = DRAWER_ITEM_STATUS.UNANSWERED;
		}
	}


	/**
	 * Builds the page adapter off the main thread, then shows the saved or first page. The
	 * restored item position is passed on to goToPage.
	 */
	private class AsyncLoadQuiz extends AsyncTask<Void, Void, QuizItemFragmentAdapter> {


		/***************************************************************************
		 * INSTANCE VARIABLES
		 **************************************************************************/
		private Integer mCurrentItemPosition = null;


		/***************************************************************************
		 * CONSTRUCTORS
		 **************************************************************************/
		public AsyncLoadQuiz(Integer currentItemPosition) {

			mCurrentItemPosition = currentItemPosition;
		}


		/***************************************************************************
		 * ASYNC TASK METHODS
		 **************************************************************************/
		@Override
		protected QuizItemFragmentAdapter doInBackground(Void... params) {

			QuizItemFragmentAdapter adapter = new QuizItemFragmentAdapter(getFragmentManager());
			try {
				adapter.createQuizListItems(quiz);
			}
			catch (InterruptedException e) {

				// cancel(true) from stopAsyncLoadQuiz interrupts loading. Interruption is expected
				// only then; any other interruption is rethrown.
				if (!this.isCancelled()) {
					throw new RuntimeException("INTERRUPTED EXCEPTION : ", e);
				}

				adapter = null;
			}
			return adapter;
		}


		@Override
		protected void onPostExecute(QuizItemFragmentAdapter result) {

			if (!this.isCancelled()) {

				// The adapter must be set before goToPage, which reads its count and items.
				QuizActivity.this.adapter = result;

				// The page is shown before the root layout is made visible and the timer restarts.
				// stopAsyncLoadQuiz then dismisses the progress dialog and clears the task
				// reference.
				QuizActivity.this.goToPage(mCurrentPageNumber, mCurrentItemPosition);

				/** set page container visible **/
				QuizActivity.this.mRootLayout.setVisibility(View.VISIBLE);

				/** resume quiz **/
				QuizActivity.this.resumeQuiz();

				/** stop this task **/
				QuizActivity.this.stopAsyncLoadQuiz();
			}
		}

	}


	/***************************************************************************
	 * INSTANCE VARIABLES
	 **************************************************************************/
	/** Quiz to display **/
	private Quiz quiz = null;

	/** quiz information bar views **/
	private TextView bottomText;

	/** view for previous button **/
	private View quizPreviousButton;

	/** view for next button **/
	private View quizNextButton;

	/** view for finish button **/
	private View quizFinishButton;

	/** boolean to determine if device is a tablet **/
	protected boolean mIsTablet = false;

	/** root view **/
	protected View mRootLayout = null;

	/** drawer layout **/
	protected DrawerLayout mDrawerLayout = null;

	/** main content of drawer when not created yet **/
	protected View mDrawerContentLoading = null;

	/** scroll view of drawer when created **/
	protected ScrollView mDrawerContentNotLoading = null;

	/** main content of drawer **/
	protected ViewGroup mDrawerContent = null;

	/** Async loading task **/
	protected DrawerContentTask mDrawerContentTask = null;

	/** quiz content container **/
	protected ViewGroup mQuizContentView = null;

	/** Adapter for page items **/
	private QuizItemFragmentAdapter adapter = null;

	/** Fragment question container **/
	private View mQuizPageContainer = null;

	/** fragment of current page **/
	private QuizPageFragment mCurrentQuizPageFragment = null;

	/** Position of current page **/
	private int mCurrentPageNumber = 0;

	/** number of media block displayed **/
	private int mNbOfMediaBlockDisplayed = NB_OF_MEDIA_VIEWS;

	/** media container switch for display **/
	private View mMediaContainerSwitch = null;

	/** media container full for display **/
	private View mMediaContainerFull = null;

	/** media container empty for display **/
	private View mMediaContainerEmpty = null;

	/** media second line **/
	private View mMediaSecondLine = null;

	/** current question being displayed **/
	private Question mCurrentQuestion = null;

	/** media positions on page **/
	private View[] mMediaBlocks = new View[NB_OF_MEDIA_VIEWS];

	/** media image viewers **/
	private CaseImageView[] mMediaImageViewers = new CaseImageView[NB_OF_MEDIA_VIEWS];

	/** media video thumbs containers **/
	private View[] mMediaVideoThumbsContainer = new View[NB_OF_MEDIA_VIEWS];

	/** media video thumbs **/
	private ImageView[] mMediaVideoThumbs = new ImageView[NB_OF_MEDIA_VIEWS];

	/** media video viewer containers **/
	private FrameLayout[] mMediaVideoContainers = new FrameLayout[NB_OF_MEDIA_VIEWS];

	/** media video controller containers **/
	private FrameLayout[] mMediaVideoControllerContainers = new FrameLayout[NB_OF_MEDIA_VIEWS];

	/** media scroll on each block accumulated for correct scrolling **/
	private float[] mAccumulatedScrollY = new float[NB_OF_MEDIA_VIEWS];

	/** media current media index for block **/
	private int[] mBlockCurrentMediaIndex = new int[NB_OF_MEDIA_VIEWS];

	/** media current media item index for block **/
	private int[] mBlockCurrentMediaItemIndex = new int[NB_OF_MEDIA_VIEWS];

	/** all media for current question if any**/
	private List<Media> mCurrentQuestionMedia = null ;

	/** media icon position on page **/
	private ImageView[] mMediaIconView = new ImageView[NB_OF_MEDIA_VIEWS];

	/** media name position on page **/
	private TextView[] mMediaTitleText = new TextView[NB_OF_MEDIA_VIEWS];

	/** media circles i.e. ○ or ● **/
	private TextView[] mMediaIdentifiersText = new TextView[NB_OF_MEDIA_VIEWS];

	/** warning messages bottom bar **/
	private TextView mQuizTextWarningBeforeNext = null;

	/** cancel next button **/
	private View mQuizCancelNextButton = null;

	/** confirm next button **/
	private View mQuizConfirmNextButton = null;

	/** countdown timer **/
	private CountDownTimer timer = null;

	/** UI element colors **/
	private int mDrawerCurrentQuestionColor;
	private int mDrawerDefaultQuestionColor;
	private int mDrawerDisabledQuestionColor;
	private int mDrawerAnsweredQuestionColor;

	/** flag to control if next button can be clicked **/
	private boolean mCanClickNext = false;

	/** flag to control if previous button can be clicked **/
	private boolean mCanClickPrevious = false;

	/** progress dialog while loading questions for quiz **/
	private ProgressDialog mAlertProgress = null;

	/** Async loading task **/
	private AsyncLoadQuiz mAsyncLoadQuizTask = null;

	/** timing for measuring time on questions **/
	private long mCurrentQuestionDisplayStartTime = 0;

	/** items of drawer **/
	private List<DrawerItem> mDrawerItems = null;


	/***************************************************************************
	 * ANDROID EVENTS
	 **************************************************************************/
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_quiz);

		/** root layout for showing/hiding whole components of page **/
		mRootLayout = findViewById(R.id.quiz_root_layout);

		/** hide until quiz is loaded **/
		mRootLayout.setVisibility(View.INVISIBLE);

		/** load colors **/
		mDrawerDefaultQuestionColor   = getResources().getColor(R.color.quiz_drawer_default_question_color);
		mDrawerCurrentQuestionColor   = getResources().getColor(R.color.quiz_drawer_current_question_color);
		mDrawerDisabledQuestionColor  = getResources().getColor(R.color.quiz_drawer_disabled_question_color);
		mDrawerAnsweredQuestionColor  = getResources().getColor(R.color.quiz_drawer_answered_question_color);

		/** Set up the drawer. **/
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		/** handle shadow on the content when drawer is hidden **/
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, DRAWER_LAYOUT_GRAVITY);

		/** handle color of background of page when drawer is shown **/
		mDrawerLayout.setScrimColor(0x48FFFFFF);

		/** allow drawer to open/close by Touch & gesture input **/
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		/** set drawer listener to be notified of state of drawer **/
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {

				// Drawer contents are built only when it opens, and the build is cancelled when it
				// closes.
				createDrawerContent();
			}

			@Override
			public void onDrawerClosed(View drawerView) {

				stopDrawerContentCreation();
			}
		});

		/** make back button close drawer when opened **/
		mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				boolean consumed = false;
				if((keyCode == KeyEvent.KEYCODE_BACK) && mDrawerLayout.isDrawerOpen(DRAWER_LAYOUT_GRAVITY)) {
					consumed = true;
					mDrawerLayout.closeDrawer(DRAWER_LAYOUT_GRAVITY);
				}
				return consumed;
			}
		});

		/** drawer content when loading **/
		mDrawerContentLoading = findViewById(R.id.drawer_content_loading);

		/** drawer content when not loading **/
		mDrawerContentNotLoading = (ScrollView) findViewById(R.id.drawer_content_not_loading);

		/** drawer content **/
		mDrawerContent = (ViewGroup) findViewById(R.id.drawer_content);

		/** drawer content fix for scrolling **/
		mDrawerContentNotLoading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				int action = event.getAction();
				// On touch-down the DrawerLayout is asked not to intercept, so vertical drags
				// scroll the list instead of moving the drawer. The request is released on
				// touch-up, and the event is always forwarded and consumed.
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;

					default:
						break;
				}
				view.onTouchEvent(event);
				return true;
			}
		});

		/** get quiz container **/
		mQuizContentView = (ViewGroup) findViewById(R.id.quiz_content);

		/** inflate proper view according to landscape/portrait mode **/
		LayoutInflater inflater = getLayoutInflater();

		/** get screen size **/
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		View correctContent = null;
		// Orientation is decided once, at creation, by comparing width and height: wider than tall
		// is landscape.
		if (size.x > size.y) {
			correctContent = inflater.inflate(R.layout.quiz_content_landscape, mQuizContentView, false);
		} else {
			correctContent = inflater.inflate(R.layout.quiz_content_portrait, mQuizContentView, false);
		}


		/** inflate the view and add to activity **/
		mQuizContentView.addView(correctContent);

		/** try to get number of media views to display **/
		mNbOfMediaBlockDisplayed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(PREF_NB_OF_MEDIA_VIEWS, -1);

		/** if not set yet, choose depending on screen size **/
		if (mNbOfMediaBlockDisplayed < 1) {

			/** a smartphone shows one media, a tablet (smallest width of 600dp or more) shows all **/

			// Convert the dps to pixels, based on density scale
			int sw600dpInPixel = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 600, getResources().getDisplayMetrics());
			if (Math.min(size.x, size.y) < sw600dpInPixel) {

				// mIsTablet is assigned only in this branch. With a stored preference it keeps
				// false, which changes what hideMediaContainer does.
				mIsTablet = false;
				mNbOfMediaBlockDisplayed = 1;
			} else {

				mIsTablet = true;
				mNbOfMediaBlockDisplayed = NB_OF_MEDIA_VIEWS;
			}
		}

		/** media blocks **/
		mMediaBlocks[0]  = findViewById(R.id.media_block_1);
		mMediaBlocks[1]  = findViewById(R.id.media_block_2);
		mMediaBlocks[2]  = findViewById(R.id.media_block_3);
		mMediaBlocks[3]  = findViewById(R.id.media_block_4);

		for(int idx = 0; idx < NB_OF_MEDIA_VIEWS; idx++) {

			// Final copy so the listeners below keep their own block index.
			final int mediaBlockPosition = idx;

			/** fill all arrays **/
			mMediaImageViewers[mediaBlockPosition] = (CaseImageView)mMediaBlocks[idx].findViewById(R.id.media_image_viewer);
			mMediaVideoThumbsContainer[mediaBlockPosition] = mMediaBlocks[idx].findViewById(R.id.media_video_thumb_container);
			mMediaVideoThumbs[mediaBlockPosition] = (ImageView)mMediaBlocks[idx].findViewById(R.id.media_video_thumb);
			mMediaVideoContainers[mediaBlockPosition] = (FrameLayout)mMediaBlocks[idx].findViewById(R.id.media_video_container);
			mMediaVideoControllerContainers[mediaBlockPosition] = (FrameLayout)mMediaBlocks[idx].findViewById(R.id.media_video_controller_container);
			mMediaIconView[mediaBlockPosition] = (ImageView)mMediaBlocks[idx].findViewById(R.id.media_icon);
			mMediaTitleText[mediaBlockPosition] = (TextView)mMediaBlocks[idx].findViewById(R.id.media_title);
			mMediaIdentifiersText[mediaBlockPosition] = (TextView)mMediaBlocks[idx].findViewById(R.id.media_identifier);

			/** listener on image viewer to manage scrolling **/
			mMediaImageViewers[mediaBlockPosition].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A new touch clears leftover scroll from the previous gesture. Returning
						// false lets CaseImageView still handle the event.
						mAccumulatedScrollY[mediaBlockPosition] = 0;
					}
					return false;
				}
			});

			/** set up scroll image viewer for scrolling linearly through images **/
			mMediaImageViewers[mediaBlockPosition].setGestureListener(
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDown(MotionEvent e) {

							/** required to receive other events **/
							return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {

							zoomMediaBlocks();
							return true;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

							boolean handled = false;
							if (!currentQuestionHasMedia()) {

								return handled;
							}

							// Mostly vertical drags step through a series. Horizontal movement is
							// left to onFling for switching media.
							if (Math.abs(distanceX) < Math.abs(distanceY)) {

								/** current media **/
								int mediaIndex = mBlockCurrentMediaIndex[mediaBlockPosition];
								Media media = mCurrentQuestionMedia.get(mediaIndex);

								/** current image series index **/
								int imageSeriesIndex = mBlockCurrentMediaItemIndex[mediaBlockPosition];

								/** height of media block **/
								int mediaBlockHeight = mMediaImageViewers[mediaBlockPosition].getHeight();

								/** pixels per images depending on total number of images **/
								int pixelsPerImages = mediaBlockHeight/media.numberOfImages();
								/** limit pixels per images between 1 pixel and 10 mm **/
								int maxNbOfPixelForScroll = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, getResources().getDisplayMetrics()));
								pixelsPerImages = Math.min(Math.max(pixelsPerImages, 1), maxNbOfPixelForScroll);

								/** number of images to skip **/
								mAccumulatedScrollY[mediaBlockPosition] += Math.abs(distanceY);
								// Steps are taken only once the accumulated distance reaches one
								// image's worth. The count is rounded, so 10 px accumulated at 4
								// px per image moves round(2.5) = 3 images. distanceY is the
								// previous position minus the current one, so a positive value
								// (finger moving up) lowers the index. The accumulator is then
								// zeroed and any remainder is dropped.
								if (mAccumulatedScrollY[mediaBlockPosition] >= pixelsPerImages) {
									if (distanceY > 0) {

										imageSeriesIndex -= Math.round(mAccumulatedScrollY[mediaBlockPosition]/pixelsPerImages);
									} else {

										imageSeriesIndex += Math.round(mAccumulatedScrollY[mediaBlockPosition]/pixelsPerImages);
									}
									mAccumulatedScrollY[mediaBlockPosition] = 0;
								}

								// Keeps the index within the series, 0 to numberOfImages - 1, so a
								// long drag stops at the first or last image.
								imageSeriesIndex = Math.min(Math.max(imageSeriesIndex, 0), media.numberOfImages()-1);
								setMediaItemForBlock(mediaBlockPosition, media, imageSeriesIndex);
								handled = true;

							}
							return handled;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

							/** manage fling as swipe for switching images **/
							return flingMediaBlock(mediaBlockPosition, e1, e2, velocityX, velocityY);
						}
					});

		    /** listener on video thumb to play video **/
			mMediaVideoThumbs[mediaBlockPosition].setOnTouchListener(new View.OnTouchListener() {

				// Each block gets its own detector, created in the instance initializer so it
				// exists before the first touch.
				GestureDetector detector;
				{

					GestureDetector.SimpleOnGestureListener o = new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDown(MotionEvent e) {

							/** required to receive other events **/
							return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {

							zoomMediaBlocks();
							return true;
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {

							// The tag is set only for video media in setMediaItemForBlock and is
							// null otherwise, so taps on other thumbs do nothing.
							Object mediaObj = mMediaVideoThumbs[mediaBlockPosition].getTag();
							if (mediaObj != null) {

								createVideoViewer(mediaBlockPosition, (Media)mediaObj);
							}
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {


							/** manage fling as swipe for switching images **/
							return flingMediaBlock(mediaBlockPosition, e1, e2, velocityX, velocityY);
						}
					};

					detector = new GestureDetector(QuizActivity.this, o);
				}

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent event) {

					return detector.onTouchEvent(event);
				}
			});

			// No single-tap handler here; taps on a playing video go to the VideoView's own
			// listener set in createVideoViewer.
			mMediaVideoContainers[mediaBlockPosition].setOnTouchListener(new View.OnTouchListener() {

				GestureDetector detector;
				{

					GestureDetector.SimpleOnGestureListener o = new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDown(MotionEvent e) {

							/** required to receive other events **/
							return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {

							zoomMediaBlocks();
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

							/** manage fling as swipe for switching images **/
							return flingMediaBlock(mediaBlockPosition, e1, e2, velocityX, velocityY);
						}
					};

					detector = new GestureDetector(QuizActivity.this, o);
				}

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent event) {

					return detector.onTouchEvent(event);
				}
			});
		}

		// Absent from one of the two layouts. showMediaContainer and hideMediaContainer check it
		// for null before use.
		mMediaContainerSwitch = findViewById(R.id.media_container_switch);
		mMediaContainerFull = (LinearLayout)findViewById(R.id.media_container_full);
		mMediaContainerEmpty = findViewById(R.id.media_container_empty);
		mMediaSecondLine = findViewById(R.id.media_line_2);

		bottomText = (TextView) findViewById(R.id.quiz_bottom_text);

		quizPreviousButton = findViewById(R.id.quiz_previous);

		quizNextButton = findViewById(R.id.quiz_next);

		quizFinishButton = findViewById(R.id.quiz_finish);

		/** warning before next and cancel next buttons **/
		mQuizTextWarningBeforeNext = (TextView) findViewById(R.id.quiz_text_warning_before_next);
		mQuizCancelNextButton = findViewById(R.id.quiz_cancel_next);
		mQuizConfirmNextButton = findViewById(R.id.quiz_confirm_next);

		// currentItemPosition stays null without a saved item, which goToPage treats as item 0.
		Integer currentItemPosition = null;
		if (savedInstanceState != null) {

			mCurrentPageNumber = savedInstanceState.getInt("mCurrentPageNumber", 0);
			if (savedInstanceState.containsKey("currentItemPosition")) {

				currentItemPosition = savedInstanceState.getInt("currentItemPosition");
			}
		}

		QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();

		// getInt without a default yields 0 when the extra is missing.
		Integer quizId = getIntent().getExtras().getInt(QUIZ_ID_EXTRA);

		try {

			quiz = quizDao.findById(quizId);

		} catch (Exception e) {

			e.printStackTrace();
		}

		/** quiz name as title of the action bar **/
		getActionBar().setTitle(quiz.getName());

		/** page container **/
		mQuizPageContainer = findViewById(R.id.quiz_page_container);

		startAsyncLoadQuiz(currentItemPosition);
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		/** stop loading quiz task **/
		stopAsyncLoadQuiz();
	}


	/***************************************************************************
	 * LOADING QUIZ AND ITEMS PRIVATE METHODS
	 **************************************************************************/
	private void startAsyncLoadQuiz(Integer currentItemPosition) {

		/** stop already running task **/
		stopAsyncLoadQuiz();

		/** show progress of loading data **/
		mAlertProgress = new ProgressDialog(this);
		mAlertProgress.setMessage(getText(R.string.please_wait));
		mAlertProgress.setIndeterminate(true);
		// The dialog cannot be dismissed by the user; only stopAsyncLoadQuiz closes it.
		mAlertProgress.setCancelable(false);
		mAlertProgress.setCanceledOnTouchOutside(false);
		mAlertProgress.show();

		/** start a new loading task **/
		mAsyncLoadQuizTask = new AsyncLoadQuiz(currentItemPosition);
		mAsyncLoadQuizTask.execute();

	}


	private void stopAsyncLoadQuiz() {

		if (mAsyncLoadQuizTask != null) {

			// Interrupts doInBackground; that interruption is caught in AsyncLoadQuiz.
			mAsyncLoadQuizTask.cancel(true);
			mAsyncLoadQuizTask = null;
		}

		if (mAlertProgress != null) {

			try {

				// dismiss can throw once the window is gone; the reference is cleared either way.
				mAlertProgress.dismiss();

			} catch (Exception e) {

				/** do nothing **/
			}

			mAlertProgress = null;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		/** save current page number **/
		savedInstanceState.putInt("mCurrentPageNumber", mCurrentPageNumber);

		/** check if it's a fragment already created **/
		if (mCurrentQuizPageFragment != null) {

			int currentItemPosition = mCurrentQuizPageFragment.getCurrentItemPosition();
			savedInstanceState.putInt("currentItemPosition", currentItemPosition);
		}
	}


	@Override
	protected void onStart() {

		super.onStart();

		/** notify tracker of start of activity **/
		QEVLARApplication.getTracker().reportActivityStart(this, getClass().getSimpleName());
	}


	@Override
	protected void onStop() {

		super.onStop();

		/** notify tracker of stop of activity **/
		QEVLARApplication.getTracker().reportActivityStop(this, getClass().getSimpleName());
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		/** Inflate the menu; this adds items to the action bar if it is present. **/
		getMenuInflater().inflate(R.menu.menu_quiz, menu);
		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == R.id.open_quiz_drawer) {

			if (mDrawerLayout.isDrawerOpen(DRAWER_LAYOUT_GRAVITY)) {

				mDrawerLayout.closeDrawer(DRAWER_LAYOUT_GRAVITY);

			} else {

				mDrawerLayout.openDrawer(DRAWER_LAYOUT_GRAVITY);
			}
		} else if (item.getItemId() == R.id.switch_media_blocks) {
			switchNbOfMediaBlockDisplayed();
		}
		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stops time counting while paused. For an unfinished quiz the end date is stored, and
		// video viewers are torn down so playback does not go on in the background.
		if (timer != null) {

			timer.cancel();
			timer = null;
		}

		if (!quiz.isFinished()) {

			quiz.setEndDate(new Date());
			try {

				QEVLARApplication.getDatabase().getQuizDao().update(quiz);

			} catch (SQLException e) {

				e.printStackTrace();
			}
		}

		for(int idx = 0; idx < mMediaVideoContainers.length; idx++){

			destroyVideoViewer(idx);
		}
	}


	@Override
	protected void onResume() {

		super.onResume();

		mDrawerLayout.closeDrawer(DRAWER_LAYOUT_GRAVITY);

		resumeQuiz();
	}


	/***************************************************************************
	 * RESUME QUIZ METHOD
	 **************************************************************************/
	private void resumeQuiz()  {

		/** reload quiz from database first **/
		try {

			// Reloaded first so that isFinished and timeRemaining reflect the stored state. A
			// failure here is fatal.
			QEVLARApplication.getDatabase().getQuizDao().refresh(quiz);

		} catch (SQLException e) {

			e.printStackTrace();

			throw new IllegalStateException("Couldn't refresh quiz from database", e);
		}

		if (!quiz.isFinished()) {

			quiz.setRestartDate(new Date());

			try {

				QEVLARApplication.getDatabase().getQuizDao().update(quiz);

			} catch (SQLException e) {

				e.printStackTrace();
			}

			if (!quiz.isUnlimited()) {

				// resumeQuiz runs both from onResume and after loading, so any earlier timer is
				// cancelled first to avoid double counting.
				if (timer != null) {

					timer.cancel();
					timer = null;
				}

				// Each tick charges 1000 ms to the quiz, so the stored remaining time drops while
				// the activity runs. The timer itself never ends the quiz; goToPage checks
				// shouldTimeout on the next navigation.
				timer = new CountDownTimer(quiz.timeRemaining(), 1000) {

					public void onTick(long millisUntilFinished) {

						quiz.elapsedMilliseconds(1000);

						getActionBar().setSubtitle(getTimeHoursMinutesSecondsString(millisUntilFinished));
					}

					public void onFinish() {

						/** time is over **/
						quiz.elapsedMilliseconds(1000);

						getActionBar().setSubtitle("00:00:00");
					}
				};

				timer.start();
			}
		}
	}


	/***************************************************************************
	 * USER INTERACTION
	 **************************************************************************/
	@Override
	public void onUserInteraction(){

		super.onUserInteraction();
		// Any touch hides the warning shown beside Next.
		mQuizTextWarningBeforeNext.setVisibility(View.GONE);
	}


	/***************************************************************************
	 * DRAWER MANAGEMENT
	 **************************************************************************/
	protected class DrawerContentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}


		@Override
		protected Void doInBackground(Void... params) {

			// A finished quiz is shown in review mode. There the drawer is built from
			// QUESTION_ANSWER items; otherwise it uses CASE_QUESTION and INDIVIDUAL_QUESTION
			// items.
			boolean isReviewMode = quiz.isFinished();
			SparseArray<Group> groupCache = new SparseArray<Group>();

			// Drawer items are built once and cached in mDrawerItems. Only their statuses are
			// recomputed each time the drawer opens.
			if (mDrawerItems == null) {

				/** create drawer items **/
				List<DrawerItem> result = new ArrayList<DrawerItem>();

				// Holds the id of the group whose header was last added. Any value that differs
				// from the next item's group id makes a new header start; the single-page branches
				// below reset it to -1 or -2 for the same purpose.
				int currentQuestionGroup = -1;
				boolean currentGroupIsBlocking = false;

				/** preference for counting questions by groups and independant of groups **/
				boolean groupsHaveIndependantIndex = QEVLARApplication.getQuizConfig().groupsHaveIndependantIndex();

				/**
				 * first level question number counts groups or individual questions,
				 * second level question number reset when group changes
				 */
				int firstLevelQuestionNumber = 0;
				int secondLevelQuestionNumber = 0;

				DrawerItem currentDrawerItem = null;
				int nbOfItems = adapter.getCount();
				for (int position = 0; position < nbOfItems; position ++) {

					if (this.isCancelled()) {

						return null;
					}

					QuizItem item = adapter.getQuizItem(position);

					QuizItemFragmentAdapter.QUIZ_ITEM_TYPE itemType = item.type;
					Entity<?> entity = item.entity;

					// Single-page cases are handled below from their inner items; here they only
					// close the current group.
					if (entity != null && !QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

						Group group = null;

						if (entity instanceof Group) {

							group = (Group) entity;

							/** cache group relationship **/
							groupCache.put(group.getId(), group);

						} else {

							/** entity is a question (case or individual) */

							Question question = (Question) entity;

							/** stub group only holds the group id **/
							Group stubGroup = question.getStubGroup();

							/** decide for a specific group **/
							if (stubGroup != null) {

								/** cache group relationship **/
								group = groupCache.get(stubGroup.getId());
								if (group == null) {

									group = question.getGroup();

									/** cache group relationship **/
									groupCache.put(group.getId(), group);
								}
							}
						}

						if (group != null) {

							/** check if moving to new group **/
							Integer questionGroupId = group.getId();
							if (currentQuestionGroup != questionGroupId) {

								currentQuestionGroup = questionGroupId;

								/** groups allowing to modify answers do not block **/
								if (group.canModifyAnswer()) {

									currentGroupIsBlocking = false;

								} else {

									/** groups which cannot modify answer are blocking **/
									currentGroupIsBlocking = true;
								}

								Integer groupPosition = null;
								if (groupsHaveIndependantIndex) {

									/** increment group number **/
									firstLevelQuestionNumber++;

									/** reset inner question number **/
									secondLevelQuestionNumber = 0;

									groupPosition = firstLevelQuestionNumber;
								}

								String groupName = group.getNameToDisplay(QuizActivity.this, groupPosition);

								/** create new drawer item for this group **/
								currentDrawerItem = new DrawerItem(questionGroupId, groupName, position, true, null);

								/** add it to the result **/
								result.add(currentDrawerItem);
							}
						}

					} else {

						/** item without entity or single page item, reset current drawer item to null **/
						currentQuestionGroup = -1;
						currentDrawerItem = null;
					}

					if(isReviewMode) {

						if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.QUESTION_ANSWER.equals(itemType)) {
							/**
							 * question item, either within a case
							 * or an individual question
							 */
							Question question = (Question) entity;
							Group questionGroup = question.getGroup();

							if (questionGroup != null) {

								/** increase second level question number **/
								int questionNumber;
								if(groupsHaveIndependantIndex){

									secondLevelQuestionNumber += 1;
									questionNumber = secondLevelQuestionNumber;

								} else {

									firstLevelQuestionNumber += 1;
									questionNumber = firstLevelQuestionNumber;
								}
								String questionName = getString(R.string.quiz_drawer_item_question_default_name, questionNumber);
								currentDrawerItem.children.add(
										new DrawerSubItem(question.getId(), questionName, position, null, question, false));

							} else {

								/** increase first level question number **/
								firstLevelQuestionNumber += 1;

								String questionName = getString(R.string.quiz_drawer_item_question_default_name, firstLevelQuestionNumber);
								result.add(new DrawerItem(question.getId(), questionName, position, false, question));
							}

						} else if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

							boolean newQuizGroup = true;

							List<QuizItemFragmentAdapter.QuizItem> singlePageItems = item.singlePageItems;

							// childPosition counts every inner item, not only questions, so it
							// matches the item index that the page fragment's goToItem expects.
							int childPosition = 0;
							for (QuizItemFragmentAdapter.QuizItem singlePageItem : singlePageItems) {

								if (newQuizGroup) {
									newQuizGroup = false;

									Group singlePageGroup;
									if (singlePageItem.entity instanceof Group) {

										singlePageGroup = (Group) singlePageItem.entity;

									} else {

										Question question = (Question) singlePageItem.entity;
										singlePageGroup = question.getGroup();
									}

									Integer groupPosition = null;
									if(groupsHaveIndependantIndex){

										/** increment group number **/
										firstLevelQuestionNumber += 1;

										/** reset inner question number **/
										secondLevelQuestionNumber = 0;

										groupPosition = firstLevelQuestionNumber;
									}

									String singlePageGroupName = singlePageGroup
											.getNameToDisplay(QuizActivity.this, groupPosition);

									currentDrawerItem = new DrawerItem(singlePageGroup.getId(),
											singlePageGroupName, position, true, null);

									result.add(currentDrawerItem);
								}

								if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.QUESTION_ANSWER.equals(singlePageItem.type)) {

									int questionNumber;
									if (groupsHaveIndependantIndex) {

										/** increment inner question number **/
										secondLevelQuestionNumber += 1;
										questionNumber = secondLevelQuestionNumber;

									} else {

										/** increase first level question number **/
										firstLevelQuestionNumber += 1;
										questionNumber = firstLevelQuestionNumber;
									}

									String singlePageItemQuestionName =
											getString(R.string.quiz_drawer_item_question_default_name,
													questionNumber);

									Question question = (Question) singlePageItem.entity;
									currentDrawerItem.children.add(new DrawerSubItem(question.getId(),
															singlePageItemQuestionName,
															position, childPosition, question, false));
								}
								childPosition += 1;
							}
							/** close case single page **/
							currentQuestionGroup = -1;
							currentDrawerItem = null;
						} /** end of case_single_page **/
					} else {

						if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_QUESTION.equals(itemType)) {

							/** only case of a question item, use entity instanceof question **/
							Question question = (Question) entity;

							/** increase second level question number **/
							int questionNumber;
							if (groupsHaveIndependantIndex) {

								secondLevelQuestionNumber += 1;
								questionNumber = secondLevelQuestionNumber;

							} else {

								/** increase first level question number **/
								firstLevelQuestionNumber += 1;
								questionNumber = firstLevelQuestionNumber;
							}

							String questionName = getString(R.string.quiz_drawer_item_question_default_name, questionNumber);
							currentDrawerItem.children.add(
									new DrawerSubItem(question.getId(), questionName, position, null, question, currentGroupIsBlocking));

						} else if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.INDIVIDUAL_QUESTION.equals(itemType)) {

							/** increase first level question number **/
							firstLevelQuestionNumber += 1;

							String questionName = getString(R.string.quiz_drawer_item_question_default_name, firstLevelQuestionNumber);
							Question question = (Question) entity;

							result.add(new DrawerItem(question.getId(), questionName, position, false, question));

						} else if(QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

							boolean newQuizGroup = true;
							boolean groupIsBlocking = false;

							List<QuizItemFragmentAdapter.QuizItem> singlePageItems = item.singlePageItems;

							int childPosition = 0;
							for(QuizItemFragmentAdapter.QuizItem singlePageItem : singlePageItems) {
								if(newQuizGroup) {
									newQuizGroup = false;
									Group singlePageGroup;
									if (singlePageItem.entity instanceof Group) {

										singlePageGroup = (Group) singlePageItem.entity;

									} else {

										Question question = (Question) singlePageItem.entity;
										singlePageGroup = question.getGroup();
									}

									Integer groupPosition = null;
									if(groupsHaveIndependantIndex){

										/** increment group number **/
										firstLevelQuestionNumber += 1;

										/** reset inner question number **/
										secondLevelQuestionNumber = 0;

										groupPosition = firstLevelQuestionNumber;
									}

									String singlePageGroupName = singlePageGroup.getNameToDisplay(QuizActivity.this, groupPosition);

									groupIsBlocking = !singlePageGroup.canModifyAnswer();

									currentDrawerItem = new DrawerItem(singlePageGroup.getId(), singlePageGroupName, position, true, null);
									result.add(currentDrawerItem);
								}
								if(QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_QUESTION.equals(singlePageItem.type)) {

									/** increase second level question number **/
									int questionNumber;
									if(groupsHaveIndependantIndex){

										secondLevelQuestionNumber += 1;
										questionNumber = secondLevelQuestionNumber;

									} else {

										/** increase first level question number **/
										firstLevelQuestionNumber += 1;
										questionNumber = firstLevelQuestionNumber;
									}

									Question singlePageItemQuestion = (Question) singlePageItem.entity;
									String singlePageItemQuestionName =
											getString(R.string.quiz_drawer_item_question_default_name,
													questionNumber);

									currentDrawerItem.children.add(new DrawerSubItem(singlePageItemQuestion.getId(),
															singlePageItemQuestionName,
															position, childPosition, singlePageItemQuestion,
															groupIsBlocking));

								}
								childPosition += 1;
							}
							/** set group data to null, group is now closed **/
							currentQuestionGroup = -2;
							currentDrawerItem = null;

						} /** end else case_single_page (!reviewMode) **/
					} /** end !reviewMode **/
				} /** end for in adapter **/

				// Checked again before publishing, so a cancelled run never stores a partial list.
				if(this.isCancelled()) {

					return null;
				}
				mDrawerItems = result;
			}

			/** reset status of answers **/
			for (DrawerItem item : mDrawerItems) {

				if (!item.mIsGroup) {

					/** find last answer to question **/
					item.mStatus = quiz.lastAnswerToQuestion(item.mQuestion) != null ?
							DRAWER_ITEM_STATUS.ANSWERED_UNKNOWN : DRAWER_ITEM_STATUS.UNANSWERED;

				} else {

					boolean firstChild = true;
					for(DrawerSubItem subItem : item.children) {

						// The first question of every group is forced to child position 0 and made
						// non-blocking, so a group is always reachable from the drawer. goToPage
						// treats 0 and null alike.
						if(firstChild) {

							subItem.mChildPosition = 0;
							subItem.mIsBlocking = false;
							firstChild = false;
						}
						/** find last answer to question **/
						subItem.mStatus = quiz.lastAnswerToQuestion(subItem.mQuestion) != null ?
								DRAWER_ITEM_STATUS.ANSWERED_UNKNOWN : DRAWER_ITEM_STATUS.UNANSWERED;
					}
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			if (!this.isCancelled() && mDrawerItems != null) {

				View viewToOpen = null;
				View itemToScrollView = null;
				LayoutInflater inflater = getLayoutInflater();

				final View.OnClickListener onClickAccordionIcon = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The icon's tag is its content view. The icon is turned 90° while the
						// content is open.
						View content = (View) v.getTag();
						View parent = (View) content.getParent();

						View separator1 = parent.findViewById(R.id.accordion_separator_1);
						View separator2 = parent.findViewById(R.id.accordion_separator_2);

						if (content.getVisibility() == View.VISIBLE) {

							content.setVisibility(View.GONE);
							v.setRotation(0f);

							separator1.setVisibility(View.GONE);
							separator2.setVisibility(View.GONE);

						} else {

							content.setVisibility(View.VISIBLE);
							v.setRotation(90f);

							separator1.setVisibility(View.VISIBLE);
							separator2.setVisibility(View.VISIBLE);
						}
					}
				};

				final View.OnClickListener onClickItem = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						DrawerItem drawerItem = (DrawerItem) v.getTag();
						Integer pageToGoTo = drawerItem.mPosition;

						/** go to page requested **/
						goToPage(pageToGoTo, null);

						/** close drawer after clicking **/
						mDrawerLayout.closeDrawers();
					}
				};

				final View.OnClickListener onClickSubItem = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						DrawerSubItem drawerSubItem = (DrawerSubItem) v.getTag();

						Integer pageToGoTo = drawerSubItem.mPosition;
						Integer itemToGoTo = drawerSubItem.mChildPosition;

						/** go to page and item requested **/
						goToPage(pageToGoTo, itemToGoTo);

						/** close drawer after clicking **/
						mDrawerLayout.closeDrawers();
					}
				};

				int currentQuestionId = mCurrentQuestion.getId();
				mDrawerContent.removeAllViews();

				for(DrawerItem drawerItem : mDrawerItems) {

					View itemView;
					if (drawerItem.mIsGroup) {

						/** group **/
						itemView = inflater.inflate(R.layout.quiz_drawer_accordion_layout,
								mDrawerContent, false);

						ViewGroup accordionContent = (ViewGroup) itemView.findViewById(R.id.accordion_content);
						ImageView accordionIcon = (ImageView) itemView.findViewById(R.id.accordion_icon);
						accordionIcon.setTag(accordionContent);
						accordionIcon.setOnClickListener(onClickAccordionIcon);

						TextView accordionName = (TextView) itemView.findViewById(R.id.accordion_name);
						accordionName.setText(drawerItem.mName);
						accordionName.setTextColor(mDrawerDefaultQuestionColor);

						accordionName.setTag(drawerItem);
						accordionName.setOnClickListener(onClickItem);

						/** add sub items to accordion content **/
						for(DrawerSubItem drawerSub : drawerItem.children) {

							View subItemView = inflater.inflate(R.layout.quiz_drawer_accordion_item,
									mDrawerContent, false);

							TextView questionNameView = (TextView) subItemView.findViewById(R.id.question_name);
							questionNameView.setText(drawerSub.mName);

							ImageView questionIconView = (ImageView) subItemView.findViewById(R.id.question_icon);
							boolean mustAddClickListener = true;

							// The current question is highlighted and its accordion is opened
							// after all items are added. Unanswered sub-items of a blocking group
							// get no click listener.
							if(currentQuestionId == drawerSub.mId) {

								/** open the accordion of the current question once all items are added **/
								viewToOpen = accordionIcon;

								itemToScrollView = questionNameView;
								setDrawerItemViewCurrent(subItemView, questionNameView, questionIconView);

							} else {

								setDrawerItemViewStatus(drawerSub.mStatus, drawerSub.mIsBlocking,
										subItemView, questionNameView, questionIconView);
								if (drawerSub.mStatus == DRAWER_ITEM_STATUS.UNANSWERED &&
										drawerSub.mIsBlocking) {

									mustAddClickListener = false;
								}
							}
							subItemView.setTag(drawerSub);
							if (mustAddClickListener) {

								subItemView.setOnClickListener(onClickSubItem);
							}
							accordionContent.addView(subItemView);
						}

					} else {

						/** single question **/
						itemView = inflater.inflate(R.layout.quiz_drawer_single_layout,
								mDrawerContent, false);

						TextView questionNameView = (TextView) itemView.findViewById(R.id.question_name);
						questionNameView.setText(drawerItem.mName);

						ImageView questionIconView = (ImageView) itemView.findViewById(R.id.question_icon);

						if(currentQuestionId == drawerItem.mId) {

							itemToScrollView = questionNameView;
							setDrawerItemViewCurrent(itemView, questionNameView, questionIconView);

						} else {

							setDrawerItemViewStatus(drawerItem.mStatus, false,
									itemView, questionNameView, questionIconView);
						}
						itemView.setTag(drawerItem);
						itemView.setOnClickListener(onClickItem);
					}
					mDrawerContent.addView(itemView);
				}

				if(viewToOpen != null) {

					viewToOpen.performClick();
				}
				setDrawerContentNotLoading();

				if (itemToScrollView != null) {

					final View childToScrollTo = itemToScrollView;
					// Posted so that layout has run before offsets are measured. The item is
					// centred: an item at 900 px in a 600 px high drawer scrolls to 600.
					mDrawerContentNotLoading.post(new Runnable() {

						@Override
						public void run() {

							float childOffset = getDeepChildOffset(
									mDrawerContentNotLoading, childToScrollTo);

							/** scroll to adjust position to centre of drawer **/
							mDrawerContentNotLoading.smoothScrollTo(
									0, (int)(childOffset - mDrawerContentNotLoading.getHeight()/2.0f));
						}
					});
				}
			}
		}
	}


	public void createDrawerContent() {

		// Any earlier build is cancelled first, so only one task fills the drawer.
		stopDrawerContentCreation();
		mDrawerContentTask = new DrawerContentTask();
		mDrawerContentTask.execute();
	}


	public void stopDrawerContentCreation() {

		if (mDrawerContentTask != null) {

			mDrawerContentTask.cancel(true);
			mDrawerContentTask = null;
		}

		// The spinner is shown whenever the drawer closes, so the next opening starts in the
		// loading state.
		setDrawerContentLoading();
	}


	public void setDrawerContentLoading() {

		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		rotate.setRepeatCount(Animation.INFINITE);
		mDrawerContentLoading.startAnimation(rotate);
		mDrawerContentLoading.setVisibility(View.VISIBLE);
		mDrawerContentNotLoading.setVisibility(View.GONE);
	}


	public void setDrawerContentNotLoading() {

		mDrawerContentLoading.clearAnimation();
		mDrawerContentLoading.setVisibility(View.GONE);
		mDrawerContentNotLoading.setVisibility(View.VISIBLE);
	}


	/**
	 * 3 725 000 ms gives 3725 s, shown as 01:02:05. Hours do not wrap, so 100 hours show as "100".
	 */
	public String getTimeHoursMinutesSecondsString(long timeInMilliseconds) {

		String format = "%02d";
		long timeInSeconds = timeInMilliseconds/1000;
		String seconds = String.format(format, timeInSeconds%60);
		String minutes = String.format(format, (timeInSeconds%3600)/60);
		String hours = String.format(format, timeInSeconds/3600);

		String time = hours + ":" + minutes + ":" + seconds;

		return time;
	}


	/***************************************************************************
	 * DISPLAY QUIZ FINISHED ACTIVITY METHOD
	 **************************************************************************/
	private void displayQuizFinishedActivity(boolean finishThis) {

		Intent i = new Intent(QuizActivity.this, QuizFinishedActivity.class);
		i.putExtra(QuizFinishedActivity.QUIZ_ID_EXTRA, getQuiz().getId());
		startActivity(i);
		if(finishThis) {

			QuizActivity.this.finish();
		}
	}


	/***************************************************************************
	 * OTHER QUIZ METHODS
	 **************************************************************************/
	public Quiz getQuiz() {

		return quiz;
	}


	public void onClickPrevious(View view) {

		if(mCanClickPrevious) {

			/** get item to see if previous button should go back or not **/
			QuizItemFragmentAdapter.QuizItem item = adapter.getQuizItem(mCurrentPageNumber);
			QuizItemFragmentAdapter.QUIZ_ITEM_TYPE itemType = item.type;

			boolean movedToPreviousAnswer = false;
			if(QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

				/** ask fragment to move to previous answer **/
				QuizPageFragment.GO_TO_ITEM_ANSWER answer = mCurrentQuizPageFragment.goToPreviousItem();
				movedToPreviousAnswer = (answer == QuizPageFragment.GO_TO_ITEM_ANSWER.MOVING_INSIDE);
			}

			if(!movedToPreviousAnswer) {

				/** find previous valid item **/
				int previousValidItemIndex = mCurrentPageNumber - 1;
				// Page 0 and negative indexes skip the group lookup; goToPage ignores a negative
				// index. When the previous page belongs to a group whose answers cannot be
				// modified, the scan walks back to the first page of that group. For example, with
				// pages 3, 4 and 5 in such a group and page 6 current, Previous lands on 3.
				if(previousValidItemIndex > 0) {

					Group previousGroup = getItemGroup(previousValidItemIndex);

					/** is it a case or individual question **/
					if (previousGroup != null && !previousGroup.canModifyAnswer()) {

						/** go back to the first item of that blocking group **/
						Integer previousGroupId = previousGroup.getId();
						boolean foundValidItem = true;
						int nextItemIndex = previousValidItemIndex - 1;

						while(foundValidItem && nextItemIndex >= 0){

							Group nextGroup = getItemGroup(nextItemIndex);
							// Pages without a group give null, which never equals the group id and
							// so ends the scan.
							Integer nextGroupId = nextGroup != null ? nextGroup.getId() : null;

							if (previousGroupId.equals(nextGroupId)) {

								previousValidItemIndex = nextItemIndex;
								nextItemIndex--;

							} else {

								foundValidItem = false;
							}
						}
					}
				}
				goToPage(previousValidItemIndex, null);
			}
		}
	}


	private Group getItemGroup(int itemIndex) {
		/** get group of item, directly or through its question **/
		QuizItem nextItem = adapter.getQuizItem(itemIndex);
		Entity<?> entity = nextItem.entity;

		Group group = null;
		if(entity instanceof Group) {

			group = (Group) entity;

		} else if(entity instanceof Question) {

			Question nextQuestion = (Question) entity;
			group = nextQuestion.getGroup();
		}
		return group;
	}


	public void onClickNext(View view) {

		if(mCanClickNext) {

			/** get state of next button **/
			NEXT_BUTTON_STATE nextButtonState = nextButtonState();

			/** depending on its state, let user go to next question **/
			switch (nextButtonState) {

				case MUST_ANSWER:

					/** tell user to answer question **/
					mQuizTextWarningBeforeNext.setText(R.string.warning_before_next_question);
					mQuizTextWarningBeforeNext.setVisibility(View.VISIBLE);
					break;


				case MUST_CONFIRM:

					/** ask user to confirm his answer **/
					displayConfirmBeforeNext();
					break;

				// Both buttons stay disabled until the fragment reports the next item.
				case CAN_GO_NEXT_ITEM:

					/** move to next answer within same question **/
					mCurrentQuizPageFragment.goToNextItem();
					/** next button and previous button disabled until events for next selection are fired **/
					setCanClickBottomBar(false, false);
					break;

				case CAN_GO_NEXT_PAGE:

					/** move on to next page (Note if last page next is disable) **/
					goToPage(mCurrentPageNumber+1, null);
					break;
			}
			/** prevent from clicking several times to quickly **/
			quizNextButton.setEnabled(false);
			quizNextButton.postDelayed(new Runnable() {

				public void run() {

					if (mCanClickNext) {
						quizNextButton.setEnabled(true);
					}
				}

			}, DELAY_BEFORE_NEW_CLICK);
		}
	}


	public void onClickFinish(View view) {

		/** show result of current quiz **/
		displayQuizFinishedActivity(false);
	}

	/**
	 * Redrawing the bottom bar hides the confirm prompt and brings Next back.
	 */
	public void onClickCancelNext(View view) {
		/** restore bottom bar buttons **/
		displayBottomBarButton();
	}

	/**
	 * In a single-page case, confirming moves to the next inner item when there is one; otherwise
	 * it moves to the next page.
	 */
	public void onClickConfirmNext(View view) {

		/** get item to see if confirm answer should go to next answer or item **/
		QuizItemFragmentAdapter.QuizItem item = adapter.getQuizItem(mCurrentPageNumber);
		QuizItemFragmentAdapter.QUIZ_ITEM_TYPE itemType = item.type;

		boolean movedToNextAnswer = false;
		if(QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

			/** ask fragment to move to next answer **/
			QuizPageFragment.GO_TO_ITEM_ANSWER answer = mCurrentQuizPageFragment.goToNextItem();
			movedToNextAnswer = (answer == QuizPageFragment.GO_TO_ITEM_ANSWER.MOVING_INSIDE);
			if(movedToNextAnswer) {

				/** next button and previous button disabled until events for next selection are fired **/
				setCanClickBottomBar(false, false);
			}
		}

		if(!movedToNextAnswer) {

			/** move on to next page (Note if last page next is disable) **/
			goToPage(mCurrentPageNumber + 1, null);
		}
	}


	private enum NEXT_BUTTON_STATE {

		MUST_ANSWER, MUST_CONFIRM, CAN_GO_NEXT_ITEM, CAN_GO_NEXT_PAGE;
	}


	/**
	 * Single-page cases ask the fragment. When no answer is possible yet the result is
	 * MUST_ANSWER. A non-modifiable answer that could be given requires confirmation. Otherwise
	 * the result depends on whether the fragment can move inside the page. CASE_QUESTION pages ask
	 * the quiz. Every other page type may always go on.
	 */
	private NEXT_BUTTON_STATE nextButtonState() {

		/** will determine if go to next or ask to confirm **/
		NEXT_BUTTON_STATE result;

		/** get quiz item currently on screen **/
		QuizItemFragmentAdapter.QuizItem item = adapter.getQuizItem(mCurrentPageNumber);
		QuizItemFragmentAdapter.QUIZ_ITEM_TYPE itemType = item.type;

		if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

			boolean userCanGoToNextAnswer = mCurrentQuizPageFragment.canGoToNextItem();
			if (userCanGoToNextAnswer) {

				boolean canModifyAnswer = mCurrentQuizPageFragment.canModifyItemAnswer();
				boolean couldAnswerQuestionWhenDisplayed = mCurrentQuizPageFragment.couldAnswerQuestionWhenDisplayed();

				/** case where question could be answered and answer cannot be modified later **/
				if(!canModifyAnswer && couldAnswerQuestionWhenDisplayed) {

					result = NEXT_BUTTON_STATE.MUST_CONFIRM;

				} else {

					QuizPageFragment.GO_TO_ITEM_ANSWER answer = mCurrentQuizPageFragment.goToNextItemAnswer();

					/** answer moved **/
					if(answer == QuizPageFragment.GO_TO_ITEM_ANSWER.MOVING_INSIDE) {

						result = NEXT_BUTTON_STATE.CAN_GO_NEXT_ITEM;

					} else {

						result = NEXT_BUTTON_STATE.CAN_GO_NEXT_PAGE;
					}
				}
			} else {

				result = NEXT_BUTTON_STATE.MUST_ANSWER;
			}
		} else if (QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_QUESTION.equals(itemType)) {

			boolean userCanGoToNextQuestion = quiz.canGoToNextQuestion(mCurrentQuestion);
			if(userCanGoToNextQuestion) {

				boolean canModifyAnswer = quiz.canModifyAnswer(mCurrentQuestion);
				boolean couldAnswerQuestionWhenDisplayed = mCurrentQuizPageFragment.couldAnswerQuestionWhenDisplayed();
				if(!canModifyAnswer && couldAnswerQuestionWhenDisplayed) {

					result = NEXT_BUTTON_STATE.MUST_CONFIRM;

				} else {

					result = NEXT_BUTTON_STATE.CAN_GO_NEXT_PAGE;
				}

			} else {

				result = NEXT_BUTTON_STATE.MUST_ANSWER;
			}
		} else {

			result = NEXT_BUTTON_STATE.CAN_GO_NEXT_PAGE;
		}
		return result;
	}


	/***************************************************************************
	 * BOTTOM BAR METHODS
	 **************************************************************************/
	private void setBottomText(int questionNumber) {

		bottomText.setText(
				String.format(
						getString(R.string.quiz_bottom_text),
						questionNumber, adapter.getNbOfQuestions())
		);
	}


	private void setCanClickBottomBar(boolean canClickPrevious, boolean canClickNext) {

		mCanClickPrevious = canClickPrevious;
		mCanClickNext = canClickNext;
		displayBottomBarButton();
	}

	/**
	 * Previous is only made invisible on the first item, so it keeps its space. Finish replaces
	 * Next on the last item of the last page and is briefly disabled against double taps. Any
	 * confirm prompt or warning is hidden.
	 */
	private void displayBottomBarButton() {

		/** get current item **/
		QuizItem item = adapter.getQuizItem(mCurrentPageNumber);
		QUIZ_ITEM_TYPE itemType = item.type;

		/** default assumption is first and last item **/
		boolean isFirstItemInCurrentPage = true;
		boolean isLastItemInCurrentPage = true;

		if (QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

			isFirstItemInCurrentPage = mCurrentQuizPageFragment.isFirstItem();
			isLastItemInCurrentPage = mCurrentQuizPageFragment.isLastItem();
		}

		/** hide finish button **/
		quizFinishButton.setVisibility(View.GONE);
		/** first page item, show next hide previous **/
		if(mCurrentPageNumber == adapter.getCount() - 1 && isLastItemInCurrentPage) {

			/** last page item, hide next show finish (previous stays hidden on a single page) **/
			quizPreviousButton.setVisibility(mCurrentPageNumber == 0 && isFirstItemInCurrentPage ? View.INVISIBLE : View.VISIBLE);
			quizNextButton.setVisibility(View.GONE);
			quizFinishButton.setVisibility(View.VISIBLE);
			quizFinishButton.setEnabled(false);
			quizFinishButton.postDelayed(new Runnable() {

				public void run() {

					quizFinishButton.setEnabled(true);
				}

			}, DELAY_BEFORE_NEW_CLICK);

		} else if(mCurrentPageNumber == 0 && isFirstItemInCurrentPage) {

			quizPreviousButton.setVisibility(View.INVISIBLE);
			quizNextButton.setVisibility(View.VISIBLE);

		} else {

			quizPreviousButton.setVisibility(View.VISIBLE);
			quizNextButton.setVisibility(View.VISIBLE);
		}

		/** enable/disable depending on flag set manually **/
		quizPreviousButton.setEnabled(mCanClickPrevious);
		quizNextButton.setEnabled(mCanClickNext);

		/** warning message **/
		mQuizTextWarningBeforeNext.setVisibility(View.GONE);
		mQuizCancelNextButton.setVisibility(View.GONE);
		mQuizConfirmNextButton.setVisibility(View.GONE);
	}

	/**
	 * Confirm is briefly disabled so the tap on Next cannot also confirm.
	 */
	private void displayConfirmBeforeNext() {

		/** hide next button **/
		quizNextButton.setVisibility(View.GONE);

		/** confirm text **/
		mQuizTextWarningBeforeNext.setText(R.string.confirm_before_next_question);
		mQuizTextWarningBeforeNext.setVisibility(View.VISIBLE);

		/** show cancel and confirm next buttons **/
		mQuizCancelNextButton.setVisibility(View.VISIBLE);
		mQuizConfirmNextButton.setVisibility(View.VISIBLE);

		/** prevent from clicking several times to quickly **/
		mQuizConfirmNextButton.setEnabled(false);
		mQuizConfirmNextButton.postDelayed(new Runnable() {

			public void run() {

				mQuizConfirmNextButton.setEnabled(true);
			}

		}, DELAY_BEFORE_NEW_CLICK);
	}


	/** METHOD CALL TO UDPATE VIEW FOR QUESTION **/
	public void updateViewForSinglePageQuestion(Question currentQuestion, int currentQuestionNumber) {

		setBottomText(currentQuestionNumber);

		setCurrentQuestionAndMedia(currentQuestion);
	}

	/** METHOD CALL TO UPDATE BUTTON STATE **/
	public void updateNextButtonState() {
		/** previous button always enabled, next button only if question does not need an answer first **/
		NEXT_BUTTON_STATE nextButtonState = nextButtonState();
		switch(nextButtonState) {

			case MUST_ANSWER:

				setCanClickBottomBar(true, false);
				break;

			default:

				setCanClickBottomBar(true, true);
				break;
		}
	}


	/***************************************************************************
	 * MEDIA MANAGEMENT METHODS
	 **************************************************************************/
	private void zoomMediaBlocks() {

		/** switch between full screen media and question+answers **/
		if(mQuizPageContainer.getVisibility() == View.VISIBLE) {

			mQuizPageContainer.setVisibility(View.GONE);
			showMediaContainer();

		} else {

			mQuizPageContainer.setVisibility(View.VISIBLE);
		}

		/** reset images in media blocks **/
		for(int idx = 0; idx < NB_OF_MEDIA_VIEWS; idx++) {

			mMediaImageViewers[idx].resetImage();
		}

	}


	/**
	 * dX is start minus end, so a positive value (swipe left) moves to the next media. The index
	 * is clamped, with no wrap-around. Any mostly horizontal fling is reported as handled, even at
	 * either end.
	 */
	private boolean flingMediaBlock(final int mediaBlockPosition, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean handled = false;
		if (!currentQuestionHasMedia()) {

			return handled;
		}

		/** swipe for other media **/
		float dX = e1.getX() - e2.getX();
		float dY = e1.getY() - e2.getY();

		if (Math.abs(dX) > Math.abs(dY)) {

			int mediaIndex = mBlockCurrentMediaIndex[mediaBlockPosition];
			if (dX > 0) {

				if (mediaIndex < mCurrentQuestionMedia.size() - 1) {

					mediaIndex += 1;
				}
			} else {


				if (mediaIndex > 0) {

					mediaIndex -= 1;
				}
			}
			/** Display next media block (if any more media to show) **/
			if (mediaIndex != mBlockCurrentMediaIndex[mediaBlockPosition]) {

				mBlockCurrentMediaIndex[mediaBlockPosition] = mediaIndex;
				setMediaForBlock(mediaBlockPosition);
			}
			handled = true;
		}
		return handled;
	}


	/**
	 * Display time is reported only when the question id changes, and it covers the time since the
	 * previous question started showing.
	 */
	private void setCurrentQuestionAndMedia(Question currentQuestion) {

		/** measure timing for display question **/
		if (mCurrentQuestion == null) {

			mCurrentQuestionDisplayStartTime = System.currentTimeMillis();

		} else if (!mCurrentQuestion.getId().equals(currentQuestion.getId())) {

			long incrementTimeForPreviousQuestion = System.currentTimeMillis() - mCurrentQuestionDisplayStartTime;

			/** report time displayed for previous question **/
			QEVLARApplication.getTracker().reportDisplayQuestion(
					mCurrentQuestion.getId(), incrementTimeForPreviousQuestion, quiz.isFinished());

			/** set time for starting new question **/
			mCurrentQuestionDisplayStartTime = System.currentTimeMillis();
		}

		mCurrentQuestion = currentQuestion;
		int currentQuestionId = mCurrentQuestion.getId();

		/** update drawer highlight according to current question **/
		for(int groupIdx = 0, nbOfChildren = mDrawerContent.getChildCount(); groupIdx < nbOfChildren; groupIdx++) {

			View groupChild = mDrawerContent.getChildAt(groupIdx);
			DrawerItem groupDrawerItem = (DrawerItem) groupChild.getTag();
			ViewGroup accordionContent = (ViewGroup) groupChild.findViewById(R.id.accordion_content);

			if(accordionContent != null) {

				for(int questionIdx = 0, nbOfSubChildren = accordionContent.getChildCount();
					questionIdx < nbOfSubChildren; questionIdx++) {

					View questionChild = accordionContent.getChildAt(questionIdx);
					DrawerSubItem questionDrawerSubItem = (DrawerSubItem) questionChild.getTag();

					TextView questionNameView = (TextView) questionChild.findViewById(R.id.question_name);
					ImageView questionIconView = (ImageView) questionChild.findViewById(R.id.question_icon);

					if(currentQuestionId == questionDrawerSubItem.mId) {

						setDrawerItemViewCurrent(questionChild, questionNameView, questionIconView);

						/** open the accordion content if not opened yet **/
						if(accordionContent.getVisibility() != View.VISIBLE) {

							View accordionIcon = groupChild.findViewById(R.id.accordion_icon);
							// A click toggles the accordion, so it is sent only when the content
							// is hidden.
							accordionIcon.performClick();
						}

					} else {

						setDrawerItemViewStatus(questionDrawerSubItem.mStatus, questionDrawerSubItem.mIsBlocking,
								questionChild, questionNameView, questionIconView);
					}
				}
			} else {

				TextView questionNameView = (TextView) groupChild.findViewById(R.id.question_name);
				ImageView questionIconView = (ImageView) groupChild.findViewById(R.id.question_icon);

				if(currentQuestionId == groupDrawerItem.mId) {

					setDrawerItemViewCurrent(groupChild, questionNameView, questionIconView);

				} else {

					setDrawerItemViewStatus(groupDrawerItem.mStatus, false, groupChild,
							questionNameView, questionIconView);
				}
			}
		}

		/** get current media depending on view **/
		QuizItemFragmentAdapter.QUIZ_ITEM_TYPE currentPageType = mCurrentQuizPageFragment.getCurrentItemType();

		/** no media for case statement **/
		if (currentPageType == QuizItemFragmentAdapter.QUIZ_ITEM_TYPE.CASE_ENONCE) {

			mCurrentQuestionMedia = null;

		} else {

			mCurrentQuestionMedia = mCurrentQuestion.getMedia();
		}

		/** show media in media blocks **/
		if (currentQuestionHasMedia()) {

			int nbOfMediaForQuestion = mCurrentQuestionMedia.size();

			/** display media container **/
			showMediaContainer();

			/** fill all media blocks **/
			for (int idx = 0; idx < NB_OF_MEDIA_VIEWS; idx++) {

				if(idx < nbOfMediaForQuestion){

					/** first media when switching question **/
					mBlockCurrentMediaIndex[idx] = idx;

					/** set media in each block **/
					setMediaForBlock(idx);

				} else {

					/** no more media to display for this block **/
					resetMediaForBlock(idx);
				}

			}

			/** show media blocks depending on number of media for question and number of media to display **/
			updateMediaBlocksVisibility();

		} else {

			/** hide media container **/
			hideMediaContainer();

			/** reset all media blocks **/
			for(int idx = 0; idx < NB_OF_MEDIA_VIEWS; idx++) {

				resetMediaForBlock(idx);
			}
		}

		// Switching question leaves the full-screen media view.
		if(mQuizPageContainer.getVisibility() != View.VISIBLE) {

			mQuizPageContainer.setVisibility(View.VISIBLE);
		}

		/** update bottom bar buttons **/
		updateNextButtonState();
	}


	private void showMediaContainer() {

		mMediaContainerFull.setVisibility(View.VISIBLE);
		if(mMediaContainerSwitch != null) {

			mMediaContainerSwitch.setVisibility(View.VISIBLE);
			mMediaContainerEmpty.setVisibility(View.GONE);
		}
	}


	private void hideMediaContainer() {

		mMediaContainerFull.setVisibility(View.GONE);
		if(mMediaContainerSwitch != null) {

			if (mIsTablet) {

				mMediaContainerSwitch.setVisibility(View.VISIBLE);
				mMediaContainerEmpty.setVisibility(View.VISIBLE);

			} else {

				mMediaContainerSwitch.setVisibility(View.GONE);
			}
		}
	}


	/** METHOD CALL TO SWITCH NUMBER OF MEDIA SHOWN **/
	public void switchNbOfMediaBlockDisplayed() {

		/** increase or reset to 1 **/
		if(mNbOfMediaBlockDisplayed == 1) {

			mNbOfMediaBlockDisplayed = 2;

		} else if(mNbOfMediaBlockDisplayed == 2) {

			mNbOfMediaBlockDisplayed = 4;

		} else {

			mNbOfMediaBlockDisplayed = 1;
		}

		/** save it to preferences **/
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_NB_OF_MEDIA_VIEWS, mNbOfMediaBlockDisplayed);
		editor.commit();

		/** show media blocks depending on number of media for question and number of media to display **/
		updateMediaBlocksVisibility();
	}


	/** METHOD TO UPDATE BLOCKS VISIBILITY */
	private void updateMediaBlocksVisibility() {

		if (!currentQuestionHasMedia()) {

			/** nothing to do **/
			return;
		}

		int nbOfMediaForQuestion = mCurrentQuestionMedia.size();

		/** one media or one block to display **/
		if (nbOfMediaForQuestion == 1 || mNbOfMediaBlockDisplayed == 1) {

			/** full screen one media block (first line) **/
			showMediaBLock(0);
			hideMediaBLock(1, false);
			mMediaSecondLine.setVisibility(View.GONE);
			hideMediaBLock(2, false);
			hideMediaBLock(3, false);

		} else if (nbOfMediaForQuestion == 2 || mNbOfMediaBlockDisplayed == 2) {

			/** show both media blocks on the first line **/
			showMediaBLock(0);
			showMediaBLock(1);
			mMediaSecondLine.setVisibility(View.GONE);
			hideMediaBLock(2, false);
			hideMediaBLock(3, false);

		} else {

			/** so we have 3 or 4 items, depends on number displayed **/
			if (nbOfMediaForQuestion == 3) {

				/** we have 3 object media **/
				showMediaBLock(0);
				showMediaBLock(1);
				mMediaSecondLine.setVisibility(View.VISIBLE);
				showMediaBLock(2);
				hideMediaBLock(3, true);

			} else {

				/** default to 4 blocks **/
				showMediaBLock(0);
				showMediaBLock(1);
				mMediaSecondLine.setVisibility(View.VISIBLE);
				showMediaBLock(2);
				showMediaBLock(3);
			}
		}
	}


	/** TO HIDE MEDIA BLOCK POSITION **/
	private void hideMediaBLock(int mediaBlockPosition, boolean invisibleOnly) {

		/** hide block **/
		if(invisibleOnly) {

			mMediaBlocks[mediaBlockPosition].setVisibility(View.INVISIBLE);

		} else {

			mMediaBlocks[mediaBlockPosition].setVisibility(View.GONE);
		}

		/** destroy video viewer if any **/
		destroyVideoViewer(mediaBlockPosition);
	}

	/** TO SHOW MEDIA BLOCK POSITION **/
	private void showMediaBLock(int mediaBlockPosition) {

		mMediaBlocks[mediaBlockPosition].setVisibility(View.VISIBLE);
	}


	/** CHECK IF CURRENT QUESTION HAS MEDIA **/
	private boolean currentQuestionHasMedia() {

		boolean hasMedia = (mCurrentQuestionMedia != null && mCurrentQuestionMedia.size() > 0);

		return hasMedia;
	}

	/**
	 * RESET MEDIA ON BLOCK POSITION
	 *
	 * @param mediaBlockPosition position of the media block to reset
	 */
	private void resetMediaForBlock(int mediaBlockPosition) {

		/** clear media **/
		mBlockCurrentMediaIndex[mediaBlockPosition] = 0;
		mMediaIconView[mediaBlockPosition].setImageDrawable(null);
		mMediaTitleText[mediaBlockPosition].setText("");
		mMediaIdentifiersText[mediaBlockPosition].setText("");

		/** clear viewer **/
		mMediaImageViewers[mediaBlockPosition].setImageBitmap(null);
		mMediaImageViewers[mediaBlockPosition].setVisibility(View.GONE);

		mMediaVideoThumbsContainer[mediaBlockPosition].setVisibility(View.GONE);

		mMediaVideoContainers[mediaBlockPosition].setVisibility(View.GONE);
		mMediaVideoContainers[mediaBlockPosition].removeAllViews();
	}


	/**
	 * One circle per media, filled at the current one; 3 media at index 1 gives ○●○. The block
	 * starts on the first image.
	 */
	private void setMediaForBlock(final int mediaBlockPosition) {

		Media media;
		int mediaIndex = mBlockCurrentMediaIndex[mediaBlockPosition];

		/** set media in each media block **/
		media = mCurrentQuestionMedia.get(mediaIndex);

		if (media.isVideo()) {

			mMediaIconView[mediaBlockPosition].setImageResource(R.drawable.logo_video);

		} else if (media.isSeriesMultiplePicture()) {

			mMediaIconView[mediaBlockPosition].setImageResource(R.drawable.logo_series);

		} else {

			mMediaIconView[mediaBlockPosition].setImageResource(R.drawable.logo_single_picture);
		}

		String name = media.getName();
		if (name == null) {

			name = "";
		}
		mMediaTitleText[mediaBlockPosition].setText(name);

		int nbOfMediaItems = mCurrentQuestionMedia.size();

		StringBuilder mediaCircles = new StringBuilder();
		for (int count = 0; count < nbOfMediaItems; count++) {

			if (count == mediaIndex) {

				mediaCircles.append("\u25CF");

			} else {

				mediaCircles.append("\u25CB");
			}
		}
		mMediaIdentifiersText[mediaBlockPosition].setText(mediaCircles.toString());

		setMediaItemForBlock(mediaBlockPosition, media, 0);
	}


	/**
	 * Series media show an image and clear the video thumb. Video media show a thumb, tagged with
	 * the media for tap-to-play.
	 */
	private void setMediaItemForBlock(final int mediaBlockPosition, Media media, int mediaItemIndex) {

		mBlockCurrentMediaItemIndex[mediaBlockPosition] = mediaItemIndex;

		if (media.isSeries()) {

			Bitmap bitmap = mCurrentQuestion.imageAtIndex(media, mediaItemIndex);
			mMediaImageViewers[mediaBlockPosition].setImageBitmap(bitmap);
			mMediaImageViewers[mediaBlockPosition].setVisibility(View.VISIBLE);

			mMediaVideoThumbs[mediaBlockPosition].setTag(null);
			mMediaVideoThumbs[mediaBlockPosition].setImageBitmap(null);
			mMediaVideoThumbsContainer[mediaBlockPosition].setVisibility(View.GONE);

			mMediaVideoContainers[mediaBlockPosition].removeAllViews();
			mMediaVideoContainers[mediaBlockPosition].setVisibility(View.GONE);

		} else if (media.isVideo()) {

			mMediaImageViewers[mediaBlockPosition].setImageBitmap(null);
			mMediaImageViewers[mediaBlockPosition].setVisibility(View.GONE);

			/** add media to thumb to allow play of video **/
			mMediaVideoThumbs[mediaBlockPosition].setTag(media);

			/** load video thumb with picasso **/
			Picasso.with(this)
					.load(mCurrentQuestion.getVideoThumbFromMedia(media))
					.into(mMediaVideoThumbs[mediaBlockPosition]);

			mMediaVideoThumbsContainer[mediaBlockPosition].setVisibility(View.VISIBLE);

			mMediaVideoContainers[mediaBlockPosition].removeAllViews();
			mMediaVideoContainers[mediaBlockPosition].setVisibility(View.GONE);
		}
	}


	/**
	 * Acts only on a block with a visible player. It restores the thumb and removes the VideoView.
	 */
	private void destroyVideoViewer(int mediaBlockPosition) {

		if(mMediaVideoContainers[mediaBlockPosition].getVisibility() == View.VISIBLE) {

			mMediaVideoThumbsContainer[mediaBlockPosition].setVisibility(View.VISIBLE);
			mMediaVideoContainers[mediaBlockPosition].setVisibility(View.GONE);
			mMediaVideoContainers[mediaBlockPosition].removeAllViews();
		}
	}


	/**
	 * Only one video plays at a time: every block's viewer is torn down first. The controller is
	 * attached once the player is prepared, and playback then starts automatically.
	 */
	private void createVideoViewer(int originalBlockPosition, final Media media) {

		/** destroy other viewer **/
		for(int idx = 0; idx < mMediaVideoContainers.length; idx++) {

			/** destroy viewer **/
			destroyVideoViewer(idx);
		}

		final int mediaBlockPosition = originalBlockPosition;

		mMediaVideoThumbsContainer[mediaBlockPosition].setVisibility(View.GONE);

		mMediaVideoContainers[mediaBlockPosition].setVisibility(View.VISIBLE);

		/** create video view in block **/
		final VideoView videoView = new VideoView(QuizActivity.this);
		FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);

		videoView.setLayoutParams(videoViewLayoutParams);

		mMediaVideoContainers[mediaBlockPosition].addView(videoView);

		final FrameLayout anchorView = mMediaVideoControllerContainers[mediaBlockPosition];
		final ManualMediaController mediaController = new ManualMediaController(QuizActivity.this, false);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer mp) {

				ManualMediaController.MediaPlayerControl mediaPlayerController =
						new ManualMediaController.MediaPlayerControl() {

							@Override
							public void start() {

								mp.start();
							}

							@Override
							public void seekTo(int pos) {
								mp.seekTo(pos);
							}

							@Override
							public void pause() {

								mp.pause();
							}

							@Override
							public boolean isPlaying() {

								return mp.isPlaying();
							}

							@Override
							public int getDuration() {

								return mp.getDuration();
							}

							@Override
							public int getCurrentPosition() {

								return mp.getCurrentPosition();
							}

							@Override
							public int getBufferPercentage() {

								// Videos are played from a local file, so no buffering is
								// reported.
								return 0;
							}

							@Override
							public boolean canSeekForward() {
								return true;
							}

							@Override
							public boolean canSeekBackward() {
								return true;
							}

							@Override
							public boolean canPause() {
								return true;
							}
						};

				mediaController.setMediaPlayer(mediaPlayerController);
				mediaController.setAnchorView(anchorView);

				videoView.getHolder().addCallback(new SurfaceHolder.Callback() {

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {

						// Hides the controller when the video surface goes away, for example after
						// the view is removed.
						mediaController.hide();
					}
				});

				mp.start();
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {

			GestureDetector detector;
			{

				GestureDetector.SimpleOnGestureListener o = new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {

						/** required to receive other events **/
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {

						zoomMediaBlocks();
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {

						if (mediaController.isShowing()) {

							mediaController.hide();

						} else {

							mediaController.show();
						}
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

						/** manage fling as swipe for switching images **/
						return flingMediaBlock(mediaBlockPosition, e1, e2, velocityX, velocityY);
					}
				};

				detector = new GestureDetector(QuizActivity.this, o);
			}

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				return detector.onTouchEvent(event);
			}
		});

		String videoPath = mCurrentQuestion.getVideoFromMedia(media).getAbsolutePath();
		videoView.setVideoPath(videoPath);
	}


	/***************************************************************************
	 * GO TO PAGE CENTRAL MANAGING
	 **************************************************************************/
	protected void goToPage(int pageSelected, Integer childItemPosition) {

		/** finish quiz if time is over **/
		if (quiz.shouldTimeout()) {

			displayQuizFinishedActivity(true);

		} else if (pageSelected >= 0 && pageSelected < adapter.getCount()) {

			// The fragment is replaced only when the page changes or none is shown yet; moving
			// between items of the same page reuses it.
			if(mCurrentPageNumber != pageSelected || mCurrentQuizPageFragment == null) {

				mCurrentPageNumber = pageSelected;

				/** get fragment from adapter **/
				mCurrentQuizPageFragment = adapter.getItem(mCurrentPageNumber);

				/** create transaction for page **/
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				/** replace fragment in container by new one **/
				transaction.replace(R.id.quiz_page_container, mCurrentQuizPageFragment);

				/** commit even if activity state is already saved **/
				transaction.commitAllowingStateLoss();
				fm.executePendingTransactions();
			}

			/** next and previous default disabled **/
			setCanClickBottomBar(false, false);

			/** go directly to item when item is not 0 **/
			mCurrentQuizPageFragment.goToItem(childItemPosition != null ? childItemPosition : 0);

			/** let's get the data on the item **/
			QuizItem item = adapter.getQuizItem(mCurrentPageNumber);
			QUIZ_ITEM_TYPE itemType = item.type;

			// Single-page cases report their current question themselves through
			// updateViewForSinglePageQuestion.
			if (!QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE.equals(itemType)) {

				Entity<?> entity = item.entity;
				int questionNumber = item.questionNumber;
				setBottomText(questionNumber);

				/** get current question **/
				Question currentQuestion = null;
				if (entity instanceof Group) {

					Group group = (Group) entity;

					/** first question of the group **/
					Object[] questions = group.getQuestions().toArray();
					currentQuestion = (Question) questions[0];

				} else if (entity instanceof Question) {

					currentQuestion = (Question) entity;
				}

				setCurrentQuestionAndMedia(currentQuestion);

			}
		}
	}


	/***************************************************************************
	 * DRAWER ITEM STYLE METHODS
	 **************************************************************************/
	private void setDrawerItemViewCurrent(View questionView, TextView questionNameView,
										  ImageView questionIconView) {

		// The current question always gets the unanswered background, whatever its status.
		questionNameView.setTextColor(mDrawerCurrentQuestionColor);

		questionView.setBackgroundResource(R.drawable.selectable_drawer_unanswered_question);
		questionIconView.setImageResource(R.drawable.drawer_unknown_question);
	}


	private void setDrawerItemViewStatus(DRAWER_ITEM_STATUS status, boolean isBlocking, View questionView,
										 TextView questionNameView, ImageView questionIconView) {

		switch(status) {

			/** answered cases **/
			case ANSWERED_UNKNOWN:
			case ANSWERED_INCORRECT:
			case ANSWERED_CORRECT:

				questionNameView.setTextColor(mDrawerAnsweredQuestionColor);

				questionView.setBackgroundResource(R.drawable.selectable_drawer_answered_question);
				questionIconView.setImageResource(R.drawable.drawer_unknown_question);
				break;

			/** default and unanswered **/
			default:

				questionView.setBackgroundResource(R.drawable.selectable_drawer_unanswered_question);
				// Unanswered questions in blocking groups are drawn as disabled.
				if(isBlocking) {

					questionNameView.setTextColor(mDrawerDisabledQuestionColor);
					questionIconView.setImageResource(R.drawable.drawer_disabled_question);

				} else {

					questionNameView.setTextColor(mDrawerDefaultQuestionColor);
					questionIconView.setImageResource(R.drawable.drawer_unknown_question);
				}
				break;
		}
	}


	/***************************************************************************
	 * OTHER METHODS
	 **************************************************************************/

	/**
	 * Utility method that will compute the child offset from top of root parent
	 *
	 * @param root The parent root view to look for
	 * @param child child to determine offset from
	 * @return offset of child from top of root
	 */
	private static float getDeepChildOffset(View root, View child) {

		// Adds getY of each ancestor up to root. child must lie below root, otherwise the walk
		// reaches a parent that is not a ViewGroup. For example, an item at y 40 inside content at
		// y 300 gives 340.
		ViewGroup parent = (ViewGroup) child.getParent();
		if(parent == root) {

			return child.getY();
		}
		return child.getY() + getDeepChildOffset(root, parent);
	}


}
