/*
 * Links one Answer to one Proposition as a row of the "propositions2answers" join table. Each
 * foreign column stores only the referenced id, and the column name constants are what Answer's
 * query builders filter on.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.daos.PropositionAnswerDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = PropositionAnswerDao.class, tableName = "propositions2answers")
public class PropositionAnswer {

    public static final String PROPOSITION_ID_FIELD = "proposition_id";
    public static final String ANSWER_ID_FIELD = "answer_id";

    /**
     * Generated by the database on insert; new instances keep 0 until created.
     */
    @DatabaseField(generatedId = true)
    int _id;

    @DatabaseField(foreign = true, columnName = ANSWER_ID_FIELD)
    private Answer answer;

    @DatabaseField(foreign = true, columnName = PROPOSITION_ID_FIELD)
    private Proposition proposition;

    public PropositionAnswer() {
    }

    /**
     * Takes the proposition first and the answer second, the reverse of the field order.
     */
    public PropositionAnswer(Proposition prop, Answer answer) {
        this.answer = answer;
        proposition = prop;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public Proposition getProposition() {
        return proposition;
    }

    public void setProposition(Proposition proposition) {
        this.proposition = proposition;
    }

}
