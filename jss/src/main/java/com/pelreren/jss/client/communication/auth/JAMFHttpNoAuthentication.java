/*
 * Fallback authenticator for requests without Basic credentials; getUser ignores the request and
 * always returns null.
 */
package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.objects.user.Account;

import javax.servlet.http.HttpServletRequest;

public class JAMFHttpNoAuthentication extends JAMFHttpAuthentication
{
    public JAMFHttpNoAuthentication(HttpServletRequest request)
    {
        super(request);
    }

    public Account getUser()
    {
        return null;
    }
}
