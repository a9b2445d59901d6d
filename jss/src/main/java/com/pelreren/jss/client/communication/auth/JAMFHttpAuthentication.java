/*
 * Base for request authenticators: subclasses read the stored servlet request and return the
 * matching Account from getUser.
 */
package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.objects.user.Account;

import javax.servlet.http.HttpServletRequest;

public abstract class JAMFHttpAuthentication
{
    protected HttpServletRequest request;

    public JAMFHttpAuthentication(HttpServletRequest request)
    {this.request = request;}

    public abstract Account getUser();
}
