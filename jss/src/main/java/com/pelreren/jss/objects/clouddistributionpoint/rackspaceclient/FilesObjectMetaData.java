package com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient;

/**
 * The headers cloud files returns for one stored object.
 */
public class FilesObjectMetaData
{
	private String mimeType;
	private String contentLength;
	private String lastModified;

	/**
	 * All three header values are kept as raw strings and nothing here parses them, so callers
	 * convert the length and the date themselves.
	 */
	public FilesObjectMetaData(String mimeType, String contentLength, String lastModified)
	{
		this.mimeType = mimeType;
		this.contentLength = contentLength;
		this.lastModified = lastModified;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * @return The Content-Length header as sent, or null when it was missing.
	 */
	public String getContentLength()
	{
		return contentLength;
	}

	/**
	 * @return The Last-Modified header as sent, e.g. "Wed, 01 Mar 2017 10:15:30 GMT".
	 */
	public String getLastModified()
	{
		return lastModified;
	}
}
