/*
 * Exception for a failed VPP user registration that can carry an error number, which stays 0 when
 * omitted.
 */
package com.pelreren.jss.objects.vppservice;

public class RegisterUserException extends VppServiceException
{
	int errorNumber;
	
	RegisterUserException(String message)
	{
		super(message);
	}

	RegisterUserException(String message, int errorNumber)
	{
		this(message);
		
		this.errorNumber = errorNumber;
	}

	public int getErrorNumber()
	{
		return errorNumber;
	}
}
