/*
 * Redirects each GET to the same path under /ui/images; for example, /logo.png becomes
 * /ui/images/logo.png.
 */
package com.pelreren.jss.frontend;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageRedirectServlet extends HttpServlet
{

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.sendRedirect("/ui/images" + request.getPathInfo());
    }
}
