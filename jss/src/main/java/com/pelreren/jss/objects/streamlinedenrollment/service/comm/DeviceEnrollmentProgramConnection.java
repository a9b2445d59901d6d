package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Sends requests to the device enrollment service on behalf of one instance, with that
 * instance's session.
 */
public class DeviceEnrollmentProgramConnection
{
	/**
	 * 90 seconds, applied both to connecting and to each wait for data.
	 */
	private static final int CONNECTION_TIMEOUT = 90000;

	private final DeviceEnrollmentProgramInstance instance;
	private final HttpClient client;

	public DeviceEnrollmentProgramConnection(DeviceEnrollmentProgramInstance instance)
	{
		this.instance = instance;
		// each connection is closed once its reply is read, so nothing stays open between calls
		SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager(true);
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setConnectionTimeout(CONNECTION_TIMEOUT);
		params.setSoTimeout(CONNECTION_TIMEOUT);
		connectionManager.setParams(params);
		this.client = new HttpClient(connectionManager);
	}

	public DeviceEnrollmentProgramResponse sendRequest(DeviceEnrollmentProgramRequest<?> request) throws DeviceEnrollmentProgramException
	{
		// Without an instance there is nothing to sign a session with, so this fails before any
		// network call. It uses -1 like other failures that have no status.
		if (instance == null)
		{
			throw new DeviceEnrollmentProgramException("No device enrollment instance is set", -1);
		}
		return request.send(client, instance.getOAuthorizer());
	}
}
