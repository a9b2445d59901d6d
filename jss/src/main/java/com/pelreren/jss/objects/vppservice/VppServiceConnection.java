/*
 * Sends requests to the volume purchase web services through commons-httpclient and maps each
 * reply into a typed response object. A request with a body from getContents goes out as a POST
 * carrying that body as UTF-8 JSON, and one without a body goes out as a GET. The URL is either
 * the list-services URL or one looked up in VppServicesDirectory. A 503 reply is handed to a
 * RetryAfterStrategy, and a UrlMoved status first refreshes the directory; in both cases the
 * request is resent once. Each instance owns its own connection manager and client, and shutdown
 * releases the manager once a request has gone through it.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;
import com.pelreren.jss.objects.vppservice.requests.ListServicesRequest;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterException;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class VppServiceConnection
{
	private static final Logger jamfLog = Logger.getLogger(VppServiceConnection.class);

	// services
	private static final String LIST_SERVICES_URL = "https://vpp.itunes.apple.com/WebObjects/MZFinance.woa/wa/VPPServiceConfigSrv";
	/**
	 * Filled on the first getListServicesUrl call and then kept for the life of the class, so a
	 * later change to the override setting is not seen.
	 */
	private static String listServicesUrl = null;

	/**
	 * The value is 90000 ms, or 90 seconds, and it is used as both the connect timeout and the
	 * socket read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 90000;

	/**
	 * Each value is the key under which VppServicesDirectory stores that service's URL.
	 */
	public enum VppServices
	{
		ListServices("VPPServiceConfigSrv"),
		ListVppUsers("getUsersSrvUrl"),
		ListLicenses("getLicensesSrvUrl"),
		GetUserInfo("getUserSrvUrl"),
		AssignLicense("associateLicenseSrvUrl"),
		RegisterUser("registerUserSrvUrl"),
		RevokeLicense("disassociateLicenseSrvUrl"),
		ClientConfig("clientConfigSrvUrl"),
		RetireUser("retireUserSrvUrl"),
		ManageLicenses("manageVPPLicensesByAdamIdSrv"),
		ListAssets("getAssetsSrvUrl"),
		ContentMetadataLookup("contentMetadataLookupUrl");

		private String value = "";

		private VppServices(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return this.value;
		}
	}

	/**
	 * Numeric statuses read from a response body; send checks only UrlMoved (9617) itself.
	 */
	public enum ErrorCodes
	{
		InvalidArgument(9602),
		InternalError(9603),
		LicenseAlreadyAssigned(9616),
		UrlMoved(9617),
		LicenseNotAssociated(9619),
		sTokenExpired(9621),
		sTokenRevoked(9625),
		SpecificLicenseAlreadyAssigned(9626),
		UserNotInOrg(9635);

		private int code;

		private ErrorCodes(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Holds a single connection for this instance, and the client below sends every request
	 * through it.
	 */
	private SimpleHttpConnectionManager connectionManager = null;
	private HttpClient client = null;
	/**
	 * Set only after executeMethod returns normally, so shutdown leaves alone a manager that never
	 * sent a request.
	 */
	private boolean connectionUsed = false;

	/**
	 * Constructor
	 */
	public VppServiceConnection()
	{
		this.connectionManager = new SimpleHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setConnectionTimeout(CONNECTION_TIMEOUT);
		params.setSoTimeout(CONNECTION_TIMEOUT);
		this.connectionManager.setParams(params);

		this.client = new HttpClient(this.connectionManager);
	}

	/**
	 * Shutdown the connection
	 */
	public void shutdown()
	{
		try
		{
			if (connectionUsed)
			{
				// Any failure is logged at debug level and swallowed, so shutdown never throws.
				this.connectionManager.shutdown();
			}
		}
		catch (Exception e)
		{
			jamfLog.debug("Problem shutting down connection", e);
		}
	}

	/**
	 * Gets the entire list of services by making a request at a well-known URL.
	 * See https://vpp.itunes.apple.com/WebObjects/MZFinance.woa/wa/VPPServiceConfigSrv
	 *
	 * @return ListServicesResponse response container
	 */
	public ListServicesResponse listServices() throws VppServiceException
	{
		// Goes through the two-argument send, so a 503 or a UrlMoved reply may trigger one resend.
		return send(new ListServicesRequest(), WaitToRetryAfterStrategy.forNoAdminId());
	}

	protected <T extends VppServiceResponse> T send(VppServiceRequest<T> request, RetryAfterStrategy retryAfterStrategy) throws VppServiceException
	{
		// Public entry point; reenter=true allows exactly one follow-up send for a 503 or a
		// UrlMoved reply.
		return send(request, retryAfterStrategy, true);
	}

	/**
	 * @param req               the request we're sending to apple
	 * @param retryAfterStrategy
	 * @param retries           the number of retries to attempt
	 * @param <T>               Response Type
	 * @return the type of response expected from the request
	 */
	public <T extends VppServiceResponse> T sendWithRetries(VppServiceRequest<T> req, RetryAfterStrategy retryAfterStrategy, int retries) {
		// Calls send up to retries times. A reply that is not a success, or a VppServiceException,
		// moves on to the next attempt. The result is null when retries is zero or less, or when
		// every attempt fails. Example: with retries=3, if the first two replies fail isSuccess
		// and the third succeeds, the third is returned.
		for(int retry = 0; retry < retries; retry++) {
			try {
				T resp = send(req, retryAfterStrategy);
				if(!resp.isSuccess()) {
					//error retry if possible
					continue;
				}
				//returned good value
				return resp;
			} catch (RetryAfterException e) {
				//did not get a 503 retryable response
				jamfLog.debug("Exception retrieving licenses due to 503 Service Unavailable, not retrying", e);
				// A RetryAfterException is caught before the general handler and ends all attempts
				// at once.
				return null;
			} catch (VppServiceException e) {
				jamfLog.debug("Error retrieving licenses, retrying", e);
			}
		}
		//could not successfully retrieve licenses
		return null;
	}

	/**
	 * Sends a request to Apple and parses and maps the response into the appropriate response object sub-class
	 *
	 * @param request               the service request representation, will be converted to JSON and sent over as the request body
	 * @param retryAfterStrategy
	 * @param reenter               used for when Apple returns us a URL Moved error so we can re-enter this code and request updated services directory
	 * @return the response object with bean data mapped to Java Classes
	 */
	private <T extends VppServiceResponse> T send(VppServiceRequest<T> request, RetryAfterStrategy retryAfterStrategy, boolean reenter) throws VppServiceException
	{
		T response = null;
		// Captured once so the existing-wait check and handle503Response both measure from the
		// same moment.
		long now = System.currentTimeMillis();

		// Lets the strategy act on a Retry-After time recorded earlier, before any new request is
		// built.
		retryAfterStrategy.handleExistingRetryAfterTime(now);

		try
		{
			String bodyContents = request.getContents();
			HttpMethod requestMethod;
			// getContents returns Gson JSON by default; a subclass that overrides it to return
			// null gets a GET.
			if (bodyContents != null)
			{
				requestMethod = new PostMethod();
				StringRequestEntity requestBody = null;
				try
				{
					requestBody = new StringRequestEntity(bodyContents, "application/json", "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new VppServiceException(e);
				}
				((PostMethod) requestMethod).setRequestEntity(requestBody);
			}
			else
			{
				requestMethod = new GetMethod();
			}

			// ListServices bypasses the directory because the directory is itself filled by a
			// ListServices call, and looking it up there would recurse into
			// updateServicesDirectory.
			String serviceUrl = (request.getService() == VppServices.ListServices) ? getListServicesUrl() : VppServicesDirectory.getServiceUrl(request.getService());
			HostConfiguration hostConfig = null;

			try
			{
				URI uri = new URI(serviceUrl, false, "UTF-8");
				requestMethod.setURI(uri);
				HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
				hostConfig = ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, uri);

				// set the credentials if proxy username/password
				if (proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty())
				{
					// AuthScope.ANY applies the proxy credentials to any host and realm. They are
					// stored in the client's state, so later requests from this instance reuse
					// them.
					AuthScope authScope = AuthScope.ANY;
					Credentials credentials = new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword());
					this.client.getState().setProxyCredentials(authScope, credentials);
				}
			}
			catch (URIException e)
			{
				throw new VppServiceException("Service URL invalid", e);
			}

			try
			{
				client.executeMethod(hostConfig, requestMethod);
				connectionUsed = true;
			}
			catch (HttpException e)
			{
				// In commons-httpclient, HttpException is a subclass of IOException, so it is
				// caught first and wrapped without the retry flag.
				throw new VppServiceException(e);
			}
			catch (IOException e)
			{
				// Transport failures are marked as possibly retryable, which callers read through
				// isRetryPossible.
				throw new VppServiceException("Request failed.", e, true);
			}

			// The 503 path throws RetryAfterException when this is already the resend (reenter
			// false) or when the strategy cannot handle the reply. Example: a first 503 the
			// strategy accepts leads to one resend, and a second 503 then throws.
			if (requestMethod.getStatusCode() == 503)
			{
				/* handle 503 properly */
				if(!reenter || !retryAfterStrategy.handle503Response(requestMethod, now)) {
					jamfLog.debug("Unable to handle Retry-After header. 'reenter' == " + reenter);
					throw new RetryAfterException();
				}

				// Resending with reenter=false caps the chain at one extra request.
				response = send(request, retryAfterStrategy, false);
			}
			else
			{
				String responseContents = null;
				try
				{
					responseContents = requestMethod.getResponseBodyAsString();
				}
				catch (IOException e)
				{
					// A failure while reading the body is also marked retryable.
					throw new VppServiceException("", e, true);
				}

				if (responseContents == null)
				{
					throw new VppServiceException("Response contents is null.", true);
				}
				// A parse error here is a runtime JsonSyntaxException; the outer catch wraps it as
				// a VppServiceException.
				response = request.createResponse(responseContents);
				// Checking for null first keeps the unboxing comparison from throwing. After the
				// directory refresh, the single resend's reply is returned whatever its status.
				if (reenter && response.getStatus() != null && response.getStatus() == ErrorCodes.UrlMoved.getCode())
				{
					VppServicesDirectory.updateServicesDirectory();
					response = send(request, retryAfterStrategy, false);
				}
			}
		}
		catch (VppServiceException e)
		{
			// Rethrown as is, so exceptions built above are not wrapped a second time by the
			// general catch.
			throw e;
		}
		catch (Exception e)
		{
			throw new VppServiceException(e);
		}
		return response;
	}

	/**
	 * Returns the override setting when it is non-empty, otherwise the built-in constant, and
	 * caches whichever it picks in the static field.
	 */
	public static String getListServicesUrl()
	{
		if (null == listServicesUrl)
		{
			String val = Knobs.getValue(SettingsKeys.VPP_Service_URL_Override);
			if (null != val && !val.isEmpty())
			{
				jamfLog.debug("VPP URL overridden with " + val);
				listServicesUrl = val;
			}
			else
			{
				listServicesUrl = LIST_SERVICES_URL;
			}
		}

		return listServicesUrl;
	}
}
