package com.pelreren.jss.api;

/**
 * Result of a create, read, update or delete operation, optionally carrying
 * the affected object.
 */
public class CRUDStatus<T> {

	/**
	 * Defaults to success with an empty message; constructors that don't set the message leave it
	 * as "".
	 */
	boolean successful = true;
	String message = "";
	/* Object affected by the operation, if set */
	T crudObject = null;

	public CRUDStatus(boolean successful, String message) {
		this.successful = successful;
		this.message = message;
	}
	
	public CRUDStatus(boolean successful) {
		this.successful = successful;
	}
	
	/**
	 * The message stays "" for this constructor.
	 */
	public CRUDStatus(boolean successful, T crudObject) {
		this.successful = successful;
		this.crudObject = crudObject;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getCrudObject() {
		return crudObject;
	}

	public void setCrudObject(T crudObject) {
		this.crudObject = crudObject;
	}
	
}
