package com.ixrivan.library.qevlar.fragments;

import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Pair;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.GroupDao;
import com.ixrivan.library.qevlar.entities.Entity;
import com.ixrivan.library.qevlar.entities.Group;
import com.ixrivan.library.qevlar.entities.Question;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.Quiz;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Pager adapter that turns a quiz into a flat list of pages: statements, questions, answers and
 * summaries. A single-page group becomes one item that holds its sub-items.
 */
public class QuizItemFragmentAdapter extends FragmentStatePagerAdapter {


    /****************************************
     *
     * Données internes du module
     *
     ***************************************/

    private List<QuizItem> mItems = null;

    public enum QUIZ_ITEM_TYPE {
        CASE_SINGLE_PAGE,
        CASE_ENONCE,
        CASE_QUESTION,
        CASE_SUMMARY,
        INDIVIDUAL_QUESTION,
        QUESTION_ANSWER
    }

    /**
     * Cette classe contient un élément de type {@link QuizItemFragmentAdapter.QUIZ_ITEM_TYPE} et l'index dans la liste de questions.
     */
    public static class QuizItem {

        /**
         * Type de l'élément.
         */
        public QUIZ_ITEM_TYPE type;

        /**
         * L'entity à afficher.
         */
        public Entity<?> entity;

        /**
         * Rang de cet item dans la liste
         */
        public int questionNumber;

        /**
         * Liste d'items si la question fait partie d'un SinglePage
         */
        public List<QuizItem> singlePageItems;

        /**
         * Rang de cet item dans sa page ou case
         */
        public int questionNumberInGroup;


        public QuizItem(QUIZ_ITEM_TYPE t, Entity<?> e, int rank, int rankInGroup) {
            type = t;
            entity = e;
            questionNumber = rank;
            singlePageItems = null;
            questionNumberInGroup = rankInGroup;
        }

        /**
         * Single-page item: it has no entity, and questionNumberInGroup stays 0.
         */
        public QuizItem(List<QuizItem> spi, int rank){
            type =QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE;
            entity = null;
            questionNumber = rank;
            singlePageItems = spi;
        }
    }

    private int mNbOfQuestions = 0;
    boolean mShowSolution;
    boolean mShowUserAnswer;
    boolean mIsFinished;


    public QuizItemFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public QuizPageFragment getItem(int questionNumber) {

        QuizItem item = getQuizItem(questionNumber);

        QuizPageFragment fragment = QuizPageFragment.newInstance(item, mIsFinished, mShowSolution, getNbOfQuestions());

        return fragment;
    }

    @Override
    public int getCount() {
        // mItems is null until createQuizListItems has run, so that must happen before the pager
        // asks for a count.
        return mItems.size();
    }

    public QuizItem getQuizItem(int questionNumber){
        return mItems.get(questionNumber);
    }


    /**
     * Retourne le rang de la question pour un item donné
     *
     * @param position : position de la l'item dans la list
     * @param subQuestionPosition : subposition dans l'item si nécessaire
     */
    public int getQuestionNumber(int position, Integer subQuestionPosition){
        QuizItem item = mItems.get(position);
        // subQuestionPosition is ignored for items that are not single pages.
        if (item.singlePageItems==null || subQuestionPosition==null){ // Normal situation
            return item.questionNumber;
        }else{
            return item.singlePageItems.get(subQuestionPosition).questionNumber; // SinglePageSituation
        }
    }

    /**
     * Retourne la position de page (et de sous-page si nécessaire) pour un rang de question donné
     */
    public Pair<Integer,Integer> getPageNumber(int questionSelected){
        // Returns (page, subpage) for a question inside a single page, (page, null) otherwise, and
        // (-1, null) when no page carries that number. Children are checked before the parent,
        // whose number equals its first child's, so the first child matches with subpage 0.
        int pageNb = 0;
        // Recherche de la page avec la question, on itère sur la boucle des items pour voir la question
        for (QuizItem item: mItems){
            if (item.type==QUIZ_ITEM_TYPE.CASE_SINGLE_PAGE) {
                // question est une SinglePage, il faut itérer dans les sous items pour vérifier
                int subpageNb = 0;
                for (QuizItem itemChild : item.singlePageItems) {
                    if (questionSelected == itemChild.questionNumber) {
                        return new Pair<>(pageNb, subpageNb);
                    }
                    subpageNb++;
                }
            }
            if (questionSelected == item.questionNumber){
                return new Pair<>(pageNb,null);
            }
            pageNb++;
        }
        return new Pair<>(-1,null);

    }

    public int getNbOfQuestions(){
        return mNbOfQuestions;
    }

    /**
     * Rebuilds the page list. It throws InterruptedException if the thread is interrupted between
     * questions; mItems is then left as it was.
     */
    public void createQuizListItems(Quiz quiz) throws InterruptedException {

        // Read quiz status
        mIsFinished = quiz.isFinished();
        mShowUserAnswer = quiz.canDisplayAnswerAfterQuestion();
        mShowSolution = quiz.canDisplaySolution();

        final List<QuizItem > items  = new ArrayList<>();

        // On charge le zip des images du bundle
        QuestionBundle bundle = quiz.getBundle();
        File imagesFileOnDisk = bundle.getImagesFileOnDisk();
        QEVLARApplication.getBundleZip(imagesFileOnDisk.getAbsolutePath());

        // On a ensuite besoin d'une liste "à plat" de toutes les questions...
        GroupDao groupDao = QEVLARApplication.getDatabase().getGroupDao();

        int nbOfQuestion = 0;
        // A group is expanded once, at the first of its questions seen in the quiz. Later
        // questions of the same group add no pages, and the counter is stepped back.
        Set<Integer> listOfCasesAlreadySeen = new HashSet<>();
        for (Question thisQuestion:quiz.getQuestions()) {

            // On check si on est pas "cancelled" à chaque boucle
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            Group thisGroup = thisQuestion.getGroup();
            nbOfQuestion++;
            if (thisGroup!=null){ // Case Question

                // Items go to the main list unless the group is a single page
                List<QuizItem> pageItemList = items;
                boolean caseType=false;
                if (!listOfCasesAlreadySeen.contains(thisGroup.getId())) {
                    listOfCasesAlreadySeen.add(thisGroup.getId());
                    try {
                        groupDao.refresh(thisGroup);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (thisGroup.isSinglePage()){// IS SinglePage CASE
                        caseType=true;
                        pageItemList = new ArrayList<>();
                    }


                    String enoncePicture = thisGroup.getEnonce();
                    String summaryText = thisGroup.getComments();

                    if (enoncePicture != null) {
                        pageItemList.add(new QuizItem(QUIZ_ITEM_TYPE.CASE_ENONCE, thisGroup, nbOfQuestion, 1));
                    }

                    //Now we iterate on all the questions in the group
                    Question q;
                    // Undoes the increment above so the group's questions are numbered from the
                    // same starting value. With 2 earlier questions and a group of 3, the counter
                    // goes 3, then 2, and the loop numbers them 3, 4, 5.
                    nbOfQuestion--;
                    int  nbOfQuestionInCase = 0;
                    for (Iterator<Question> iterator = thisGroup.getQuestions().iterator(); iterator.hasNext(); ) {
                        q = iterator.next();
                        nbOfQuestion++;
                        nbOfQuestionInCase++;
                        // Stage 1: ANSWER
                        if (!mIsFinished) {
                            pageItemList.add(new QuizItem(QUIZ_ITEM_TYPE.CASE_QUESTION, q, nbOfQuestion, nbOfQuestionInCase));
                        }
                        // Stage 2 : SOLUTION
                        if (mShowUserAnswer) {
                            pageItemList.add(new QuizItem(QUIZ_ITEM_TYPE.QUESTION_ANSWER, q, nbOfQuestion, nbOfQuestionInCase));
                        }

                    }

                    // Stage 3: Group summary
                    if (summaryText != null && mShowSolution) {
                        pageItemList.add(new QuizItem(QUIZ_ITEM_TYPE.CASE_SUMMARY, thisGroup, nbOfQuestion, nbOfQuestionInCase));
                    }

                    // If SinglePage, we have a new case we should create our superitem
                    if (caseType) {
                        // get(0) requires that the group produced at least one page. The
                        // super-item takes the number of its first page.
                        items.add(new QuizItem(pageItemList,pageItemList.get(0).questionNumber));
                    }

                }else {
                    //to handle case duplication
                    nbOfQuestion--;
                }

            } else {
                if (!mIsFinished) {
                    // Questions outside any group use 0 as their rank in the group.
                    items.add(new QuizItem(QUIZ_ITEM_TYPE.INDIVIDUAL_QUESTION, thisQuestion, nbOfQuestion,0));
                }
                if (mShowUserAnswer){
                    items.add(new QuizItem(QUIZ_ITEM_TYPE.QUESTION_ANSWER, thisQuestion, nbOfQuestion,0));
                }
            }

        }
        // Each distinct question is counted once, including every question of a group.
        mNbOfQuestions = nbOfQuestion;
        mItems = items;
    }
}
