/*
 * Holds the one computer security settings record: several on/off flags, a maximum clock skew and
 * a package validation level. An instance starts either from the field defaults or from a database
 * row in which each flag column holds 0 or 1. Reads and updates are handed to
 * ClientSecurityHelper. Create and delete return false, and the ID and name are fixed, since only
 * one such record is handled. PackageValidationLevel maps stored integers to levels and display
 * labels.
 */
package com.pelreren.jss.objects.computermanagementframework.clientsecurity;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.ObjectUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ClientSecurity extends CRUDObject implements ComputerManagementFrameworkIncrementer
{
	private boolean enableCertificateCommunication = true;
	private boolean enablePushNotifications = false;
	private boolean certificateValid = false;
	private int maxClockSkew = -1;//no max skew by default
	private boolean verifyMessageSignatures = true;
	private boolean requireCertificateCommunication = false;
	private PackageValidationLevel packageValidationLevel = PackageValidationLevel.DEFAULT;

	/**
	 * Both constructors call this before reading any field. It sets the read and update privilege
	 * names and the display names, and leaves the create and delete privileges empty.
	 */
	@Override
	protected void init()
	{
		// Privileges
		privilegeCreate = "";
		privilegeRead   = "Read Computer Security";
		privilegeUpdate = "Update Computer Security";
		privilegeDelete = "";

		// Naming
		humanReadableName = "Security";
		humanReadableNamePlural = "Security";
	}

	public ClientSecurity()
	{
		init();
	}

	public ClientSecurity(ResultSet rs) throws SQLException
	{
		init();
		// Only a stored 1 reads as true; 0, or any other number such as 2, gives false.
		enableCertificateCommunication = rs.getInt("enable_certificate_based_authentication") == 1; //boolean
		enablePushNotifications = rs.getInt("enable_push_notifications") == 1; //boolean
		certificateValid = rs.getInt("jss_certificate_is_valid") == 1; //boolean
		maxClockSkew = rs.getInt("max_clock_skew"); //int (-1 indicates no max skew)
		verifyMessageSignatures = rs.getInt("verify_message_signatures") == 1; //boolean
		requireCertificateCommunication = rs.getInt("require_certificate_communication") == 1; //boolean
		// An unknown stored level, such as 5, makes fromValue return null, so the field keeps its
		// initial DEFAULT level, IfChecksumPresent.
		packageValidationLevel = ObjectUtils.ifNull(PackageValidationLevel.fromValue(rs.getInt("package_validation_level")), packageValidationLevel);
	}

	public boolean create(Account user)
	{
		// Creating is not supported, so this always returns false.
		return false;
	}

	public CRUDObject read(Account user)
	{
		// The id passed is 0 because there is only one settings record.
		return new ClientSecurityHelper().read(0, user);
	}

	public boolean update(Account user)
	{
		return new ClientSecurityHelper().update(this, user);
	}

	public boolean delete(Account user)
	{
		// Deleting is not supported, so this always returns false.
		return false;
	}

	public int getID()
	{
		// The ID is always 0, and setID and setName ignore their arguments.
		return 0;
	}

	public int getObjectID()
	{
		return ObjectConstants.TYPE_CLIENT_SECURITY;
	}

	public String getName()
	{
		// No name is kept for this object, so this returns null.
		return null;
	}

	public void setID(int id)
	{
		return;
	}

	public void setName(String name)
	{
		return;
	}

	public boolean isEnableCertificateCommunication()
	{
		return enableCertificateCommunication;
	}

	public void setEnableCertificateCommunication(boolean enableCertificateCommunication)
	{
		this.enableCertificateCommunication = enableCertificateCommunication;
	}

	public boolean isEnablePushNotifications()
	{
		return enablePushNotifications;
	}

	public void setEnablePushNotifications(boolean enablePushNotifications)
	{
		this.enablePushNotifications = enablePushNotifications;
	}

	public boolean isCertificateValid()
	{
		return certificateValid;
	}

	public void setCertificateValid(boolean certificateValid)
	{
		this.certificateValid = certificateValid;
	}

	public int getMaxClockSkew()
	{
		return maxClockSkew;
	}

	public void setMaxClockSkew(int maxClockSkew)
	{
		this.maxClockSkew = maxClockSkew;
	}

	public boolean isVerifyMessageSignatures()
	{
		return verifyMessageSignatures;
	}

	public void setVerifyMessageSignatures(boolean verifyMessageSignatures)
	{
		this.verifyMessageSignatures = verifyMessageSignatures;
	}

	public boolean isRequireCertificateCommunication()
	{
		return requireCertificateCommunication;
	}

	public void setRequireCertificateCommunication(boolean requireCertificateCommunication)
	{
		this.requireCertificateCommunication = requireCertificateCommunication;
	}

	public PackageValidationLevel getPackageValidationLevel()
	{
		return this.packageValidationLevel;
	}

	public void setPackageValidationLevel(PackageValidationLevel level)
	{
		this.packageValidationLevel = level;
	}

	/**
	 * The text lists only certificate communication, push notifications, certificate validity and
	 * max clock skew; the HTML flag is passed straight to the writer.
	 */
	public String getObjectDescription(boolean HTML)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(HTML);
		description.addAttribute("Certificate-based Communication Enabled", enableCertificateCommunication);
		description.addAttribute("Push Notifications Enabled", enablePushNotifications);
		description.addAttribute("Certificate must be valid", certificateValid);
		description.addAttribute("Max Clock Skew", maxClockSkew);

		return description.toString();
	}

	/**
	 * Each level pairs the integer stored in the database with the label shown in the dropdown.
	 */
	public static enum PackageValidationLevel {
		Never(0, "Never"),
		IfChecksumPresent(1, "When checksum is present"),
		Always(2, "Always");

		public static final PackageValidationLevel DEFAULT = IfChecksumPresent;

		private int value;
		private String label;

		PackageValidationLevel(int value, String label) {
			this.value = value;
			this.label = label;
		}

		public int getValue() {
			return value;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Scans the levels in order and returns null when none matches, for example fromValue(3),
		 * so callers supply their own fallback.
		 */
		public static PackageValidationLevel fromValue(int value) {
			for (PackageValidationLevel level : PackageValidationLevel.values()) {
				if(level.getValue() == value) {
					return level;
				}
			}
			return null;
		}
	}
}
