/*
 * Join row of the questions2media table linking one question to one media file, so a question can
 * have many media and a media item many questions. ORMLite stores only the ids of the two foreign
 * objects, so on a loaded row the question and media carry just their id until refreshed.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ixrivan.library.qevlar.daos.QuestionMediaDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Represent the join of a question and a media file
 * 
 */
@DatabaseTable(daoClass = QuestionMediaDao.class, tableName = QuestionMedia.TABLE)
public class QuestionMedia {

	// constants
	public static final String TABLE = "questions2media";
	public static final String QUESTION_ID_FIELD = "question_id";
	public static final String MEDIA_ID_FIELD = "media_id";

	/**
	 * Generated key, so a row can be inserted without setting an id.
	 */
	@DatabaseField(generatedId = true)
	int _id;

	@DatabaseField(columnName = QUESTION_ID_FIELD, foreign = true)
	Question question;

	@DatabaseField(columnName = MEDIA_ID_FIELD, foreign = true)
	Media media;

	/**
	 * Empty constructor for Jackson
	 */
	@JsonCreator
	public QuestionMedia() {

	}

	/**
	 * Pairs a question with a media item for insertion; both must have their ids set for the
	 * foreign columns.
	 */
	public QuestionMedia(Question q, Media m) {
		this.question = q;
		this.media = m;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

}
