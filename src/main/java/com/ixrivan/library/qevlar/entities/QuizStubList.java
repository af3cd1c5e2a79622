/*
 * Quiz stub list that stamps the current user onto every QuizStub it receives, whether the whole
 * list is set at once or items are added one at a time.
 */
package com.ixrivan.library.qevlar.entities;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.UserDao;

import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;

import java.util.List;

public class QuizStubList extends EntityList<QuizStub> {

	private static final long serialVersionUID = 6624352707784178425L;

	/*
	 * Sets the user to the quiz stubs
	 * 
	 * @see
	 * fr.pcreations.labs.RESTDroid.core.ResourceRepresentationList#setResourcesList
	 * (java.util.List)
	 */
	@Override
	public void setResourcesList(
			List<? extends ResourceRepresentation<?>> resourcesList) {
		// The current user is looked up once per call and shared by all stubs. Items that are not
		// QuizStub pass through unchanged to the parent list.
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		User currentUser = User.currentUser(dao);
		for (ResourceRepresentation<?> ResourceRepresentation : resourcesList) {
			if (ResourceRepresentation instanceof QuizStub) {
				QuizStub quiz = (QuizStub) ResourceRepresentation;
				quiz.setUser(currentUser);
			}
		}
		super.setResourcesList(resourcesList);
	}

	
	/*
	 * Sets the user to the quiz stub
	 * 
	 * @see
	 * fr.pcreations.labs.RESTDroid.core.ResourceRepresentationList#addInList
	 * (fr.pcreations.labs.RESTDroid.core.ResourceRepresentation)
	 */
	@Override
	public boolean addInList(
			ResourceRepresentation<?> resourceRepresentation) {
		// Stamps the user before the parent stores the item, so the stub already carries its user
		// once it is in the list.
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		User currentUser = User.currentUser(dao);
		if (resourceRepresentation instanceof QuizStub) {
			QuizStub quiz = (QuizStub) resourceRepresentation;
			quiz.setUser(currentUser);
		}
		return super.addInList(resourceRepresentation);
	}

}
