package com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient;

/**
 * One object of a cloud files container listing.
 */
public class FilesObject
{
	private String name;
	private long size;
	private String md5sum;
	private String mimeType;
	private String lastModified;
	private String cdnURL;

	/**
	 * @param containerCdnURL The CDN address of the container, or null when it is not CDN enabled.
	 */
	public FilesObject(String name, long size, String md5sum, String mimeType, String lastModified, String containerCdnURL)
	{
		this.name = name;
		this.size = size;
		this.md5sum = md5sum;
		this.mimeType = mimeType;
		this.lastModified = lastModified;
		// The name is appended after a single slash, as it is and without encoding. For container
		// address X and name "a/b.pkg", the result is "X/a/b.pkg".
		this.cdnURL = containerCdnURL == null ? null : containerCdnURL + "/" + name;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}

	public String getMd5sum()
	{
		return md5sum;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * @return The listing's time stamp, e.g. "2017-03-01T10:15:30.123456".
	 */
	public String getLastModified()
	{
		return lastModified;
	}

	/**
	 * @return The address of the object on the CDN, or null when its container is not CDN enabled.
	 */
	public String getCDNURL()
	{
		return cdnURL;
	}
}
