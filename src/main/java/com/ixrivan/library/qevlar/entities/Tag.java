/*
 * Maps a row of the "tags" table through ORMLite and forms a tree, with a foreign parent column
 * and an eager collection of children that point back to it. When Jackson deserializes a tag it
 * sets the id and name directly, while setChildren saves each child to the database at once with
 * this tag as its parent. Parent and children are left out of serialized JSON. getChildren and
 * getQuestions read from the database through the application's shared DAOs, and getQuestions goes
 * through the TagQuestion join rows.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.TagDao;
import com.ixrivan.library.qevlar.daos.TagQuestionDao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "tags", daoClass = TagDao.class)
public class Tag extends Entity<Tag> {

	/**
	 * Name of the id column, for use in queries.
	 */
	public final static String ID = "_id";

	private static final long serialVersionUID = -8730120674005379438L;

	@DatabaseField(id = true)
	private Integer _id;

	@DatabaseField
	private String name;

	@DatabaseField(foreign = true)
	@JsonIgnore
	private Tag parent;

	/**
	 * Filled by ORMLite with the tag rows whose parent column holds this tag's id; being eager, it
	 * is loaded whenever this row is read or refreshed.
	 */
	@ForeignCollectionField(eager = true)
	@JsonIgnore
	private ForeignCollection<Tag> children;

	@JsonCreator
	public Tag() {
	}

	public Tag(Integer id, String name) {
		this._id = id;
		this.name = name;
	}

	public Tag(Integer id, String name, Tag parent) {
		this._id = id;
		this.name = name;
		this.parent = parent;
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		this._id = id;
	}

	@JsonProperty("children")
	public void setChildren(List<Tag> children) {
		TagDao dao = QEVLARApplication.getDatabase().getTagDao();
		for (Tag child : children) {
			child.setParent(this);
			try {
				dao.updateOrCreate(child);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@JsonIgnore
	public ForeignCollection<Tag> getChildren() {
		TagDao dao = QEVLARApplication.getDatabase().getTagDao();
		try {
			// Refreshing reloads this row and with it the eager children collection, so the result
			// reflects the database; if the refresh fails, the collection already held is returned
			// unchanged.
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return children;
	}

	@JsonIgnore
	public List<Question> getQuestions() {
		TagQuestionDao dao = QEVLARApplication.getDatabase().getTagQuestionDao();
		List<Question> questions = new ArrayList<Question>();
		try {
			// Passing the entity makes ORMLite compare the tag_id column with this tag's id. On a
			// query error the list built so far is returned, which is empty.
			List<TagQuestion> joins = dao.queryBuilder().where().eq("tag_id", this).query();
			for (TagQuestion join : joins) {
				questions.add(join.getQuestion());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return questions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Tag getParent() {
		return parent;
	}

	public void setParent(Tag parent) {
		this.parent = parent;
	}
}
