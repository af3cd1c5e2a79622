/*
 * Lightweight quiz record in the quizzes table, keyed by a generated local id and linked to its
 * server quiz through serverIdentifier, which JSON maps as "id". Each instance built by the empty
 * constructor takes the current user. Setting a server id while no local id is known resolves it
 * against stored quizzes: a match reuses that quiz's local id, otherwise the stub is inserted at
 * once to obtain one. The name travels to and from the server as the "sn" entry of the parameters
 * map.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.daos.QuizStubDao;
import com.ixrivan.library.qevlar.daos.UserDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Quiz stub
 * 
 */
@DatabaseTable(daoClass = QuizStubDao.class, tableName = QuizStub.TABLE)
public class QuizStub extends Entity<QuizStub> {

	private static final long serialVersionUID = 3679419644083363771L;

	// constants
	public static final String TABLE = "quizzes";
	public static final String ID = "_id";
	// server identifier
	public static String SERVER_ID = "serverIdentifier";
	public static final String NAME = "name";

	@DatabaseField(generatedId = true)
	private Integer _id;

	/**
	 * The table stores 0 when no server id was given.
	 */
	@DatabaseField(defaultValue = "0")
	private Integer serverIdentifier;

	@JsonIgnore
	@DatabaseField
	private String name;

	@JsonIgnore
	@DatabaseField(foreign = true)
	private User user;

	/**
	 * Empty constructor for Jackson
	 */
	@JsonCreator
	public QuizStub() {
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		this.user = User.currentUser(dao);
	}

	@Override
	@JsonIgnore
	public Integer getId() {
		return _id;
	}

	@Override
	@JsonIgnore
	public void setId(Integer id) {
		this._id = id;
	}

	@JsonProperty("id")
	public Integer getServerIdentifier() {
		return serverIdentifier;
	}

	@JsonProperty("id")
	public void setServerIdentifier(Integer serverIdentifier) {
		this.serverIdentifier = serverIdentifier;
		// Runs only while _id is null. After a match or an insert the local id is set, so later
		// calls just store the value. Fields set after this point, such as a name from
		// setParameters, are not in the inserted row until it is saved again.
		if (serverIdentifier != null && _id == null) {
			QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
			try {
				Quiz existingQuiz = quizDao.queryBuilder().where()
						.eq(Quiz.SERVER_ID, serverIdentifier).queryForFirst();
				if (existingQuiz == null) {
					// this is a brand new quiz, create at "quiz stub" level
					QuizStubDao quizStubDao = QEVLARApplication.getDatabase()
							.getQuizStubDao();
					// ORMLite assigns the generated key to this object's _id on create.
					quizStubDao.create(this);
				} else {
					// we managed to find a corresponding quiz, save its ID
					_id = existingQuiz.getId();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Reads the name from key "sn". A missing key keeps the current name, and a non-String value
	 * throws ClassCastException, which is caught and logged.
	 */
	public void setParameters(Map<String, Object> parameters) {
		try {
			String strName = (String) parameters.get("sn");
			if (strName != null) {
				setName(strName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inverse of setParameters: the map holds "sn" only when a name is set, otherwise it is empty.
	 */
	public Map<String, Object> getParameters() {
		Map<String, Object> results = new HashMap<String, Object>();
		String strName = getName();
		if (strName != null) {
			results.put("sn", strName);
		}
		return results;
	}

}
