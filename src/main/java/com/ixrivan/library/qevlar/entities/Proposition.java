/*
 * Holds one answer option of a question in the "propositions" table, keyed by the server's string
 * id made of integers joined by "_". The Integer id is derived from that string by summing its
 * parts, and the index, its first part, drives ordering and Answer's multi-choice input.
 * Correctness is set from whether the JSON "scoresheet" is an object, and null fields are left out
 * of the JSON output.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixrivan.library.qevlar.daos.PropositionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * Propositions de réponses à une question.
 */
@DatabaseTable(daoClass = PropositionDao.class, tableName = "propositions")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Proposition extends Entity<Proposition> implements Comparable<Proposition> {

	private static final long serialVersionUID = -7610438666470630449L;

	public static final String ID = "_id";
	public static final String COMMENTS = "comments";
	public static final String TABLE = "propositions";
	public static final String QUESTION = "question_id";

	/**
	 * id de cette proposition (chaine de caractère dans l'API)
	 */
	@DatabaseField(id = true)
	private String _id;

	@JsonProperty("correct")
	@DatabaseField
	private boolean isCorrect;

	@DatabaseField
	private String comments;

	/* question à laquelle cette proposition est une réponse */
	@DatabaseField(foreign = true)
	private Question question;

	@DatabaseField
	private String text;

	@DatabaseField
	private Float weight;

	public Proposition() {

	}

	/**
	 * Somme des entiers séparés par '_' dans l'identifiant serveur
	 */
	@JsonIgnore
	@Override
	public Integer getId() {

		// E.g. "3_120" gives 3 + 120 = 123, so distinct keys such as "1_2" and "2_1" both give 3.
		// A non-numeric part throws NumberFormatException.
		String[] both = _id.split("_");
		Integer i = 0;
		for (String str : both) {

			i += Integer.parseInt(str);
		}
		return i;
	}

	/**
	 * Ignores the value; the key is set only through setServerIdentifier.
	 */
	@Override
	public void setId(Integer id) {

	}

	@JsonProperty("propositionID")
	public String getServerIdentifier() {
		return _id;
	}

	@JsonProperty("propositionID")
	public void setServerIdentifier(String id) {
		_id = id;
	}

	/**
	 * Read from JSON "proposition" but left out of JSON output.
	 */
	@JsonIgnore
	public String getText() {
		return text;
	}

	@JsonProperty("proposition")
	public void setText(String text) {
		this.text = text;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	@JsonProperty("comments")
	public String getComments() {
		return comments;
	}

	@JsonProperty("comments")
	public void setComments(String comments) {
		this.comments = comments;
	}

	@JsonIgnore
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * Any JSON object marks the proposition correct; null, arrays, strings and numbers mark it
	 * incorrect.
	 */
	@SuppressWarnings("rawtypes")
	@JsonProperty("scoresheet")
	public void setScoreSheet(Object anything) {

		if (anything instanceof Map) {
			isCorrect = true;
		}
		else {
			isCorrect = false;
		}
	}

	@JsonIgnore
	public boolean isCorrect() {
		return isCorrect;
	}

	@JsonIgnore
	public void setCorrect(boolean isCorrect) {
		this.isCorrect = isCorrect;
	}

	/**
	 * The first "_"-separated part, e.g. "3_120" gives 3.
	 */
	@JsonIgnore
	public int getIndex() {

		String serverId = _id.split("_")[0];
		return Integer.parseInt(serverId);
	}

	/**
	 * Orders by index only, so two propositions with the same index compare as 0.
	 */
	@Override
	public int compareTo(Proposition another) {

		return (getIndex() < another.getIndex()) ? -1 : ((getIndex() == another
				.getIndex()) ? 0 : 1);
	}
}
