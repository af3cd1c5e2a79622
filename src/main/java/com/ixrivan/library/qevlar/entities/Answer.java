/*
 * Stores one user's answer to a question in a quiz session, saved with ORMLite in the "answers"
 * table and mapped to JSON with Jackson. The chosen propositions are not a field: each choice is a
 * PropositionAnswer row in a join table, and the methods here read, replace or delete those rows
 * through the application-wide database gateway. The question is kept only as an id and is looked
 * up on demand, with the linked propositions' question as a fallback. Each instance caches two
 * prepared queries over the join table and sets this answer as their single argument before each
 * run.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.ISO8601Serializer;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.AnswerDao;
import com.ixrivan.library.qevlar.daos.PropositionDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = AnswerDao.class, tableName = "answers")
public class Answer extends Entity<Answer> {

	/**
	 * Column names for query builders; SERVER_ID must match the serverIdentifier field name, since
	 * setPropositionsFromJSON filters on it.
	 */
	public static final String ID = "_id";
	public static final String SERVER_ID = "serverIdentifier";
	public static final String QUESTION = "question_id";
	public static final String SESSION = "session_id";

	private static final long serialVersionUID = -7486241451710750676L;

	/**
	 * Local generated key, hidden from JSON; the JSON "id" maps to serverIdentifier, so a server
	 * id never overwrites this key.
	 */
	@JsonIgnore
	@DatabaseField(generatedId = true)
	private Integer _id;

	/* mappe le id des réponses sur le serveur */
	@DatabaseField(unique = true)
	private Integer serverIdentifier;

	@JsonProperty("end")
	@DatabaseField
	private Date timestamp;

	@JsonProperty("answer")
	@DatabaseField
	private String userInput;

	/**
	 * Built on the first getPropositions call and reused for every later call on this instance; it
	 * is not a database column.
	 */
	@JsonIgnore
	private PreparedQuery<Proposition> propositionsForAnswerQuery = null;

	@JsonIgnore
	@DatabaseField(foreign = true)
	private Quiz session;

	/**
	 * A plain integer column rather than a foreign object, so getQuestion has to look the question
	 * up itself.
	 */
	@JsonIgnore
	@DatabaseField(columnName = "question_id")
	private Integer questionId;

	public Answer() {

	}

	/**
	 * Keeps only the question's id, so question must be non-null here.
	 */
	public Answer(Quiz session, Question question) {
		this.session = session;
		this.questionId = question.getId();
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return _id;
	}

	@JsonProperty("id")
	public Integer getServerIdentifier() {
		return serverIdentifier;
	}

	@JsonProperty("id")
	public void setServerIdentifier(Integer serverIdentifier) {
		this.serverIdentifier = serverIdentifier;
	}

	@Override
	@JsonIgnore
	public void setId(Integer id) {
		_id = id;
	}

	public Quiz getSession() {
		return session;
	}

	public void setSession(Quiz session) {
		this.session = session;
	}

	/**
	 * Looks the question up by questionId, then refreshes this answer from its stored row, which
	 * replaces unsaved in-memory values. If no question was found, it refreshes each linked
	 * proposition in turn and adopts the first non-null question it carries. That question's id
	 * goes into questionId in memory only; the answer row is not updated here. SQL errors are
	 * printed and the lookup goes on, so the result can be null.
	 */
	@JsonIgnore
	public Question getQuestion() {

		Question question = null;

		DatabaseGateway database = QEVLARApplication.getDatabase();
		QuestionDao dao = database.getQuestionDao();
		try {
			question = dao.queryForId(questionId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		PropositionDao propositioDao = database.getPropostionDao();
		AnswerDao answerDao = database.getAnswerDao();

		try {
			answerDao.refresh(this);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		if (question == null) {
			List<Proposition> propositions = getPropositions();

			for (Proposition prop : propositions) {

				try {
					propositioDao.refresh(prop);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				question = prop.getQuestion();
				if (question != null) {
					setQuestion(question.getId());
					return question;
				}
			}
		}

		return question;
	}

	@JsonIgnore
	public Integer getQuestionId() {
		return questionId;
	}

	@JsonProperty("questionid")
	public void setQuestion(int questionId) {
		this.questionId = questionId;
	}

	@JsonSerialize(using = ISO8601Serializer.class)
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Object timestamp) {

		if (timestamp instanceof String) {

			try {
				this.timestamp = QEVLARApplication.getDateFormater().parse((String) timestamp);
			} catch (ParseException e) {

				// Fallback when the formatter rejects the string: it is read as Unix seconds, e.g.
				// "1400000000" becomes Date(1400000000000L) ms. A string that is neither form
				// throws NumberFormatException out of the setter.
				Long parsed = Long.parseLong((String) timestamp);
				this.timestamp = new Date(parsed * 1000L);
			}
		}
		else if (timestamp instanceof Date) {
			this.timestamp = (Date) timestamp;
		}
	}

	public String getUserInput() {
		return userInput;
	}

	public void setUserInput(String userInput) {
		this.userInput = userInput;
	}

	/**
	 * construit la chaine userInput avec les réponses indiquées dans
	 * propostions
	 */
	@JsonIgnore
	public void generateMultiChoiceUserInput() {

		// Each linked proposition's index becomes a key with value 1, e.g. propositions "2_15" and
		// "4_7" give {"2":1,"4":1}. Propositions that share an index collapse into one key.
		JSONObject jsonObject = new JSONObject();
		for (Proposition propostion :  getPropositions()) {
			try {
				jsonObject.put(String.valueOf(propostion.getIndex()), 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		setUserInput(jsonObject.toString());
	}

	/**
	 * Runs only if serverIdentifier was already set when Jackson calls this setter; otherwise the
	 * given propositions are dropped. It finds the stored answer with the same server id, or
	 * inserts this one. It then deletes every link row of that stored answer and creates one new
	 * link per given proposition. The links point to the stored row, which may be a different
	 * instance than this.
	 */
	@JsonProperty("propositions")
	public void setPropositionsFromJSON(List<Proposition> propositions) {

		DatabaseGateway database = QEVLARApplication.getDatabase();
		AnswerDao aDao = database.getAnswerDao();
		Dao<PropositionAnswer, Integer> paDao = database.getPropositionAnswerDao();

		Integer serverIdentifier = getServerIdentifier();
		if (serverIdentifier != null) {

			Answer persisted = null;
			try {
				persisted = aDao.queryBuilder().where()
								.eq(SERVER_ID, serverIdentifier).queryForFirst();
				if (persisted == null) {

					aDao.create(this);
					persisted = this;
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			assert persisted.getId() != null;

			/* on supprime d'abord l'ancienne liaison */
			try {

				DeleteBuilder<PropositionAnswer, Integer> deleter = paDao.deleteBuilder();
				// ORMLite compares the foreign column with the id of the entity passed in.
				deleter.where().eq(PropositionAnswer.ANSWER_ID_FIELD, persisted);
				deleter.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			for (Proposition prop : propositions) {
				assert prop.getId() != null;
				PropositionAnswer pa = new PropositionAnswer(prop, persisted);

				try {
					paDao.create(pa);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a subquery that selects proposition_id from the join table where answer_id equals the
	 * argument, and an outer query that selects propositions whose _id is in it. Argument 0 is set
	 * to this answer on every call, so the cached query follows the current id. The result is null
	 * if the query throws.
	 */
	@JsonProperty("propositions")
	public List<Proposition> getPropositions() {
		DatabaseGateway database = QEVLARApplication.getDatabase();

		if (propositionsForAnswerQuery == null) {
			try {

				QueryBuilder<PropositionAnswer, Integer> qb = database.getPropositionAnswerDao().queryBuilder();
				qb.selectColumns(PropositionAnswer.PROPOSITION_ID_FIELD);
				SelectArg answerSelectArg = new SelectArg();
				qb.where().eq(PropositionAnswer.ANSWER_ID_FIELD, answerSelectArg);

				QueryBuilder<Proposition, Integer> propositionQb = database.getPropostionDao().queryBuilder();
				propositionQb.where().in(Proposition.ID, qb);

				propositionsForAnswerQuery = propositionQb.prepare();

			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		List<Proposition> results = null;
		try {
			propositionsForAnswerQuery.setArgumentHolderValue(0, this);
			results = database.getPropostionDao().query(propositionsForAnswerQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Inserts a link row without checking for an existing one, so two calls with the same
	 * proposition leave two rows.
	 */
	public void addProposition(Proposition proposition) {

		DatabaseGateway database = QEVLARApplication.getDatabase();

		Dao<PropositionAnswer, Integer> paDao = database.getPropositionAnswerDao();

		PropositionAnswer pa = new PropositionAnswer(proposition, this);
		try {
			paDao.create(pa);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the given proposition the only one linked to this answer.
	 * The first existing relation of this answer is updated with the given proposition
	 * and any other relation is removed. If none exists, a new one is added.
	 * @param proposition the proposition to link to this answer
	 */
	@JsonIgnore
	public void setProposition(Proposition proposition) {
		// Unlike the other link methods, a failure here is rethrown as IllegalStateException after
		// printing.
		DatabaseGateway database = QEVLARApplication.getDatabase();
		Dao<PropositionAnswer, Integer> paDao = database.getPropositionAnswerDao();
		try {
			// First look at the actual link(s) of this answer
			// Get a preparedQuery to request PropositionAnswer table with the answer as parameter
			if (mProposition2AnswerQuery == null) {
				QueryBuilder<PropositionAnswer, Integer> qb = paDao.queryBuilder();
				SelectArg answerSelectArg = new SelectArg();
				qb.where().eq(PropositionAnswer.ANSWER_ID_FIELD, answerSelectArg); // prepare the query with where statement and answer as parameter
				mProposition2AnswerQuery = qb.prepare();
			}
			mProposition2AnswerQuery.setArgumentHolderValue(0, this);
			List<PropositionAnswer> oldPropositionAnswers = paDao.query(mProposition2AnswerQuery);
			PropositionAnswer newPropositionAnswer = null;
			if (oldPropositionAnswers != null) {
				// If any, deal with it.
				for (PropositionAnswer oldPropositionAnswer : oldPropositionAnswers) {
					if (newPropositionAnswer == null) {
						// We keep the first one encountered as the new link.
						// Just update it with the new proposition
						newPropositionAnswer = oldPropositionAnswer;
						newPropositionAnswer.setAnswer(this);
						newPropositionAnswer.setProposition(proposition);
						paDao.update(newPropositionAnswer);
					} else {
						// Delete any other link that would have existed.
						paDao.delete(oldPropositionAnswer);
					}
				}
			}
			if (newPropositionAnswer == null) {
				// We didn't even have a link. Add a new one
				addProposition(proposition);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException("Couldn't set answer's proposition", e);
		}
	}

	/**
	 * Cached query returning all join rows of this answer; it is built on the first setProposition
	 * call.
	 */
	@JsonIgnore
	private PreparedQuery<PropositionAnswer> mProposition2AnswerQuery = null;


	/**
	 * queryForMatching uses only the template's non-default fields, here answer and proposition,
	 * so every duplicate link between the pair is deleted.
	 */
	public void removeProposition(Proposition proposition) {

		DatabaseGateway database = QEVLARApplication.getDatabase();

		Dao<PropositionAnswer, Integer> paDao = database.getPropositionAnswerDao();

		PropositionAnswer pa = new PropositionAnswer(proposition, this);
		try {
			List<PropositionAnswer> pa_ = paDao.queryForMatching(pa);
			paDao.delete(pa_);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
