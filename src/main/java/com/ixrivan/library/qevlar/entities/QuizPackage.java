/*
 * Request body that wraps a quiz with the user's id, session token and the configured exam id.
 * Only the annotated getters form the JSON, and the entity has no id. The empty constructor loads
 * the current user from the database and leaves the quiz null.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.UserDao;

/**
 * To wrap the quiz with other data used by the server, eg the userID, and session ID
 * 
 */
public class QuizPackage extends Entity<QuizPackage> {

	private static final long serialVersionUID = -4141059036782502768L;

	private User user;

	private Quiz quiz;

	public QuizPackage() {
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		user = User.currentUser(dao);
	}

	public QuizPackage(User user, Quiz quiz) {
		this.user = user;
		this.quiz = quiz;
	}

	@Override
	@JsonIgnore
	public Integer getId() {
		return null;
	}

	@Override
	public void setId(Integer id) {

	}

	@JsonProperty("quiz")
	public Quiz getQuiz() {
		return quiz;
	}

	/**
	 * getUserId and getToken both read from user, so a user must be set before serialising.
	 */
	@JsonProperty("uid")
	public Integer getUserId() {
		return user.getId();
	}

	@JsonProperty("sessionID")
	public String getToken() {
		return user.getToken();
	}

	@JsonProperty("ExamID")
	public String getExamID() {
		return String.valueOf(QEVLARApplication.getQuizConfig().getExamID());
	}

}
