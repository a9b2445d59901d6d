package com.pelreren.jss.objects;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;

import java.security.cert.X509Certificate;

/**
 * This interface should be implemented by Mobile Devices and JAMF Managed
 * Computers
 * 
 */
public interface AppleMDMCapable extends ApplePushNotificationCapable, EventLogCapable
{
	@Override
	public String getPushMagic();

	/**
	 * @return The UDID for an Apple iOS or OS X device
	 */
	public String getUdid();

	/**
	 * Sets the UDID for an Apple iOS or OS X device
	 * 
	 * @param udid
	 */
	public void setUdid(String udid);

	/**
	 * @return The MDM server's certificate sent to the device for MDM.
	 */
	public X509Certificate getMDMCertificate();

	/**
	 * Sets the certificate for MDM to be sent to the device during profile
	 * installation.
	 * 
	 * @param x509Certificate
	 */
	public void setMDMCertificate(X509Certificate x509Certificate);

	/**
	 * @return The access rights associated with the MDM certificate.
	 */
	public int getMdmAccessRights();

	/**
	 * Sets the access rights bit flags associated with the MDM certificate.
	 */
	public void setMdmAccessRights(int mdmAccessRights);

	/**
	 * This indicates whether the user explicitly removed the MDM profile from
	 * MDM capable devices.
	 * 
	 * @return True if user removed the MDM profile.
	 */
	public boolean getUserRemovedMDMProfile();

	/**
	 * Returns if this object is MDM capable
	 * 
	 * @return True if this object is MDM capable
	 */
	public boolean isMDMCapable();

	/**
	 * Returns the Supervised flag
	 * 
	 * @return True if object is supervised
	 */
	public boolean isSupervised();

	/**
	 * Returns the Personal flag
	 * 
	 * @return True if object is personal
	 */
	public boolean isPersonal();

	/**
	 * Returns whether the object is managed by a JAMF Software Server.
	 * 
	 * @return The MDM Capable Type. Managed, Managed Installed, or Unmanaged
	 */
	public MDMCapableType getMDMCapableType();

	/**
	 * Separate from the UDID; an identifier on the managed object's own side.
	 */
	public int getObjectID();

	/**
	 * True when the device must send a new token before it can receive pushes.
	 */
	public boolean isRequiresTokenUpdate();

	// Token update requirements
	public void updateRequiresTokenUpdate(boolean requiresTokenUpdate);
}
