/*
 * Represents a computer configuration profile that is scoped to either the whole computer or a
 * user, and carries flags for user removal, hidden state and icons. A profile is built from a
 * database row, or from an uploaded .mobileconfig file, or changed through nested API field lists
 * that the set_ methods walk in turn. Each set_ method returns an error string, blank on success.
 * The level field decides targeting, scope checks, the MDM type and dashboard figures. Persistence
 * goes through the helper class, and all instances share one static list of scope target kinds.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.events.impl.OSXConfigurationProfileEventLogEntry;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Custom;
import com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class OSXConfigurationProfile extends ConfigurationProfile
{
	private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfile.class);
	/**
	 * Icon file extensions that getSupportedIconExtensions returns; the same array instance is
	 * handed to every caller.
	 */
	private static final String[] extensions =
	{ ".ico", ".png", ".tiff", ".jpg", ".jpeg", ".gif" };
	/**
	 * Loaded from the allow_remove column, where 1 means true, and set from the API field
	 * user_removable.
	 */
	private boolean userRemovable;
	public static final String LEVEL_COMPUTER = "computer";
	public static final String LEVEL_USER = "user";
	/**
	 * File import and the API set only LEVEL_COMPUTER or LEVEL_USER here, but setLevel accepts any
	 * string, such as the raw level column from the database.
	 */
	private String level;
	private long lastSavedEpoch;
	/**
	 * Stays at -1 until a constructor or setter assigns an id.
	 */
	private int selfServiceIconId = -1;
	private boolean hiddenProfile;
	
	/**
	 * Fills in the privilege names, the site and dashboard flags and the display names. The
	 * no-argument constructor calls it last.
	 */
	protected void init()
	{
		privilegeCreate = "Create OS X Configuration Profiles";
		privilegeRead = "Read OS X Configuration Profiles";
		privilegeUpdate = "Update OS X Configuration Profiles";
		privilegeDelete = "Delete OS X Configuration Profiles";
		siteAware = true;
		availableToDashboard = true;
		humanReadableName = "OS X Configuration Profile";
		humanReadableNamePlural = "OS X Configuration Profiles";
	}

	/**
	 * Starts as a computer-level profile that cannot be removed, is not hidden and has a save
	 * epoch of 0.
	 */
	public OSXConfigurationProfile()
	{
		super(OSXConfigurationProfileHelper.getInstance(), DeviceType.COMPUTER);
		userRemovable = false;
		level = "computer";
		lastSavedEpoch = 0;
		hiddenProfile = false;
		init();
	}

	public OSXConfigurationProfile(ResultSet rs) throws SQLException
	{
		// Runs the defaults and init() first, so the column values read below replace them.
		this();

		setID(rs.getInt("os_x_configuration_profile_id"));
		setName(rs.getString("display_name"));
		setDescription(rs.getString("description"));
		int iconID = rs.getInt("icon_attachment_id");
		// -1 in icon_attachment_id means no icon; any other id is looked up through IconHelper.
		if (iconID != -1)
		{
			setIcon(new IconHelper().read(iconID, null));
		}
		setSelfServiceIconId(rs.getInt("self_service_icon_id"));
		setLevel(rs.getString("level"));
		setLastSavedEpoch(rs.getLong("last_save_epoch"));
		setPayloadIdentifier(rs.getString("payload_identifier"));
		setPayloadUUID(rs.getString("payload_uuid"));
		// The int flag columns deleted, allow_remove and hidden_profile count as true only when
		// they hold 1; any other value reads as false.
		setDeleted(rs.getInt("deleted") == 1);
		setDeploymentMethod(rs.getInt("deployment"));
		setUserRemovable(rs.getInt("allow_remove") == 1);
		setRedeployProfileBeforeCertificateExpiresInDays(rs.getInt("redeploy_days_before_certificate_expires"));
		setRedeploymentDuration(rs.getLong("redeployment_duration_minutes"));
		setIsHiddenProfile(rs.getInt("hidden_profile") == 1);

		// The shared self-service fields are read last, from the same row.
		readSelfServiceFieldsFromResultSet(rs);

	}

	/**
	 * Each CRUD method builds a new helper and passes it this profile or its ID together with the
	 * acting account, then returns the helper's result.
	 */
	public boolean create(Account user)
	{
		boolean success = new OSXConfigurationProfileHelper().create(this, user);

		return success;
	}

	public CRUDObject read(Account user)
	{
		return new OSXConfigurationProfileHelper().read(getID(), user);
	}

	public boolean update(Account user)
	{
		boolean success = new OSXConfigurationProfileHelper().update(this, user);

		return success;
	}

	public boolean delete(Account user)
	{
		boolean success = new OSXConfigurationProfileHelper().delete(this, user);

		return success;
	}

	public int getObjectID()
	{
		return ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE;
	}

	public void setDescription(String description)
	{
		super.setDescription(description);
	}

	public boolean isUserRemovable()
	{
		return userRemovable;
	}

	public void setUserRemovable(boolean userRemovable)
	{
		this.userRemovable = userRemovable;
	}

	public String getLevel()
	{
		return level;
	}

	public void setLevel(String level)
	{
		this.level = level;
	}

	public long getLastSavedEpoch()
	{
		return lastSavedEpoch;
	}

	public void setLastSavedEpoch(long lastSavedEpoch)
	{
		this.lastSavedEpoch = lastSavedEpoch;
	}

	public void setSelfServiceIconId(int selfServiceIconId)
	{
		this.selfServiceIconId = selfServiceIconId;
	}

	public int getSelfServiceIconId()
	{
		return selfServiceIconId;
	}

	public void setIsHiddenProfile(boolean hiddenProfile)
	{
		this.hiddenProfile = hiddenProfile;
	}

	public boolean isHiddenProfile()
	{
		return hiddenProfile;
	}

	public List<ComputerShell> calculateTargetComputers() throws NamingException
	{
		// The level is compared with equals, so the match is case-sensitive; a level of "User"
		// would fall through to the computer path.
		if (getLevel().equals(LEVEL_USER))
		{
			/*
			 * User level profiles cannot be targeted at computers. Just return an
			 * empty list.
			 */
			return new ArrayList<ComputerShell>();
		}
		/* Machine level, return all */
		return super.calculateTargetComputers();
	}

	@Override
	protected boolean isInScope(ComputerShell computer, String username)
	{
		// isBlank treats null, "" and whitespace such as "  " as no username.
		if (getLevel().equals(LEVEL_USER) && StringUtils.isBlank(username))
		{
			/*
			 * User level payload is only in scope if it has a username
			 */
			return false;
		}
		/* Otherwise defer to the default scope check. */
		return super.isInScope(computer, username);
	}

	public InputField.SelectOptions getPayloadContentForCertificatesOptions()
	{
		// Every options list begins with an empty value labelled "None", followed by one entry per
		// payload that maps its UUID to its display name.
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("", "None");
		for (Payload identityPayload : getCertificatePayloads())
		{
			options.addOption(identityPayload.getPayloadUUID(), identityPayload.getPayloadDisplayName());
		}
		return options;
	}

	public InputField.SelectOptions getPayloadContentForPKCS1CertificatesOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("", "None");
		for (Payload identityPayload : getPKCS1CertificatePayloads())
		{
			options.addOption(identityPayload.getPayloadUUID(), identityPayload.getPayloadDisplayName());
		}
		return options;
	}

	public InputField.SelectOptions getPayloadContentForIdentityCertificatesOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("", "None");
		for (Payload identityPayload : getPayloads().getPayloadContentForIdentityCertificates())
		{
			options.addOption(identityPayload.getPayloadUUID(), identityPayload.getPayloadDisplayName());
		}
		return options;
	}
	
	public InputField.SelectOptions getPayloadContentForVPNOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("", "None");
		for (VPN vpnPayload : getPayloads().getPayloadContentForVPNOptions())
		{
			// VPN entries use the user-defined name as the label instead of the payload display
			// name.
			options.addOption(vpnPayload.getPayloadUUID(), vpnPayload.getUserDefinedName());
		}
		return options;
	}

	/**
	 * Loads payloads from an uploaded file and sets the name and level from them. Returns true on
	 * success; on failure it writes a message into the upload stats and returns false.
	 */
	public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation)
	{
		// endsWith is case-sensitive, so a file named "a.MOBILECONFIG" is rejected with the
		// extension message.
		if (fileItem.getName().endsWith(".mobileconfig"))
		{

			try
			{

				// When initializePayloads returns false, the parsed identifiers are kept and
				// checked against every stored profile. When it returns true, they are replaced
				// with fresh ones.
				if (!initializePayloads(IOUtils.toByteArray(fileItem.getInputStream())))
				{
					List<OSXConfigurationProfile> allProfiles = OSXConfigurationProfileHelper.getProfiles();
					for (OSXConfigurationProfile profile : allProfiles)
					{
						// A match on either the payload identifier or the payload UUID, ignoring
						// case, is enough to reject the upload.
						if (profile.getPayloads().getPayloadIdentifier().equalsIgnoreCase(getPayloads().getPayloadIdentifier())
								|| profile.getPayloads().getPayloadUUID().equalsIgnoreCase(getPayloads().getPayloadUUID()))
						{
							fileUploadInformation.setErrorMessage("The profile has the same identifier as " + profile.getName());
							return false;
						}
					}
				}
				else
				{
					// One random UUID, in upper case, is used as both the payload identifier and
					// the payload UUID.
					String newIdentifier = UUID.randomUUID().toString().toUpperCase();
					getPayloads().setPayloadIdentifier(newIdentifier);
					getPayloads().setPayloadUUID(newIdentifier);
				}

				setName(getPayloads().getPayloadDisplayName());

				// Precedence: a PayloadScope of "User" gives user level and "System" gives
				// computer level, both ignoring case. With any other scope, containing a
				// user-level payload gives user level; otherwise the level is computer.
				if (StringUtils.isNotBlank(getPayloads().getPayloadScope()) && getPayloads().getPayloadScope().equalsIgnoreCase("User"))
				{
					setLevel(LEVEL_USER);
				}
				else if (StringUtils.isNotBlank(getPayloads().getPayloadScope()) && getPayloads().getPayloadScope().equalsIgnoreCase("System"))
				{
					setLevel(LEVEL_COMPUTER);
				}
				else if (getPayloads().containsUserLevelPayload())
				{
					setLevel(LEVEL_USER);
				}
				else
				{
					setLevel(LEVEL_COMPUTER);
				}
				return true;
			}
			catch (ConfigurationProfileException e1)
			{
				fileUploadInformation.setErrorMessage("The file could not be parsed.");
			}
			catch (IOException e)
			{
				fileUploadInformation.setErrorMessage("The file could not be parsed.");
			}
		}
		else
		{
			fileUploadInformation.setErrorMessage("The file must have a .mobileconfig file extension");
		}
		return false;
	}

	/**
	 * Replaces the payload content of config with an empty list, builds a Custom payload from the
	 * config's metadata, then adds the Custom payload and the metadata back in that order.
	 */
	public Custom repairCustomConfiguration(Configuration config) 
	{
		Custom custom = new Custom();
		JAMFProfileMetadata metadata;
		try
		{
			metadata = config.getMetadata(true);
			List<Payload> payloads = new ArrayList<Payload>();
			config.setPayloadContent(payloads);
			custom.buildMetaData(metadata);
			config.addPayload(custom);
			config.addPayload(metadata);
		}
		catch (ConfigurationProfileException e)
		{
			//do nothing
		}
		// The Custom object is returned even when a ConfigurationProfileException was caught, so
		// it may be unbuilt.
		return custom;
	}

	@Override
	public List<? extends ManagementShell> getTargetDevices(DashboardContext context) throws NamingException
	{
		// Dashboard targeting goes through the context's cache; calculateTargetComputers() with no
		// argument is not used here.
		return calculateTargetComputers(context.getCache());
	}

	@Override
	public String getDeploymentTable() 
	{
		return OSXConfigurationProfileHelper.getInstance().getDeploymentTable();
	}

	@Override
	public String[] getSupportedIconExtensions()
	{
		return extensions;
	}

	@Override
	public String getIconFieldName()
	{
		return "FIELD_ICON";
	}
	
	@Override
	public Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> getDashboardData(DashboardContext context)
	{
		Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> data = super.getDashboardData(context);
		if (isUserLevel())
		{
			/* Remaining count makes no sense for user level */
			int remaining = data.get(DashboardWidget.DashboardMetric.REMAINING).getValue();
			// The numeric remaining count is kept, and only the display text is replaced with
			// "N/A".
			data.put(DashboardWidget.DashboardMetric.REMAINING, new DashboardWidget.DashboardMetricData(remaining, "N/A", null, null));
		}
		return data;
	}
	
	@Override
	public String getDashboardObjectLink()
	{
		// For an ID of 12 this gives "OSXConfigurationProfiles.html?id=12&o=r".
		return "OSXConfigurationProfiles.html?id=" + getID() + "&o=r";
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
		desc.addAttribute("ID", getID());
		desc.addAttribute("Name", getName(), false);
		desc.addAttribute("Site", getSite());
		desc.addAttribute("Level", getLevel(), false);
		// Payload display names are joined by commas with no spaces, for example "Wi-Fi,VPN".
		StringBuilder payloads = new StringBuilder();
		boolean first = true;
		for (Payload p : getPayloads())
		{
			if (!first)
			{
				payloads.append(",");
			}
			payloads.append(p.getPayloadDisplayName());
			first = false;
		}
		desc.addAttribute("Payloads", payloads.toString(), true);
		return desc.toString();
	}

	/**
	 * Returns a clone made through clone(), or null when cloning throws
	 * CloneNotSupportedException, which is logged.
	 */
	@Override
	public OSXConfigurationProfile getCopy()
	{
		OSXConfigurationProfile o = null;

		try
		{
			o = (OSXConfigurationProfile) clone();
			// After the clone is taken, every include and exclude scope set on this object is
			// replaced by a new HashSet holding the same elements.
			setComputerIDs(new HashSet<Integer>(getComputerIDs()));
			setComputerGroupIDs(new HashSet<Integer>(getComputerGroupIDs()));
			setBuildingIDs(new HashSet<Integer>(getBuildingIDs()));
			setDepartmentIDs(new HashSet<Integer>(getDepartmentIDs()));
			setUsernames(new HashSet<DeployableObject.Username>(getUsernames()));
			setUserGroups(new HashSet<LDAPObject>(getUserGroups()));
			setNetworkSegmentIDs(new HashSet<Integer>(getNetworkSegmentIDs()));
			setExcludedComputerIDs(new HashSet<Integer>(getExcludedComputerIDs()));
			setExcludedComputerGroupIDs(new HashSet<Integer>(getExcludedComputerGroupIDs()));
			setExcludedBuildingIDs(new HashSet<Integer>(getExcludedBuildingIDs()));
			setExcludedDepartmentIDs(new HashSet<Integer>(getExcludedDepartmentIDs()));
			setExcludedUsernames(new HashSet<DeployableObject.Username>(getExcludedUsernames()));
			setExcludedUserGroups(new HashSet<LDAPObject>(getExcludedUserGroups()));
			setExcludedNetworkSegmentIDs(new HashSet<Integer>(getExcludedNetworkSegmentIDs()));
		}
		catch (CloneNotSupportedException cnse)
		{
			jamfLog.error("OSXConfigurationProfile CloneNotSupportedException " + cnse, cnse);
		}

		return o;
	}

	/**
	 * Helper that applies API scope, site, category and self-service icon and category fields to
	 * this profile.
	 */
	APIScopeSiteUtils dsu = new APIScopeSiteUtils();
	
	/**
	 * Applies top-level API fields by dispatching the general, scope and self_service groups to
	 * their handlers. Unknown names are ignored. Returns "" on success or the first error message.
	 */
	public String set_osxconfigurationprofile(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("general".equals(fieldName))
				{
					worked = set_general((List<XMLObjectPair>) fieldValue);
				}
				else if ("scope".equals(fieldName))
				{
					worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
				}
				else if ("self_service".equals(fieldName))
				{
					worked = set_self_service((List<XMLObjectPair>) fieldValue);
				}

				// The loop stops at the first group that reports an error, so later groups are not
				// applied.
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem with osxconfigurationprofile";
			}
		}
		return worked;
	}
	
	/**
	 * Applies the general group. Name and description are set directly, while site and category go
	 * through the helper. Returns "" or an error message.
	 */
	public String set_general(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				// An id field is accepted but ignored, and so is uuid further down.
				if ("id".equals(fieldName))
				{

				}
				else if ("name".equals(fieldName))
				{
					setName((String) fieldValue);
				}
				else if ("description".equals(fieldName))
				{
					setDescription((String) fieldValue);
				}
				else if ("site".equals(fieldName))
				{
					worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
				}
				else if ("category".equals(fieldName))
				{
					// Category may arrive as a plain string or as a nested field list; its runtime
					// class picks the overload.
					if (fieldValue.getClass().equals(String.class))
					{
						worked = dsu.set_general_category(this, (String) fieldValue);
					}
					else
					{
						worked = dsu.set_general_category(this, (List<XMLObjectPair>) fieldValue);
					}
				}
				else if ("uuid".equals(fieldName))
				{

				}
				else if ("redeploy_on_update".equals(fieldName))
				{
					String redeploy = (String) fieldValue;
					// A blank value or "All" turns redeploy on update on and "Newly Assigned"
					// turns it off. Both comparisons are case-sensitive, so "all" produces the
					// error message.
					if (StringUtils.isBlank(redeploy) || "All".equals(redeploy))
					{
						setRedployOnUpdate(true);
					}
					else if ("Newly Assigned".equals(redeploy))
					{
						setRedployOnUpdate(false);
					}
					else
					{
						worked = "redeploy_on_update should be All or Newly Assigned";
					}
				}
				else if ("payloads".equals(fieldName))
				{
					setPayloads((String) fieldValue);
				}
				else if ("distribution_method".equals(fieldName))
				{
					// Only "Install Automatically", ignoring case, selects automatic deployment.
					// Any other text, such as "Make Available", selects Self Service.
					setDeploymentMethod(((String) fieldValue).equalsIgnoreCase("Install Automatically") ? ConfigurationProfile.DEPLOY_AUTOMATICALLY : ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE);
				}
				else if ("user_removable".equals(fieldName))
				{
					setUserRemovable("true".equalsIgnoreCase((String) fieldValue));
				}
				else if ("level".equals(fieldName))
				{
					// "Computer" in any case maps to LEVEL_COMPUTER. Any other value, such as
					// "xyz", maps to LEVEL_USER.
					setLevel(LEVEL_COMPUTER.equalsIgnoreCase((String) fieldValue) ? LEVEL_COMPUTER : LEVEL_USER);
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem with general";
			}
		}
		return worked;
	}
	
	/**
	 * Applies the self-service group. The three notification fields are only collected during the
	 * loop and applied after it, so their order in the input does not matter.
	 */
	public String set_self_service(List<XMLObjectPair> fields)
	{
		String worked = "";
		String notification = "";
		String notificationSubject = "";
		String notificationMessage = "";

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("install_button_text".equals(fieldName))
				{
					setInstallButtonText((String) fieldValue);
				}
				else if ("self_service_description".equals(fieldName))
				{
					setSelfServiceDescription((String) fieldValue);
				}
				else if ("self_service_icon".equals(fieldName))
				{
					dsu.set_self_service_icon(this, (List<XMLObjectPair>) fieldValue);
				}
				else if ("force_users_to_view_description".equals(fieldName))
				{
					setForceUsersToViewDescription("true".equalsIgnoreCase((String) fieldValue));
				}
				else if ("security".equals(fieldName))
				{
					worked = set_security((List<XMLObjectPair>) fieldValue);
				}
				else if ("feature_on_main_page".equals(fieldName))
				{
					setFeatureOnMainPage("true".equalsIgnoreCase((String) fieldValue));
				}
				else if ("self_service_categories".equals(fieldName))
				{
					worked = dsu.set_self_service_categories(this, (List<XMLObjectPair>) fieldValue);
				}
				else if ("notification".equals(fieldName))
				{
					notification = (String) fieldValue;
				}
				else if ("notification_subject".equals(fieldName))
				{
					notificationSubject = (String) fieldValue;
				}
				else if ("notification_message".equals(fieldName))
				{
					notificationMessage = (String) fieldValue;
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem with self_service";
			}
		}
		// Only non-blank notification values overwrite the existing notification, so any element
		// left out keeps its current setting. Enabled becomes true only for "true", ignoring case.
		SelfServiceNotification ssn = getNotification();
		if (StringUtils.isNotBlank(notification))
		{
			ssn.setEnabled("true".equalsIgnoreCase(notification));
		}
		if (StringUtils.isNotBlank(notificationSubject))
		{
			ssn.setSubject(notificationSubject);
		}
		if (StringUtils.isNotBlank(notificationMessage))
		{
			ssn.setMessage(notificationMessage);
		}
		return worked;
	}
	
	/**
	 * Applies the security group. "With Authorization" needs the password, which may come before
	 * or after it, so it is applied only after the loop.
	 */
	public String set_security(List<XMLObjectPair> fields)
	{
		String worked = "";
		boolean withAuthorization = false;
		String password = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				if ("removal_disallowed".equals(fieldName))
				{
					// "Always" sets removal-disallowed to false and "Never" sets it to true, both
					// ignoring case; any other unknown value yields an error.
					if ("Always".equalsIgnoreCase((String) fieldValue))
					{
						getPayloads().setPayloadRemovalDisallowed(false);
					}
					else if ("Never".equalsIgnoreCase((String) fieldValue))
					{
						getPayloads().setPayloadRemovalDisallowed(true);
					}
					else if ("With Authorization".equalsIgnoreCase((String) fieldValue))
					{
						withAuthorization = true;
					}
					else
					{
						worked = "Problem with removal_disallowed";
					}
				}
				else if ("password".equals(fieldName))
				{
					password = (String) fieldValue;
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				worked = "Problem with security";
			}
		}
		// Example: removal_disallowed "With Authorization" with password "x" sets the
		// authorization option with "x"; with an empty password it yields the error message
		// instead.
		if (withAuthorization && StringUtils.isNotBlank(password))
		{
			getPayloads().setPayloadRemovalDisallowed(Configuration.PayloadRemovalDisallowedOptions.WITHAUTHORIZATION, password);
		}
		else if (withAuthorization && StringUtils.isBlank(password))
		{
			worked = "Password required if removal_disallowed is with authorization";
		}
		return worked;
	}
	
	@Override
	protected String getRespondToUri()
	{
		// The respond-to URI comes from a new HTML response object.
		return new OSXConfigurationProfileHTMLResponse().getRespondToURI();
	}

	@Override
	public MDMCapableType getMDMCapableType()
	{
		// Any level other than exactly LEVEL_COMPUTER maps to the User MDM type.
		return getLevel().equals(LEVEL_COMPUTER) ? MDMCapableType.Computer : MDMCapableType.User;
	}

	@Override
	public EventLogEntry buildEvent(DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable device)
	{
		return new OSXConfigurationProfileEventLogEntry(this, eventTimestamp, eventLogType, eventLogStatus, device);
	}

	/**
	 * Both this method and isComputerLevel return false when the level holds some other string,
	 * such as "User".
	 */
	public boolean isUserLevel()
	{
		return getLevel().equals(LEVEL_USER);
	}

	public boolean isComputerLevel()
	{
		return getLevel().equals(LEVEL_COMPUTER);
	}
	
	/**
	 * List of devices this object can be targeted at
	 */
	private static List<DeployableObject.ScopeTargets> targets;
	
	/**
	 * Builds the shared target list once, when the class is loaded.
	 */
	static
	{
		refreshTargetsStatic();
	}	
	
	@Override
	public List<DeployableObject.ScopeTargets> getTargets()
	{
		return targets;
	}
	
	/**
	 * Rebuilds the static list, so the change is seen by every instance, not only this one.
	 */
	@Override
	public void refreshTargets()
	{
		refreshTargetsStatic();
	}
	
	private static void refreshTargetsStatic()
	{
		List<DeployableObject.ScopeTargets> tmpList = new ArrayList<DeployableObject.ScopeTargets>();
		tmpList.add(DeployableObject.ScopeTargets.Computers);
		tmpList.add(DeployableObject.ScopeTargets.Buildings);
		tmpList.add(DeployableObject.ScopeTargets.Departments);
		tmpList.add(DeployableObject.ScopeTargets.ComputerGroups);
		tmpList.add(DeployableObject.ScopeTargets.LDAPUsernames);
		tmpList.add(DeployableObject.ScopeTargets.LDAPUserGroups);
		tmpList.add(DeployableObject.ScopeTargets.NetworkSegments);
		tmpList.add(DeployableObject.ScopeTargets.Ibeacons);
		
		// The Users target is added only once user migration has occurred, so the list holds 8 or
		// 9 entries.
		if (UserMigrationHelper.hasUserMigrationOccurred())
		{
			tmpList.add(DeployableObject.ScopeTargets.Users);
		}
		// Wrapped as unmodifiable, so callers of getTargets cannot change the shared list.
		targets = Collections.unmodifiableList(tmpList);
	}

	@Override
	public SelfServiceObject.EntityType getEntityType()
	{
		return SelfServiceObject.EntityType.OSX_CONFIGURATION_PROFILE;
	}
}
