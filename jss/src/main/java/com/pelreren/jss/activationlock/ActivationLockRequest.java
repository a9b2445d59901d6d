package com.pelreren.jss.activationlock;

/**
 * Base for device service calls; subclasses append their command to REQUEST_URL.
 */
public abstract class ActivationLockRequest
{
	public static String REQUEST_URL = "https://deviceservices-external.apple.com/deviceservicesworkers/";
	
	/**
	 * Gets the URL for the request.
	 * 
	 * @return the request URL.
	 */
	public abstract String getUrl();
	
	/**
	 * Gets the data for the request.
	 * 
	 * @return the request data.
	 */
	public abstract String getData();
}
