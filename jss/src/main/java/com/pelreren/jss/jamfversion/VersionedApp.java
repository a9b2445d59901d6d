/*
 * One application entry in the version document, holding a name, version, checksum and filename in
 * plain fields that JAXB maps through the public getter/setter pairs.
 */
package com.pelreren.jss.jamfversion;

public class VersionedApp
{
	private String appname;
	private String version;
	private String checksum;
	private String filename;
	
	
	/**
	 * JAXB needs this no-argument form to create instances while unmarshalling; it leaves every
	 * field null.
	 */
	public VersionedApp()
	{
		this(null, null, null);
	}
	
	public VersionedApp(String appName)
	{
		this(appName, "", "");
	}

	/**
	 * No constructor sets filename, so it stays null until setFilename is called.
	 */
	public VersionedApp(String appName, String version, String checksum)
	{
		this.appname = appName;
		this.version = version;
		this.checksum = checksum;
	}

	public String getAppname()
	{
		return appname;
	}

	public void setAppname(String appname)
	{
		this.appname = appname;
	}

	public String getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}
