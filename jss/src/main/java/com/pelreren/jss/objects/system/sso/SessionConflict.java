package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An SSO login for another user while someone is already signed in in this browser session: the
 * signed-in user keeps the session, and the conflict page asks to log out first. Status 409.
 */
public class SessionConflict implements SsoAction
{
    private static final String SESSION_CONFLICT_ENDPOINT = "/WEB-INF/frontend/ssoSessionConflict.jsp";

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public SessionConflict(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    @Override
    public void execute() throws IOException, ServletException
    {
        // The status must be set before the include, because an included resource cannot change
        // the status code, so a 409 set inside the JSP would be ignored.
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        request.getRequestDispatcher(SESSION_CONFLICT_ENDPOINT).include(request, response);
    }
}
