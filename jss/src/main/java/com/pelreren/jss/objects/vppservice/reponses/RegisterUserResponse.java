package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.User;

/**
 * Reply of the registerUser service: the user as registered.
 */
public class RegisterUserResponse extends VppServiceResponse
{
	/**
	 * Stays null when the reply carries no user.
	 */
	private User user = null;

	public User getUser()
	{
		return user;
	}
}
