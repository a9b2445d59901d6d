package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.FileStatus;

/**
 * What a cloud distribution point reports about one stored file: its name, where it is served,
 * size, checksum, type, when it changed (as the provider's text and as epoch milliseconds) and,
 * where the provider tracks it, whether it is ready.
 */
public class CloudDistributionPointFileInfo
{
	private String filename;
	private String url;
	/**
	 * This is a long, so sizes past Integer.MAX_VALUE still fit.
	 */
	private long size;
	private String checkSum;
	private String mimeType;
	/**
	 * This holds the same moment as lastModified, in another form. Setting one never updates the
	 * other, so callers must keep them in step.
	 */
	private long lastModifiedEpoch;
	private String lastModified;
	/**
	 * Status starts as READY, so a file from a provider that does not track readiness counts as
	 * ready unless it is set otherwise.
	 */
	private FileStatus status = FileStatus.READY;

	public CloudDistributionPointFileInfo()
	{
	}

	/**
	 * This constructor leaves status at its READY default.
	 */
	public CloudDistributionPointFileInfo(String filename, String url, long size, String checkSum, String mimeType,
			long lastModifiedEpoch, String lastModified)
	{
		this.filename = filename;
		this.url = url;
		this.size = size;
		this.checkSum = checkSum;
		this.mimeType = mimeType;
		this.lastModifiedEpoch = lastModifiedEpoch;
		this.lastModified = lastModified;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getCheckSum()
	{
		return checkSum;
	}

	public void setCheckSum(String checkSum)
	{
		this.checkSum = checkSum;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getLastModifiedEpoch()
	{
		return lastModifiedEpoch;
	}

	public void setLastModifiedEpoch(long lastModifiedEpoch)
	{
		this.lastModifiedEpoch = lastModifiedEpoch;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}

	public FileStatus getStatus()
	{
		return status;
	}

	public void setStatus(FileStatus status)
	{
		this.status = status;
	}
}
