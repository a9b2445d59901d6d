/*
 * Models an iOS configuration profile. It can be loaded from a database row, built from an
 * uploaded .mobileconfig file, or filled field by field from parsed XML pairs through
 * set_iosconfigurationprofile, which hands off to set_general, set_self_service and set_security.
 * Each time payload XML is parsed through initializePayloads, checkForPerAppVpn runs next and
 * rebuilds the attributes list that profileConfiguredFor reads. For Self Service,
 * downloadRequested queues an InstallProfile MDM command for one device, and downloadMonitor later
 * reports whether that command was acknowledged. Persistence goes through
 * IOSConfigurationProfileHelper, and the scope target kinds are kept in one static list shared by
 * every instance.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.events.impl.IOSConfigurationProfileEventLogEntry;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.iosselfservice.IOSSelfServiceResource;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponse;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSStatus;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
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

/**
 * Adds per-app VPN attributes, an app-install flag, XML field setters and Self Service download
 * handling on top of the state kept by ConfigurationProfile.
 */
public class IOSConfigurationProfile extends ConfigurationProfile implements IOSSelfServiceResource

{

    //Internally used to write log messages
    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfile.class);

    /**
     * Icon file suffixes handed out by getSupportedIconExtensions; the array itself is returned,
     * so writing into it changes it for every instance.
     */
    private static final String[] extensions = new String[]{".png", ".tiff", ".jpg", ".jpeg", ".gif"};
    /**
     * Derived records rebuilt from the payloads by checkForPerAppVpn whenever payload XML is
     * parsed; profileConfiguredFor scans this list.
     */
    private List<IOSConfigurationProfileAttribute> attributes = new ArrayList<>();

    /**
     * Starts true; the database constructor loads it from allow_installing_apps, and initFromFile
     * clears it when an uploaded restrictions payload disallows app installation.
     */
    private boolean allowAppInstalls = true;

    /**
     * Sets the privilege names and display names the base class uses; both constructors reach this
     * through the no-argument constructor.
     */
    @Override
    protected void init()
    {

        privilegeCreate = "Create iOS Configuration Profiles";
        privilegeRead = "Read iOS Configuration Profiles";
        privilegeUpdate = "Update iOS Configuration Profiles";
        privilegeDelete = "Delete iOS Configuration Profiles";

        siteAware = true;
        availableToDashboard = true;

        humanReadableName = "iOS Configuration Profile";
        humanReadableNamePlural = "iOS Configuration Profiles";
    }

    /**
     * Gives the base class the shared helper instance and the iOS device type before init fills in
     * privileges and names.
     */
    public IOSConfigurationProfile()
    {
        super(IOSConfigurationProfileHelper.getInstance(), DeviceType.IOS);
        init();
    }

    /**
     * Builds a profile from the current row of the result set, so the cursor must already sit on a
     * row. Integer flag columns become booleans by comparing with 1, so any other value reads as
     * false.
     */
    public IOSConfigurationProfile(ResultSet rs) throws SQLException
    {
        this();

        setID(rs.getInt("mobile_device_configuration_profile_id"));
        setName(rs.getString("display_name"));
        setPayloadIdentifier(rs.getString("payload_identifier"));
        setPayloadUUID(rs.getString("payload_uuid"));
        setDeleted(rs.getInt("deleted") == 1);
        setDeploymentMethod(rs.getInt("deployment"));
        setRedeployProfileBeforeCertificateExpiresInDays(rs.getInt("redeploy_days_before_certificate_expires"));
        // An icon_attachment_id of -1 leaves the icon null; any other value, including the 0 that
        // JDBC returns for SQL NULL, is looked up through IconHelper.
        int iconID = rs.getInt("icon_attachment_id");
        setIcon(iconID == -1 ? null : new IconHelper().read(iconID, null));
        setRedeploymentDuration(rs.getLong("redeployment_duration_minutes"));
        setDescription(rs.getString("description"));
        setSigned(rs.getInt("is_signed") == 1);
        setFeatureOnMainPage(rs.getInt("featured") == 1);
        setSelfServiceDescription(rs.getString("self_service_description"));
        setAllowAppInstalls(rs.getInt("allow_installing_apps") == 1);

    }

    /**
     * Each CRUD call builds a fresh helper and passes it this object, or its ID, together with the
     * acting account.
     */
    @Override
    public boolean create(Account user)
    {
        return new IOSConfigurationProfileHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new IOSConfigurationProfileHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new IOSConfigurationProfileHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new IOSConfigurationProfileHelper().delete(this, user);
    }

    /**
     * Fixed type code that marks this kind of object.
     */
    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE;
    }

    /**
     * Encodes the XML text with the default charset, parses it, then rebuilds the per-app VPN
     * attributes. Any exception, including one from a null argument, is only logged at debug
     * level, so the caller gets no sign of failure; if parsing throws, the attributes keep their
     * old value.
     */
    @Override
    public void setPayloads(String xmlContents)
    {
        try
        {
            initializePayloads(xmlContents.getBytes(EncodingUtils.DEFAULT_CHARSET));
            checkForPerAppVpn(getPayloads());
        }
        catch (Exception e)
        {
            jamfLog.debug("setPayloads exception: " + e);
        }
    }

    /**
     * Adds one PerAppVpn attribute for each com.apple.vpn.managed payload flagged for per-app use.
     * For example, two such payloads give two attributes, and no VPN payloads give an empty list.
     * The cast relies on payloads of that type being VPN instances.
     */
    private void checkForPerAppVpn(Configuration payloads)
    {
        List<IOSConfigurationProfileAttribute> attributes = new ArrayList<>();
        for (Payload payload : payloads)
        {
            if (payload.getPayloadType().equals("com.apple.vpn.managed"))
            {
                VPN vpnPayload = (VPN) payload;
                if (vpnPayload.isUseForPerAppVPN())
                {
                    attributes.add(new IOSConfigurationProfileAttribute(getID(),
                            IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType.PerAppVpn));

                }
            }
        }

        // Empties the previous list object, which also empties it for anyone still holding it from
        // getAttributes or who passed it to setAttributes, and then points the field at the new
        // list.
        this.attributes.clear();
        this.attributes = attributes;
    }

    /**
     * Builds select options for the identity certificate payloads, keyed by payload UUID and
     * labelled with the payload display name, after a leading None entry.
     */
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


    /**
     * Accepts only names ending in .mobileconfig, and the check is case-sensitive. The whole
     * upload is read into memory and parsed. On success the profile is named after the payload
     * display name and the app-install restriction is recorded. Failures are reported through
     * fileUploadInformation and a false return.
     */
    @Override
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation)
    {
        if (fileItem.getName().endsWith(".mobileconfig"))
        {
            try
            {


                //get and set payloads
                if (!initializePayloads(IOUtils.toByteArray(fileItem.getInputStream())))
                {
                    // When initializePayloads returns false, every stored profile is compared with
                    // this one. A match on payload identifier or on UUID, ignoring case, rejects
                    // the upload and names the clashing profile.
                    List<IOSConfigurationProfile> allProfiles = IOSConfigurationProfileHelper.getProfiles();
                    for (IOSConfigurationProfile profile : allProfiles)
                    {

                        if ((profile.getPayloadIdentifier().equalsIgnoreCase(getPayloadIdentifier()) ||
                                profile.getPayloadUUID().equalsIgnoreCase(getPayloadUUID())))
                        {

                            fileUploadInformation.setErrorMessage("The profile has the same identifier as " + profile.getName());
                            return false;
                        }
                    }
                }
                else
                {
                    // When initializePayloads returns true, one new upper-cased random UUID
                    // replaces both the identifier and the UUID, in the parsed payloads and on
                    // this object, so all four values stay equal.
                    String newIdentifier = UUID.randomUUID().toString().toUpperCase();
                    getPayloads().setPayloadIdentifier(newIdentifier);
                    getPayloads().setPayloadUUID(newIdentifier);
                    setPayloadIdentifier(newIdentifier);
                    setPayloadUUID(newIdentifier);
                }

                // Runs on both branches, after the identifier has been settled.
                setName(getPayloads().getPayloadDisplayName());

                // Any restrictions payload that disallows app installation sets allowAppInstalls
                // to false. This loop never sets it back to true, so a false from earlier stays.
                for(Payload p: getPayloads())
                {
                    if(p.getPayloadType().equalsIgnoreCase("com.apple.applicationaccess"))
                    {
                        Restrictions r = (Restrictions)p;
                        if(!r.isAllowAppInstallation())
                        {
                            setAllowAppInstalls(false);
                        }
                    }
                }

                return true;

            }
            catch (ConfigurationProfileException e)
            {
                // A parse failure and a read failure both produce the same message.
                fileUploadInformation.setErrorMessage("The file could not be parsed.");
                return false;
            }
            catch (IOException e)
            {
                fileUploadInformation.setErrorMessage("The file could not be parsed.");
                return false;
            }

        }
        else
        {

            // A name with an upper-case .MOBILECONFIG suffix also ends up here, because endsWith
            // is case-sensitive.
            fileUploadInformation.setErrorMessage("The file must have a .mobileconfig file extension");
            return false;

        }


    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<IOSConfigurationProfileAttribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Stores the given list as it is; a later checkForPerAppVpn clears that same list object.
     */
    public void setAttributes(List<IOSConfigurationProfileAttribute> attributes)
    {
        this.attributes = attributes;
    }

    /**
     * Scans the list in order and returns true at the first attribute of the given type; an empty
     * list gives false.
     */
    public boolean profileConfiguredFor(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType type)
    {
        for (IOSConfigurationProfileAttribute attribute : getAttributes())
        {
            if (attribute.getType() == type)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles a device's Self Service request to install this profile. Both the scope check and
     * the deployment method must allow it; otherwise the response is FAILED and no command is
     * queued. On success the command is queued for this one device, a check-in push is sent, and
     * the response carries the queued command's identifier with status PENDING.
     */
    @Override
    public MDSSResponse downloadRequested(MobileDevice md, String username)
    {
        MDSSResponse output = new MDSSResponse();

        output.setUid(getUID());

        boolean isInScope = false;

        try
        {
            // If the scope check fails with a naming error, the error is logged and the device is
            // treated as out of scope.
            isInScope = isInScope(md);
        }
        catch (NamingException e)
        {
            jamfLog.warn("Unable to determine scope of configuration profile: " + getName(), e);
        }

        // deployment method 1 is Self Service
        if (getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE && isInScope)
        {
            MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            deployProfile.setCommand(MDMCommand.InstallProfile);
            deployProfile.setProfileID(getID());
            deployProfile.setProfileUDID(getPayloadUUID());

            // Wraps the single device in a list because addToQueue takes a list of targets.
            List<MobileDevice> list = CollectionUtils.linkedListWithObjects(md);
            try
            {
                // The returned map is keyed by target; the value for this device is sent back as
                // the response uuid.
                Map<AppleMDMCapable, String> map = MDMHelper.addToQueue(deployProfile, list, -1);
                // The check-in push is sent only after the command has been queued.
                MdmApnsConnectionHelper.sendCheckInNotification(md);
                // If the map has no entry for md, the response uuid is set to null.
                output.setUuid(map.get(md));
                output.setStatus(MDSSStatus.PENDING);
            }
            catch (Exception e)
            {
                // Any failure in queuing or in the push gives FAILED; if only the push failed, the
                // command has already been queued.
                jamfLog.error("Exception deploying profile: ", e);
                output.setStatus(MDSSStatus.FAILED);
            }
        }
        else
        {

            output.setStatus(MDSSStatus.FAILED);
        }

        return output;
    }


    /**
     * Reports install progress for a Self Service request. The literal text "null", not a null
     * reference, means no command identifier is known, so the device's pending profile command for
     * this profile is used instead. The response starts as PENDING and becomes SUCCESS only when
     * the command's APNs result status equals the Acknowledged value.
     */
    @Override
    public MDSSResponse downloadMonitor(MobileDevice md, String uuid)
    {

        MobileDeviceManagementCommand command;
        if ("null".equals(uuid))
        {
            command = md.getPendingProfileCommand(this);
        }
        else
        {
            command = MDMCommandHelper.readByUuid(uuid);

        }


        MDSSResponse response = new MDSSResponse();
        response.setStatus(MDSSStatus.PENDING);
        response.setUid(getUID());
        // Takes the uuid from the command that was found, so a lookup through the "null" path
        // still reports the real identifier.
        response.setUuid(command.getUuid());
        if (MDMStatus.Acknowledged.getValue().equals(command.getApnsResultStatus()))
        {
            response.setStatus(MDSSStatus.SUCCESS);
        }

        return response;
    }

    @Override
    public List<? extends ManagementShell> getTargetDevices(DashboardContext context)
            throws NamingException
    {
        // Works out the target mobile devices from the dashboard context's cache.
        return calculateTargetMobileDevices(context.getCache());
    }

    @Override
    public String getDeploymentTable()
    {
        return IOSConfigurationProfileHelper.getInstance().getDeploymentTable();
    }

    @Override
    public String[] getSupportedIconExtensions()
    {
        return extensions;
    }

    @Override
    public String getIconFieldName()
    {
        return "FIELD_SELF_SERVICE_ICON";
    }

    @Override
    public String getDashboardObjectLink()
    {
        // Link to the read view of this profile.
        return "iOSConfigurationProfiles.html?id=" + getID() + "&o=r";
    }

    /**
     * Builds a summary of ID, name, site, deployment mode and payload names, as HTML or plain text
     * depending on the flag.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", getID());
        desc.addAttribute("Name", getName(), false);
        desc.addAttribute("Site", getSite());
        // Any deployment method other than automatic is labelled Self Service.
        if (getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY)
        {
            desc.addAttribute("Deployment", "Automatic", false);
        }
        else
        {
            desc.addAttribute("Deployment", "Self Service", false);
        }
        // Joins payload display names with commas and no spaces. For example, payloads "Wi-Fi" and
        // "Mail" give "Wi-Fi,Mail", and no payloads give an empty string.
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
     * Returns a shallow clone from clone(), or null after logging when cloning is not supported.
     * Each scope and exclusion set is then replaced, through this object's setters, with a new
     * HashSet holding the same members.
     */
    @Override
    public IOSConfigurationProfile getCopy()
    {
        IOSConfigurationProfile o = null;

        try
        {
            o = (IOSConfigurationProfile) clone();
            setMobileDeviceIDs(new HashSet<Integer>(getMobileDeviceIDs()));
            setMobileDeviceGroupIDs(new HashSet<Integer>(getMobileDeviceGroupIDs()));
            setBuildingIDs(new HashSet<Integer>(getBuildingIDs()));
            setDepartmentIDs(new HashSet<Integer>(getDepartmentIDs()));
            setUsernames(new HashSet<Username>(getUsernames()));
            setUserGroups(new HashSet<LDAPObject>(getUserGroups()));
            setNetworkSegmentIDs(new HashSet<Integer>(getNetworkSegmentIDs()));
            setIbeaconIDs(new HashSet<Integer>(getIbeaconIDs()));
            setExcludedMobileDeviceIDs(new HashSet<Integer>(getExcludedMobileDeviceIDs()));
            setExcludedMobileDeviceGroupIDs(new HashSet<Integer>(getExcludedMobileDeviceGroupIDs()));
            setExcludedBuildingIDs(new HashSet<Integer>(getExcludedBuildingIDs()));
            setExcludedDepartmentIDs(new HashSet<Integer>(getExcludedDepartmentIDs()));
            setExcludedUsernames(new HashSet<Username>(getExcludedUsernames()));
            setExcludedUserGroups(new HashSet<LDAPObject>(getExcludedUserGroups()));
            setExcludedNetworkSegmentIDs(new HashSet<Integer>(getExcludedNetworkSegmentIDs()));
            setExcludedIBeaconIDs(new HashSet<Integer>(getExcludedIBeaconIDs()));
        }
        catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("IOSConfigurationProfile CloneNotSupportedException " + cnse, cnse);
        }

        return o;
    }

    /**
     * Helper for each instance, used by the XML setters for scope, site, category, icon and Self
     * Service categories.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    /**
     * Static list of scope target kinds, shared by every instance and replaced as a whole by
     * refreshTargetsStatic.
     */
    private static List<DeployableObject.ScopeTargets> targets;

    /**
     * Fills targets when the class loads, so getTargets has a list before any explicit refresh.
     */
    static
    {
        refreshTargetsStatic();
    }


    /**
     * Applies the top-level XML sections in list order. Each handler returns an empty string on
     * success or a message; the first non-blank message stops the loop and is returned. Unknown
     * section names are skipped, and an exception inside a handler turns into a generic message.
     */
    public String set_iosconfigurationprofile( List<XMLObjectPair> fields )
    {
        String worked = "";
        for ( XMLObjectPair field : fields )
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "general".equals( fieldName ) )
                {
                    worked = set_general( (List) fieldValue );
                }
                else if ( "scope".equals( fieldName ) )
                {
                    // Scope parsing goes to the shared helper, with this object as the target.
                    worked = dsu.set_scope( this, (List) fieldValue );
                }
                else if ( "self_service".equals( fieldName ) )
                {
                    worked = set_self_service( (List) fieldValue );
                }


                if ( StringUtils.isNotBlank( worked ) )
                    break;
            }
            catch ( Exception e )
            {
                jamfLog.error( e, e );
                // After an exception the blank check is skipped and the loop moves on. The message
                // is returned only if no later section overwrites it.
                worked = "Problem with iosconfigurationprofile";
            }
        }
        return worked;
    }

    /**
     * Applies the general section field by field, with the same empty-or-message convention. The
     * id and uuid fields are accepted and ignored. Apart from exceptions, only site, category,
     * redeploy_on_update and deployment_method can produce a message.
     */
    public String set_general( List<XMLObjectPair> fields )
    {
        String worked = "";
        for ( XMLObjectPair field : fields )
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "id".equals( fieldName ) )
                {
                    // nothing
                }
                else if ( "name".equals( fieldName ) )
                {
                    setName( (String) fieldValue );
                }
                else if ( "description".equals( fieldName ) )
                {
                    setDescription( (String) fieldValue );
                }
                else if ( "site".equals( fieldName ) )
                {
                    worked = dsu.set_site( this, (List) fieldValue );
                }
                else if ( "category".equals( fieldName ) )
                {
                    // The category can arrive as plain text or as a nested list of pairs, and each
                    // form has its own helper overload.
                    if ( fieldValue.getClass().equals( String.class ) )
                        worked = dsu.set_general_category( this, (String) fieldValue );
                    else
                        worked = dsu.set_general_category( this, (List) fieldValue );
                }
                else if ( "uuid".equals( fieldName ) )
                {
                    // nothing
                }
                else if ( "redeploy_on_update".equals( fieldName ) )
                {
                    String redeploy = (String) fieldValue;
                    // Blank or All turns redeploy on; Newly Assigned turns it off; any other text
                    // is an error.
                    if ( StringUtils.isBlank( redeploy ) || "All".equals( redeploy ) )
                    {
                        setRedployOnUpdate( true );
                    }
                    else if ( "Newly Assigned".equals( redeploy ) )
                    {
                        setRedployOnUpdate( false );
                    }
                    else
                    {
                        worked = "redeploy_on_update should be All or Newly Assigned";
                    }
                }
                else if ( "deployment_method".equals( fieldName ) )
                {
                    // 0 installs automatically, 1 makes it available in Self Service
                    int method = ConfigurationProfile.DEPLOY_AUTOMATICALLY;
                    // Matching ignores case, and a blank value counts as automatic.
                    if ( StringUtils.isBlank( (String) fieldValue ) || "Install Automatically".equalsIgnoreCase( (String) fieldValue ) )
                        method = ConfigurationProfile.DEPLOY_AUTOMATICALLY;
                    else if ( "Make Available in Self Service".equalsIgnoreCase( (String) fieldValue ) )
                        method = ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE;
                    else
                        worked = "Problem with deployment_method";
                    // An unknown value still stores the automatic method before the loop stops on
                    // the error message.
                    setDeploymentMethod( method );
                }
                else if ( "redeploy_days_before_certificate_expires".equals( fieldName ) )
                {
                    int days = 0;
                    try
                    {
                        // Missing or non-numeric text leaves days at 0 with no error; for example
                        // "7" gives 7 and "seven" gives 0.
                        days = Integer.parseInt( (String) fieldValue );
                    }
                    catch ( Exception e )
                    {
                    }

                    setRedeployProfileBeforeCertificateExpiresInDays( days );
                }
                else if ( "payloads".equals( fieldName ) )
                {
                    // Same parse-then-rebuild steps as setPayloads, but here a failure reaches the
                    // catch and returns "Problem with general".
                    initializePayloads( ((String) fieldValue).getBytes( EncodingUtils.DEFAULT_CHARSET ) );
                    checkForPerAppVpn( getPayloads() );
                }
                // Checked after each field, so fields before an error have already been applied.
                if ( StringUtils.isNotBlank( worked ) )
                    break;
            }
            catch ( Exception e )
            {
                jamfLog.error( e, e );
                worked = "Problem with general";
            }
        }
        return worked;
    }


    /**
     * Applies the self_service section. Description and the featured flag are set directly, while
     * icon, categories and security are handed off. The icon helper's result is ignored, so an
     * icon problem never stops the loop.
     */
    public String set_self_service( List<XMLObjectPair> fields )
    {
        String worked = "";
        for ( XMLObjectPair field : fields )
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "self_service_description".equals( fieldName ) )
                {
                    setSelfServiceDescription( (String) fieldValue );
                }
                else if ( "self_service_icon".equals( fieldName ) )
                {
                    dsu.set_self_service_icon( this, (List) fieldValue );
                }
                else if ( "security".equals( fieldName ) )
                {
                    worked = set_security( (List) fieldValue );
                }
                else if ( "feature_on_main_page".equals( fieldName ) )
                {
                    // Only "true", ignoring case, features the profile; any other text, including
                    // blank, turns the feature off.
                    setFeatureOnMainPage( "true".equalsIgnoreCase( (String) fieldValue ) );
                }
                else if ( "self_service_categories".equals( fieldName ) )
                {
                    worked = dsu.set_self_service_categories( this, (List) fieldValue );
                }
                if ( StringUtils.isNotBlank( worked ) )
                    break;
            }
            catch ( Exception e )
            {
                jamfLog.error( e, e );
                worked = "Problem with self_service";
            }
        }
        return worked;
    }

    /**
     * Collects removal_disallowed and password in the loop and applies With Authorization only
     * afterwards, so the password may come before or after it. Always and Never are applied at
     * once.
     */
    public String set_security( List<XMLObjectPair> fields )
    {
        String worked = "";
        boolean withAuthorization = false;
        String password = "";
        for ( XMLObjectPair field : fields )
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "removal_disallowed".equals( fieldName ) )
                {
                    // Always passes false and Never passes true. These values are written into the
                    // payloads that exist now, so a later payloads field in the general section
                    // would replace them.
                    if ( "Always".equalsIgnoreCase( (String) fieldValue ) )
                        getPayloads().setPayloadRemovalDisallowed( false );
                    else if ( "Never".equalsIgnoreCase( (String) fieldValue ) )
                        getPayloads().setPayloadRemovalDisallowed( true );
                    else if ( "With Authorization".equalsIgnoreCase( (String) fieldValue ) )
                        withAuthorization = true;
                    else
                        worked = "Problem with removal_disallowed";
                }
                else if ( "password".equals( fieldName ) )
                {
                    password = (String) fieldValue;
                }
                if ( StringUtils.isNotBlank( worked ) )
                    break;
            }
            catch ( Exception e )
            {
                jamfLog.error( e, e );
                worked = "Problem with security";
            }
        }
        // For example, With Authorization plus password "x" sets authorized removal with that
        // password. With Authorization and a blank or absent password returns the error and leaves
        // removal unchanged.
        if ( withAuthorization && StringUtils.isNotBlank( password ) )
        {
            getPayloads().setPayloadRemovalDisallowed( Configuration.PayloadRemovalDisallowedOptions.WITHAUTHORIZATION, password );
        }
        else if ( withAuthorization && StringUtils.isBlank( password ) )
        {
            // This message overwrites any earlier error from the loop.
            worked = "Password required if removal_disallowed is with authorization";
        }
        return worked;
    }

    public boolean isAllowAppInstalls()
    {
        return allowAppInstalls;
    }

    public void setAllowAppInstalls(boolean allowAppInstalls)
    {
        this.allowAppInstalls = allowAppInstalls;
    }

    /**
     * Acts only when app installs are disallowed, and then asks each restrictions payload to
     * override its App Store restriction. The type match here is case-sensitive, unlike the one in
     * initFromFile.
     */
    public void overrideAppStoreRestriction()
    {
        if(!isAllowAppInstalls())
        {
            for(Payload p: getPayloads())
            {
                if(p.getPayloadType().equals("com.apple.applicationaccess"))
                {
                    Restrictions r = (Restrictions)p;
                    r.overrideAppStoreRestriction();
                }
            }
        }
    }

    /**
     * Takes the URI from a new HTML response object.
     */
    @Override
    protected String getRespondToUri()
    {
        return new IOSConfigurationProfileHTMLResponse().getRespondToURI();
    }

    @Override
    public MDMCapableType getMDMCapableType()
    {
        return MDMCapableType.iPhone;
    }

    /**
     * Wraps this profile and the event details in an entry specific to this profile type.
     */
    @Override
    public EventLogEntry buildEvent( DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target )
    {
        return new IOSConfigurationProfileEventLogEntry( this, eventTimestamp, eventLogType, eventLogStatus, target );
    }

    /**
     * Returns the shared unmodifiable list, so callers cannot add to it.
     */
    @Override
    public List<ScopeTargets> getTargets()
    {
        return targets;
    }

    /**
     * Rebuilds the static list, which affects every instance, not just this one.
     */
    @Override
    public void refreshTargets()
    {
        refreshTargetsStatic();
    }

    /**
     * Builds the eight base target kinds and adds Users and UserGroups only once a user migration
     * has occurred, so the list holds eight or ten entries. It is installed with a single
     * assignment as an unmodifiable list.
     */
    private static void refreshTargetsStatic()
    {
        List<ScopeTargets> tmpList = new ArrayList<ScopeTargets>();
        tmpList.add( ScopeTargets.MobileDevices );
        tmpList.add( ScopeTargets.Buildings );
        tmpList.add( ScopeTargets.Departments );
        tmpList.add( ScopeTargets.MobileDeviceGroups );
        tmpList.add( ScopeTargets.LDAPUsernames );
        tmpList.add( ScopeTargets.LDAPUserGroups );
        tmpList.add( ScopeTargets.NetworkSegments );
        tmpList.add( ScopeTargets.Ibeacons );

        if ( UserMigrationHelper.hasUserMigrationOccurred() )
        {
            tmpList.add( ScopeTargets.Users );
            tmpList.add( ScopeTargets.UserGroups );
        }

        targets = Collections.unmodifiableList( tmpList );
    }

    /**
     * Self Service entity tag for this kind of object.
     */
    @Override
    public SelfServiceObject.EntityType getEntityType()
    {
        return SelfServiceObject.EntityType.IOS_CONFIGURATION_PROFILE;
    }

}
