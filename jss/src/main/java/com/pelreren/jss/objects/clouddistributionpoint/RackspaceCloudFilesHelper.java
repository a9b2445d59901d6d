/*
 * Wraps the Cloud Files HTTP API for one cloud distribution point. login stores the storage
 * address, CDN management address and token in fields, and later calls build their addresses from
 * these and send the token. Each request opens and closes its own HTTP client with the
 * connection's timeout and the JVM's system settings. Most calls discard the response body and
 * turn a non-2xx status into an IOException, while lookups that can miss return false or null on
 * 404. Listing reads the JSON body itself and then queries the CDN state, so each listed object
 * carries the container's CDN address.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesCDNContainer;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesObject;
import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.FilesObjectMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Rackspace Cloud Files API (v1.0) for one cloud distribution point. login() gets
 * the storage and CDN management addresses and an auth token for the account (the point's
 * username and API key); every other call needs a successful login first.
 */
public class RackspaceCloudFilesHelper
{
	private static final Logger jamfLog = Logger.getLogger(RackspaceCloudFilesHelper.class);

	private static final String HEADER_AUTH_USER = "X-Auth-User";
	private static final String HEADER_AUTH_KEY = "X-Auth-Key";
	private static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
	private static final String HEADER_STORAGE_URL = "X-Storage-Url";
	private static final String HEADER_CDN_MANAGEMENT_URL = "X-CDN-Management-Url";
	private static final String HEADER_CDN_ENABLED = "X-CDN-Enabled";
	private static final String HEADER_CDN_URI = "X-CDN-URI";
	private static final String HEADER_CDN_SSL_URI = "X-CDN-SSL-URI";
	private static final String HEADER_TTL = "X-TTL";
	private static final String HEADER_OBJECT_META = "X-Object-Meta-";
	/**
	 * Sent as header text in seconds; 86400 is 24 × 3600, one day.
	 */
	private static final String DEFAULT_CDN_TTL = "86400";

	/**
	 * Supplies the credentials, the authentication address and the timeout; it is fixed for the
	 * helper's lifetime.
	 */
	private final RackspaceCloudFiles connection;
	/**
	 * These stay null until a login succeeds; execute refuses to run without authToken, and cdnURL
	 * refuses to run without cdnManagementURL.
	 */
	private String storageURL;
	private String cdnManagementURL;
	private String authToken;

	public RackspaceCloudFilesHelper(RackspaceCloudFiles connection)
	{
		this.connection = connection;
	}

	/**
	 * Authenticates with the point's username and API key.
	 *
	 * @return True when the service accepted the credentials and named the storage address.
	 */
	public boolean login() throws IOException
	{
		HttpGet get = new HttpGet(connection.getAuthenticationURL());
		get.setHeader(HEADER_AUTH_USER, connection.getCloudDistributionPoint().getUsername());
		// The point's password field is sent as the API key, in a request header.
		get.setHeader(HEADER_AUTH_KEY, connection.getCloudDistributionPoint().getPassword());
		try (CloseableHttpClient client = createClient())
		{
			HttpResponse response = client.execute(get);
			// The body is discarded before the headers are read, since only status and headers are
			// used.
			EntityUtils.consumeQuietly(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300)
			{
				jamfLog.debug("Rackspace login failed with status " + status);
				// A failed login leaves any values from an earlier login in the fields.
				return false;
			}
			storageURL = headerValue(response, HEADER_STORAGE_URL);
			cdnManagementURL = headerValue(response, HEADER_CDN_MANAGEMENT_URL);
			authToken = headerValue(response, HEADER_AUTH_TOKEN);
			// A missing CDN management address does not fail the login; only the CDN calls throw
			// later.
			return storageURL != null && authToken != null;
		}
	}

	public boolean containerExists(String container) throws IOException
	{
		// A 404 means there is no container; any other non-2xx status throws through checkStatus.
		HttpResponse response = execute(new HttpHead(storageURL + "/" + encode(container)));
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
		{
			return false;
		}
		checkStatus(response, "checking container " + container);
		return true;
	}

	public void createContainer(String container) throws IOException
	{
		checkStatus(execute(new HttpPut(storageURL + "/" + encode(container))), "creating container " + container);
	}

	/**
	 * Publishes the container on the CDN.
	 *
	 * @return The CDN address of the container.
	 */
	public String cdnEnableContainer(String container) throws IOException
	{
		// Goes to the CDN management address, not storage, and throws before sending if login gave
		// no such address.
		HttpPut put = new HttpPut(cdnURL(container));
		put.setHeader(HEADER_CDN_ENABLED, "True");
		put.setHeader(HEADER_TTL, DEFAULT_CDN_TTL);
		HttpResponse response = execute(put);
		checkStatus(response, "CDN enabling container " + container);
		// Null when the success response lacks the CDN URI header.
		return headerValue(response, HEADER_CDN_URI);
	}

	/**
	 * @return The CDN state of the container, or null when it was never CDN enabled.
	 */
	public FilesCDNContainer getCDNContainerInfo(String container) throws IOException
	{
		HttpResponse response = execute(new HttpHead(cdnURL(container)));
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
		{
			return null;
		}
		checkStatus(response, "reading the CDN state of container " + container);
		// Boolean.parseBoolean is true only for "true", ignoring case, so a missing header reads
		// as not enabled.
		return new FilesCDNContainer(container, Boolean.parseBoolean(headerValue(response, HEADER_CDN_ENABLED)),
				headerValue(response, HEADER_CDN_URI), headerValue(response, HEADER_CDN_SSL_URI));
	}

	/**
	 * Lists at most limit objects of the container whose names lie under path ("" for all).
	 */
	public List<FilesObject> listObjects(String container, String path, int limit) throws IOException
	{
		// limit is passed through unchecked; path is added only when non-empty, so null and ""
		// both list the whole container.
		StringBuilder url = new StringBuilder(storageURL).append("/").append(encode(container))
				.append("?format=json&limit=").append(limit);
		if (path != null && !path.isEmpty())
		{
			url.append("&path=").append(encode(path));
		}
		HttpGet get = new HttpGet(url.toString());
		// Built here instead of through execute, which would discard the body; so the token is set
		// directly.
		get.setHeader(HEADER_AUTH_TOKEN, authToken);
		String body;
		int status;
		try (CloseableHttpClient client = createClient())
		{
			HttpResponse response = client.execute(get);
			status = response.getStatusLine().getStatusCode();
			// The body must be read inside the try, while the client is still open.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		// Checked before the general range test because 204 is itself a 2xx.
		if (status == HttpStatus.SC_NO_CONTENT || status == HttpStatus.SC_NOT_FOUND)
		{
			// An empty container answers 204; a missing one 404.
			return status == HttpStatus.SC_NO_CONTENT ? new ArrayList<FilesObject>() : null;
		}
		if (status < 200 || status >= 300)
		{
			throw new IOException("Rackspace responded " + status + " listing container " + container);
		}

		// A second request per listing: a container never CDN enabled, or disabled, gives every
		// object a null CDN address, and an error here throws even though the listing itself
		// succeeded.
		FilesCDNContainer cdn = getCDNContainerInfo(container);
		String containerCdnURL = cdn == null || !cdn.isEnabled() ? null : cdn.getCdnURL();
		List<FilesObject> objects = new ArrayList<FilesObject>();
		JSONArray array = new JSONArray(body);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.getJSONObject(i);
			// name is required and getString throws JSONException without it; optLong gives 0 and
			// optString "" for any other missing field.
			objects.add(new FilesObject(o.getString("name"), o.optLong("bytes"), o.optString("hash"),
					o.optString("content_type"), o.optString("last_modified"), containerCdnURL));
		}
		return objects;
	}

	/**
	 * @return The stored object's headers, or null when there is no such object.
	 */
	public FilesObjectMetaData getObjectMetaData(String container, String name) throws IOException
	{
		HttpResponse response = execute(new HttpHead(objectURL(container, name)));
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
		{
			return null;
		}
		checkStatus(response, "reading object " + name);
		// All three values are raw header text, unparsed; a missing header gives null.
		return new FilesObjectMetaData(headerValue(response, "Content-Type"), headerValue(response, "Content-Length"),
				headerValue(response, "Last-Modified"));
	}

	/**
	 * Stores the stream as the named object, sent in chunks since its length is not passed on.
	 */
	public void storeStreamedObject(String container, InputStream data, String mimeType, String name,
			Map<String, String> metadata) throws IOException
	{
		HttpPut put = new HttpPut(objectURL(container, name));
		// Each metadata key becomes one header, e.g. key "checksum" is sent as
		// X-Object-Meta-checksum; metadata must not be null.
		for (Map.Entry<String, String> entry : metadata.entrySet())
		{
			put.setHeader(HEADER_OBJECT_META + entry.getKey(), entry.getValue());
		}
		// -1 is HttpClient's value for an unknown length.
		InputStreamEntity entity = new InputStreamEntity(data, -1);
		entity.setContentType(mimeType);
		entity.setChunked(true);
		put.setEntity(entity);
		checkStatus(execute(put), "storing object " + name);
	}

	public void deleteObject(String container, String name) throws IOException
	{
		checkStatus(execute(new HttpDelete(objectURL(container, name))), "deleting object " + name);
	}

	private String cdnURL(String container) throws IOException
	{
		if (cdnManagementURL == null)
		{
			throw new IOException("The account has no CDN management address");
		}
		return cdnManagementURL + "/" + encode(container);
	}

	private String objectURL(String container, String name) throws UnsupportedEncodingException
	{
		// Container and name are each encoded as a single segment, so a slash inside a name
		// becomes %2F rather than a path separator.
		return storageURL + "/" + encode(container) + "/" + encode(name);
	}

	/**
	 * Sends an authenticated request and returns its response with the body already read.
	 */
	private HttpResponse execute(HttpRequestBase request) throws IOException
	{
		if (authToken == null)
		{
			throw new IOException("Not logged in to Rackspace");
		}
		request.setHeader(HEADER_AUTH_TOKEN, authToken);
		try (CloseableHttpClient client = createClient())
		{
			HttpResponse response = client.execute(request);
			// The body is consumed before the client closes, so callers get only the status line
			// and headers.
			EntityUtils.consumeQuietly(response.getEntity());
			return response;
		}
	}

	private CloseableHttpClient createClient()
	{
		// One timeout value serves both for connecting and for waiting on data, in milliseconds as
		// RequestConfig takes it.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connection.getConnectionTimeout())
				.setSocketTimeout(connection.getConnectionTimeout())
				.build();
		// useSystemProperties makes the client honour the JVM's proxy and TLS system properties.
		return HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties().build();
	}

	private static void checkStatus(HttpResponse response, String what) throws IOException
	{
		int status = response.getStatusLine().getStatusCode();
		// Only 2xx passes; e.g. a 404 on deleteObject becomes an IOException naming the action.
		if (status < 200 || status >= 300)
		{
			throw new IOException("Rackspace responded " + status + " " + what);
		}
	}

	private static String headerValue(HttpResponse response, String name)
	{
		Header header = response.getFirstHeader(name);
		// Takes the first header when it repeats and gives null when it is absent.
		return header == null ? null : header.getValue();
	}

	private static String encode(String pathSegment) throws UnsupportedEncodingException
	{
		// URLEncoder writes spaces as +, so "my file.pkg" becomes "my+file.pkg", and this turns it
		// into "my%20file.pkg"; a literal + was already encoded as %2B, so it is not affected.
		return URLEncoder.encode(pathSegment, "UTF-8").replace("+", "%20");
	}
}
