/*
 * Makes one call to the device enrollment service and reads its JSON reply. send hands off to
 * sendOneTime, which gets a session token from the OAuthorizer, runs execute, and retries once
 * after a 401. execute builds the URL from DeviceEnrollmentURLHelper's base and the subclass's
 * endpoint, sets the session, protocol and content headers, and applies the proxy settings. It
 * also stores any renewed token in the OAuthorizer. fromJson then reads the body through getGson
 * into the response bean and turns an empty or unreadable reply into
 * DeviceEnrollmentProgramException.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.joda.time.format.ISODateTimeFormat;

/**
 * One call to the device enrollment service. A subclass names the HTTP method, the endpoint
 * below the base URL and the bean the JSON reply is read into; the default send makes one call
 * without a body and parses the reply.
 */
public abstract class DeviceEnrollmentProgramRequest<T extends DeviceEnrollmentProgramResponse>
{
	private static final Logger jamfLog = Logger.getLogger(DeviceEnrollmentProgramRequest.class);

	private static final String PROTOCOL_VERSION_HEADER = "X-Server-Protocol-Version";
	private static final String PROTOCOL_VERSION = "2";
	private static final String CONTENT_TYPE = "application/json";

	abstract protected HttpMethod rawHttpMethod();

	abstract protected String urlEndpoint();

	abstract protected Class<T> getResponseType();

	/**
	 * The default send always passes a null body, so a call that needs a body has to reach
	 * sendOneTime another way.
	 */
	public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException
	{
		String json = sendOneTime(client, oauthorizer, null);
		return fromJson(json, getResponseType());
	}

	/**
	 * Sends the request once with the session token and returns the reply body. A reply of 401
	 * means the session has ended: a new session is opened and the request is sent once more.
	 * Any other status than 200 throws with the status and the reply body.
	 */
	protected String sendOneTime(HttpClient client, OAuthorizer oauthorizer, String requestBody) throws DeviceEnrollmentProgramException
	{
		// A missing OAuthorizer is reported with code -1, the same code as a call that never got
		// through.
		if (oauthorizer == null)
		{
			throw new DeviceEnrollmentProgramException("No device enrollment instance to send " + urlEndpoint() + " to", -1);
		}
		// requireSessionToken may open a session first and throws if it cannot, so no request goes
		// out without a token.
		Reply reply = execute(client, oauthorizer, oauthorizer.requireSessionToken(), requestBody);
		if (reply.status == HttpStatus.SC_UNAUTHORIZED)
		{
			jamfLog.debug("Session refused by the device enrollment service, opening a new one");
			// Clearing the token makes requireSessionToken open a new session instead of handing
			// back the refused one. There is only one retry: a second 401 falls through to the
			// throw below with status 401.
			oauthorizer.setSessionToken(null);
			reply = execute(client, oauthorizer, oauthorizer.requireSessionToken(), requestBody);
		}
		if (reply.status != HttpStatus.SC_OK)
		{
			throw new DeviceEnrollmentProgramException(reply.body, reply.status);
		}
		return reply.body;
	}

	private Reply execute(HttpClient client, OAuthorizer oauthorizer, String sessionToken, String requestBody) throws DeviceEnrollmentProgramException
	{
		String url = DeviceEnrollmentURLHelper.getBaseURL() + urlEndpoint();
		// The retry calls execute again, so the subclass is asked for the method once per attempt.
		HttpMethod method = rawHttpMethod();
		try
		{
			// The false flag tells HttpClient the string is not escaped yet, so it encodes the URL
			// as UTF-8 itself.
			URI uri = new URI(url, false, "UTF-8");
			method.setURI(uri);
			method.setRequestHeader(OAuthorizer.SESSION_HEADER, sessionToken);
			method.setRequestHeader(PROTOCOL_VERSION_HEADER, PROTOCOL_VERSION);
			method.setRequestHeader("Content-Type", CONTENT_TYPE + ";charset=UTF8");
			// A body is attached only to methods that can carry one, such as DeleteMethodWithBody;
			// on any other method a given body is not sent.
			if (requestBody != null && method instanceof EntityEnclosingMethod)
			{
				((EntityEnclosingMethod) method).setRequestEntity(new StringRequestEntity(requestBody, CONTENT_TYPE, "UTF-8"));
			}

			HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
			// Proxy credentials are set only for a non-empty proxy user name. They go into the
			// client's state, so later calls on the same client still carry them.
			if (proxySettings != null && proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty())
			{
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword()));
			}
			int status = client.executeMethod(ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, uri), method);

			Header renewedSession = method.getResponseHeader(OAuthorizer.SESSION_HEADER);
			// A renewed token is taken only from a 200 reply with a non-empty header value; any
			// other reply leaves the current token in place.
			if (status == HttpStatus.SC_OK && renewedSession != null && renewedSession.getValue() != null && !renewedSession.getValue().isEmpty())
			{
				oauthorizer.setSessionToken(renewedSession.getValue());
			}
			// The body is read here, before the finally block releases the connection, and is kept
			// with the status so sendOneTime can decide without the method.
			return new Reply(status, method.getResponseBodyAsString());
		}
		catch (IOException e)
		{
			// Network failures use the cause constructor, so the response code is -1.
			throw new DeviceEnrollmentProgramException("Unable to contact " + url, e);
		}
		finally
		{
			// The connection is released on success and on failure alike, so each attempt returns
			// its connection before a retry or the next call.
			method.releaseConnection();
		}
	}

	/**
	 * Dates in the service's replies are ISO 8601 timestamps such as 2017-05-22T10:28:39Z.
	 */
	protected Gson getGson()
	{
		// A new Gson is built on each call; only Date gets a custom adapter, and every other type
		// uses Gson's defaults.
		return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
		{
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				try
				{
					// withOffsetParsed keeps the offset written in the text, and toDate gives the
					// same instant whatever that offset is.
					return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(json.getAsString()).toDate();
				}
				catch (IllegalArgumentException e)
				{
					// A text that is not a date is rethrown as Gson's parse exception, with the
					// JSON element in the message.
					throw new JsonParseException("Not a date: " + json, e);
				}
			}
		}).create();
	}

	protected <R> R fromJson(String json, Class<R> type) throws DeviceEnrollmentProgramException
	{
		try
		{
			R bean = getGson().fromJson(json, type);
			// Gson gives null for an empty reply body. That case is reported with status 200,
			// because the call itself succeeded.
			if (bean == null)
			{
				throw new DeviceEnrollmentProgramException("Empty reply from " + urlEndpoint(), HttpStatus.SC_OK);
			}
			return bean;
		}
		catch (JsonSyntaxException e)
		{
			// The raw reply text is put into the message, so a malformed reply shows up as it
			// arrived.
			throw new DeviceEnrollmentProgramException("Unable to read the reply of " + urlEndpoint() + ": " + json, e);
		}
	}

	private static class Reply
	{
		private final int status;
		private final String body;

		private Reply(int status, String body)
		{
			this.status = status;
			this.body = body;
		}
	}
}
