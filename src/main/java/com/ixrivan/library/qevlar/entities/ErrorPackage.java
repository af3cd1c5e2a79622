/*
 * Entity holding the msg and error strings read from a failed request's body. It overrides the id
 * accessors so that it never carries an id.
 */
package com.ixrivan.library.qevlar.entities;

/**
 * Body of a failed request: a message to show and the error it reports.
 */
public class ErrorPackage extends Entity<ErrorPackage> {

	private static final long serialVersionUID = -3126709471233816604L;

	private String msg;

	private String error;

	public ErrorPackage() {
	}

	/**
	 * Has no id of its own.
	 */
	@Override
	public Integer getId() {
		return null;
	}

	/**
	 * Any id that is assigned is dropped, so getId stays null even after a setter call.
	 */
	@Override
	public void setId(Integer id) {
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
