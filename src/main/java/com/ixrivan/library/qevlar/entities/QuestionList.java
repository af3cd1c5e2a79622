/*
 * Typed list of Question entities with no behaviour of its own.
 */
package com.ixrivan.library.qevlar.entities;

/**
 * List of questions
 * 
 */
public class QuestionList extends EntityList<Question> {

	private static final long serialVersionUID = -757918089042139411L;

}
