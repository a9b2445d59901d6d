/*
 * A Jackson data holder that names an application by app name and bundle id; JSON keys it does not
 * know are ignored.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Objects;

/**
 * An application that must be quit before a patch is installed. Equality leaves out the database
 * id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KillApp
{
	/**
	 * Zero until setId is called. It is left out of hashCode and equals, so a stored copy and a
	 * freshly read copy of the same app compare equal.
	 */
	private int id;
	private String appName;
	private String bundleId;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	public void setBundleId(String bundleId)
	{
		this.bundleId = bundleId;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(appName, bundleId);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		KillApp other = (KillApp) obj;
		// Either field may be null; Objects.equal treats two nulls as equal.
		return Objects.equal(appName, other.appName) && Objects.equal(bundleId, other.bundleId);
	}

	@Override
	public String toString()
	{
		return "KillApp [appName=" + appName + ", bundleId=" + bundleId + "]";
	}
}
