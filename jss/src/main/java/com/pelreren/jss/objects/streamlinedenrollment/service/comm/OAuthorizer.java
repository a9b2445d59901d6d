/*
 * Opens and caches the session token that DeviceEnrollmentProgramRequest sends in the
 * X-ADM-Auth-Session header. The token lives in one field guarded by this object's lock.
 * getSessionToken and requireSessionToken open a session on demand through requestSessionToken.
 * Requests store renewed tokens through setSessionToken and clear the token after a 401, so the
 * next call opens a new session. requestSessionToken signs its GET with buildAuthorizationHeader,
 * which relies on percentEncode and decode to put the parameters into normal form.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Holds the session with the device enrollment service for one instance. A session is opened
 * with a GET of "session" signed with OAuth 1.0a (HMAC-SHA1) from the instance's server token;
 * the token the service returns is then sent with every request until the service refuses it.
 */
public class OAuthorizer
{
	private static final Logger jamfLog = Logger.getLogger(OAuthorizer.class);

	/**
	 * Package-visible so that DeviceEnrollmentProgramRequest sends the token and reads renewed
	 * ones under the same header name.
	 */
	static final String SESSION_HEADER = "X-ADM-Auth-Session";
	private static final String SESSION_ENDPOINT = "session";
	private static final int CONNECTION_TIMEOUT = 60000;

	/**
	 * One shared generator supplies the nonce of every session request from every instance.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final DeviceEnrollmentProgramInstance instance;
	/**
	 * Null means no open session. Every method that touches this field is synchronized, so threads
	 * sharing an OAuthorizer see one token.
	 */
	private String sessionToken = null;

	public OAuthorizer(DeviceEnrollmentProgramInstance instance)
	{
		this.instance = instance;
	}

	/**
	 * The current session token, opening a session first when there is none. Null when no
	 * session could be opened.
	 */
	public synchronized String getSessionToken()
	{
		if (sessionToken == null)
		{
			try
			{
				// On failure the error is logged and the token stays null, so the caller gets null
				// and the next call tries to open a session again.
				sessionToken = requestSessionToken();
			}
			catch (DeviceEnrollmentProgramException e)
			{
				jamfLog.error("Unable to open a session with " + DeviceEnrollmentURLHelper.getBaseURL(), e);
			}
		}
		return sessionToken;
	}

	/**
	 * Drops the current session and opens a new one.
	 */
	public synchronized String resetSessionToken()
	{
		sessionToken = null;
		return getSessionToken();
	}

	/**
	 * Like getSessionToken, but tells why no session could be opened.
	 */
	synchronized String requireSessionToken() throws DeviceEnrollmentProgramException
	{
		if (sessionToken == null)
		{
			// Unlike getSessionToken, a failure to open a session propagates to the caller with
			// its status.
			sessionToken = requestSessionToken();
		}
		return sessionToken;
	}

	/**
	 * The service may hand out a renewed token with any reply; it replaces the current one.
	 */
	synchronized void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

	/**
	 * Called only from synchronized methods, so two threads cannot open sessions at once; other
	 * callers wait while the request runs, up to the timeouts below.
	 */
	private String requestSessionToken() throws DeviceEnrollmentProgramException
	{
		if (instance == null)
		{
			throw new DeviceEnrollmentProgramException("No device enrollment instance to open a session for", -1);
		}
		String url = DeviceEnrollmentURLHelper.getBaseURL() + SESSION_ENDPOINT;
		GetMethod method = new GetMethod(url);
		try
		{
			// 16 random bytes give a 32-character hex nonce. The timestamp is whole seconds, so
			// 12345678 ms becomes "12345".
			String nonce = Hex.encodeHexString(randomBytes(16));
			String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
			method.setRequestHeader("Authorization", buildAuthorizationHeader("GET", url, instance.getConsumerKey(), instance.getConsumerSecret(),
					instance.getAccessToken(), instance.getAccessSecret(), nonce, timestamp));

			// Each session request builds its own HttpClient with a 60 second connect and read
			// timeout. It does not use the connection's client.
			HttpClient client = new HttpClient();
			client.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
			client.getHttpConnectionManager().getParams().setSoTimeout(CONNECTION_TIMEOUT);
			HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
			if (proxySettings != null && proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty())
			{
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword()));
			}
			int status = client.executeMethod(ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, new URI(url, false, "UTF-8")), method);
			String body = method.getResponseBodyAsString();
			if (status != HttpStatus.SC_OK)
			{
				throw new DeviceEnrollmentProgramException(body, status);
			}
			// A 200 reply without auth_session_token is still a failure, thrown with status 200
			// and the reply body.
			SessionBean session = new Gson().fromJson(body, SessionBean.class);
			if (session == null || session.auth_session_token == null)
			{
				throw new DeviceEnrollmentProgramException("The session reply holds no session token: " + body, status);
			}
			return session.auth_session_token;
		}
		catch (IOException e)
		{
			throw new DeviceEnrollmentProgramException("Unable to contact " + url, e);
		}
		catch (JsonSyntaxException e)
		{
			// Malformed JSON and signing failures are wrapped with code -1, like network failures.
			throw new DeviceEnrollmentProgramException("Unable to read the session reply", e);
		}
		catch (GeneralSecurityException e)
		{
			throw new DeviceEnrollmentProgramException("Unable to sign the session request", e);
		}
		finally
		{
			// Released whether the token was read or an exception was thrown.
			method.releaseConnection();
		}
	}

	/**
	 * The OAuth 1.0a Authorization header (RFC 5849) for a request with HMAC-SHA1: the signature
	 * covers the method, the URL without its query, and the oauth parameters together with the
	 * URL's query parameters, sorted.
	 */
	static String buildAuthorizationHeader(String httpMethod, String url, String consumerKey, String consumerSecret, String token,
			String tokenSecret, String nonce, String timestamp) throws GeneralSecurityException
	{
		// A TreeMap keeps the oauth parameters sorted by name, which fixes their order in the
		// header below.
		Map<String, String> oauthParameters = new TreeMap<String, String>();
		oauthParameters.put("oauth_consumer_key", consumerKey);
		oauthParameters.put("oauth_token", token);
		oauthParameters.put("oauth_signature_method", "HMAC-SHA1");
		oauthParameters.put("oauth_timestamp", timestamp);
		oauthParameters.put("oauth_nonce", nonce);
		oauthParameters.put("oauth_version", "1.0");

		String baseUrl = url;
		TreeMap<String, String> signedParameters = new TreeMap<String, String>();
		int queryStart = url.indexOf('?');
		if (queryStart >= 0)
		{
			baseUrl = url.substring(0, queryStart);
			// Query pairs are decoded and then re-encoded so every value is in RFC 3986 form. An
			// empty pair, as in "a&&b", is skipped, and a name without "=" gets an empty value. A
			// repeated name keeps only its last value.
			for (String pair : url.substring(queryStart + 1).split("&"))
			{
				if (pair.isEmpty())
				{
					continue;
				}
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				signedParameters.put(percentEncode(decode(name)), percentEncode(decode(value)));
			}
		}
		for (Map.Entry<String, String> parameter : oauthParameters.entrySet())
		{
			// The oauth parameters are put in after the query parameters, so a query parameter
			// with the same name is replaced.
			signedParameters.put(percentEncode(parameter.getKey()), percentEncode(parameter.getValue()));
		}

		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> parameter : signedParameters.entrySet())
		{
			if (normalized.length() > 0)
			{
				normalized.append('&');
			}
			// The sorted pairs are joined as name=value with "&", for example
			// "oauth_consumer_key=ck&oauth_nonce=n&…".
			normalized.append(parameter.getKey()).append('=').append(parameter.getValue());
		}
		// The normalized string is encoded a second time here, so its "&" and "=" become %26 and
		// %3D. An example is
		// "GET&https%3A%2F%2Fmdmenrollment.apple.com%2Fsession&oauth_consumer_key%3Dck…".
		String signatureBase = httpMethod.toUpperCase() + "&" + percentEncode(baseUrl) + "&" + percentEncode(normalized.toString());

		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret, "&", then the encoded token secret. A null
		// secret encodes as empty, so the key can end in "&".
		String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String signature = Base64.encodeBase64String(mac.doFinal(signatureBase.getBytes(StandardCharsets.UTF_8)));
		// The signature is added only after signing, so it appears in the header but not in the
		// text it signs.
		oauthParameters.put("oauth_signature", signature);

		// The realm is not part of the signature, and the URL's query parameters stay out of the
		// header. Values are encoded once more, so a Base64 signature's "+", "/" and "=" become
		// %2B, %2F and %3D.
		StringBuilder header = new StringBuilder("OAuth realm=\"ADM\"");
		for (Map.Entry<String, String> parameter : oauthParameters.entrySet())
		{
			header.append(", ").append(parameter.getKey()).append("=\"").append(percentEncode(parameter.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * RFC 3986 percent-encoding, as OAuth requires: only letters, digits and "-._~" stay as they
	 * are.
	 */
	static String percentEncode(String value)
	{
		if (value == null)
		{
			// Null becomes the empty string, so a missing credential part encodes as nothing and
			// does not throw.
			return "";
		}
		try
		{
			// URLEncoder uses form encoding, so three changes bring it to RFC 3986: space from "+"
			// to %20, "*" to %2A, and %7E back to "~". A literal "+" is already %2B, so only
			// spaces are affected. For example, "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this exception does not occur in
			// practice.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value)
	{
		try
		{
			// Form decoding turns "+" into a space as well as decoding %XX, so a "+" in a query
			// value is signed as %20.
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] randomBytes(int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Gson fills the field by reflection from the reply's auth_session_token key; the field name
	 * must match that key.
	 */
	private static class SessionBean
	{
		private String auth_session_token;
	}
}
