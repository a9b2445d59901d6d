package com.pelreren.applerosterservice.client;

/**
 * Supplies the session token that authorizes requests to the roster service.
 */
public interface OAuthTokenProvider
{
    /**
     * Called at the start of every page request; the client renews at most once per page.
     */
    String getSessionToken();

    /**
     * Gets a new session token after the service refused the current one.
     */
    String renewSessionToken();
}
