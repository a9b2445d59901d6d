package com.pelreren.jss.objects.scep;

/**
 * Common parent of the SCEP challenge lookup failures, thrown as security exceptions.
 */
public abstract class SCEPChallengeException extends com.pelreren.jss.exceptions.security.SecurityException {

	private static final long serialVersionUID = 1L;

}
