/*
 * Opens the app's SQLite database through ORMLite, creates every entity table when the database
 * file is first made, seeds it, and hands out one lazily built DAO per entity. onCreate creates
 * the tables first, then runs importTags from the quiz config, then createDemoSession.
 * createDemoSession reads a JSON asset into a QuestionBundle, stores it, and builds a Quiz around
 * its questions. Each getter builds its DAO on its first call and caches it in a field. If
 * building fails, the error is printed and null is returned, so a later call tries again.
 */
package com.ixrivan.library.qevlar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixrivan.library.qevlar.daos.AnswerDao;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.daos.BundleDaoStub;
import com.ixrivan.library.qevlar.daos.GroupDao;
import com.ixrivan.library.qevlar.daos.PropositionDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.daos.QuizStubDao;
import com.ixrivan.library.qevlar.daos.TagDao;
import com.ixrivan.library.qevlar.daos.TagQuestionDao;
import com.ixrivan.library.qevlar.daos.UserDao;
import com.ixrivan.library.qevlar.entities.Answer;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Media;
import com.ixrivan.library.qevlar.entities.Proposition;
import com.ixrivan.library.qevlar.entities.PropositionAnswer;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.QuestionBundleStub;
import com.ixrivan.library.qevlar.entities.QuestionMedia;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.QuizQuestion;
import com.ixrivan.library.qevlar.entities.QuizStub;
import com.ixrivan.library.qevlar.entities.Tag;
import com.ixrivan.library.qevlar.entities.TagQuestion;
import com.ixrivan.library.qevlar.entities.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.pcreations.labs.RESTDroid.exceptions.ParsingException;
import fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule.SimpleJacksonParser;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseGateway extends OrmLiteSqliteOpenHelper {

	/**
	 * Kept for reading the demo asset and string resources in createDemoSession, and returned by
	 * getContext.
	 */
	private Context context = null;

	// database configuration
	public static final String DATABASE_NAME    = "qevlar.db";
	/**
	 * Passed to the helper. When it rises above the version stored on the device, onUpgrade runs
	 * instead of onCreate.
	 */
	public static final int    DATABASE_VERSION = 2;

	// the DAOs used for accessing the databases
	private UserDao userDao = null;
	private BundleDao bundleDao = null;
	private BundleDaoStub bundleDaoStub = null;
	private QuizDao quizDao = null;
	private QuizStubDao quizStubDao = null;
	private QuestionDao questionDao = null;
	private GroupDao groupDao = null;
	private TagDao tagDao = null;
	private PropositionDao propositionDao = null;
	private AnswerDao answerDao = null;
	private Dao<Media, Integer> mediaDao = null;
	private Dao<QuizQuestion, Integer> quizQuestionJoinDao = null;
	private Dao<QuestionMedia, Integer> questionMediaJoinDao = null;
	private TagQuestionDao tagQuestionJoinDao = null;
	private Dao<PropositionAnswer, Integer> propositionAnswerJoinDao = null;

	public DatabaseGateway(Context context) {
		// The null cursor factory makes the helper use the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when the database file does not exist yet, so the seeding below happens once per
	 * install.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, QuestionBundle.class);
			TableUtils.createTable(connectionSource, Quiz.class);
			TableUtils.createTable(connectionSource, Question.class);
			TableUtils.createTable(connectionSource, Group.class);
			TableUtils.createTable(connectionSource, Media.class);
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, Proposition.class);
			TableUtils.createTable(connectionSource, Answer.class);
			TableUtils.createTable(connectionSource, QuizQuestion.class);
			TableUtils.createTable(connectionSource, QuestionMedia.class);
			TableUtils.createTable(connectionSource, TagQuestion.class);
			TableUtils.createTable(connectionSource, PropositionAnswer.class);

			// Needs the Tag table created above and the quiz config already available from
			// QEVLARApplication.
			QEVLARApplication.getQuizConfig().importTags();
			// create demo session
			createDemoSession();
		} catch (SQLException exception) {
			// Table or tag-import failures are rethrown unchecked so that database creation fails
			// visibly instead of returning normally. createDemoSession catches its own errors, so
			// they never reach this point.
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * No table is altered or recreated when DATABASE_VERSION rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Nothing to do
	}


	private void createDemoSession() {
		// The demo id only gates seeding; its value is not otherwise read here.
		if(QEVLARApplication.getQuizConfig().getDemoBundleID() != null) {
			// get the seed question bundle's content
			InputStream content = null;
			try {
				content = context.getAssets().open("demo_questions.json");
			} catch (IOException e) {
				e.printStackTrace();
				// A missing asset ends the method with neither a bundle nor a quiz created.
				return;
			}

			QuestionBundle seedBundle = null;
			SimpleJacksonParser parser = new SimpleJacksonParser(QuestionBundle.class);
			BundleDao bundleDao = getBundleDao();
			try {
				// we parse the content in to the bundle
				seedBundle = (QuestionBundle) parser.parseToObject(content);
				// Copies the server pack version into the local one, so both fields match for the
				// seeded bundle.
				seedBundle.setLocalPackVersion(seedBundle.getServerPackVersion());
				bundleDao.createOrUpdate(seedBundle);
				// Re-reads the stored row into seedBundle before its questions are read below.
				bundleDao.refresh(seedBundle);
			} catch (ParsingException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			assert(seedBundle != null);

			// create a session out of it
			QuizDao quizDao = getQuizDao();
			Quiz demoSession = new Quiz();
			// The quiz name comes from a string resource, so it follows the device language.
			demoSession.setName(context.getText(R.string.demo_session_name).toString());
			demoSession.setShowUserAnswer(true);
			demoSession.setShowSolution(true);
			demoSession.setDurationInMinutes(0);
			try {
				quizDao.create(demoSession);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// Copies the bundle's questions into a new list in their iteration order, and sets it
			// on the quiz after the quiz has been created.
			List<Question> sorted = new ArrayList<Question>(seedBundle.getQuestions());
			demoSession.setQuestions(sorted);
		}
	}


	/**
	 * Every getter below follows this same pattern: create the DAO through DaoManager on first
	 * use, cache it, and return the cached one afterwards.
	 */
	public UserDao getUserDao() {
		if(userDao == null) {
			try {
				userDao = DaoManager.createDao(getConnectionSource(), User.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return userDao;
	}


	public QuizDao getQuizDao() {
		if(quizDao == null) {
			try {
				quizDao = DaoManager.createDao(getConnectionSource(), Quiz.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return quizDao;
	}


	public QuizStubDao getQuizStubDao() {
		if(quizStubDao == null) {
			try {
				quizStubDao = DaoManager.createDao(getConnectionSource(), QuizStub.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return quizStubDao;
	}

	public BundleDao getBundleDao() {
		if(bundleDao == null) {
			try {
				bundleDao = DaoManager.createDao(getConnectionSource(), QuestionBundle.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return bundleDao;
	}

	public BundleDaoStub getBundleDaoStub() {
		if(bundleDaoStub == null) {
			try {
				bundleDaoStub = DaoManager.createDao(getConnectionSource(), QuestionBundleStub.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return bundleDaoStub;
	}


	public QuestionDao getQuestionDao() {
		if(questionDao == null) {
			try {
				questionDao = DaoManager.createDao(getConnectionSource(), Question.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return questionDao;
	}


	/**
	 * Join-table DAOs use the generic Dao type with Integer ids, since these join tables have no
	 * dedicated DAO class.
	 */
	public Dao<QuizQuestion, Integer> getQuizQuestionDao() {
		if(quizQuestionJoinDao == null) {
			try {
				quizQuestionJoinDao = DaoManager.createDao(getConnectionSource(), QuizQuestion.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return quizQuestionJoinDao;
	}


	public Dao<QuestionMedia, Integer> getQuestionMediaDao() {
		if(questionMediaJoinDao == null) {
			try {
				questionMediaJoinDao = DaoManager.createDao(getConnectionSource(), QuestionMedia.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return questionMediaJoinDao;
	}

	public TagQuestionDao getTagQuestionDao() {
		if(tagQuestionJoinDao == null) {
			try {
				tagQuestionJoinDao = DaoManager.createDao(getConnectionSource(), TagQuestion.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tagQuestionJoinDao;
	}


	public Dao<Media, Integer> getMediaDao() {
		if(mediaDao == null) {
			try {
				mediaDao = DaoManager.createDao(getConnectionSource(), Media.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mediaDao;
	}


	public GroupDao getGroupDao() {
		if(groupDao == null) {
			try {
				groupDao = DaoManager.createDao(getConnectionSource(), Group.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return groupDao;
	}


	public TagDao getTagDao() {
		if(tagDao == null) {
			try {
				tagDao = DaoManager.createDao(getConnectionSource(), Tag.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tagDao;
	}


	public PropositionDao getPropostionDao() {
		if(propositionDao == null) {
			try {
				propositionDao = DaoManager.createDao(getConnectionSource(), Proposition.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return propositionDao;
	}


	public AnswerDao getAnswerDao() {
		if(answerDao == null) {
			try {
				answerDao = DaoManager.createDao(getConnectionSource(), Answer.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return answerDao;
	}


	public Dao<PropositionAnswer, Integer> getPropositionAnswerDao() {
		if(propositionAnswerJoinDao == null) {
			try {
				propositionAnswerJoinDao = DaoManager.createDao(getConnectionSource(), PropositionAnswer.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return propositionAnswerJoinDao;
	}


	/**
	 * handy getter
	 * @return the context that was used by this controller
	 */
	public Context getContext() {
		return context;
	}
}
