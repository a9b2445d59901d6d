/*
 * Models a personal device profile: a named record that can be enabled or disabled, with up to ten
 * optional configuration profiles, per-device-class app lists and enrollment messaging keyed by
 * language. Each configuration object is paired with a stored id, and getConfigurations delivers a
 * configuration only when both are present, and only while the profile is enabled. Create, read,
 * update and delete all go through a helper bean that is fetched on first use. Certificate uploads
 * fill in one credentials payload and then replace the certificate configuration with an unsaved
 * one. Field pairs from an XML request are applied through set_byoprofile, which passes the
 * "general" section to set_general. Target devices come from the profile's site, or from devices
 * that belong to no site when it has none.
 */
package com.pelreren.jss.objects.byoprofile;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class BYOProfile extends CRUDObject implements Cloneable
{

	/**
	 * Each constant pairs an integer stored value with a display label; init gives every constant
	 * its own entry in apps and appsForEdit.
	 */
	public static enum ApplicationType
	{
		IPAD(0, "iPad Apps"),
		IPHONE(1, "iPhone & iPod Touch Apps");

		private int dbValue;
		private String display;

		ApplicationType( int appType, String infoString )
		{
			dbValue = appType;
			display=infoString;
		}

		public int getDBValue()
		{
			return dbValue;
		}

		public String getDisplay()
		{
			return display;
		}

		/**
		 * Scans the constants in order and returns null for a value with no match, e.g. 2, so
		 * callers must handle null.
		 */
		public static ApplicationType getForValue( int appType )
		{
			for ( ApplicationType type : values() )
				if ( type.getDBValue() == appType )
					return type;

			return null;
		}

		/**
		 * The string is parsed as the integer stored value, not matched against the label: "1"
		 * gives IPHONE, while a label such as "iPad Apps" throws NumberFormatException from
		 * Integer.parseInt.
		 */
		public static ApplicationType getForValue( String display )
		{
			return getForValue( Integer.parseInt( display ) );
		}

		/**
		 * Does a case-insensitive substring test on the model, which must be non-null: any model
		 * containing "ipad" maps to IPAD, and every other model maps to IPHONE.
		 */
		public static ApplicationType getTypeForDevice( MobileDevice device )
		{
			if ( device.getModel().toLowerCase().contains( "ipad" ) )
			{
				return IPAD;
			}
			else
			{
				return IPHONE;
			}
		}
	}
	// log4j logger
	private static final Logger jamfLog = Logger.getLogger( BYOProfile.class );
	/**
	 * Filled on first use by getBYOProfileHelper and reused afterwards.
	 */
	private BYOProfileHelper byoProfileHelper;

	// Basic instance variable
	private int id = -1;
	private String name = "";
	private boolean enabled = true;
	private String description = "";
	private Configuration passcodeConfiguration = null;
	private Configuration wifiConfiguration = null;
	private Configuration vpnConfiguration = null;
	private Configuration exchangeConfiguration = null;
	private Configuration openInConfiguration = null;
	private Configuration certificateConfiguration = null;
	private Configuration emailConfiguration = null;
	private Configuration calendarConfiguration = null;
	private Configuration contactsConfiguration = null;
	private Configuration subscribedCalendarsConfiguration = null;
	private boolean encryptionEnabled = false;
	/**
	 * An id of -1 marks the matching configuration as unsaved or absent; getConfigurations skips a
	 * configuration whose id is -1 even when its object is set.
	 */
	private int passcodeConfigurationId = -1;
	private int wifiConfigurationId = -1;
	private int vpnConfigurationId = -1;
	private int exchangeConfigurationId = -1;
	private int openInConfigurationId = -1;
	private int certificateConfigurationId = -1;
	private int emailConfigurationId = -1;
	private int calendarConfigurationId = -1;
	private int contactsConfigurationId = -1;
	private int subscribedCalendarsConfigurationId = -1;

	// Applications
	private Map<ApplicationType, List<MobileDeviceApp>> apps = new HashMap<ApplicationType, List<MobileDeviceApp>>();
	/**
	 * For each type, holds the ids of the apps in apps; resetAppsForEdit rebuilds it as a separate
	 * set, so editing it does not change apps.
	 */
	private Map<ApplicationType, HashSet<Integer>> appsForEdit = new HashMap<ApplicationType, HashSet<Integer>>();

	// Enrollment Messaging
	private Map<String, BYOProfileMessaging> messaging = new HashMap<String, BYOProfileMessaging>();

	public BYOProfile()
	{
		super();
		init();
	}

	/**
	 * Passing true installs the default open-in restrictions through setOpenInConfiguration(null);
	 * with false the open-in configuration stays null.
	 */
	public BYOProfile( boolean isSetOpenInConfiguration )
	{
		super();
		init();
		if ( isSetOpenInConfiguration )
		{
			setOpenInConfiguration( null );
		}
	}

	// This method is used to initialize the instance variable.
	@Override
	protected void init()
	{
		this.privilegeRead = "Read Personal Device Profiles";
		this.privilegeUpdate = "Update Personal Device Profiles";
		this.privilegeCreate = "Create Personal Device Profiles";
		this.privilegeDelete = "Delete Personal Device Profiles";
		siteAware = true;

		humanReadableName = "Personal Device Profile";
		humanReadableNamePlural = "Personal Device Profiles";

		apiResourceName = "byoprofile";

		// Gives every ApplicationType an empty list and id set, so getApplications and
		// getAppsForEdit return a collection, not null, right after construction.
		for ( ApplicationType type : ApplicationType.values() )
		{
			apps.put( type, new ArrayList<MobileDeviceApp>() );
			appsForEdit.put( type, new HashSet<Integer>() );
		}
	}

	// Override methods
	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setID( int id )
	{
		this.id = id;
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public boolean isPasscodeConfigured()
	{
		return passcodeConfiguration != null;
	}

	public Configuration getEmailConfiguration()
	{
		return emailConfiguration;
	}

	public void setEmailConfiguration( Configuration emailConfiguration )
	{
		this.emailConfiguration = emailConfiguration;
	}

	public Configuration getCalendarConfiguration()
	{
		return calendarConfiguration;
	}

	public void setCalendarConfiguration( Configuration calendarConfiguration )
	{
		this.calendarConfiguration = calendarConfiguration;
	}

	public Configuration getContactsConfiguration()
	{
		return contactsConfiguration;
	}

	public void setContactsConfiguration( Configuration contactsConfiguration )
	{
		this.contactsConfiguration = contactsConfiguration;
	}

	public Configuration getSubscribedCalendarsConfiguration()
	{
		return subscribedCalendarsConfiguration;
	}

	public void setSubscribedCalendarsConfiguration( Configuration subscribedCalendarsConfiguration )
	{
		this.subscribedCalendarsConfiguration = subscribedCalendarsConfiguration;
	}

	public boolean isEmailConfigured()
	{
		return emailConfiguration != null;
	}

	public boolean isCalendarConfigured()
	{
		return calendarConfiguration != null;
	}

	public boolean isContactsConfigured()
	{
		return contactsConfiguration != null;
	}

	public boolean isSubscribedCalendarsConfigured()
	{
		return subscribedCalendarsConfiguration != null;
	}

	public boolean isWifiConfigured()
	{
		return wifiConfiguration != null;
	}

	public boolean isVpnConfigured()
	{
		return vpnConfiguration != null;
	}

	public boolean isExchangeConfigured()
	{
		return exchangeConfiguration != null;
	}

	public boolean isCertificateConfigured()
	{
		return certificateConfiguration != null;
	}

	public boolean isOpenInConfigured()
	{
		return openInConfiguration != null;
	}

	public Configuration getPasscodeConfiguration()
	{
		return passcodeConfiguration;
	}

	public void setPasscodeConfiguration( Configuration passcodeConfiguration )
	{
		this.passcodeConfiguration = passcodeConfiguration;
	}

	public Configuration getWifiConfiguration()
	{
		return wifiConfiguration;
	}

	public void setWifiConfiguration( Configuration wifiConfiguration )
	{
		this.wifiConfiguration = wifiConfiguration;
	}

	public Configuration getVpnConfiguration()
	{
		return vpnConfiguration;
	}

	public void setVpnConfiguration( Configuration vpnConfiguration )
	{
		this.vpnConfiguration = vpnConfiguration;
	}

	public Configuration getExchangeConfiguration()
	{
		return exchangeConfiguration;
	}

	public void setExchangeConfiguration( Configuration exchangeConfiguration )
	{
		this.exchangeConfiguration = exchangeConfiguration;
	}

	public Configuration getOpenInConfiguration()
	{
		return openInConfiguration;
	}

	/**
	 * Passing null does not leave the field empty: a new iOS configuration is built with one
	 * restrictions payload, so isOpenInConfigured is true afterwards. The id field is not changed
	 * here.
	 */
	public void setOpenInConfiguration( Configuration openInConfiguration )
	{
		this.openInConfiguration = openInConfiguration;
		if ( this.openInConfiguration == null )
		{
			Restrictions restrictions = new Restrictions();
			restrictions.setAllowOpenFromManagedToUnmanaged( false );
			restrictions.setAllowFingerprintForUnlock( true );
			restrictions.setAllowAddingGameCenterFriends( true );
			this.openInConfiguration = new Configuration( DeviceType.IOS, this, restrictions );
			try
			{
				// If adding the payload fails, the error is logged and the configuration is kept
				// without the payload.
				this.openInConfiguration.addPayload( restrictions );
			}
			catch ( ConfigurationProfileException e )
			{
				jamfLog.error( "Could not add managed open in payload", e );
			}
		}
	}

	public Configuration getCertificateConfiguration()
	{
		return certificateConfiguration;
	}

	public void setCertificateConfiguration( Configuration certificateConfiguration )
	{
		this.certificateConfiguration = certificateConfiguration;
	}

	public boolean isEncryptionEnabled()
	{
		return encryptionEnabled;
	}

	public void setEncryptionEnabled( boolean encryptionEnabled )
	{
		this.encryptionEnabled = encryptionEnabled;
	}

	public int getPasscodeConfigurationId()
	{
		return passcodeConfigurationId;
	}

	public void setPasscodeConfigurationId( int passcodeConfigurationId )
	{
		this.passcodeConfigurationId = passcodeConfigurationId;
	}

	public int getWifiConfigurationId()
	{
		return wifiConfigurationId;
	}

	public void setWifiConfigurationId( int wifiConfigurationId )
	{
		this.wifiConfigurationId = wifiConfigurationId;
	}

	public int getVpnConfigurationId()
	{
		return vpnConfigurationId;
	}

	public void setVpnConfigurationId( int vpnConfigurationId )
	{
		this.vpnConfigurationId = vpnConfigurationId;
	}

	public int getExchangeConfigurationId()
	{
		return exchangeConfigurationId;
	}

	public void setExchangeConfigurationId( int exchangeConfigurationId )
	{
		this.exchangeConfigurationId = exchangeConfigurationId;
	}

	public int getOpenInConfigurationId()
	{
		return openInConfigurationId;
	}

	public void setOpenInConfigurationId( int openInConfigurationId )
	{
		this.openInConfigurationId = openInConfigurationId;
	}

	public int getCertificateConfigurationId()
	{
		return certificateConfigurationId;
	}

	public void setCertificateConfigurationId( int certificateConfigurationId )
	{
		this.certificateConfigurationId = certificateConfigurationId;
	}

	public int getEmailConfigurationId()
	{
		return emailConfigurationId;
	}

	public void setEmailConfigurationId( int emailConfigurationId )
	{
		this.emailConfigurationId = emailConfigurationId;
	}

	public int getCalendarConfigurationId()
	{
		return calendarConfigurationId;
	}

	public void setCalendarConfigurationId( int calendarConfigurationId )
	{
		this.calendarConfigurationId = calendarConfigurationId;
	}

	public int getContactsConfigurationId()
	{
		return contactsConfigurationId;
	}

	public void setContactsConfigurationId( int contactsConfigurationId )
	{
		this.contactsConfigurationId = contactsConfigurationId;
	}

	public int getSubscribedCalendarsConfigurationId()
	{
		return subscribedCalendarsConfigurationId;
	}

	public void setSubscribedCalendarsConfigurationId( int subscribedCalendarsConfigurationId )
	{
		this.subscribedCalendarsConfigurationId = subscribedCalendarsConfigurationId;
	}

	/**
	 * Looks up the exact language code first, then "en", then returns null. For example, with only
	 * "en" and "fr" stored, "de" returns the "en" entry.
	 */
	public BYOProfileMessaging getMessaging( String languageCode )
	{
		if ( messaging.containsKey( languageCode ) )
		{
			return messaging.get( languageCode );
		}
		else if ( messaging.containsKey( "en" ) )
		{
			return messaging.get( "en" );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the live map, so entries a caller adds or removes change this profile.
	 */
	public Map<String, BYOProfileMessaging> getMessaging()
	{
		return messaging;
	}
	
	/**
	 * A disabled profile yields an empty list. Otherwise the order is fixed: passcode, Wi-Fi, VPN
	 * and certificate, then, only when isAndroid is false, exchange, open-in, email, calendar,
	 * contacts and subscribed calendars. Each one needs both a non-null object and an id other
	 * than -1. For example, on Android with Wi-Fi set under id 5 and exchange set under id 7, only
	 * Wi-Fi is returned.
	 */
	public List<Configuration> getConfigurations( boolean isAndroid )
	{
		List<Configuration> configs = new ArrayList<Configuration>();
		if ( !isEnabled() )
			return configs;
		
		if (isPasscodeConfigured() && getPasscodeConfigurationId() != -1)
			configs.add(getPasscodeConfiguration());
			
		if (isWifiConfigured() && getWifiConfigurationId() != -1)
			configs.add(getWifiConfiguration());
			
		if (isVpnConfigured()&& getVpnConfigurationId() != -1)
			configs.add(getVpnConfiguration());
		
		if (isCertificateConfigured() && getCertificateConfigurationId() != -1)
			configs.add (getCertificateConfiguration());
		
		if (!isAndroid)
		{
			if (isExchangeConfigured()&& getExchangeConfigurationId() != -1)
				configs.add(getExchangeConfiguration());
			
			if (isOpenInConfigured()&& getOpenInConfigurationId() != -1)
				configs.add (getOpenInConfiguration());
			
			if (isEmailConfigured()&&getEmailConfigurationId() != -1)
				configs.add(getEmailConfiguration());
			
			if (isCalendarConfigured()&&getCalendarConfigurationId() != -1)
				configs.add(getCalendarConfiguration());
			
			if (isContactsConfigured()&&getContactsConfigurationId() != -1)
				configs.add(getContactsConfiguration());
			
			if (isSubscribedCalendarsConfigured()&&getSubscribedCalendarsConfigurationId() != -1)
				configs.add(getSubscribedCalendarsConfiguration());
		}

		return configs;
	}

	/**
	 * Puts a new empty list back for every type, so getApplications still returns a list;
	 * appsForEdit is left as it was.
	 */
	public void clearApplications()
	{
		apps.clear();
		for ( ApplicationType type : ApplicationType.values() )
		{
			apps.put( type, new ArrayList<MobileDeviceApp>() );
		}
	}

	/**
	 * While enabled, returns the stored list itself, so changes to it change this profile; while
	 * disabled, returns a new empty list.
	 */
	public List<MobileDeviceApp> getAppsForDeployment( ApplicationType type )
	{
		if ( isEnabled() )
			return apps.get( type );
		else
			return new LinkedList<MobileDeviceApp>();
	}

	/**
	 * Returns true at the first type with a non-empty list; this relies on every type having a
	 * list.
	 */
	public boolean containsApplications()
	{
		for ( ApplicationType type : ApplicationType.values() )
			if ( !getApplications( type ).isEmpty() )
				return true;

		return false;
	}

	/**
	 * Adds up the list sizes across all types, e.g. 2 iPad apps and 3 iPhone apps give 5.
	 */
	public int getAppsCounts()
	{
		int i = 0;
		for ( ApplicationType type : ApplicationType.values() )
			i += getApplications( type ).size();

		return i;
	}

	public List<MobileDeviceApp> getApplications( ApplicationType type )
	{
		return apps.get( type );
	}

	/**
	 * Replacing a type's list also rebuilds that type's set of edit ids, so the two stay in step
	 * for that type.
	 */
	public void setApplications( ApplicationType type, List<MobileDeviceApp> applications )
	{
		apps.put( type, applications );
		resetAppsForEdit( type );
	}

	/**
	 * Maps each app of the type to its bundle id through MobileDeviceApp.BUNDLE_SELECTOR.
	 */
	public Collection<String> getApplicationBundleIds( ApplicationType type )
	{
		return CollectionUtils.getCollectionFromCollection( getApplications( type ), MobileDeviceApp.BUNDLE_SELECTOR );
	}

	/**
	 * Empties the map and then refills it for every type from the current app lists.
	 */
	public void resetAppsForEdit()
	{
		appsForEdit.clear();
		for ( ApplicationType type : ApplicationType.values() )
		{
			resetAppsForEdit( type );
		}
	}

	/**
	 * Takes the ids of the type's apps through ID_SELECTOR and copies them into a new HashSet,
	 * which removes duplicate ids.
	 */
	private void resetAppsForEdit( ApplicationType type )
	{
		appsForEdit.put( type, new HashSet<Integer>( CollectionUtils.getCollectionFromCollection( getApplications( type ),
																								 MobileDeviceApp.ID_SELECTOR ) ) );
	}

	public Set<Integer> getAppsForEdit( ApplicationType type )
	{
		return appsForEdit.get( type );
	}

	@Override
	public boolean create( Account user )
	{
		return getBYOProfileHelper().create( this, user );
	}

	/**
	 * Reads by getID(), so the id must be set first; the result is the object the helper returns,
	 * not this instance.
	 */
	@Override
	public CRUDObject read( Account user )
	{
		return getBYOProfileHelper().read( getID(), user );
	}

	@Override
	public boolean update( Account user )
	{
		return getBYOProfileHelper().update( this, user );
	}

	@Override
	public boolean delete( Account user )
	{
		return getBYOProfileHelper().delete( this, user );
	}

	/**
	 * Returns this CRUDObjects object id.
	 *
	 * @return this CRUDobjects object id
	 */
	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_BYO_PROFILE;
	}

	/**
	 * Returns a written description of this object's attributes.
	 *
	 * @param html true for html form
	 * @return a description of this object
	 */
	@Override
	public String getObjectDescription( boolean html )
	{
		// Writes the attributes in a fixed order. The extra false on name and description is
		// passed on to the writer for those two text values. The exchange id is labelled "Mail
		// Profile ID", while the email id has its own label.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );

		description.addAttribute( "ID", id );
		description.addAttribute( "Name", name, false );
		description.addAttribute( "Enabled", enabled );
		description.addAttribute( "Description", this.description, false );
		description.addAttribute( "Encryption Enabled", encryptionEnabled );
		description.addAttribute( "Passcode Profile ID", passcodeConfigurationId );
		description.addAttribute( "WiFi Profile ID", wifiConfigurationId );
		description.addAttribute( "VPN Profile ID", vpnConfigurationId );
		description.addAttribute( "Mail Profile ID", exchangeConfigurationId );
		description.addAttribute( "Open In Profile ID", openInConfigurationId );
		description.addAttribute( "Certificate Profile ID", certificateConfigurationId );
		description.addAttribute( "Email Profile ID", emailConfigurationId );
		description.addAttribute( "Contacts Profile ID", contactsConfigurationId );
		description.addAttribute( "Calendars Profile ID", calendarConfigurationId );
		description.addAttribute( "Subscribed Calendars Profile ID", subscribedCalendarsConfigurationId );

		return description.toString();
	}

	/**
	 * The first option always has an empty value and the label "None"; after it comes one option
	 * per identity payload, keyed by payload UUID. With no certificate configuration, only "None"
	 * is offered.
	 */
	public InputField.SelectOptions getPayloadContentForIdentityCertificatesOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption( "", "None" );
		if ( getCertificateConfiguration() != null )
		{
			for ( Payload identityPayload : getCertificateConfiguration().getPayloadContentForIdentityCertificates() )
			{
				options.addOption( identityPayload.getPayloadUUID(),
								   identityPayload.getPayloadDisplayName() );

			}
		}

		return options;
	}

	/**
	 * Collects the UUIDs of PKCS1 and ROOT credentials, then for each UUID scans every payload and
	 * keeps those with an equal UUID. The result follows the UUID order, and a UUID listed twice
	 * adds its payload twice.
	 */
	public List<Payload> getCertificatePayloads()
	{
		List<Payload> certificates = new ArrayList<Payload>();
		if ( getCertificateConfiguration() != null )
		{
			Credentials.CredentialSecurityTypes[] typesToLookFor = {
					Credentials.CredentialSecurityTypes.PKCS1,
					Credentials.CredentialSecurityTypes.ROOT
			};
			List<String> uuids = getCertificateConfiguration().getCredentialUUID( typesToLookFor );
			for ( String uuid : uuids )
			{
				for ( Payload cert : getCertificateConfiguration().getPayloadContent() )
				{
					if ( cert.getPayloadUUID().equals( uuid ) )
						certificates.add( cert );
				}
			}
		}

		return certificates;
	}

	@Override
	public void uploadFile( String fileIdentifier, FileItem fileItem,
							FileUploadListener.FileUploadStats fileUploadInformation,
							Map<String, String> parameters )
	{
		// The text after the last underscore is the payload's index, e.g. "cert_2" selects the
		// third payload. That payload must be a Credentials, and a certificate configuration must
		// exist.
		int payloadIndex = Integer.parseInt( fileIdentifier.substring( fileIdentifier.lastIndexOf( "_" ) + 1 ) );
		Credentials credentials = (Credentials) getCertificateConfiguration().getPayloadContent().get( payloadIndex );
		// The extension test is case-sensitive, so a name ending in ".CER" is rejected with the
		// format message.
		if ( !fileItem.getName().endsWith( ".cer" ) && !fileItem.getName().endsWith( ".der" ) &&
			 !fileItem.getName().endsWith( ".p12" ) && !fileItem.getName().endsWith( ".pfx" ) )
		{
			fileUploadInformation.setErrorMessage( "The file must use .cer, .der, .p12 or .pfx format" );
		}
		else
		{
			credentials.setUploadedFile( fileItem );
			try
			{
				// A failed read is reported on the upload, and processing stops without replacing
				// the certificate configuration.
				credentials.setPayloadContent( credentials.getUploadedFile().getInputStream() );
			}
			catch ( IOException ioe )
			{
				jamfLog.error( "Could not read uploaded certificate file", ioe );
				fileUploadInformation.setErrorMessage( "The certificate file could not be read" );
				return;
			}
			catch ( Exception e )
			{
				jamfLog.error( "Could not parse uploaded certificate file", e );
				fileUploadInformation.setErrorMessage( "The certificate file could not be read" );
				return;
			}
			String subject = credentials.getCertificateSubject();
			if ( subject.equals( "Personal Information Exchange (PKCS12)" ) || subject.equals( "" ) )
			{
				fileUploadInformation.setRunJavaScriptWhenDone( "submitFormAsIs" );
			}
			else
			{
				fileUploadInformation.setRunJavaScriptWhenDone( "submitFormAsIs" );
			}

			// Replace the certificate configuration with an unsaved one holding the updated payloads
			Configuration config = new Configuration( DeviceType.IOS );
			config.setPayloadContent( getCertificateConfiguration().getPayloadContent() );
			setCertificateConfiguration( config );
			setCertificateConfigurationId( -1 );
		}
	}

	/**
	 * Uses Object.clone, which copies fields shallowly: the copy shares the apps, appsForEdit and
	 * messaging maps and the configuration objects with the original. Returns null if cloning
	 * throws.
	 */
	@Override
	public BYOProfile getCopy()
	{
		BYOProfile o = null;

		try
		{
			o = (BYOProfile) this.clone();
		}
		catch ( CloneNotSupportedException cnse )
		{
			jamfLog.error( "BYOProfile CloneNotSupportedException " + cnse );
		}

		return o;
	}
	
	/**
	 *
	 * @param fields
	 * @return valid or message
	 */
	public String set_byoprofile(List<XMLObjectPair> fields)
		{
		String worked ="";
		for ( XMLObjectPair field : fields )
			{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
				{
				if ( "general".equals(fieldName))
					{
					worked = set_general((List<XMLObjectPair>) fieldValue);
					}
				else if ( "enrollment_messaging".equals(fieldName))
					{
					worked = set_enrollment_messaging((List<XMLObjectPair>) fieldValue);
					}
				if ( StringUtils.isNotBlank(worked))
					{
					return worked;
					}
				}
			catch (Exception e)
				{
				worked = "Problem with byoprofile";
				}

			}
		return worked;
		}

	/**
	 *
	 * @param fields
	 * @return valid or message
	 */
	public String set_general(List<XMLObjectPair> fields)
		{
		String worked ="";
		for ( XMLObjectPair field : fields )
			{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
				{
				if ( "name".equals(fieldName))
					{
					setName((String) fieldValue);
					}
				else if ( "id".equals(fieldName))
					{
					// ignored
					}
				else if ( "enabled".equals(fieldName))
					{
					// Only "true" in any case enables the profile; any other text, such as "yes",
					// disables it.
					setEnabled("true".equalsIgnoreCase((String) fieldValue));
					}
				else if ( "description".equals(fieldName))
					{
					setDescription((String) fieldValue);
					}
				else if ( "site".equals(fieldName))
					{
					// ignored
					}
				if ( StringUtils.isNotBlank(worked))
					{
					return worked;
					}
				}
			catch (Exception e)
				{
				worked = "Problem with general";
				}

			}
		return worked;
		}

	/**
	 *
	 * @param fields
	 * @return valid or message
	 */
	public String set_enrollment_messaging(List<XMLObjectPair> fields)
		{
		String worked ="";
		return worked;
		}

	/**
	 * A missing site, or one whose id is 0 or less, means the profile targets managed devices not
	 * assigned to any site as an iOS or Android device. Otherwise it targets the site's iOS device
	 * ids. Either list is then filtered by the two MobileDeviceHelper removals.
	 */
	public List<MobileDevice> calculateTargetMobileDevices()
	{
		List<MobileDevice> matchingMobileDevices = new ArrayList<MobileDevice>();

		Site site = getSite();
		if ( site == null || site.getID() <= 0 )
		{
			List<Integer> ids = new ArrayList<Integer>();
			PreparedStatement ps = null;
			ResultSet rs = null;
			String sql = "SELECT mobile_device_id FROM mobile_devices WHERE " +
						 "mobile_device_id NOT IN (SELECT object_id FROM site_objects WHERE object_type = ? OR object_type = ?)";
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			try
			{
				ps.setInt( 1, ObjectConstants.TYPE_MOBILE_DEVICE );
				ps.setInt( 2, ObjectConstants.TYPE_ANDROID_DEVICE );
				rs = DataSource.executeQuery( ps );
				while ( rs.next() )
					ids.add( rs.getInt( 1 ) );
			}
			catch ( SQLException e )
			{
				// On an SQL failure the error is logged, and the ids read before the failure,
				// possibly none, are still used.
				jamfLog.error( "couldn't lookup device ids not in a site", e );
			}
			finally
			{
				// Closing in finally releases the statement and result set whether the query
				// succeeded or not.
				DataSource.closeResultSet( ps, rs );
			}
			matchingMobileDevices.addAll( MobileDeviceHelper.getDefaultInstance().getManagedDevices( ids ) );
		}
		else
		{
			List<Integer> ids = site.getIDsForType( ObjectConstants.TYPE_MOBILE_DEVICE );
			matchingMobileDevices.addAll( MobileDeviceHelper.getDefaultInstance().getManagedDevices( ids ) );
		}

		MobileDeviceHelper.removeInvalidReportIDs( matchingMobileDevices );
		MobileDeviceHelper.removeInstitutionalDevices( matchingMobileDevices );

		return matchingMobileDevices;
	}

	/**
	 * Fetched from the Spring bean registry on the first call and cached in byoProfileHelper, so
	 * later calls reuse the same instance.
	 */
	private BYOProfileHelper getBYOProfileHelper()
	{
		if ( byoProfileHelper == null )
		{
			byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
		}
		return byoProfileHelper;
	}
}
