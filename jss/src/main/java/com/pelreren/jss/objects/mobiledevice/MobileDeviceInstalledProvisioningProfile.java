/*
 * Holds the display name, UUID and expiry of a provisioning profile installed on a mobile device.
 * The expiry can be set from a calendar, a Date or epoch milliseconds. getObjectDescription
 * renders these fields for display.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Date;
import java.util.GregorianCalendar;

public class MobileDeviceInstalledProvisioningProfile
{
	private String displayName = "";
	/**
	 * Defaults to the moment of construction, because a new GregorianCalendar starts at the
	 * current time.
	 */
	private GregorianCalendar expirationDate = new GregorianCalendar();
	private String profileUUID = "";
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public GregorianCalendar getExpirationDate()
	{
		return expirationDate;
	}
	
	/**
	 * Stores the given calendar reference itself, so later changes to that calendar by the caller
	 * also change this profile's expiry.
	 */
	public void setExpirationDate(GregorianCalendar expirationDate)
	{
		this.expirationDate = expirationDate;
	}
	
	/**
	 * Builds a new calendar set to the given Date, so the caller's Date is not kept.
	 */
	public void setExpirationDate(Date date)
	{
		this.expirationDate = new GregorianCalendar();
		this.expirationDate.setTime(date);
	}
	
	/**
	 * Takes a boxed Long, so passing null throws NullPointerException when it is unboxed for
	 * setTimeInMillis.
	 */
	public void setExpirationDate(Long millis)
	{
		this.expirationDate = new GregorianCalendar();
		this.expirationDate.setTimeInMillis(millis);
	}
	
	public String getProfileUUID()
	{
		return profileUUID;
	}
	
	public void setProfileUUID(String profileUUID)
	{
		this.profileUUID = profileUUID;
	}

	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("Display Name", displayName, false);
		description.addAttribute("UUID", profileUUID, false);
		// Uses the calendar's time as a Date, whose toString() prints a readable date.
		description.addAttribute("Expires", expirationDate.getTime().toString(), false);
		return description.toString(); 
	}
}
