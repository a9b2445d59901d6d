/*
 * Connects to the push feedback service instead of the gateway, reusing all of APNSConnection's
 * setup through the overridden host and port getters. When run on the thread pool, it reads
 * everything the server sends until the stream ends and then closes the connection. It parses the
 * bytes into FeedbackToken records and saves each one. Its checkFeedback does nothing, so closing
 * it never starts another feedback connection.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.objects.ApplePushNotificationCapable;
import com.pelreren.jss.objects.pushnotification.FeedbackToken;
import com.pelreren.jss.threading.ThreadPool;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class APNSFeedbackConnection extends APNSConnection {
	
	private static final Logger jamfLog = Logger.getLogger(APNSFeedbackConnection.class);
	
	/**
	 * The 60 s timeout replaces the 5 s one set by the superclass, because the read below waits
	 * for the server to end the stream rather than for a reply.
	 */
	APNSFeedbackConnection(ApplePushNotificationCapable pc) throws APNSConnectionException, PushNotificationException {
		super(pc);
		try {
			apnsSocket.setSoTimeout(60000);
		} catch (SocketException e) {
			jamfLog.debug("Exception", e);
			throw new APNSConnectionException("Socket Exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * super.close() is called directly in the finally block, so the socket is closed whether or
	 * not the read succeeded.
	 */
	private byte[] getFeedbackData() throws IOException, PushNotificationException {
		IOException exception = null;
		byte[] output = null;
		// always close the socket, remembering any read error for later
		try {
			output = IOUtils.toByteArray(apnsSocket.getInputStream());
			apnsSocket.getInputStream().close();
		} catch(IOException e) {
			exception = e;
		} finally {
			super.close();
		}
		// If reading failed (probably timeout), rethrow that error once the socket is closed.
		if(exception != null) {
			throw exception;
		}
		return output;
	}
	
	/**
	 * Each token is saved only while ThreadPool.shouldContinue() is true, so processing stops
	 * early once that flag turns false.
	 */
	private void enterFeedbackData(byte[] feedbackData)  {
		jamfLog.debug("Processing Feedback Data (String): " + new String(feedbackData));
		List<FeedbackToken> tokens = FeedbackTokenFactory.createFeedbackTokens(feedbackData);
		for(int i = 0; i < tokens.size(); i++) {
			if(ThreadPool.shouldContinue()) {
				tokens.get(i).save();
			}
		}
	}
	
	@Override
	public String getProductionURL() {
		return PushNotificationServerURL.instance().getFeedbackURL();
	}
	
	@Override
	public int getProductionPort() {
		return PushNotificationServerURL.instance().getFeedbackURLPort();
	}

	@Override
	public String getDevelopmentURL() {
		return PushNotificationServerURL.instance().getFeedbackDevelopmentURL();
	}

	@Override
	public int getDevelopmentPort() {
		return PushNotificationServerURL.instance().getFeedbackDevelopmentURLPort();
	}
	
	@Override
	protected void checkFeedback() {
		// Overridden to do nothing - Don't need feedback service from feedback service
	}

	/**
	 * IO failures are logged as errors; PushNotificationException is logged at debug level under
	 * its title.
	 */
	@Override
	public void run() {
		try {
			enterFeedbackData(getFeedbackData());
		} catch(IOException e) {
			jamfLog.error("IOException getting and entering feedback data: ", e);
			jamfLog.debug("Exception", e);
		} catch(PushNotificationException e) {
			jamfLog.debug(e.getLocalizedTitle(), e);
		}
	}
}
