/*
 * Reduced mapping of the same bundles table used by QuestionBundle, covering only id, name,
 * question count, expiry and the two server versions. It reads the same JSON keys (packID, Name,
 * expire, packVersion, imagesVersion), so its own DAO reads and writes only these columns. The id
 * accessors are hidden from JSON, so only the packID field carries the id.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.daos.BundleDaoStub;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(daoClass = BundleDaoStub.class, tableName = QuestionBundleStub.TABLE)
public class QuestionBundleStub extends Entity<QuestionBundleStub> {

	private static final long serialVersionUID = 2841442929656758739L;

	// constants
	public static final String TABLE = "bundles";
	public static final String ID = "_id";
	public static final String NAME = "name";

	/**
	 * Explicit column names "_id" and "name" match the columns of QuestionBundle.
	 */
	@DatabaseField(columnName = ID, id = true)
	@JsonProperty("packID")
	private Integer _id;

	@JsonProperty("Name")
	@DatabaseField(columnName = NAME)
	private String name;

	@JsonProperty("nbQuestions")
	@DatabaseField
	private Integer nbQuestions;

	@JsonProperty("expire")
	@DatabaseField
	private Date expiryDate;

	@JsonProperty("packVersion")
	@DatabaseField
	private Integer serverPackVersion;

	@JsonProperty("imagesVersion")
	@DatabaseField
	private Integer serverImagesVersion;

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

}
