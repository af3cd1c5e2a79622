/*
 * Quiz list that stamps the current user onto every Quiz it receives, whether the whole list is
 * set at once or items are added one at a time.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.UserDao;

import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;

import java.util.List;

public class QuizList extends EntityList<Quiz> {

	private static final long serialVersionUID = -7026208297649260803L;

	/*
	 * Sets the user to the quizzes
	 * 
	 * @see
	 * fr.pcreations.labs.RESTDroid.core.ResourceRepresentationList#setResourcesList
	 * (java.util.List)
	 */
	@Override
	public void setResourcesList(
			List<? extends ResourceRepresentation<?>> resourcesList) {
		// The current user is looked up once per call and shared by all quizzes. Items that are
		// not Quiz pass through unchanged to the parent list.
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		User currentUser = User.currentUser(dao);
		for (ResourceRepresentation<?> ResourceRepresentation : resourcesList) {
			if (ResourceRepresentation instanceof Quiz) {
				Quiz quiz = (Quiz) ResourceRepresentation;
				quiz.setUser(currentUser);
			}
		}
		super.setResourcesList(resourcesList);
	}

	
	/*
	 * Sets the user to the quiz
	 * 
	 * @see
	 * fr.pcreations.labs.RESTDroid.core.ResourceRepresentationList#addInList
	 * (fr.pcreations.labs.RESTDroid.core.ResourceRepresentation)
	 */
	@Override
	public boolean addInList(
			ResourceRepresentation<?> resourceRepresentation) {
		// Stamps the user before the parent stores the item, so the item already carries its user
		// once it is in the list.
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		User currentUser = User.currentUser(dao);
		if (resourceRepresentation instanceof Quiz) {
			Quiz quiz = (Quiz) resourceRepresentation;
			quiz.setUser(currentUser);
		}
		return super.addInList(resourceRepresentation);
	}

}
