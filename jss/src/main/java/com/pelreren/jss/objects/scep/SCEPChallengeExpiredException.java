package com.pelreren.jss.objects.scep;

/**
 * Thrown when a stored challenge is found but its expiry time has passed.
 */
public class SCEPChallengeExpiredException extends SCEPChallengeException {

	private static final long serialVersionUID = 1L;

}
