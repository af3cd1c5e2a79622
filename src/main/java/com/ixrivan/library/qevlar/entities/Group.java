/*
 * Holds a group of questions stored in the "groups" table, keyed by the server's "objectID".
 * Questions come from an eager foreign collection ordered by the priority column, and getQuestions
 * reloads them from the database on each call, while questions in incoming JSON are ignored.
 * Several setters turn null JSON values into fixed defaults so the getters never hit null. The
 * drawer label is chosen from groupType, name and an optional position.
 */
package com.ixrivan.library.qevlar.entities;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.daos.GroupDao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Classe métier des groupes.
 * 
 * Contient un ensemble de Questions.
 */
@DatabaseTable(daoClass = GroupDao.class, tableName = "groups")
public class Group extends Entity<Group> {

	private static final long serialVersionUID = 6817305445803895816L;

	/**
	 * Table and column names, kept equal to the annotations so queries built elsewhere match the
	 * schema.
	 */
	public static final String TABLE = "groups";

    /* nom des colonnes de la table */
    public static final String NAME = "name";
    public static final String ID = "_id";
    public static final String SINGLE_PAGE = "singlePage";
    public static final String GROUP_TYPE = "groupType";

    /**
     * id de ce groupe
     */
    @DatabaseField(id = true)
    private Integer _id;

    /**
     * objets de type Question contenus dans ce groupe
     * */
    @JsonIgnore
    @ForeignCollectionField(orderColumnName = "priority", eager = true)
    private ForeignCollection<Question> questions;

    /**
     * explications du groupe
     */
    @DatabaseField
    private String comments;

    @DatabaseField
    private String enonce;

    @DatabaseField
    private Integer priority;

    /**
     * nom du groupe
     */
    @DatabaseField
    private String name;

    @DatabaseField
    private Integer singlePage;

    @DatabaseField
    private String groupType;

    public Group() {
    }

    @JsonProperty("objectID")
    @Override
    public Integer getId() {
        return _id;
    }

    @JsonProperty("objectID")
    @Override
    public void setId( Integer id ) {
        _id = id;
    }

    /**
     * Refreshing this group reloads its row and the eager collection, so the result reflects the
     * database in priority order. On an SQL error it is printed and the previous collection is
     * returned.
     */
    public Collection<Question> getQuestions() {

        DatabaseGateway database = QEVLARApplication.getDatabase();
        GroupDao gDao = database.getGroupDao();
        try {
            gDao.refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return questions;
    }

    /* les questions fournies sont ignorées */
    public void setQuestions(ArrayList<Question> questions) {
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getEnonce() {
        return enonce;
    }

    public void setEnonce(String enonce) {
        this.enonce = enonce;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getNameToDisplay(Context context, Integer position) {

        String groupName;

        if (mustIgnoreNameForDrawer()) {
            groupName = context.getString(R.string.quiz_drawer_item_group_default_name);
        } else {
            groupName = this.getName();
            if ((groupName == null) || "".equals(groupName)) {
                groupName = context.getString(R.string.quiz_drawer_item_group_default_name);
            }
        }

        String nameForDrawer;

        if (position != null) {
            nameForDrawer = String.format(
                    context.getString(R.string.quiz_drawer_item_group_formated_with_position),
                    groupName, position);
        } else {
            nameForDrawer = groupName;
        }

        return nameForDrawer;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("singlePage")
    public int getSinglePage() {
        // An unset flag reads as 0.
        return (this.singlePage != null) ? this.singlePage : 0;
    }

    @JsonProperty("singlePage")
    public void setSinglePage(Integer singlePage) {

        // Null is stored as 0, so the column never holds null after a JSON read.
        if (singlePage == null) {

            /* ensures getSinglePage doesn't crash */
            this.singlePage = 0;
        } else {

            this.singlePage = singlePage;
        }

    }

    @JsonIgnore
    public boolean isSinglePage() {
        // Any non-zero value counts as single page, not only 1.
        return this.singlePage != null && !this.singlePage.equals(0);
    }

    /**
     * retourne le type de group (par exemple Minicase si le groupe constitue un cas d'étude)
     * @return une chaine vide si non positionée
     */
    @JsonProperty("group_type")
    public String getGroupType() {
        // Returns "" in place of null.
        return groupType == null ? "" : groupType;
    }

    @JsonProperty("group_type")
    public void setGroupType( String groupType ) {
        this.groupType = (groupType == null) ? "" : groupType;
    }

    @JsonIgnore
    public boolean mustIgnoreNameForDrawer() {
        // Null, "" and "Minicase" all hide the group's own name; the setter stores "" for a null
        // value, so a missing JSON type lands here too.
        return this.groupType == null || this.groupType.equals( "" ) || this.groupType.equals( "Minicase" );
    }

    /**
     * The column default is true; canModifyAnswer treats a null field as modifiable.
     */
    @JsonIgnore
    @DatabaseField(defaultValue = "true")
    private Boolean disableModifyAnswer;

    public boolean canModifyAnswer(){
        return disableModifyAnswer == null || !disableModifyAnswer;
    }

    @JsonProperty("disable_modify_answer")
    public Boolean getDisableModifyAnswer() {
        return disableModifyAnswer;
    }

    @JsonProperty("disable_modify_answer")
    public void setDisableModifyAnswer(Integer disableModifyAnswer) {
        // JSON sends an integer: null or 0 become false and any other value true, so this setter
        // never stores null.
        this.disableModifyAnswer = (disableModifyAnswer != null && disableModifyAnswer != 0);
    }

    /**
     * return true if question is last question of this group
     * @param question The question to check
     * @return boolean
     * @throws Exception If question not found in this group
     */
    @JsonIgnore
    public boolean isLastQuestionOfGroup(Question question) throws Exception {
        Collection<Question> questionsInGroup = getQuestions();
        int currentIndex = 0;
        int nbOfQuestions = questionsInGroup.size();
        for (Question questionInGroup : questionsInGroup) {
            currentIndex++;
            if (questionInGroup.getId().equals(question.getId())) {
                return (currentIndex == nbOfQuestions);
            }
        }
        throw new Exception("Question " + question.getId() + " not found in group : " + this.getId());
    }

}
