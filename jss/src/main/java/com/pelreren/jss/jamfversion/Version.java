package com.pelreren.jss.jamfversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Version information of the applications, stored as XML in the
 * WEB-INF/xml folder, together with a copyright year.
 * 
 */
@XmlRootElement(name = "application_versions")
public class Version implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "app")
	private List<VersionedApp> appVersions = new ArrayList<VersionedApp>();
	
	@XmlElement
	private String copyrightYear = "2015";

	public List<VersionedApp> getAppVersions()
	{
		return appVersions;
	}

	/**
	 * Marked transient so that JAXB maps only the annotated field, and not this getter/setter pair
	 * as a second property with the same name.
	 */
	@XmlTransient
	public void setAppVersions(List<VersionedApp> appVersions)
	{
		this.appVersions = appVersions;
	}

	public String getCopyrightYear()
	{
		return copyrightYear;
	}

	@XmlTransient
	public void setCopyrightYear(String copyrightYear)
	{
		this.copyrightYear = copyrightYear;
	}
}
