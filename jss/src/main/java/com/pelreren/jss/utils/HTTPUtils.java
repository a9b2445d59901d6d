/*
 * Offers helpers for servlet requests and outbound HTTP: dumping request headers, testing for a
 * 2xx status, building a query string, and fetching one URL over TLS with optional client keys and
 * trust managers. getBytesFromSSLMutualAuthEndpoint builds an SSLContext and socket factory, then
 * getBytes opens a fresh client, runs the GET, copies body and status into ResponseBytes, and
 * closes the response before the client. Security and I/O failures inside its try blocks reach the
 * caller as SSLEndpointException.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.security.ssl.KeyManagerProvider;
import com.pelreren.jss.security.ssl.TrustManagerProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HTTPUtils
{
	public static String getHeadersAndValues(HttpServletRequest request)
	{
		String s = "";
		for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			// getHeader gives only the first value of a repeated header.
			s += name + ": " + request.getHeader(name) + "\n";
		}
		return s;
	}
	
	public static boolean is200Response(int response)
	{
		return (response >= 200 && response <= 299);
	}

	public static String createParameterList(Map<String, String> parameters)
	{
		boolean first = true;
		String output = "";
		if (parameters == null)
			return output;
		
		// Pairs follow the map's iteration order; blank values are dropped and first flips only
		// when a pair is written, so {a=1, b=""} gives "?a=1" with no stray "&". A null or empty
		// map gives "".
		for (String key : parameters.keySet())
		{
			String delimiter = first ? "?" : "&";
			String value = parameters.get(key);
			
			if (StringUtils.isNotBlank(value))
			{
				output += delimiter + EncodingUtils.urlEncode(key) + "=" + EncodingUtils.urlEncode(value);
				first = false;
			}
		}
		return output;
	}

	public static class SSLEndpointException extends Exception
	{
		public SSLEndpointException(Throwable cause)
		{
			super(cause);
		}

		public SSLEndpointException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public SSLEndpointException(String message)
		{
			super(message);
		}
	}
	
	public static class ResponseBytes
	{
		/**
		 * Null until setBytes, so getBytes before it throws NullPointerException; both accessors
		 * copy the array.
		 */
		private byte[] bytes;
		private int statusCode = 0;
		
		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public byte[] getBytes()
		{
			return Arrays.copyOf(bytes, bytes.length);
		}

		public void setBytes(byte[] bytes)
		{
			this.bytes = Arrays.copyOf(bytes, bytes.length);
		}
	}

	public static ResponseBytes getBytesFromSSLMutualAuthEndpoint(String sslEndpoint, KeyManagerProvider keyManagerProvider, TrustManagerProvider trustManagerProvider) throws SSLEndpointException
	{
		SSLContext sslContext;
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			// Per SSLContext.init, null key managers send no client certificate and null trust
			// managers fall back to the JVM defaults.
			sslContext.init(keyManagerProvider == null ? null : keyManagerProvider.getKeyManagers(), trustManagerProvider == null ? null : trustManagerProvider.getTrustManagers(), null);
		}
		catch (GeneralSecurityException e)
		{
			throw new SSLEndpointException(e);
		}

		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

		// Built outside the try, so a malformed endpoint escapes as IllegalArgumentException
		// rather than SSLEndpointException.
		HttpGet httpGet = new HttpGet(sslEndpoint);
		
		try
		{
			return getBytes(sslEndpoint, sslsf, httpGet);
		}
		catch (Exception e)
		{
			throw new SSLEndpointException(e);
		}
	}

	private static ResponseBytes getBytes(String sslEndpoint, SSLConnectionSocketFactory sslsf, HttpGet httpGet) throws IOException, HttpException
	{
		CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
		ResponseBytes bytes = new ResponseBytes();
		try
		{
			CloseableHttpResponse response = httpClient.execute(httpGet);
			try
			{
				HttpEntity entity = response.getEntity();
				bytes.setBytes(EntityUtils.toByteArray(entity));
				// Non-2xx statuses are returned, not thrown; is200Response can test them.
				bytes.setStatusCode(response.getStatusLine().getStatusCode());
			}
			finally
			{
				response.close();
			}
		}
		finally
		{
			httpClient.close();
		}
		
		return bytes;
	}
}
