package com.ixrivan.library.qevlar.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;

import fr.pcreations.labs.RESTDroid.core.Resource;
import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;

/**
 * Classe mere des entites du modele
 * 
 * @see fr.pcreations.labs.RESTDroid.core.ResourceRepresentation
 * Si les entités doivent être persistentes, alors c'est ici qu'on déclare les DatabaseFields
 * 
 */
public abstract class Entity<T extends Resource> implements ResourceRepresentation<Integer> {

	private static final long serialVersionUID = -3662953646429247769L;

	/**
	 * These request-state fields are persisted in every entity table, so they are stored with the
	 * row.
	 */
	@JsonIgnore
	@DatabaseField
	private int resultCode;

	@JsonIgnore
	@DatabaseField
	private int state;

	@JsonIgnore
	@DatabaseField
	private boolean transactingFlag;

	public Entity() {
		super();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public boolean getTransactingFlag() {
		return transactingFlag;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void setTransactingFlag(boolean transactingFlag) {
		this.transactingFlag = transactingFlag;
	}

	@Override
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public boolean equals( Object o ) {

		// Only objects of exactly the same class can be equal. Equality is then by getId; an
		// entity without an id equals only itself.
		if ( o == null || !o.getClass().equals( this.getClass() )
				|| !( o instanceof ResourceRepresentation<?> ) ) {
			return false;
		}

		@SuppressWarnings( "unchecked" )
		ResourceRepresentation<Integer> r = (ResourceRepresentation<Integer>) o;
		return r.getId() != null ? r.getId().equals( this.getId() ) : r == this;
	}

	@Override
	public int hashCode() {
		// The same id and class give the same hash. Id 5 gives 89 * 628 plus the class hash; a
		// null id counts as 0.
		int hash = 623;
		hash = hash + (this.getId() != null ? this.getId() : 0);
		hash = 89 * hash + this.getClass().hashCode();
		return hash;
	}
}
