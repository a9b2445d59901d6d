package com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient;

/**
 * The CDN state of a cloud files container, as its CDN management service reports it.
 */
public class FilesCDNContainer
{
	private String name;
	private boolean enabled;
	private String cdnURL;
	private String sslURL;

	/**
	 * The values are stored exactly as given. Nothing ties the URLs to enabled, so a disabled
	 * container can still carry URLs, and a null URL stays null.
	 */
	public FilesCDNContainer(String name, boolean enabled, String cdnURL, String sslURL)
	{
		this.name = name;
		this.enabled = enabled;
		this.cdnURL = cdnURL;
		this.sslURL = sslURL;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getCdnURL()
	{
		return cdnURL;
	}

	/**
	 * @return The HTTPS address under which the container's objects are served.
	 */
	public String getSSLURL()
	{
		return sslURL;
	}
}
