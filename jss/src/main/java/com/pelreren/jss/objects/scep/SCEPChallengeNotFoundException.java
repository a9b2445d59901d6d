package com.pelreren.jss.objects.scep;

/**
 * Thrown when no stored challenge matches the given password.
 */
public class SCEPChallengeNotFoundException extends SCEPChallengeException {

	private static final long serialVersionUID = 1L;

}
