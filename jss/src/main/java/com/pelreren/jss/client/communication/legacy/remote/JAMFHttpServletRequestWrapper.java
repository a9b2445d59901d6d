/*
 * Wraps a servlet request whose body has already been read into a byte array, and serves both the
 * body and form-style parameters from those bytes. The constructor optionally Base64-decodes the
 * bytes and parses them as ampersand-separated name=value pairs into two maps. parameters holds
 * the first value for each name, and parameterArrays holds every value for names seen more than
 * once. getParameter and getParameterValues answer only from these maps, not from the wrapped
 * request. getInputStream replays inputContent as stored.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class JAMFHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private static final Logger jamfLog = Logger.getLogger(JAMFHttpServletRequestWrapper.class);

	private byte[] inputContent = null;

	/**
	 * Holds the first value seen for each name; later duplicates go only to parameterArrays.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Holds only names that occur at least twice, with all their values in body order, the first
	 * one included.
	 */
	private final Map<String, List<String>> parameterArrays = new HashMap<String, List<String>>();

	private boolean isBase64Encoded = false;

	public JAMFHttpServletRequestWrapper(HttpServletRequest request, byte[] inputContent, boolean isBase64Encoded) {
		super(request);
		this.inputContent = inputContent;
		this.isBase64Encoded = isBase64Encoded;
		if (isBase64Encoded) {
			try {
				// If Base64 decoding fails, the exception is swallowed and both maps stay empty,
				// so every parameter lookup returns null.
				createParameterValues(Base64.decode(inputContent));
			} catch (Exception e) {
			}
		} else {
			createParameterValues(inputContent);
		}
	}

	public boolean isBase64Encoded() {
		return isBase64Encoded;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call starts a fresh stream at the beginning of inputContent, which holds the
		// constructor's bytes before any Base64 decoding.
		ByteArrayInputStream bais = new ByteArrayInputStream(inputContent);
		return new CustomServletInputStream(bais);
	}

	private class CustomServletInputStream extends ServletInputStream {

		private final ByteArrayInputStream byteArrayInputStream;

		public CustomServletInputStream(ByteArrayInputStream byteArrayInputStream) {
			this.byteArrayInputStream = byteArrayInputStream;
		}

		@Override
		public int read() throws IOException {
			return byteArrayInputStream.read();
		}
	}

	@Override
	public String getParameter(String parameterName) {
		if (parameters.containsKey(parameterName)) {
			return parameters.get(parameterName);
		}
		return null;
	}

	@Override
	public String[] getParameterValues(String parameterName) {
		// Example: the body a=1&a=2&b=x gives [1, 2] for a from parameterArrays and [x] for b from
		// parameters. An unknown name returns null, not an empty array.
		if (parameterArrays.containsKey(parameterName)) {
			//get value array and return it
			List<String> valueArray = parameterArrays.get(parameterName);
			String[] values = new String[valueArray.size()];
			for (int i = 0; i < valueArray.size(); i++) {
				values[i] = valueArray.get(i);
			}
			return values;
		} else if (parameters.containsKey(parameterName)) {
			String[] values = new String[1];
			values[0] = parameters.get(parameterName);
			return values;
		}
		return null;
	}

	private void createParameterValues(byte[] requestBytes) {
		try {
			//split the requestBytes into tokens on the '&'
			String requestString = new String(requestBytes, "ISO-8859-1");
			StringTokenizer st = new StringTokenizer(requestString, "&");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String parameter;
				// A token without '=' gets the empty name. Because indexOf then returns -1, the
				// substring below starts at 0 and the whole token becomes the value.
				if (token.contains("=")) {
					parameter = token.substring(0, token.indexOf("="));
				} else {
					parameter = "";
				}
				String value;
				try {
					value = URLDecoder
							.decode(token.substring(token.indexOf("=") + 1, token.length()), "UTF-8");
				} catch (IllegalArgumentException e) {
					jamfLog.warn("URL decode failed on token : " + token);
					value = "";
				}

				if (parameters.containsKey(parameter) == true) {
					if (parameterArrays.containsKey(parameter)) {
						List<String> values = parameterArrays.get(parameter);
						values.add(value);
					} else {
						List<String> values = new ArrayList<String>();
						values.add(parameters.get(parameter));
						values.add(value);
						parameterArrays.put(parameter, values);
					}
				} else {
					parameters.put(parameter, value);
				}
			}
		} catch (UnsupportedEncodingException e) {
			jamfLog.debug("UnsupportedEncodingException: " + e.toString());
		} catch (Exception e) {
			jamfLog.debug("Exception in createParameterValues", e);
		}
	}

}
