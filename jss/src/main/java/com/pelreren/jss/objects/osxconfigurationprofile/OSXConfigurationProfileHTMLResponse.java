/*
 * Backs the OS X configuration profile page, where the constructor hands the superclass the page
 * URIs, the JSP, an empty profile and the helper it routes through. On save,
 * readObjectChangesFromRequest copies the general and Self Service fields from the request into
 * the inherited profile. It then lets every payload read its own fields, and joins their error
 * state with its own name check. The add-payload and remove-payload actions change the profile's
 * payload list and then show the edit page again. The static option builders give the page its
 * level choices and the payloads a level may hold.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHTMLResponse;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.utils.Triple;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The OS X configuration profile page: the profile's general settings, its payloads (each reads
 * its own fields), its scope and its Self Service settings.
 */
public class OSXConfigurationProfileHTMLResponse extends ConfigurationProfileHTMLResponse<OSXConfigurationProfile>
{
    private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfileHTMLResponse.class);

    /**
     * Tab the missing-name error is reported on, so the page can open on the tab that holds the
     * bad field.
     */
    public static final String TAB_OPTIONS = "Options";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
    public static final String FIELD_LEVEL = "FIELD_LEVEL";
    public static final String FIELD_DISTRIBUTION_METHOD = "FIELD_DISTRIBUTION_METHOD";
    public static final String FIELD_USER_REMOVABLE = "FIELD_USER_REMOVABLE";
    public static final String FIELD_REDEPLOY_ON_UPDATE = "FIELD_REDEPLOY_ON_UPDATE";
    /**
     * Request parameter naming the payload type to add; its value is passed straight to
     * PayloadTypes.getInstance.
     */
    public static final String FIELD_PAYLOAD_TYPE = "payloadType";
    public static final String FIELD_PAYLOAD_INDEX = "payloadIndex";
    /**
     * Compared with the inherited userAction in respondToCustomAction; any other action goes to
     * the superclass.
     */
    public static final String ACTION_ADD_PAYLOAD = "ACTION_ADD_PAYLOAD";
    public static final String ACTION_REMOVE_PAYLOAD = "ACTION_REMOVE_PAYLOAD";

    /**
     * The payloads an OS X profile can hold at each level, as (display name, payload type, payload
     * section); account payloads are for users only.
     */
    private static final String[][] COMMON_PAYLOADS = {
            {"Passcode", "com.apple.mobiledevice.passwordpolicy", "Passcode"},
            {"Network", "com.apple.wifi.managed", "Network"},
            {"VPN", "com.apple.vpn.managed", "VPN"},
            {"Certificate", Credentials.PayloadType, "Credentials"},
            {"SCEP", "com.apple.security.scep", "SCEP"},
            {"Restrictions", "com.apple.applicationaccess.new", "Restrictions"},
            {"Login Items", "com.apple.loginitems.managed", "LoginItems"},
            {"Mobility", "com.apple.MCX", "Mobility"},
            {"Dock", "com.apple.dock", "Dock"},
            {"Printing", "com.apple.mcxprinting", "Printing"},
            {"Security & Privacy", "com.apple.preference.security", "SecurityAndPrivacy"},
            {"Finder", "com.apple.finder", "Finder"},
            {"Accessibility", "com.apple.universalaccess", "Accessibility"},
            {"Proxies", "com.apple.SystemConfiguration", "Proxies"},
            {"Content Filter", "com.apple.webcontent-filter", "ContentFilter"},
            {"Parental Controls", "com.apple.familycontrols.contentfilter", "ParentalControls"},
            {"Notifications", "com.apple.notificationsettings", "Notifications"},
            {"Identification", "com.apple.configurationprofile.identification", "Identification"},
            {"Custom Settings", "com.apple.ManagedClient.preferences", "Custom"},
    };

    /**
     * Offered after the common payloads for every level other than LEVEL_USER, including a null or
     * unknown level.
     */
    private static final String[][] COMPUTER_PAYLOADS = {
            {"Directory", "com.apple.DirectoryService.managed", "Directory"},
            {"AD Certificate", "com.apple.ADCertificate.managed", "ADCertificate"},
            {"Software Update", "com.apple.SoftwareUpdate", "SoftwareUpdate"},
            {"Login Window", "com.apple.loginwindow", "LoginWindow"},
            {"Time Machine", "com.apple.MCX.TimeMachine", "TimeMachine"},
            {"Xsan", "com.apple.xsan", "Xsan"},
            {"FileVault Recovery Key Redirection", "com.apple.security.FDERecoveryRedirect", "FileVaultRecoveryKeyRedirection"},
            {"Fonts", "com.apple.font", "Font"},
    };

    /**
     * Offered after the common payloads only when the level equals LEVEL_USER exactly.
     */
    private static final String[][] USER_PAYLOADS = {
            {"Mail", "com.apple.mail.managed", "Email"},
            {"Exchange ActiveSync", "com.apple.eas.account", "ExchangeActiveSync"},
            {"Exchange Web Services", "com.apple.ews.account", "ExchangeWebServices"},
            {"LDAP", "com.apple.ldap.account", "LDAP"},
            {"Contacts", "com.apple.carddav.account", "CardDav"},
            {"Calendar", "com.apple.caldav.account", "CalDav"},
            {"Subscribed Calendars", "com.apple.subscribedcalendar.account", "SubscriptionCalendars"},
            {"Messages (AIM)", "com.apple.AIM.account", "AIMiChat"},
            {"Messages (Jabber)", "com.apple.jabber.account", "JabberiChat"},
            {"OS X Server Account", "com.apple.osxserver.account", "OSXServerAccount"},
            {"Web Clips", "com.apple.webClip.managed", "WebClip"},
    };

    /**
     * Sets the inherited fields the superclass routes by; targetObject starts as an empty profile
     * with no payloads.
     */
    public OSXConfigurationProfileHTMLResponse()
    {
        respondToURI = "OSXConfigurationProfiles.html";
        redirectParentURI = "OSXConfigurationProfiles.html";
        includePageCRUDForObject = "osxConfigurationProfile.jsp";
        targetObject = new OSXConfigurationProfile();
        parentTabURI = "computers.html";
        configurationProfileHelper = OSXConfigurationProfileHelper.getInstance();
    }

    /**
     * @param level OSXConfigurationProfile.LEVEL_COMPUTER or LEVEL_USER.
     * @return The payloads a profile of that level can hold, as (display name, payload type,
     * payload section); a new list each call.
     */
    public static List<Triple<String, String, String>> getPayloadOptions(String level)
    {
        // A fresh list each call, so callers may change it without touching the shared arrays.
        List<Triple<String, String, String>> options = new ArrayList<Triple<String, String, String>>();
        addOptions(options, COMMON_PAYLOADS);
        // Common payloads always come first. A user-level profile gets 19 common plus 11 user
        // payloads, 30 in all, and any other level gets 19 plus 8, 27 in all.
        addOptions(options, OSXConfigurationProfile.LEVEL_USER.equals(level) ? USER_PAYLOADS : COMPUTER_PAYLOADS);
        return options;
    }

    private static void addOptions(List<Triple<String, String, String>> options, String[][] payloads)
    {
        for (String[] payload : payloads)
        {
            // Each row must hold at least three entries; they map in order to display name,
            // payload type and payload section.
            options.add(new Triple<String, String, String>(payload[0], payload[1], payload[2]));
        }
    }

    @Override
    public OSXConfigurationProfile getDeployableObject()
    {
        // The profile being edited is what the deployment code acts on.
        return profile;
    }

    @Override
    public boolean isWaitingOnUserMigration()
    {
        // Waits only when both hold: the profile needs migrated users and UserMigrationHelper
        // reports that migration has not run yet.
        return profile.isDependentOnUserMigration() && !UserMigrationHelper.hasUserMigrationOccurred();
    }

    /**
     * Reads the general settings and the Self Service settings, then lets each payload read its
     * own fields. The profile is valid when it has a name and no payload reported an error.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // The superclass reads the fields it owns first, and its result is kept so that a failure
        // there still fails the whole read.
        boolean ok = super.readObjectChangesFromRequest();

        // Trimmed first, so a name of only spaces counts as missing and adds one error on the
        // Options tab.
        String name = StringUtils.trimToEmpty(request.getParameter(FIELD_NAME));
        if (name.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "", TAB_OPTIONS, null, null, null);
            incrementErrorCount();
        }
        // Stored even when empty, so the page shows again with what the user typed.
        profile.setName(name);
        // A missing description is stored as "" rather than null.
        profile.setDescription(StringUtils.defaultString(request.getParameter(FIELD_DESCRIPTION)));
        // The level can only be chosen while the profile is new.
        if (profile.getID() == -1 && request.getParameter(FIELD_LEVEL) != null)
        {
            // Any posted value other than LEVEL_USER, including an unknown one, sets the computer
            // level.
            profile.setLevel(OSXConfigurationProfile.LEVEL_USER.equals(request.getParameter(FIELD_LEVEL))
                             ? OSXConfigurationProfile.LEVEL_USER : OSXConfigurationProfile.LEVEL_COMPUTER);
        }
        // Left unchanged when the parameter is absent; only the text form of
        // DEPLOY_VIA_SELF_SERVICE selects Self Service, and anything else selects automatic
        // deployment.
        if (request.getParameter(FIELD_DISTRIBUTION_METHOD) != null)
        {
            profile.setDeploymentMethod(String.valueOf(ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE).equals(request.getParameter(FIELD_DISTRIBUTION_METHOD))
                                        ? ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE : ConfigurationProfile.DEPLOY_AUTOMATICALLY);
        }
        // A checkbox sends nothing when it is cleared, so an absent parameter stores false; unlike
        // the fields around it, this one is always written.
        profile.setUserRemovable(request.getParameter(FIELD_USER_REMOVABLE) != null);
        if (request.getParameter(FIELD_REDEPLOY_ON_UPDATE) != null)
        {
            // Only the exact value "All" turns redeploy on; any other posted value turns it off,
            // and an absent parameter leaves it as it was.
            profile.setRedployOnUpdate("All".equals(request.getParameter(FIELD_REDEPLOY_ON_UPDATE)));
        }

        // Fetched once before the loop and handed to every payload, so each payload reads the
        // certificate choices from the same list.
        List<Payload> certificatePayloads = profile.getCertificatePayloads();
        for (Payload payload : profile.getPayloads().getPayloadContent())
        {
            // Resets each payload's error count before it reads, so errors from an earlier submit
            // are not counted again.
            payload.clearErrorCount();
            payload.readObjectChangesFromRequest(request, this, certificatePayloads);
        }

        // handleErrors is on the left of the "and", so it always runs, even when ok is already
        // false.
        return handleErrors() && ok;
    }

    /**
     * Adds a payload of the posted type or removes the payload at the posted index, then shows the
     * edit page again.
     */
    @Override
    protected int respondToCustomAction()
    {
        if (ACTION_ADD_PAYLOAD.equals(userAction))
        {
            // This value is what is logged when the type is unknown or creating the payload fails.
            String payloadType = request.getParameter(FIELD_PAYLOAD_TYPE);
            try
            {
                // Looked up for the computer device type; a null result means the type is unknown,
                // so it is only logged and nothing is added.
                Payload payload = PayloadTypes.getInstance(payloadType, DeviceType.COMPUTER);
                if (payload == null)
                {
                    jamfLog.warn("Unknown payload type: " + payloadType);
                }
                else
                {
                    profile.getPayloads().addPayload(payload);
                }
            }
            catch (ConfigurationProfileException | ReflectiveOperationException e)
            {
                // A failure to build the payload is logged and also shown on the page against the
                // payload-type field.
                jamfLog.error("Unable to add payload " + payloadType, e);
                addErrorToRequest(FIELD_PAYLOAD_TYPE, e.getMessage());
            }
        }
        else if (ACTION_REMOVE_PAYLOAD.equals(userAction))
        {
            try
            {
                // A bad or missing index surfaces as a RuntimeException; it is logged at debug
                // level and the payload list stays as it was.
                profile.getPayloads().removePayload(getPayloadAtRequestedIndex());
            }
            catch (RuntimeException e)
            {
                jamfLog.debug("No payload at the requested index", e);
            }
        }
        else
        {
            // Other actions return whatever the superclass returns, without showing the edit page
            // again here.
            return super.respondToCustomAction();
        }
        // Both payload actions end here, even when they failed, so the user always lands back on
        // the edit page.
        return prepareObjectView();
    }

    public static InputField.SelectOptions getLevelOptions()
    {
        // Computer level is added first, so it is listed first in the page's choice list.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(OSXConfigurationProfile.LEVEL_COMPUTER, "Computer Level");
        options.addOption(OSXConfigurationProfile.LEVEL_USER, "User Level");
        return options;
    }
}
