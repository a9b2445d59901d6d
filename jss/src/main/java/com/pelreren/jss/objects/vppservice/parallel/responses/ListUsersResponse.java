package com.pelreren.jss.objects.vppservice.parallel.responses;

import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableResponse;

import java.util.List;

/**
 * One batch of the getUsers service. The last batch carries the since modified token
 * that the next incremental request starts from.
 */
public class ListUsersResponse extends ParallelizableResponse
{
	/**
	 * Stays null when the reply has no users list, so check before iterating.
	 */
	private List<User> users = null;
	private String sinceModifiedToken = null;

	public List<User> getUsers() { return users; }

	public String getSinceModifiedToken() { return sinceModifiedToken; }
}
