/*
 * Picks an authenticator from the Authorization header and asks it for the user. A header starting
 * with "Basic" gets credential parsing; a missing, empty or other header gets one that returns
 * null.
 */
package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.objects.user.Account;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class JAMFHttpAuthenticationFactory
{
    public static Account getUserForRequest(HttpServletRequest request)
    {
        return getAuthenticationType(request).getUser();
    }

    private static JAMFHttpAuthentication getAuthenticationType(HttpServletRequest request)
    {
        String auth = request.getHeader("Authorization");

        if (StringUtils.isNotEmpty(auth) && auth.startsWith("Basic")) {
            return new JAMFHttpBasicAuthentication(request);
        }

        return new JAMFHttpNoAuthentication(request);
    }
}
