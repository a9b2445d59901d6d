/*
 * Downloads the bytes at a URI with a single GET request through Apache Commons HttpClient, using
 * the proxy host configuration and any proxy credentials that ExternalCommunicationSettingsHelper
 * supplies. Each call builds its own connection manager and client and shuts that manager down
 * before returning, so no connection state is shared between calls. An IOException is logged and
 * yields null instead of data.
 */
package com.pelreren.jss.patch.security;

import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.IOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class PatchSecurityDownload {
	
	private static Logger jamfLog = Logger.getLogger(PatchSecurityDownload.class);
	
	static byte[] uriDownloadThroughProxy(URI uri) {

		// Milliseconds, used both for opening the connection and for waiting on socket reads.
		final int CONNECTION_TIMEOUT = 10000;
		byte[] data;

		SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		HttpMethod requestMethod = new GetMethod();
		try {

			URI apacheUri = new URI(uri.toString(), true);

			requestMethod.setURI(apacheUri);
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setConnectionTimeout(CONNECTION_TIMEOUT);
			params.setSoTimeout(CONNECTION_TIMEOUT);
			connectionManager.setParams(params);

			HttpClient client = new HttpClient(connectionManager);

			HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
			HostConfiguration hostConfig = ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, apacheUri);
			// Credentials are set only for a non-empty username, and AuthScope.ANY offers them to
			// whatever host, realm or scheme challenges.
			if (proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty()) {
				AuthScope authScope = AuthScope.ANY;
				Credentials credentials = new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword());
				client.getState().setProxyCredentials(authScope, credentials);
			}
			
			client.executeMethod(hostConfig, requestMethod); 
			// Reads the whole response body into memory once executeMethod has returned.
			data = requestMethod.getResponseBody();
			
			return data;
		} catch (IOException e) {
			jamfLog.error("Error creating connection to download CRL data", e);
		} finally {
			// Runs on success and on failure alike, releasing this call's connection.
			connectionManager.shutdown();
		}

		return null;
	}
}
