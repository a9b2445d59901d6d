/*
 * Sends push notifications straight to the Apple push service, one at a time and with no batching.
 * open creates a fresh APNSConnection and clears the network errors recorded for this connection.
 * After that, each notification's individual bytes are written as it is processed. open must run
 * before processNotification or close, since both use the connection field.
 */
package com.pelreren.jss.pushnotification.connections;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.connection.APNSConnection;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.IOException;

public class ApplePushNotificationServiceConnection extends PushNotificationConnection {

	public final static String apnsNetworkConnectionErrorDomain = "com.pelreren.apnsnetworkconnectionerror";

	private APNSConnection connection;


	public ApplePushNotificationServiceConnection() {
		super(ConnectionType.APNS);
	}

	@Override
	public void open() throws IOException, PushNotificationException {

		connection = new APNSConnection();
		// If creating the connection throws, this step is skipped and earlier errors stay
		// recorded.
		PushNotificationUtility.clearNetworkConnectionErrors(this);

	}

	@Override
	public void processNotification(PushNotification<?, ?> push) throws PushNotificationException, IOException {
		connection.write(push.getIndividualPushBytes());
	}

	@Override
	public void close() throws PushNotificationException, IOException {
		connection.close();
	}

	@Override
	public boolean isAlive() {
		return APNSConnection.isAlive(connection);
	}

	@Override
	public String getErrorDomain() {
		return apnsNetworkConnectionErrorDomain;
	}
}
