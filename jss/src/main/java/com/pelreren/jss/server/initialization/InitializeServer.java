/*
 * Servlet that starts server initialization when the container calls init, running an
 * InitializeServerThread, given this servlet and the context, on a new background thread.
 * finishStartupThread interrupts that thread while it is still running.
 */
package com.pelreren.jss.server.initialization;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * This class will spawn a background thread to handle all database setup tasks and services.
 */
public class InitializeServer extends HttpServlet {
	private static final Logger jamfLog = Logger.getLogger(InitializeServer.class);

	private static final long serialVersionUID = 1L;

	private Thread thread;

	public void finishStartupThread() {
		// Interrupts and logs only while the thread is alive and not yet interrupted, so repeated
		// calls log once.
		if (thread != null && thread.isAlive() && !thread.isInterrupted()) {
			thread.interrupt();
			jamfLog.info("Finished JSS Initialization.");
		}
	}

	public void restartInit(ServletContext context) throws ServletException {
		jamfLog.info("Initializing JSS...");

		// Each call overwrites the field, so finishStartupThread reaches only the most recently
		// started thread.
		thread = new Thread(new InitializeServerThread(this, context));
		thread.start();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		restartInit(this.getServletConfig().getServletContext());
	}
}
