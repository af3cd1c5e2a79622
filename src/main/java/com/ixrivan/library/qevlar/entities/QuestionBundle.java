/*
 * Persisted, JSON-mapped record of one question bundle that ties server metadata to downloaded
 * files and stored questions. Jackson fills it from server JSON, where setQuestionsJson syncs the
 * bundle's question rows in one batch, and ORMLite keeps it in the bundles table. Files for a
 * bundle sit in a folder named by its id inside the app's external Bundles folder, and getFolder
 * caches that path in the public folder field. Download and update state come from comparing local
 * with server versions plus checking that the folder exists. Access depends on the expiry date,
 * which canAccessContent reloads from the database before checking.
 */
package com.ixrivan.library.qevlar.entities;

import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Represents a bundle of questions
 *
 */
@JsonIgnoreProperties(value = { "questionsDatabase" })
@DatabaseTable(daoClass = BundleDao.class, tableName = QuestionBundle.TABLE)
public class QuestionBundle extends Entity<QuestionBundle> {

	private static final long serialVersionUID = 8472493655478933763L;

	// Subfolder of the app's external files directory that holds one folder per bundle id.
	private static final String BUNDLE_DL_FOLDER = "Bundles";

	// constants
	public static final String TABLE = "bundles";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String ICON_URL = "iconURL";
	public static final String SIZE = "size";
	public static final String DESCRIPTION = "description";

	// Builds the path on each call; nothing is created on disk here.
	public static File getBundlesFolder() {
		File bundlesFolder = new File(QEVLARApplication.getContext()
				.getExternalFilesDir(null), BUNDLE_DL_FOLDER);
		return bundlesFolder;
	}

	// Empties the bundles folder but keeps the folder itself; does nothing when it does not exist
	// yet.
	public static void purgeBundlesFolder() {
		File bundlesFolder = getBundlesFolder();
		if (bundlesFolder.exists()) {
			File[] listOfBundles = bundlesFolder.listFiles();
			for (File bundle : listOfBundles) {
				deleteRecursive(bundle);
			}
		}
	}

	// Depth-first: children are deleted before their directory, because File.delete cannot remove
	// a non-empty directory. The boolean result of delete is ignored.
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	// The key is the server's packID, not a generated value, so the id must be set before the row
	// is created.
	@DatabaseField(id = true)
	@JsonProperty("packID")
	private Integer _id;

	@JsonProperty("Name")
	@DatabaseField
	private String name;

	@DatabaseField
	private String description;

	@DatabaseField
	private Integer nbQuestions;

	@JsonProperty("expire")
	@DatabaseField
	private Date expiryDate;

	@DatabaseField
	private String iconURL;

	// Version the server currently offers; checkIfPackIsUpToDate compares it with
	// localPackVersion.
	@JsonProperty("packVersion")
	@DatabaseField
	private Integer serverPackVersion;

	// Version stored on this device. It is hidden from JSON so a server response cannot overwrite
	// it, and null means the pack was never downloaded.
	@JsonIgnore
	@DatabaseField
	private Integer localPackVersion;

	// Server images version, compared with localImagesVersion in checkIfImagesAreUpToDate.
	@JsonProperty("imagesVersion")
	@DatabaseField
	private Integer serverImagesVersion;

	// Local images version, also hidden from JSON; together with localPackVersion it decides
	// isDownloaded.
	@JsonIgnore
	@DatabaseField
	private Integer localImagesVersion;

	@DatabaseField
	private Integer nbFiles;

	@DatabaseField
	private String size;

	// Rows of questions whose bundle foreign key points here. ORMLite fills them on query or
	// refresh, never JSON.
	@JsonIgnore
	@ForeignCollectionField
	private ForeignCollection<Question> questions;

	// Cached by getFolder and not persisted. Once set, it keeps the path built from the id at that
	// moment, even if setId is called later.
	@JsonIgnore
	public File folder = null;

	/**
	 * Empty constructor for Jackson
	 */
	@JsonCreator
	public QuestionBundle() {

	}

	// Needs both local versions recorded and the folder still present. A folder removed outside
	// the app makes this false even with versions stored.
	public boolean isDownloaded() {
		return getLocalPackVersion() != null && getLocalImagesVersion() != null
				&& folderExistsOnDisk();
	}

	public boolean folderExistsOnDisk() {
		return getFolder().exists();
	}

	public void deleteFolderOnDisk() {
		File folderToDelete = getFolder();

		deleteRecursive(folderToDelete);
	}

	@JsonIgnore
	public File getFolder() {
		if (folder == null) {
			File bundleDLFolder = getBundlesFolder();

			folder = new File(bundleDLFolder, getId().toString());
		}

		return folder;
	}

	/**
	 * Images file on disk
	 */
	@JsonIgnore
	public File getImagesFileOnDisk() {
		// Unboxing requires a non-null id. The result is <bundles>/<id>/<id>, a file named after
		// the id inside the bundle's own folder; id 12 gives Bundles/12/12.
		int id = getId();
		String bundleFilePath = new StringBuilder().append(id).append("/")
				.append(id).toString();

		File bundleDLFolder = getBundlesFolder();

		return new File(bundleDLFolder, bundleFilePath);
	}

	/**
	 * File on disk
	 * 
	 */
	@JsonIgnore
	public File getFileOnDisk(String mediaID) {
		// For id 12 and mediaID "a.png" this gives Bundles/12/a.png.
		String bundleFilePath = getId() + "/" + mediaID;

		File bundleDLFolder = getBundlesFolder();

		return new File(bundleDLFolder, bundleFilePath);
	}

	/**
	 * Temp file on disk
	 * 
	 */
	@JsonIgnore
	public File getTempFileOnDisk(String mediaID) {
		// Same path as getFileOnDisk plus ".tmp", e.g. Bundles/12/a.png.tmp, so a partial download
		// sits beside the final file name.
		String bundleFileName = getId() + "/" + mediaID + ".tmp";

		File bundleDLFolder = getBundlesFolder();

		return new File(bundleDLFolder, bundleFileName);
	}

	/*
	 * Id
	 */

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer packID) {
		this._id = packID;
	}

	/*
	 * Icon
	 */

	public String getIconURL() {
		return iconURL;
	}

	/**
	 * Is user allowed see questions
	 */
	@JsonIgnore
	public boolean canAccessContent() {
		BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();
		try {
			// Reloads the stored row so an expiry saved after this object was loaded is used. On
			// SQL failure the in-memory value is checked instead.
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		boolean allowed;
		// A bundle with no expiry date is never accessible.
		if (expiryDate == null) {
			allowed = false;
		} else {
			Date today = new Date();
			// allowed if the expiry date has not been reached yet
			allowed = today.before(expiryDate);
		}
		return allowed;
	}

	// Stops at the first stored bundle that is both accessible and downloaded. Each candidate
	// costs one refresh query inside canAccessContent.
	public static boolean atLeastOneBundleAvailable() {
		CloseableIterator<QuestionBundle> bundles = QEVLARApplication.getDatabase()
				.getBundleDao().iterator();
		while (bundles.hasNext()) {
			QuestionBundle bundle = bundles.next();
			if (bundle.canAccessContent() && bundle.isDownloaded()) {
				// the walk stops early, so its cursor is closed here
				bundles.closeQuietly();
				return true;
			}
		}

		return false;
	}

	/**
	 * Bundle expiry
	 * 
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	// Accepts a String in the application's date format or a Date. A string that fails to parse, a
	// null, or any other type leaves the current expiry unchanged.
	public void setExpiryDate(Object confirmUntil) {
		if (confirmUntil instanceof String) {
			try {
				this.expiryDate = QEVLARApplication.getDateFormater().parse(
						(String) confirmUntil);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (confirmUntil instanceof Date) {
			this.expiryDate = (Date) confirmUntil;
		}
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	/*
	 * Versions
	 */

	public Integer getServerPackVersion() {
		return serverPackVersion;
	}

	public void setServerPackVersion(Integer serverPackVersion) {
		this.serverPackVersion = serverPackVersion;
	}

	public Integer getLocalPackVersion() {
		return localPackVersion;
	}

	public void setLocalPackVersion(Integer localPackVersion) {
		this.localPackVersion = localPackVersion;
	}

	public Integer getServerImagesVersion() {
		return serverImagesVersion;
	}

	public void setServerImagesVersion(Integer serverImagesVersion) {
		this.serverImagesVersion = serverImagesVersion;
	}

	public Integer getLocalImagesVersion() {
		return localImagesVersion;
	}

	public void setLocalImagesVersion(Integer localImagesVersion) {
		this.localImagesVersion = localImagesVersion;
	}

	public boolean checkIfPackIsUpToDate() {
		// A null local version means out of date. Integer.equals compares values, so a null server
		// version also gives false.
		return localPackVersion != null
				&& localPackVersion.equals(serverPackVersion);
	}

	public boolean checkIfImagesAreUpToDate() {
		// Also requires the bundle folder, so a removed folder forces images to be fetched again
		// even when the versions match.
		return folderExistsOnDisk() && localImagesVersion != null
				&& localImagesVersion.equals(serverImagesVersion);
	}

	/*
	 * Name
	 */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * Description
	 */

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * Nb files
	 */

	public Integer getNbFiles() {
		return nbFiles;
	}

	public void setNbFiles(Integer nbFiles) {
		this.nbFiles = nbFiles;
	}

	/*
	 * Size
	 */

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/*
	 * Nb questions
	 */

	public Integer getNbQuestions() {
		return nbQuestions;
	}

	public void setNbQuestions(Integer nbQuestions) {
		this.nbQuestions = nbQuestions;
	}

	/*
	 * Questions
	 */

	public ForeignCollection<Question> getQuestions() {
		BundleDao dao = QEVLARApplication.getDatabase().getBundleDao();
		try {
			// Refresh reloads the row so the foreign collection reflects the current question
			// rows. If it fails, the collection loaded earlier is returned as is.
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return questions;
	}

	// Builds one raw SQL query for ids of this bundle's questions that match the tag filter. Each
	// parent key adds its own pair of inner joins, so a question needs at least one selected tag
	// under every parent: AND across parents, OR within one. The outer LEFT JOIN on group_id
	// expands groups: an ungrouped match yields its own id, and a grouped match yields the id of
	// every question in its group. With no parents, every question of the bundle is returned; on
	// SQL error the result is null.
	public List<Integer> getFilteredQuestions(
			SparseArray<List<Tag>> listOfSelectedTagsByParents) {
		List<Integer> filteredQuestions = new ArrayList<>();

		try {
			StringBuilder queryStringBuilder = new StringBuilder();
			queryStringBuilder
					.append("SELECT DISTINCT CASE WHEN allGroupID IS NULL THEN allQID ELSE _id END as questionID from ")
					.append("( SELECT DISTINCT questions._id AS allQID , ")
					.append("questions.group_id allGroupID FROM ")
					.append("questions").append(" ");
			int size = listOfSelectedTagsByParents.size();
			for (int i = 0; i < size; i++) {
				// The key is the parent tag id. It makes the join aliases unique and limits the
				// tag join to that parent.
				int parentId = listOfSelectedTagsByParents.keyAt(i);
				List<Tag> selectedTagForParent = listOfSelectedTagsByParents
						.get(parentId);
				appendJoinTags(queryStringBuilder, selectedTagForParent,
						parentId);
			}

			// The bundle filter sits inside the subquery and the integer id is concatenated
			// directly.
			queryStringBuilder.append("WHERE ").append("questions")
					.append(".").append("bundle_id").append(" = ")
					.append(getId());

			queryStringBuilder
					.append(") allquestions LEFT OUTER JOIN ")
					.append("questions")
					.append(" qgroup ON (")
					.append("qgroup.group_id = allquestions.allGroupID)");

			GenericRawResults<String[]> result = QEVLARApplication
					.getDatabase()
					.getQuestionDao()
					.queryRaw(queryStringBuilder.toString());

			// Column 0 is questionID, returned as a string by queryRaw and parsed back to an int.
			for (String[] next : result) {
				int questionID = Integer.valueOf(next[0]);
				filteredQuestions.add(questionID);
			}
			return filteredQuestions;
		} catch (SQLException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	// For parent 5 this appends "INNER JOIN tags2questions aliasJoin_5 ON (aliasJoin_5.question_id
	// = questions._id) INNER JOIN tags aliasTags_5 ON (... parent_id = 5 AND aliasJoin_5.tag_id IN
	// (" followed by the tag ids. It ends with ") ) " so the next join or the WHERE can follow.
	private void appendJoinTags(StringBuilder queryStringBuilder,
			List<Tag> listOfTags, int parentId) {
		// prepare unique aliases
		String aliasJoin = "aliasJoin_" + parentId;
		String aliasTags = "aliasTags_" + parentId;
		queryStringBuilder.append("INNER JOIN ")
				.append("tags2questions").append(" ").append(aliasJoin)
				.append(" ").append("ON (").append(aliasJoin).append(".")
				.append("question_id").append(" = ")
				.append("questions").append(".")
				.append("_id").append(") ").append("INNER JOIN ")
				.append("tags").append(" ").append(aliasTags).append(" ")
				.append("ON (").append(aliasTags).append(".")
				.append("_id").append(" = ").append(aliasJoin)
				.append(".").append("tag_id").append(" AND ")
				.append(aliasTags).append(".").append("parent_id")
				.append(" = ").append(parentId).append(" AND ").append(aliasJoin)
				.append(".").append("tag_id").append(" ")
				.append("IN (");
		// Puts commas only between ids: tags 7 and 9 become "7,9".
		boolean first = true;
		for (Tag tag : listOfTags) {
			if (first) {
				queryStringBuilder.append(tag.getId());
				first = false;
			} else {
				queryStringBuilder.append(",");
				queryStringBuilder.append(tag.getId());
			}
		}
		queryStringBuilder.append(") ").append(") ");
	}

	/**
	 * Questions to update in the database
	 * 
	 */
	@JsonProperty("questions")
	public void setQuestionsJson(final List<Question> questionsJson) {
		// Deletes and writes run inside callBatchTasks as one batch. A failure on a single row is
		// logged and the loop carries on with the next.
		final QuestionDao questionDao = QEVLARApplication.getDatabase()
				.getQuestionDao();
		try {
			questionDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ForeignCollection<Question> questions = getQuestions();

					// remove questions we have no update for
					if (questions != null) {
						for (Question question : questions) {
							// Stored questions missing from the incoming list, as judged by
							// Question.equals, are deleted.
							if (!questionsJson.contains(question)) {
								try {
									questionDao.delete(question);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}

					for (Question question : questionsJson) {
						// Sets the foreign key to this bundle before the question is saved.
						question.setBundle(QuestionBundle.this);

						try {
							// Existing rows are overwritten only by complete questions, so a
							// partial entry keeps the stored data. Unknown ids are created even
							// when incomplete.
							if (questionDao.idExists(question.getId())) {
								// update the question only if it has all its
								// data
								if (!question.isIncomplete())
									questionDao.updateOrCreate(question);
							} else {
								questionDao.create(question);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					return null;
				}
			});
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}


}
