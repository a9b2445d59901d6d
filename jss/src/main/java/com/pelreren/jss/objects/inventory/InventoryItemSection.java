/*
 * Fixed set of inventory sections, each pairing a display label with an image file name that the
 * constructor stores and the two getters return unchanged. Two constants share the label
 * "Certificates" and two share "mobile-devices.png", so neither value alone identifies a constant.
 */
package com.pelreren.jss.objects.inventory;

public enum InventoryItemSection
{
	GENERAL( "General", "general.png" ),
	HARDWARE( "Hardware", "mobile-devices.png" ),
	USER( "User and Location", "location.png" ),
	PASSCODE( "Passcode", "com.apple.mobiledevice.passwordpolicy.png" ),
	PURCHASING( "Purchasing", "purchasing.png" ),
	EXTENSION( "Extension Attributes", "extension-attributes.png" ),
	APPS( "Apps", "applications.png" ),
	EBOOKS( "Managed eBooks", "eBooks.png" ),
	SECURITY( "Security", "security.png" ),
	NETWORK( "Network", "network.png" ),
	IBEACONS( "iBeacon Regions", "iBeacons.png" ),
	CERTIFICATES( "Certificates", "certificates.png" ),
	PROFILES( "Profiles", "profiles.png" ),
	PROVISIONING( "Provisioning Profiles", "provisioning-profiles.png" ),
	ATTACHMENTS( "Attachments", "attachments.png" ),
	/**
	 * Same label as CERTIFICATES, so only the constant or its image tells the two apart.
	 */
	ANCHORCERT( "Certificates", "com.apple.security.pkcs12.png" ),
	NAMES( "Mobile Device Names", "mobile-devices.png" ),
	SHARED( "Shared iPad Users", "students.png" ),
	ACCOUNT_SETTINGS( "Account Settings", "prestage-account.png" ),
	DIRECTORIES( "Directory", "com.apple.DirectoryService.managed.png" );

	/**
	 * Package-private and not final, so code in this package can reassign them on the shared enum
	 * constants.
	 */
	String name;
	String image;

	private InventoryItemSection( String name, String image )
	{
		this.name = name;
		this.image = image;
	}

	/**
	 * @return the display name of the section
	 */
	public String getName()
	{
		return this.name;
	}

	public String getImage()
	{
		return this.image;
	}

}
