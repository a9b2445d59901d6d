/*
 * Loads and saves the Version document in WEB-INF/xml/version.xml, using JAXB to convert between
 * the file and objects. load reads the file if it exists; otherwise it builds a default
 * application list and writes it back, so later runs find the file. getFilePath chooses the same
 * location for load and save from an optional base path.
 */
package com.pelreren.jss.jamfversion;

import java.io.File;

import javax.xml.bind.JAXB;

public class VersionXml
{
	// The default path to the xml file
	private static final String versionFilePath = "src/main/webapp/WEB-INF/xml/version.xml";
	/**
	 * Null until load, loadDefault or setVersion runs; save marshals whatever is held here.
	 */
	private Version version;

	public Version getVersion()
	{
		return version;
	}

	/**
	 * Replaces any held Version with one listing ten applications plus five legacy-prefixed ones,
	 * each created with empty version and checksum strings and no filename.
	 */
	public void loadDefault()
	{
		version = new Version();
		version.getAppVersions().add(new VersionedApp("jamf"));
		version.getAppVersions().add(new VersionedApp("jamfAgent"));
		version.getAppVersions().add(new VersionedApp("jamfds"));
        version.getAppVersions().add(new VersionedApp("selfService"));
        version.getAppVersions().add(new VersionedApp("jamfvnc"));
        version.getAppVersions().add(new VersionedApp("jamfHelper"));
        version.getAppVersions().add(new VersionedApp("jamfNotificationService"));
        version.getAppVersions().add(new VersionedApp("jamfWebApplication"));
        version.getAppVersions().add(new VersionedApp("QuickAddJssAuthentication.bundle"));
        version.getAppVersions().add(new VersionedApp("byoandroid.apk"));
		
		//Add our legacy versions
		version.getAppVersions().add(new VersionedApp("legacy-jamf"));
		version.getAppVersions().add(new VersionedApp("legacy-jamfAgent"));
		version.getAppVersions().add(new VersionedApp("legacy-jamfHelper"));
		version.getAppVersions().add(new VersionedApp("legacy-jamfNotificationService"));
		version.getAppVersions().add(new VersionedApp("legacy-selfService"));
	}

	public void setVersion(Version version)
	{
		this.version = version;
	}

	/**
	 * With no base path, the relative default path resolves against the process working directory.
	 */
	public void load()
	{
		load(null);
	}
	
	public void load(String basePath)
	{
		String fullPath = getFilePath(basePath);
		
		File versionXML = new File(fullPath);
		if(versionXML.exists())
		{
			version = JAXB.unmarshal(versionXML, Version.class);
		}
		else
		{
			loadDefault();
			save(basePath); //save it so if they change it then it persists.
		}	
	}
	
	public String getFilePath(String basePath)
	{
		String fullPath = versionFilePath;
		// The base path is joined by plain concatenation, so it must end with a separator:
		// "/srv/app/" gives "/srv/app/WEB-INF/xml/version.xml", while "/srv/app" gives
		// "/srv/appWEB-INF/xml/version.xml".
		if(basePath != null && !basePath.isEmpty())
		{
			// the file lives under WEB-INF of the given base path
			fullPath = basePath + "WEB-INF/xml/version.xml";
			System.out.println("[INFO] version.xml path: " + fullPath);
		}
		
		return fullPath;
	}
	
	public void save()
	{
		save(null);
	}
	
	public void save(String basePath)
	{
		File versionXml = new File(getFilePath(basePath));
		JAXB.marshal(version, versionXml);
	}
}
