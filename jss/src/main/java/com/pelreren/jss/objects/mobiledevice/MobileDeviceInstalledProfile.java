/*
 * Holds one configuration profile reported as installed on a mobile device, and exposes it through
 * the InstalledProfile interface. Its identifier serves as the profile ID, and its payload-removal
 * flag answers isRemovalDisallowed. getObjectDescription renders the fields as attributes for
 * display.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.configurationprofile.InstalledProfile;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class MobileDeviceInstalledProfile implements InstalledProfile
{
	private String displayName = "";
	private String uuid = "";
	private String identifier = "";
	private String version = "";
	/**
	 * Stays -1 until setLastInstallEpoch is called, since no other code here assigns it.
	 */
	private long lastInstallEpoch = -1;
	private boolean payloadRemovalDisallowed = false;

	public String getDisplayName()
	{
		return displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	@Override
	public long getLastInstallEpoch()
	{
		return lastInstallEpoch;
	}
	
	public void setLastInstallEpoch(long lastInstallEpoch)
	{
		this.lastInstallEpoch = lastInstallEpoch;
	}
	
	public boolean isPayloadRemovalDisallowed()
	{
		return payloadRemovalDisallowed;
	}
	
	public void setPayloadRemovalDisallowed(boolean payloadRemovalDisallowed)
	{
		this.payloadRemovalDisallowed = payloadRemovalDisallowed;
	}
	
	/**
	 * The interface's removal check maps directly to the payload flag.
	 */
	@Override
	public boolean isRemovalDisallowed()
	{
		return isPayloadRemovalDisallowed();
	}
	
	/**
	 * The profile ID is the identifier, not the UUID.
	 */
	@Override
	public String getProfileID()
	{
		return getIdentifier();
	}
	
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("Display Name", displayName, false);
		description.addAttribute("UUID", uuid, false);
		description.addAttribute("Identifier", identifier, false);
		description.addAttribute("Version", version, false);
		// The stored flag is negated for display: a disallowed payload is shown as "Removal
		// Allowed: False".
		description.addAttribute("Removal Allowed", payloadRemovalDisallowed ? "False" : "True", false);
		return description.toString(); 
	}
}
