/*
 * Servlet that maps each GET request to one of three static hooks, chosen by which query parameter
 * is present.
 */
package com.pelreren.jss.testing;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class PerformanceAutomationTriggers extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// start is checked first, so a request carrying both start and stop runs only start; a
		// blank or absent value counts as missing, and a request with neither falls through to
		// snapshot.
		if (StringUtils.isNotBlank(req.getParameter("start")))
		{
			start();
		}
		else if (StringUtils.isNotBlank(req.getParameter("stop")))
		{
			stop();
		}
		else
		{
			snapshot();
		}
	}

	public static void start()
	{
	}

	public static void stop()
	{
	}

	public static void snapshot()
	{
	}
}
