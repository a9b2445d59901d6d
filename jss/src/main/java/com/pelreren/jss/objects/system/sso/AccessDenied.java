package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * An SSO user the server does not let in (disabled, without privileges, or a failover login
 * that is not allowed): the session is dropped, so nothing of the attempt stays signed in, and
 * the access denied page is shown with status 403.
 */
public class AccessDenied implements SsoAction
{
    private static final String ACCESS_DENIED_ENDPOINT = "/WEB-INF/frontend/ssoAccessDenied.jsp";

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public AccessDenied(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    @Override
    public void execute() throws IOException, ServletException
    {
        // Passing false means a request without a session does not create one just to invalidate
        // it.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            session.invalidate();
        }
        // The status is set before the include, because an included page cannot change the
        // response status.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        request.getRequestDispatcher(ACCESS_DENIED_ENDPOINT).include(request, response);
    }
}
