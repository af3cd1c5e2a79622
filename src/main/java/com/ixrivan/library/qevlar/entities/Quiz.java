/*
 * Stores one user's quiz session in a local ORMLite database and maps it to and from JSON with
 * Jackson. Several JSON setters also write to the database: setServerIdentifier finds or inserts
 * the matching local row, setQuestions rewrites the ordered quiz-to-question link rows, and
 * setAnswersFromJSON merges stored answers with the received list. At run time, user choices
 * become Answer rows, looked up one per question through lastAnswerToQuestion, and the class
 * tracks elapsed seconds against a minute limit and computes a score. Every method reaches storage
 * through the static QEVLARApplication.getDatabase(), so the gateway must be ready before a Quiz
 * is constructed or deserialized.
 */
package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.ISO8601Serializer;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.AnswerDao;
import com.ixrivan.library.qevlar.daos.BundleDaoStub;
import com.ixrivan.library.qevlar.daos.QuestionDao;
import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.daos.UserDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Rows live in the quizzes table and are reached through QuizDao, the type the methods below get
 * from the gateway for refresh and update.
 */
@DatabaseTable(daoClass = QuizDao.class, tableName = Quiz.TABLE)
public class Quiz extends Entity<Quiz> {
    private static final long serialVersionUID = 6056079270786357561L;

    // Fields used to map entity's fields to attribute in local database
    public static final String TABLE        = "quizzes";
    /**
     * Column names, used so that query code and the mapped fields agree on spelling.
     */
    public static final String ID           = "_id";
    public static final String STATUS       = "status";
    public static final String NAME         = "name";
    public static final String DELETED_LOCALLY = "isDeletedLocally";

    // Statuses of a quiz
    public static int QUIZ_COMPLETED    = 11;
    /**
     * Values stored in the status column. isFinished treats only COMPLETED and TIMED_OUT as
     * finished, so every other value leaves the timer and answer logic running.
     */
    public static int QUIZ_STARTED      = 0;
    public static int QUIZ_PAUSED       = 5;
    public static int QUIZ_TIMED_OUT    = 12;
    public static int QUIZ_CLOSED       = 100;
    public static int QUIZ_DELETED      = 101;

    // Not serialized to JSON
    @JsonIgnore
    private Boolean isReviewMode;

    /**
     * The column default and the constructor's false together keep this non-null column from ever
     * receiving null.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private Boolean isDeletedLocally;


    /**
     * Local generated key, separate from serverIdentifier. It is hidden from JSON, where "id"
     * means the server identifier.
     */
    @DatabaseField(generatedId = true)
    private Integer _id;

    /**
     * Server-side identifier. The column defaults to 0, and setServerIdentifier uses it to match
     * incoming JSON with an existing local row.
     */
    @DatabaseField(defaultValue = "0")
    private Integer serverIdentifier;

    public static String SERVER_ID = "serverIdentifier";


    /**
     * Jackson builds instances through this constructor, so deserialization also reads the current
     * user from the database and stamps the start date with the current time. A "start" property
     * in the JSON later overwrites that date.
     */
    @JsonCreator
    public Quiz() {
        UserDao dao = QEVLARApplication.getDatabase().getUserDao();
        user = User.currentUser(dao);
        isDeletedLocally = false;
        startDate = new Date();
    }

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

    public Boolean getIsReviewMode() {
        return isReviewMode;
    }

    public void setIsReviewMode(Boolean isReviewMode) {
        this.isReviewMode = isReviewMode;
    }

    public Boolean getIsDeletedLocally() {
        return isDeletedLocally;
    }

    public void setIsDeletedLocally(Boolean isDeletedLocally) {
        this.isDeletedLocally = isDeletedLocally;
    }

    ///
    // Mapped attributes
    ///

    @JsonIgnore
    @DatabaseField(foreign = true)
    private User user;


    /**
     * JSON "id" carries the server identifier, never the local _id.
     */
    @JsonProperty("id")
    public Integer getServerIdentifier() {
        return serverIdentifier;
    }

    @JsonProperty("id")
    public void setServerIdentifier(Integer serverIdentifier) {
        this.serverIdentifier = serverIdentifier;
        // The lookup runs only while the local id is unknown. If a row with server id 42 exists
        // with local id 7, this object takes _id 7, so later updates overwrite that row. If no row
        // exists, this object is inserted with its field values as they are at this moment, and it
        // takes the generated id.
        if(serverIdentifier != null && _id == null) {
            QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
            Quiz quiz = null;
            try {
                quiz = dao.queryBuilder().where()
                            .eq(Quiz.SERVER_ID, serverIdentifier)
                        .queryForFirst();
                if (quiz == null) {
                    dao.create(this);
                    quiz = this;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            this._id = quiz.getId();
        }
    }

    @DatabaseField
    @JsonProperty("end")
    private Date endDate;

    /**
     * The value is first parsed with the application's date format. On a ParseException it is read
     * as Unix seconds and multiplied by 1000, so "1500000000" becomes 1500000000000 ms. Text that
     * fits neither form throws NumberFormatException out of the setter.
     */
    public void setEndDate(String date) {
        try {
            endDate = QEVLARApplication.getDateFormater().parse(date);
        }
        catch (ParseException pe) {
            Long timestamp;
            timestamp = Long.parseLong(date) * 1000;
            endDate = new Date(timestamp);
        }
    }

    /**
     * Typed overload for Java callers, marked as ignored for JSON.
     */
    @JsonIgnore
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @DatabaseField
    @JsonProperty("start")
    private Date startDate;

    /**
     * Same two-step parse as setEndDate: the date format first, then epoch seconds.
     */
    public void setStartDate(String date) {
        try {
            startDate = QEVLARApplication.getDateFormater().parse(date);
        }
        catch (ParseException pe) {
            Long timestamp;
            timestamp = Long.parseLong(date) * 1000;
            startDate = new Date(timestamp);
        }
    }

    @DatabaseField
    @JsonProperty("restart")
    private Date restartDate;

    /**
     * Same two-step parse as setEndDate, used for the restart date.
     */
    public void setRestartDate(String date) {
        try {
            restartDate = QEVLARApplication.getDateFormater().parse(date);
        }
        catch (ParseException pe) {
            Long timestamp;
            timestamp = Long.parseLong(date) * 1000;
            restartDate = new Date(timestamp);
        }

    }

    @JsonIgnore
    public void setRestartDate(Date restartDate) {
        this.restartDate = restartDate;
    }

    /**
     * Outgoing dates are always written through ISO8601Serializer, whichever form they arrived in.
     */
    @JsonSerialize(using= ISO8601Serializer.class)
    public Date getEndDate() {
        return endDate;
    }

    @JsonSerialize(using = ISO8601Serializer.class)
    public Date getStartDate() {
        return startDate;
    }

    @JsonSerialize(using = ISO8601Serializer.class)
    public Date getRestartDate() {
        return restartDate;
    }

    /**
     * The default of 0 equals QUIZ_STARTED, so a row saved without a status reads back as started.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Not mapped directly to JSON. setParameters and getParameters carry it under the "sn" key.
     */
    @JsonIgnore
    @DatabaseField
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // "sa" in Json structure: show user answer after question
    public static final String JSON_SHOW_USER_ANSWER = "sa";

    /**
     * Backs the "sa" parameter. It decides, together with isFinished, whether the user's answer
     * can be shown after each question.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private boolean showUserAnswer;

    @JsonIgnore
    public boolean getShowUserAnswer() {
        return this.showUserAnswer;
    }

    @JsonIgnore
    public void setShowUserAnswer(boolean showUserAnswer) {
        this.showUserAnswer = showUserAnswer;
    }

    // "sair" in Json structure: show solution at correction
    public static final String JSON_SHOW_SOLUTION = "sair";

    /**
     * Backs the "sair" parameter. setParameters falls back to true when the key is missing or
     * cannot be parsed.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private boolean showSolution;

    @JsonIgnore
    public boolean getShowSolution() {
        return this.showSolution;
    }

    @JsonIgnore
    public void setShowSolution(boolean showSolution) {
        this.showSolution = showSolution;
    }

    @JsonIgnore
    public boolean canDisplayAnswerAfterQuestion() {
        // Answers become visible either because the quiz allows it or because the quiz has
        // finished, whichever comes first.
        return getShowUserAnswer() || isFinished();
    }

    @JsonIgnore
    public boolean canDisplaySolution() {
        // Needs both conditions. For example, with showSolution true and showUserAnswer false,
        // solutions stay hidden until the status becomes completed or timed out.
        return getShowSolution() && canDisplayAnswerAfterQuestion();
    }

    // "qtl" in Json structure: time limit in minutes
    // A value of 0 is "Unlimited"
    public static final String JSON_DURATION = "qtl";

    // default =  90 minutes
    @DatabaseField(canBeNull = false, defaultValue = "90")
    private Integer durationInMinutes;

    /**
     * Counted in whole seconds. elapsedMilliseconds adds to it and caps it at the duration, and
     * timeRemaining subtracts it from the limit.
     */
    @JsonProperty("elapsed")
    @DatabaseField
    private long elapsedTimeInSeconds;

    @JsonIgnore
    public Integer getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(Integer durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public User getUser() {
        return user;
    }

    // For each question belonging to same quiz,
    // this attribute must have same reference.
    @JsonIgnore
    public QuestionBundle getBundle() {
        // Runs the full question query and returns the bundle of the first question. The result is
        // null when there are no questions or the query failed.
        List<Question> questions = getQuestions();
        return getBundleFromQuestionList(questions);
    }

    @JsonIgnore
    public static QuestionBundle getBundleFromQuestionList(List<Question> questions) {
        QuestionBundle bundle = null;
        // Only the first element is read, because all questions of one quiz are expected to share
        // the same bundle. A null or empty list gives null.
        if (questions != null && questions.size() > 0) {
            Question anybody = questions.get(0);
            bundle = anybody.getBundle();
        }
        return bundle;
    }

    public void setUser(User user) {
        this.user = user;
    }


    ///
    // Mapped relations
    ///

    /**
     * Query retrieving the questions associated to this quiz from the local DB,
     * sorted by their index in the quiz.
     */
    @JsonIgnore
    private PreparedQuery<Question> mQuestionsForQuiz = null;

    @JsonProperty("questions")
    public List<QuestionStub> getQuestionsStubs() {
        // Outgoing JSON "questions" wraps each question in a QuestionStub, keeping the quiz order.
        // It stays null, not empty, when getQuestions returned null.
        List<QuestionStub> stubs = null;
        List<Question> questions = getQuestions();
        if(questions != null) {
            stubs = new ArrayList<QuestionStub>(questions.size());
            for(Question question : questions) {
                stubs.add(new QuestionStub(question));
            }
        }
        return stubs;
    }

    public List<Question> getQuestions() {
        // Builds a join on the first call: QuizQuestion rows for one quiz, ordered by their index,
        // joined to Question. The prepared query is cached in mQuestionsForQuiz, and each call
        // only rebinds its single argument. It returns null on a SQLException and an empty list
        // when the quiz has no links.
        DatabaseGateway database = QEVLARApplication.getDatabase();
        assert(database != null);

        if(mQuestionsForQuiz == null) {
            try {
                QueryBuilder<QuizQuestion, Integer> quizQuestionQuery = database.getQuizQuestionDao().queryBuilder();
                // Only question_id is needed from the link table to drive the join. The index
                // order is the one written by setQuestions.
                quizQuestionQuery.selectColumns(
                    "question_id"
                ).orderBy(QuizQuestion.INDEX_FIELD, true);
                final SelectArg quizSelectArg     = new SelectArg();
                quizQuestionQuery.where().eq("quiz_id", quizSelectArg);

                QueryBuilder<Question, Integer> questionQuery = database.getQuestionDao().queryBuilder();
                questionQuery.join(quizQuestionQuery);
                mQuestionsForQuiz = questionQuery.prepare();
            }
            catch (final SQLException exception) {
                exception.printStackTrace();
            }
        }
        assert(mQuestionsForQuiz != null);

        List<Question> results = null;
        try {
            // Index 0 is the quiz_id SelectArg, the only argument in the query. The quiz object
            // itself is bound as the foreign value.
            mQuestionsForQuiz.setArgumentHolderValue(0, Quiz.this);
            results = database.getQuestionDao().query(mQuestionsForQuiz);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return results;
    }

    @JsonIgnore
    @DatabaseField
    private String password;

    @JsonProperty("questions")
    public void setQuestions(final List<Question> questions) {
        // Steps must run in this order: questions are inserted if absent, then removeAllQuestions
        // runs, then new link rows are created. Because the removal comes before any new link,
        // nothing written below can be removed by it.
        QuestionDao dao = QEVLARApplication.getDatabase().getQuestionDao();
        try {
            // callBatchTasks runs all the inserts as one batch instead of one statement at a time.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Question q : questions) {
                        dao.createIfNotExists(q);
                    }
                    return null;
                }
            });
        }
        catch (final SQLException exception) {
            exception.printStackTrace();
        }

        final Dao<QuizQuestion, Integer> qqDao =
            QEVLARApplication.getDatabase().getQuizQuestionDao();
        final QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
        final Quiz quiz = this;

        quizDao.removeAllQuestions(quiz);

        try {
            qqDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    // The list position becomes the stored index, so [A, B, C] gives links (A,0),
                    // (B,1), (C,2), which getQuestions then orders by. A failed link is printed
                    // and skipped, and the remaining links are still created.
                    for (int i = 0; i < questions.size(); ++i) {
                        Question question = questions.get(i);
                        QuizQuestion qq = new QuizQuestion(quiz, question);
                        qq.setQuizIndex(i);
                        try {
                            qqDao.create(qq);
                        } catch (final SQLException exception) {
                            exception.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }
        catch (final Exception exception) {
            exception.printStackTrace();
        }
    }


    @JsonIgnore
    @ForeignCollectionField
    private ForeignCollection<Answer> answers;


    ///
    // JSON-only mapped attributes
    ///
    @JsonProperty("answers")
    public void setAnswersFromJSON(final List<Answer> answers) {
        // Merges the answers received from JSON into the local rows. For example, with stored
        // server ids {1, 2} and incoming ids {2, 3}: answer 1 is deleted, answer 2's row is
        // overwritten, and answer 3 is inserted. Every kept answer is then linked to this quiz.
        AnswerDao answerDao = QEVLARApplication.getDatabase().getAnswerDao();
        try {

            // Clean-up errors are printed and swallowed so the merge below still runs. Answers of
            // this quiz with a null server id are deleted as well.
            try {
                // remove all answers remotely deleted
                List<Integer> answerServerIds = new ArrayList<Integer>();
                for(Answer answer : answers) {
                    answerServerIds.add(answer.getServerIdentifier());
                }
                answerDao.delete(
                    answerDao.queryBuilder().where().eq(
                         "session_id", this).and().notIn("serverIdentifier", answerServerIds).query());
                answerDao.delete(
                    answerDao.queryBuilder().where().eq(
                        "session_id", this).and().isNull("serverIdentifier").query());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            for (Answer answer : answers) {
                // find in DB equivalent answer or create a new one
                Integer answerServerIdentifier = answer.getServerIdentifier();
                // Incoming answers are expected to carry a server id. The assert is checked only
                // when assertions are enabled.
                assert answerServerIdentifier != null;

                // The lookup by server id spans all quizzes, not only this one.
                Answer persistantAnswer = answerDao.queryBuilder().where().eq(
                    "serverIdentifier", answerServerIdentifier).queryForFirst();
                if (persistantAnswer == null) {
                    answerDao.createIfNotExists(answer);
                    persistantAnswer = answer;
                } else {
                    // Copying the stored local id into the incoming object makes the update below
                    // overwrite the existing row with the received values.
                    answer.setId(persistantAnswer.getId());
                    persistantAnswer = answer;
                }

                // Each answer refers to one quiz
                // We maintain relation not built from server side
                persistantAnswer.setSession(this);
                answerDao.update(persistantAnswer);
            }
            // Removes answers with no quiz at all, across the whole table.
            answerDao.delete(answerDao.queryBuilder().where().isNull("session_id").query());
        }
        catch (final SQLException exception) {
            exception.printStackTrace();
        }
    }

    @JsonProperty("answers")
    public List<Answer> getAnswersToJSON() {
        // refresh reloads this row, and with it the answers collection, from the database. Any
        // unsaved field changes on this object are replaced by the stored values.
        QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
        try {
            quizDao.refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<Answer> answersList = new ArrayList<Answer>(answers);
        return answersList;
    }

    ///
    // UTILITIES
    ///

    @JsonIgnore
    private PreparedQuery<Answer> mLastAnswerToQuestionQuery = null;

    /**
     * Looks up in the local DB the answer given to a question in this quiz.
     * @param question the question answered
     * @return the answer, or null if none
     */
    @JsonIgnore
    public Answer lastAnswerToQuestion(final Question question) {
        // The prepared query is built once and cached. Its arguments are bound by position: 0 is
        // the quiz id (session_id) and 1 is the question id. queryForFirst applies no ordering, so
        // the result is meaningful only while each question keeps a single answer, which
        // checkedProposition and setQuestionUserInput preserve by reusing an existing row. Unlike
        // other methods here, a failure is rethrown as IllegalStateException.
        Answer lastAnswer = null;

        try {
            AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();
            if(mLastAnswerToQuestionQuery == null) {
                QueryBuilder<Answer, Integer> lastAnswerQueryBuilder = dao.queryBuilder();
                SelectArg questionSelectArg = new SelectArg();
                SelectArg quizSelectArg = new SelectArg();
                lastAnswerQueryBuilder.where().eq("session_id", quizSelectArg).and().eq("question_id", questionSelectArg);
                mLastAnswerToQuestionQuery = lastAnswerQueryBuilder.prepare();

            }

            mLastAnswerToQuestionQuery.setArgumentHolderValue(0, this.getId());
            mLastAnswerToQuestionQuery.setArgumentHolderValue(1, question.getId());
            lastAnswer = dao.queryForFirst(mLastAnswerToQuestionQuery);
        }
        catch (final SQLException exception) {
            exception.printStackTrace();
            throw new IllegalStateException("Fail to get question's last answer", exception);

        }

        return lastAnswer;
    }

    public boolean checkedProposition(Proposition proposition) {
        // Returns true only when the final update succeeds. Formats other than single-choice,
        // scale and multiple-answer return false and change nothing.
        boolean success = false;

        Question question = proposition.getQuestion();
        AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();

        Answer answer = null;
        // Single-choice and scale questions replace the chosen proposition and store its index in
        // quotes, so index 3 is stored as "3" with the quotes.
        if(question.getFormat().equals("question_sa") || question.getFormat().equals("question_scale")) {
            answer = this.lastAnswerToQuestion(question);
            if(answer == null) {
                // The row is inserted first so the update below always has a stored row to write
                // to.
                answer = new Answer(this, question);
                try {
                    dao.create(answer);
                } catch (final SQLException exception) {
                    exception.printStackTrace();
                    // fail to create answer
                    return success;
                }
            }
            answer.setProposition(proposition);
            answer.setUserInput("\"" +proposition.getIndex() + "\"");
        }
        else if(question.getFormat().equals("question_ma")) {

            answer = this.lastAnswerToQuestion(question);
            if(answer == null) {
                answer = new Answer(this, question);
                try {
                    dao.create(answer);
                } catch (final SQLException exception) {
                    exception.printStackTrace();
                    // fail to create answer
                    return success;
                }
            }
            // Multiple-answer questions add the proposition to the set and rebuild the stored
            // input from the whole set.
            answer.addProposition(proposition);
            answer.generateMultiChoiceUserInput();
        }
        else {
            return success;
        }

        answer.setTimestamp(new Date());

        try {
            dao.update(answer);
            success = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Only multiple-answer questions are handled; other formats return false. An answer for the
     * question must already exist.
     */
    public boolean uncheckedProposition(Proposition proposition) {
        boolean success = false;

        Question question = proposition.getQuestion();
        AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();

        if(question.getFormat().equals("question_ma")) {
            Answer answer = this.lastAnswerToQuestion(question);
            answer.removeProposition(proposition);
            // Removing the last proposition deletes the whole row, so lastAnswerToQuestion returns
            // null afterwards and the question counts as unanswered.
            if(answer.getPropositions().size() == 0) {
                try {
                    dao.delete(answer);
                } catch (final SQLException exception) {
                    exception.printStackTrace();
                    // fail to delete answer
                    return success;
                }
            }
            else {
                answer.generateMultiChoiceUserInput();

                try {
                    dao.update(answer);
                } catch (final SQLException exception) {
                    exception.printStackTrace();
                    // fail to update answer
                    return success;
                }
            }
            success = true;
        }
        return success;
    }

    @JsonIgnore
    public String getQuestionUserInput(Question question) {
        Answer answer = this.lastAnswerToQuestion(question);
        // An unanswered question yields an empty string, never null.
        return (answer == null) ? "" : answer.getUserInput();
    }

    @JsonIgnore
    public boolean setQuestionUserInput(Question question, String userInput) {
        boolean success = false;

        AnswerDao dao = QEVLARApplication.getDatabase().getAnswerDao();
        Answer answer = this.lastAnswerToQuestion(question);
        // When no answer exists yet, every proposition of the question is attached to the new row.
        // An existing answer keeps its propositions, and only its input and timestamp change.
        if(answer == null) {
            answer = new Answer(this, question);
            try {
                dao.create(answer);
            } catch (final SQLException exception) {
                exception.printStackTrace();
                // fail to create answer
                return success;
            }

            Collection<Proposition> propositions = question.getPropositions();
            for(Proposition p : propositions) {
                answer.addProposition(p);
            }
        }

        answer.setUserInput(userInput);
        answer.setTimestamp(new Date());

        try {
            dao.update(answer);
            success = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public int percentage() {
        // Unanswered questions add 0. For example, four questions scoring 1, 0.5 and 1, with one
        // unanswered, give 2.5 × 100 / 4 = 62.5, which Math.round makes 63.
        int percentage = 0;
        QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
        try {
            quizDao.refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<Question> listOfQuestions = getQuestions();
        float score = 0;
        for (Question question : listOfQuestions) {
            Answer lastAnswer = lastAnswerToQuestion(question);
            if (lastAnswer != null) {
                score += question.getAnswerScore(lastAnswer);
            }
        }
        percentage = Math.round((float) (score * 100) / listOfQuestions.size());
        return percentage;
    }

    @JsonIgnore
    public Collection<Question> getIncompleteQuestions() {
        // Refreshes this quiz first, then keeps the questions whose isIncomplete is true, in quiz
        // order.
        Collection<Question> incompleteQuestions = new ArrayList<Question>();

        QuizDao quizDao = QEVLARApplication.getDatabase().getQuizDao();
        try {
            quizDao.refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (Question question : this.getQuestions()) {
            if (question.isIncomplete()) {
                incompleteQuestions.add(question);
            }
        }
        return incompleteQuestions;
    }

    @JsonIgnore
    public boolean isUnlimited() {
        // A duration of 0 means no time limit.
        return getDurationInMinutes().intValue() == 0;
    }

    /**
     * @return remaining time in milliseconds
     */
    public long timeRemaining() {
        // Finished quizzes report 0. Otherwise the result is the limit minus the elapsed time,
        // floored at 0: 90 minutes with 600 s elapsed gives 5,400,000 − 600,000 = 4,800,000 ms. An
        // unlimited quiz also reports 0, so callers test isUnlimited first, as shouldTimeout does.
        long remaining = 0;

        if(!isFinished()) {
            long duration = getDurationInMinutes().intValue() * 60 * 1000;
            long elapsed = elapsedTimeInSeconds * 1000;

            remaining = Math.max(0, duration - elapsed);
        }

        return remaining;
    }

    public void elapsedMilliseconds(long interval) {
        // Only whole seconds are added, so an interval of 1999 ms adds 1 s. The total is then
        // capped at the limit, which keeps an unlimited quiz at 0, and the row is saved.
        elapsedTimeInSeconds += interval / 1000;
        elapsedTimeInSeconds = Math.min(elapsedTimeInSeconds, durationInMinutes * 60);

        QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
        try {
            dao.update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void timedOut() {

        // A completed quiz is left unchanged. Otherwise the elapsed time is set to the full limit,
        // the status becomes timed out, and the row is saved.
        if(!isFinished()) {
            elapsedTimeInSeconds = durationInMinutes * 60;
            status = QUIZ_TIMED_OUT;

            QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
            try {
                dao.update(this);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @JsonIgnore
    public boolean canGoToNextQuestion(Question question) {


        // A blocking question must have an answer before the user may move past it. Non-blocking
        // questions always allow it.
        boolean allowed = true;
        if(isQuestionBlocking(question)) {
            Answer lastAnswer = lastAnswerToQuestion(question);
            if(lastAnswer == null) {
                allowed = false;
            }

        }
        return allowed;
    }

    @JsonIgnore
    public boolean canModifyAnswer(Question question) {

        // On a blocking question, the first stored answer cannot be changed afterwards.
        boolean allowed = true;
        if(isQuestionBlocking(question)) {
            Answer lastAnswer = lastAnswerToQuestion(question);
            if(lastAnswer != null) {
                allowed = false;
            }
        }
        return allowed;
    }

    @JsonIgnore
    public boolean isQuestionBlocking(Question question) {
        // A question blocks only if it belongs to a group, that group forbids modifying answers,
        // and it is not the group's last question. Exceptions from the group checks are printed,
        // and the question is treated as not blocking.
        Group group = question.getGroup();
        if(group != null) {
            try {
                if(group.canModifyAnswer() || group.isLastQuestionOfGroup(question)) {
                    return false;
                }
                else {
                    return true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isFinished() {
        return status == QUIZ_COMPLETED || status == QUIZ_TIMED_OUT;
    }

    @JsonIgnore
    public boolean isTimeOut() {
        return status == QUIZ_TIMED_OUT;
    }

    @JsonIgnore
    public boolean shouldTimeout() {
        // True only for a running quiz with a limit and no time left. timedOut is what actually
        // records the state change.
        return !isFinished() && !isUnlimited() && timeRemaining() <= 0;
    }

    @JsonProperty("pack")
    public void updateBundle(QuestionBundleStub stub) {
        // The "pack" JSON property is stored through the bundle DAO. No field of the quiz itself
        // changes, and failures are printed.
        BundleDaoStub bundleDao = QEVLARApplication.getDatabase().getBundleDaoStub();
        try {
            bundleDao.updateOrCreate(stub);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JsonIgnore
    public String getPassword() {
        return this.password;
    }

    @JsonIgnore
    public void setPassword(String password) {
        // Input is trimmed. Null or blank becomes null, which haveToVerifyPasword reads as having
        // no password.
        if(password == null) {
            this.password = null;
        }
        else {
            String s = password.trim();
            if(s.equals("")) {
                this.password = null;
            }
            else {
                this.password = s;
            }
        }
    }

    @JsonIgnore
    public boolean haveToVerifyPasword() {
        // True while a password is set and the stored verifiedPassword does not match it. Once a
        // matching value is saved in verifiedPassword, this returns false.
        return this.password != null && !verifyPassword(verifiedPassword);
    }

    @JsonIgnore
    public boolean verifyPassword(String password) {

        boolean matches = false;
        // The candidate is hashed with MD5 and formatted as 32 lowercase hex digits, with %032x
        // keeping leading zeros. It is then compared with the stored value, so the stored password
        // must be in that digest form. getBytes uses the platform default charset. A null
        // candidate never matches.
        if(password != null) {
            MessageDigest digester = null;
            try {
                digester = MessageDigest.getInstance("MD5");
            }
            catch (final NoSuchAlgorithmException exception) {
                exception.printStackTrace();
                throw new IllegalStateException(exception);
            }

            digester.update(password.getBytes());
            byte[] md5sum = digester.digest();
            String passwordMD5 = String.format("%032x", new BigInteger(1, md5sum));
            matches = passwordMD5.equals(this.password);
        }
        return matches;
    }

    /**
     * The candidate value that haveToVerifyPasword hashes and checks against password. It is
     * persisted, so a match still counts after the quiz is reloaded.
     */
    @JsonIgnore
    @DatabaseField
    private String verifiedPassword;

    @JsonIgnore
    public String getVerifiedPassword() {
        return verifiedPassword;
    }

    @JsonIgnore
    public void setVerifiedPassword(String verifiedPassword) {
        this.verifiedPassword = verifiedPassword;
    }

    /**
     * Keys of the parameters map, used alongside the other JSON_ constants above.
     */
    public static final String JSON_NAME = "sn";
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_QUESTION_COUNT = "qc";

    public void setParameters(Map<String, Object> params) {
        try {
            // A value of the wrong type raises an exception caught by the outer catch, which skips
            // every key after it. For example, a non-string "sn" means the flags and the duration
            // are never read.
            String name = (String) params.get(Quiz.JSON_NAME);
            if(name != null) {
                setName(name);
            }

            // sa
            Object showUserAnswerObject = params.get(Quiz.JSON_SHOW_USER_ANSWER);
            // A missing or unparsable "sa" gives false, and a missing "sair" gives true.
            setShowUserAnswer(parserBoolean(showUserAnswerObject, false));

            // sair
            Object showSolutionObject = params.get(Quiz.JSON_SHOW_SOLUTION);
            setShowSolution(parserBoolean(showSolutionObject, true));

            // qtl
            try {
                // A string duration such as "45" is parsed here. An Integer value makes the cast
                // throw ClassCastException, and the catch then reads it directly as an Integer.
                String duration = (String) params.get(Quiz.JSON_DURATION);
                if(duration != null) {
                    setDurationInMinutes(Integer.parseInt(duration));
                }
            }
            catch (Exception e) {
                Integer duration = (Integer) params.get(Quiz.JSON_DURATION);
                if(duration != null) {
                    setDurationInMinutes(duration);
                }
            }

            // password
            String password = (String) params.get(Quiz.JSON_PASSWORD);
            if(password != null) {
                setPassword(password);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean parserBoolean(Object object, boolean defaultValue) {
        // Booleans are used as they are. An Integer is true when non-zero. A String is parsed as
        // an integer and is true when non-zero, so "true" fails to parse and the default is
        // returned. Any other type also returns the default.
        boolean res = defaultValue;

        try {
            if (object != null) {
                if (object instanceof Boolean) {
                    res = ((Boolean) object).booleanValue();
                } else if (object instanceof Integer) {
                    if (((Integer) object).intValue() != 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                } else if (object instanceof String) {
                    int n = Integer.parseInt((String) object);
                    if (n != 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public Map<String, Object> getParameters() {
        // Builds the reverse of setParameters. The two flags come from primitive booleans, so they
        // are always present. The duration is put as an Integer, not a string, and the name only
        // when it is set.
        Map<String, Object> res = new HashMap<String, Object>();
        String name         = getName();
        Boolean showUserAnwser   = getShowUserAnswer();
        Boolean showSolution  = getShowSolution();
        Integer duration     = getDurationInMinutes();

        if(name != null) {
            res.put(Quiz.JSON_NAME, name);
        }

        if(showUserAnwser != null) {
            res.put(Quiz.JSON_SHOW_USER_ANSWER, showUserAnwser);
        }

        if(showSolution != null) {
            res.put(Quiz.JSON_SHOW_SOLUTION, showSolution);
        }

        if(duration != null) {
            res.put(Quiz.JSON_DURATION, duration);
        }

        return res;
    }
}
