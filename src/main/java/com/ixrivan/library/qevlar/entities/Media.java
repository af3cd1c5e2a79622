/*
 * Media row mapped both to the "media" table through ORMLite and to JSON through Jackson. The list
 * of file names is stored in a single column, joined with newlines on write and split again on
 * every read. The type string decides the kind: only the exact value "video" makes a video, and
 * anything else, null included, counts as a picture series.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A media of a question: a video, or a series of one or more pictures stored in the bundle's
 * images zip. A video's file is named after the media id inside the bundle folder.
 */
@DatabaseTable(tableName = Media.TABLE)
public class Media extends Entity<Media> {

	private static final long serialVersionUID = 4409123456032751880L;

	public static final String TABLE = "media";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_SERIES = "series";

	/**
	 * The file names are kept in one text column, one name per line.
	 */
	private static final String FILENAMES_SEPARATOR = "\n";

	/**
	 * The database key is the JSON "id" property and is not generated locally, so it is whatever
	 * value was set before the row is stored.
	 */
	@DatabaseField(id = true)
	@JsonProperty("id")
	private Integer _id;

	@DatabaseField
	private String type;

	@DatabaseField
	private String name;

	@DatabaseField
	private String filenames;

	@JsonCreator
	public Media() {
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		this._id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Names of the pictures inside the bundle's images zip, in display order.
	 */
	@JsonProperty("files")
	public List<String> getFilenames() {
		// A null or empty column gives a fresh empty list, so numberOfImages returns 0; splitting
		// "" would instead yield one empty name and a count of 1.
		if (filenames == null || filenames.equals("")) {
			return new ArrayList<String>();
		}
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove names. For
		// example "a.png\nb.png" gives [a.png, b.png], while "a\n\nb" gives [a, "", b] because
		// split keeps inner empty strings and drops only trailing ones.
		return Arrays.asList(filenames.split(FILENAMES_SEPARATOR));
	}

	@JsonProperty("files")
	public void setFilenames(List<String> names) {
		// A null list keeps the column null. A name that itself contains a newline would come back
		// as two names on the next read.
		this.filenames = names == null ? null : String.join(FILENAMES_SEPARATOR, names);
	}

	@JsonIgnore
	public int numberOfImages() {
		return getFilenames().size();
	}

	@JsonIgnore
	public boolean isVideo() {
		// The constant is compared first, so a null type gives false rather than throwing.
		return TYPE_VIDEO.equals(type);
	}

	/**
	 * Every media that is not a video is a series of pictures, a single picture included.
	 */
	@JsonIgnore
	public boolean isSeries() {
		return !isVideo();
	}

	@JsonIgnore
	public boolean isSeriesMultiplePicture() {
		// Needs at least two names: a series with 2 files gives true, and a single-picture series
		// gives false.
		return isSeries() && numberOfImages() > 1;
	}
}
