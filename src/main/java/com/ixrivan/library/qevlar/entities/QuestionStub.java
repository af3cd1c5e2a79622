/*
 * Id-only reference to a question for server exchange, not persisted. Jackson reads and writes the
 * id as objectID, and the copy constructor takes the id from a full Question.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Question stub for server
 * 
 */
public class QuestionStub extends Entity<QuestionStub> {

	// constants
	public static final String ID = "_id";

	private static final long serialVersionUID = -7844757623116828476L;

	private Integer _id;

	/**
	 * Empty constructor for Jackson
	 */
	@JsonCreator
	public QuestionStub() {

	}

	public QuestionStub(Question q) {
		_id = q.getId();
	}

	@Override
	@JsonProperty("objectID")
	public Integer getId() {
		return _id;
	}

	@Override
	@JsonProperty("objectID")
	public void setId(Integer id) {
		this._id = id;
	}

}
