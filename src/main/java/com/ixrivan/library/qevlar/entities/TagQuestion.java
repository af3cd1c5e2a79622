/*
 * ORMLite join row linking a Tag to a Question through the tag_id and question_id foreign columns.
 * It has its own generated key and no ordering column.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.daos.TagQuestionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Represent the join of a tag and a question
 */
@DatabaseTable(daoClass = TagQuestionDao.class, tableName = TagQuestion.TABLE)
public class TagQuestion {

	// constants
	public static final String TABLE = "tags2questions";
	public static final String TAG_ID_FIELD = "tag_id";
	public static final String QUESTION_ID_FIELD = "question_id";

	/**
	 * Rows are keyed by this generated id alone, so the same tag and question pair can be stored
	 * more than once.
	 */
	@DatabaseField(generatedId = true)
	int _id;

	/**
	 * Only the referenced row's id is stored and read back; the Tag loaded here has just its id
	 * filled unless it is refreshed.
	 */
	@DatabaseField(columnName = TAG_ID_FIELD, foreign = true)
	Tag tag;

	@DatabaseField(columnName = QUESTION_ID_FIELD, foreign = true)
	Question question;

	public TagQuestion() {
	}

	public TagQuestion(Tag tag, Question question) {
		this.tag = tag;
		this.question = question;
	}

	public Tag getTag() {
		return tag;
	}

	public Question getQuestion() {
		return question;
	}
}
