/*
 * Question is an ORMLite row of the "questions" table that Jackson also builds from JSON. Its JSON
 * setters for media, tags and propositions write those rows and their join rows to the database as
 * soon as Jackson calls them, each inside one batch. The join rows take the question as it stands
 * when the setter runs. The getters for bundle, group, media and tags read through the
 * application-wide database gateway, refreshing stubs or running cached prepared queries.
 * getAnswerScore grades an Answer against the question's propositions according to the format, and
 * the static helpers scan every stored answer.
 */
package com.ixrivan.library.qevlar.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.ZipResourceFile;
import com.ixrivan.library.qevlar.daos.AnswerDao;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.daos.GroupDao;
import com.ixrivan.library.qevlar.daos.PropositionDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.ixrivan.library.qevlar.daos.TagDao;
import com.ixrivan.library.qevlar.daos.TagQuestionDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = Question.TABLE, daoClass = QuestionDao.class)
public class Question extends Entity<Question> {
	private static final long serialVersionUID = -7367603825925475485L;

	/**
	 * Column names and the values the format column can hold; formats are always compared with
	 * equals on these constants, so a null format never throws there.
	 */
	public static final String TABLE = "questions";
	public static final String ID = "_id";
	public static final String BUNDLE = "bundle_id";
	public static final String GROUP = "group_id";
	public static final String PRIORITY = "priority";
	public static final String NAME = "name";
	public static final String FORMAT_SINGLE_ANSWER = "question_sa";
	public static final String FORMAT_MULTI_CHOICE = "question_ma";
	public static final String FORMAT_FREE_TEXT = "question_freetext";
	public static final String FORMAT_SCALE = "question_scale";
	public static final String ENONCE = "enonce";
	

	/**
	 * Built once per instance on the first getMedia or getTags call, then reused with a new value
	 * in their single placeholder; JsonIgnore keeps them out of JSON.
	 */
	private @JsonIgnore PreparedQuery<Media> mediaForQuestionQuery = null;
	private @JsonIgnore PreparedQuery<Tag> tagsForQuestionQuery = null;

	public @JsonCreator Question() {
	}

	/**
	 * The key is read from the JSON "objectID" and is not generated by the database, since the
	 * field is declared with id = true rather than generatedId.
	 */
	@DatabaseField(id = true)
	@JsonProperty("objectID")
	private Integer _id;

	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		this._id = id;
	}

	@DatabaseField
	@JsonProperty("question")
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@DatabaseField
	private String comments;

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Holds one of the FORMAT_* values, read from the JSON "questionClass"; it selects the grading
	 * branch in getAnswerScore.
	 */
	@DatabaseField
	@JsonProperty("questionClass")
	private String format;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Any value not matched below, including null, gets the unknown-format label.
	 */
	public @JsonIgnore String getFormatToDisplay(Context context) {
		if (FORMAT_SINGLE_ANSWER.equals(format)) {
			return context.getString(R.string.question_format_single_answer);
		}
		if (FORMAT_MULTI_CHOICE.equals(format)) {
			return context.getString(R.string.question_format_multi_choice);
		}
		if (FORMAT_FREE_TEXT.equals(format)) {
			return context.getString(R.string.question_format_free_text);
		}
		return context.getString(R.string.question_unknown_format);
	}

	@DatabaseField
	private String enonce;

	public @JsonProperty("Enonce") String getEnonce() {
		return enonce;
	}
	public @JsonProperty("Enonce") void setEnonce(String enonce) {
		this.enonce = enonce;
	}

	/**
	 * As a foreign field only the bundle's id is stored, so a loaded question holds a bundle stub
	 * until that stub is refreshed.
	 */
	@DatabaseField(foreign = true)
	private QuestionBundle bundle;

	/**
	 * Refreshes this question first so the bundle id matches the database, then refreshes the stub
	 * to fill its other columns; SQL errors are only printed and the bundle is returned as it
	 * stands.
	 */
	public @JsonIgnore QuestionBundle getBundle() {
		QuestionDao questionDao = QEVLARApplication.getDatabase().getQuestionDao();
		try {
			questionDao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		BundleDao bundleDao = QEVLARApplication.getDatabase().getBundleDao();
		try {
			bundleDao.refresh(bundle);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return bundle;
	}

	public @JsonProperty("pack") void setBundle(QuestionBundle bundle) {
		this.bundle = bundle;
	}

	@DatabaseField(foreign = true)
	private Group group;

	/**
	 * Fills the group stub from the database before returning it.
	 */
	public Group getGroup() {
		GroupDao groupDao = QEVLARApplication.getDatabase().getGroupDao();
		try {
			groupDao.refresh(group);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return group;
	}

	/**
	 * Returns the group without any database access, so only its id may be set.
	 */
	public Group getStubGroup() {
		return group;
	}

	/**
	 * Saves the group before storing it here, so the foreign id written with this question names
	 * an existing row; errors are printed and the field is assigned anyway.
	 */
	public void setGroup(Group group) {
		GroupDao groupDao = QEVLARApplication.getDatabase().getGroupDao();
		try {
			groupDao.updateOrCreate(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.group = group;
	}

	/**
	 * Two-step query: the inner one selects media_id from the question-media join rows whose
	 * question_id matches, and the outer one selects the media whose _id is in that set.
	 */
	public @JsonIgnore List<Media> getMedia() {
		DatabaseGateway database = QEVLARApplication.getDatabase();
		assert database != null;
		if (mediaForQuestionQuery == null) {
			try {
				QueryBuilder<QuestionMedia, Integer> qb = database.getQuestionMediaDao().queryBuilder();
				qb.selectColumns("media_id");
				SelectArg questionSelectArg = new SelectArg();
				qb.where().eq("question_id", questionSelectArg);

				QueryBuilder<Media, Integer> questionQb = database.getMediaDao().queryBuilder();
				questionQb.where().in("_id", qb);
				mediaForQuestionQuery = questionQb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		List<Media> results = null;
		try {
			// Placeholder 0 is the only SelectArg; the question itself is bound to it on each
			// call.
			mediaForQuestionQuery.setArgumentHolderValue(0, this);
			results = database.getMediaDao().query(mediaForQuestionQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Runs as one batch: each media row is inserted if absent, then updated so stored rows take
	 * the JSON values, and each entry gets a new QuestionMedia join row.
	 */
	public @JsonProperty("medias") void setMedia (final List<Media> media) throws Exception {
		final Dao<Media, Integer> dao = QEVLARApplication.getDatabase().getMediaDao();
		final Dao<QuestionMedia, Integer> joinDao = QEVLARApplication.getDatabase().getQuestionMediaDao();
		dao.callBatchTasks(new Callable<Void>() {
			public Void call() throws SQLException {
				for (Media m: media) {
					dao.createIfNotExists(m);
					dao.update(m);

					QuestionMedia join = new QuestionMedia(Question.this, m);
					joinDao.create(join);
				}
				return null;
			}
		});
	}

	/**
	 * Reads the file at index from the bundle zip. Returns null when the zip or the entry is
	 * missing, or the entry cannot be decoded as an image.
	 */
	public Bitmap imageAtIndex (Media media, int index) {

		// index must be valid for media.getFilenames(); the name is then looked up as an entry
		// inside the bundle's images zip.
		String filename = media.getFilenames().get(index);
		InputStream pictureStream = null;

		// getBundle refreshes the stub, which is needed here to get the images file path.
		QuestionBundle bundle = this.getBundle();
		File bundleFileOnDisk = bundle.getImagesFileOnDisk();
		try {
			ZipResourceFile bundleZip = QEVLARApplication.getBundleZip(bundleFileOnDisk.getAbsolutePath());
			if (bundleZip != null)
				pictureStream = bundleZip.getInputStream(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = null;
		if (pictureStream == null) {
			Log.e("BUNDLE ZIP", "Image file doesn't exist : " + filename);
		}
		else {
			// The stream is closed right after decoding, whether or not the decode produced a
			// bitmap.
			bitmap = BitmapFactory.decodeStream(pictureStream, null, null);
			
			if (pictureStream != null) {
				try {
					pictureStream.close();
				} catch (IOException e1) {}
			}
			if (bitmap == null) {
				Log.e("BUNDLE ZIP", "Invalid image file : " + filename);
			}
		}

		return bitmap;
	}

	/**
	 * The video file is named by the media id inside the bundle's directory, e.g. media 42 gives
	 * "42".
	 */
	public File getVideoFromMedia (Media media) {
		QuestionBundle bundle = this.getBundle();
		File video = bundle.getFileOnDisk(media.getId().toString());
		return video;
	}

	/**
	 * The thumbnail is the media id plus an underscore, e.g. media 42 gives "42_".
	 */
	public File getVideoThumbFromMedia (Media media) {
		QuestionBundle bundle = this.getBundle();
		File videoThumb = bundle.getFileOnDisk(media.getId().toString()+"_");
		return videoThumb;
	}

	/**
	 * Same two-step pattern as getMedia, going through the tag-question join rows instead.
	 */
	public @JsonIgnore List<Tag> getTags() {
		DatabaseGateway database = QEVLARApplication.getDatabase();
		assert database != null;
		if (tagsForQuestionQuery == null) {
			try {
				QueryBuilder<TagQuestion, Integer> qb = database.getTagQuestionDao().queryBuilder();
				qb.selectColumns("tag_id");
				SelectArg questionSelectArg = new SelectArg();
				qb.where().eq("question_id", questionSelectArg);

				QueryBuilder<Tag, Integer> questionQb = database.getTagDao().queryBuilder();
				questionQb.where().in("_id", qb);
				tagsForQuestionQuery = questionQb.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		assert tagsForQuestionQuery != null;
		List<Tag> results = null;
		try {
			tagsForQuestionQuery.setArgumentHolderValue(0, this);
			results = database.getTagDao().query(tagsForQuestionQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Tags are only inserted if absent and, unlike media, existing tag rows are not updated; each
	 * tag gets a new TagQuestion join row.
	 */
	public @JsonProperty("tagsID") void setTags (final List<Tag> tags) throws SQLException {
		final TagDao dao = QEVLARApplication.getDatabase().getTagDao();
		final TagQuestionDao joinDao = QEVLARApplication.getDatabase().getTagQuestionDao();
		dao.callBatchTasks(new Callable<Void>() {
			public Void call() throws SQLException {
				for (Tag t: tags) {
					dao.createIfNotExists(t);

					TagQuestion join = new TagQuestion(t, Question.this);
					joinDao.create(join);
				}
				return null;
			}
		});
	}

	/**
	 * When a proposition id is already stored, the stored row replaces the JSON one, so its stored
	 * fields are kept and only its question link changes. For example, a JSON proposition with id
	 * 7 that already exists keeps its stored text and weight. A new id is inserted from JSON, and
	 * either way the link to this question is written by update.
	 */
	@JsonProperty("propositions")
	public void setPropositionsFromJSON (final ArrayList<Proposition> propositions) throws SQLException {
		final PropositionDao dao = QEVLARApplication.getDatabase().getPropostionDao();
		dao.callBatchTasks(new Callable<Void>() {
			public Void call() throws SQLException {
				for (Proposition prop: propositions) {
					Proposition fromDb = dao.queryForId(prop.getId());
					if (fromDb == null) {
						dao.createOrUpdate(prop);
					} else {
						prop = fromDb;
					}
					
					prop.setQuestion(Question.this);
					dao.update(prop);
				}
				return null;
			}
		});
	}

	@DatabaseField
	private Integer priority;

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@DatabaseField
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Lazy collection that ORMLite fills when the question is queried or refreshed, which is why
	 * getAnswerScore and isIncomplete refresh first.
	 */
	@JsonIgnore
	@ForeignCollectionField(eager = false)
	private ForeignCollection<Proposition> propositionsFromDatabase;

	public @JsonIgnore ForeignCollection<Proposition> getPropositions() {
		return propositionsFromDatabase;
	}

	public @JsonIgnore void setPropositions(ForeignCollection<Proposition> propositions) {
		this.propositionsFromDatabase = propositions;
	}
	
	/**
	 * One entry per stored answer, in query order, so a question answered twice appears twice.
	 */
	public static List<Question> allAnsweredQuestions () {
		
		AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();
		List<Answer> answers = null;
		try {
			answers = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		List<Question> questions = new ArrayList<Question>();
		for (Answer ans : answers) {
			Question q = ans.getQuestion();
			questions.add(q);
		}
		
		return questions;
	}
	
	/**
	 * Keeps only multi-choice questions whose answer is partly right. Score is the correct
	 * propositions chosen minus the incorrect ones chosen, floored at 0, and count is the number
	 * of correct propositions. Example with 3 correct: choosing 2 correct gives 2 of 3 and is
	 * kept; choosing all 3 gives score equal to count and is dropped; choosing 1 correct and 1
	 * wrong gives 0 and is dropped.
	 */
	public static List<Question> allPartiallyAnsweredQuestions () {
		
		AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();
		QuestionDao qdao = QEVLARApplication.getDatabase().getQuestionDao();
		List<Answer> answers = null;
		try {
			answers = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		Set<Question> questionSet = new HashSet<Question>();
		for (Answer ans : answers) {
			Question q = ans.getQuestion();
			try {
				// The refresh loads format and the propositions collection, which the loops below
				// need.
				qdao.refresh(q);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (q.getFormat().equals(FORMAT_MULTI_CHOICE)) {
				int score = 0;
				Collection<Proposition> propositions = q.getPropositions();
				int count = 0;
				Collection<Proposition> answeredPropositions = ans.getPropositions();
				for (Proposition prop : propositions) {
					if (prop.isCorrect()) {
						for (Proposition answered : answeredPropositions) {
							if (answered.getId().equals(prop.getId())) {
								score++;
							}
						}
						count++;
					} else {
						for (Proposition answered : answeredPropositions) {
							if (answered.getId().equals(prop.getId())) {
								score--;
							}
						}
					}
				}
				score = Math.max(score, 0);
				if (score > 0 && score < count) {
					questionSet.add(q);
				}
			}
		}
		
		return new ArrayList<Question>(questionSet);
	}
	
	public float getAnswerScore(Answer ans) {
		DatabaseGateway database = QEVLARApplication.getDatabase();

		Dao<PropositionAnswer, Integer> paDao = database.getPropositionAnswerDao();
		List<PropositionAnswer> joins = null;
		try {
			// Join rows linking the answer to the propositions the user chose.
			joins = paDao.queryBuilder().where().eq("answer_id", ans).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		QuestionDao dao = QEVLARApplication.getDatabase().getQuestionDao();
		try {
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// In every format below, propositions with null text are skipped.
		Collection<Proposition> propositions = this.getPropositions();

		// Scores 1 only when every correct proposition was chosen and no incorrect one was;
		// otherwise 0.
		if (FORMAT_SINGLE_ANSWER.equals(this.format)) {
			for (Proposition questionProp : propositions) {
				if (questionProp.getText() == null) continue;
				Integer questionPropId = questionProp.getId();
				boolean questionPropIsCorrect = questionProp.isCorrect();

				boolean answerPropNotFound = true;

				for (PropositionAnswer join : joins) {
					Proposition answerProp = join.getProposition();
					if (answerProp.getId().equals(questionPropId)) {
						answerPropNotFound = false;
						if (!questionPropIsCorrect) {
							return 0;
						}
					}
				}
				if (questionPropIsCorrect && answerPropNotFound) {
					return 0;
				}
			}
			return 1;
		}

		// The default weight is 1 over the number of propositions with text, e.g. 4 gives 0.25.
		// Chosen correct ones add to correct, while chosen incorrect ones and missed correct ones
		// add to incorrect, and the result is min(correct, 1) minus incorrect, floored at 0.
		// Example with 4 propositions, 2 of them correct: choosing both correct gives 0.5;
		// choosing one correct and one wrong gives 0.25 - 0.5, which is raised to 0.
		if (FORMAT_MULTI_CHOICE.equals(this.format)) {
			float correct = 0;
			float incorrect = 0;
			float defaultWeight;
			int nbOfPropositions = 0;
			for (Proposition questionProp : propositions) {
				if (questionProp.getText() != null) nbOfPropositions++;
			}
			if (nbOfPropositions > 0) {
				defaultWeight = 1f/nbOfPropositions;
			} else {
				defaultWeight = 0.5f;
			}

			for (Proposition questionProp : propositions) {
				if (questionProp.getText() == null) continue;
				Integer questionPropId = questionProp.getId();
				boolean questionPropIsCorrect = questionProp.isCorrect();
				Float weight = questionProp.getWeight();
				if (weight == null) weight = defaultWeight;

				boolean answerPropNotFound = true;

				for (PropositionAnswer join : joins) {
					Proposition answerProp = join.getProposition();
					if (answerProp.getId().equals(questionPropId)) {
						answerPropNotFound = false;
						if (!questionPropIsCorrect) {
							incorrect += weight;
						} else {
							correct += weight;
						}
					}
				}
				if (questionPropIsCorrect && answerPropNotFound) {
					incorrect += weight;
				}
			}
			return Math.max(Math.min(correct, 1)-incorrect, 0);
		}

		// Each proposition text is matched as a case-sensitive substring of the input; a match
		// adds its weight and a miss subtracts it, and the total is clamped to 0..1. Example:
		// texts "cat" and "dog" with input "a cat" give +0.5 - 0.5 = 0. Null or empty input scores
		// 0 at once.
		if (FORMAT_FREE_TEXT.equals(this.format)) {
			float grade = 0;
			float defaultWeight;
			String userInput = ans.getUserInput();
			if (userInput == null || "".equals(userInput)) return 0;

			int nbOfPropositions = 0;
			for (Proposition questionProp : propositions) {
				if (questionProp.getText() != null) nbOfPropositions++;
			}
			if (nbOfPropositions > 0) {
				defaultWeight = 1f/nbOfPropositions;
			} else {
				defaultWeight = 1f;
			}
			for (Proposition questionProp : propositions) {
				String correctValue = questionProp.getText();
				if (correctValue == null) continue;
				Float weight = questionProp.getWeight();
				if (weight == null) weight = defaultWeight;
				if (userInput.contains(correctValue)) {
					grade += weight;
				} else {
					grade -= weight;
				}
			}
			return Math.min(Math.max(grade, 0), 1);
		}

		// The grade becomes the weight of a chosen proposition that is not marked correct, and a
		// later such match overwrites an earlier one; a null weight counts as 0, and the result is
		// clamped to 0..1.
		if (FORMAT_SCALE.equals(this.format)) {
			Float grade = 0f;

			for (Proposition questionProp : propositions) {
				String correctValue = questionProp.getText();
				if (correctValue == null) continue;
				Integer questionPropId = questionProp.getId();
				boolean questionPropIsCorrect = questionProp.isCorrect();
				Float weight = questionProp.getWeight();
				if (weight == null) weight = 0.0f;

				for (PropositionAnswer join : joins) {
					Proposition answerProp = join.getProposition();
					if (answerProp.getId().equals(questionPropId)) {
						if (!questionPropIsCorrect) {
							grade = weight;
						}
					}
				}
			}
			return Math.min(Math.max(grade, 0), 1);
		}

		// Any other format, including null, scores 0.
		return 0;
	}

	/**
	 * Refreshes first so format, text and the propositions collection come from the database;
	 * size() on the lazy collection queries its rows.
	 */
	public @JsonIgnore boolean isIncomplete() {
		QuestionDao dao = QEVLARApplication.getDatabase().getQuestionDao();
		try {
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return (format == null || format.equals("")
				|| propositionsFromDatabase == null || propositionsFromDatabase.size() == 0
				|| text == null || text.equals(""));
	}

}
