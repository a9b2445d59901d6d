/*
 * Drives the edit page for one iOS configuration profile, working on the inherited profile object
 * for the current request. On save, readObjectChangesFromRequest starts from the superclass's
 * result, then reads name, description, distribution, redeploy and removal security. It then hands
 * the request to each payload, together with the profile's certificate payloads. Errors are
 * recorded with addErrorToRequest and counted, and the final result also goes through
 * handleErrors. The add-payload and remove-payload custom actions change the profile's payload
 * list in memory and then show the edit view again.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration.PayloadRemovalDisallowedOptions;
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
 * The iOS configuration profile page (iOSConfigurationProfiles.html): the profile's general
 * settings (name, description, distribution, when it may be removed), its payloads (each reads its
 * own fields), its scope and its Self Service settings.
 */
public class IOSConfigurationProfileHTMLResponse extends ConfigurationProfileHTMLResponse<IOSConfigurationProfile>
{
    /**
     * Used to log unknown payload types, failed payload creation and failed removals.
     */
    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileHTMLResponse.class);

    /**
     * Tab under which the name and removal-password errors are filed, so they show on the Options
     * tab.
     */
    public static final String TAB_OPTIONS = "Options";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
    public static final String FIELD_DISTRIBUTION_METHOD = "FIELD_DISTRIBUTION_METHOD";
    public static final String FIELD_REDEPLOY_ON_UPDATE = "FIELD_REDEPLOY_ON_UPDATE";
    public static final String FIELD_SECURITY = "FIELD_SECURITY";
    public static final String FIELD_REMOVAL_PASSWORD = "FIELD_REMOVAL_PASSWORD";
    /**
     * Both the request parameter holding the type to add and the key under which a failed add
     * reports its error.
     */
    public static final String FIELD_PAYLOAD_TYPE = "payloadType";
    /**
     * Compared with userAction in respondToCustomAction.
     */
    public static final String ACTION_ADD_PAYLOAD = "ACTION_ADD_PAYLOAD";
    public static final String ACTION_REMOVE_PAYLOAD = "ACTION_REMOVE_PAYLOAD";

    /**
     * The payloads an iOS profile can hold, as (display name, payload type, payload section).
     */
    private static final String[][] PAYLOADS = {
            {"Passcode", "com.apple.mobiledevice.passwordpolicy", "Passcode"},
            {"Restrictions", "com.apple.applicationaccess", "Restrictions"},
            {"Wi-Fi", "com.apple.wifi.managed", "WiFi"},
            {"VPN", "com.apple.vpn.managed", "VPN"},
            {"Mail", "com.apple.mail.managed", "Email"},
            {"Exchange ActiveSync", "com.apple.eas.account", "ExchangeActiveSync"},
            {"Google Account", "com.apple.google-oauth", "GoogleAccount"},
            {"LDAP", "com.apple.ldap.account", "LDAP"},
            {"Calendar", "com.apple.caldav.account", "CalDav"},
            {"Contacts", "com.apple.carddav.account", "CardDav"},
            {"Subscribed Calendars", "com.apple.subscribedcalendar.account", "SubscriptionCalendars"},
            {"Web Clips", "com.apple.webClip.managed", "WebClip"},
            {"Certificate", Credentials.PayloadType, "Credentials"},
            {"SCEP", "com.apple.security.scep", "SCEP"},
            {"APN", "com.apple.apn.managed", "Advanced"},
            {"Cellular", "com.apple.cellular", "Cellular"},
            {"Global HTTP Proxy", "com.apple.proxy.http.global", "GlobalHttpProxy"},
            {"Content Filter", "com.apple.webcontent-filter", "ContentFilter"},
            {"Domains", "com.apple.domains", "ManagedDomains"},
            {"Single Sign-On", "com.apple.sso", "SingleSignOn"},
            {"AirPlay", "com.apple.airplay", "AirPlay"},
            {"AirPrint", "com.apple.airprint", "AirPrint"},
            {"Fonts", "com.apple.font", "Font"},
            {"Home Screen Layout", "com.apple.homescreenlayout", "HomeScreenLayout"},
            {"Notifications", "com.apple.notificationsettings", "Notifications"},
            {"Lock Screen Message", "com.apple.shareddeviceconfiguration", "LockScreenMessage"},
            {"App Lock", "com.apple.app.lock", "AppLock"},
    };

    /**
     * Wires the page to its URI, redirect target, edit JSP and parent tab, and supplies the shared
     * profile helper and a blank profile as the target object.
     */
    public IOSConfigurationProfileHTMLResponse()
    {
        respondToURI = "iOSConfigurationProfiles.html";
        redirectParentURI = "iOSConfigurationProfiles.html";
        includePageCRUDForObject = "iOSConfigurationProfile.jsp";
        targetObject = new IOSConfigurationProfile();
        parentTabURI = "mobileDevices.html";
        configurationProfileHelper = IOSConfigurationProfileHelper.getInstance();
    }

    /**
     * @return The payloads an iOS profile can hold, as (display name, payload type, payload
     * section); a new list each call.
     */
    public static List<Triple<String, String, String>> getPayloadOptions()
    {
        // Follows the order of PAYLOADS, so the first triple is ("Passcode",
        // "com.apple.mobiledevice.passwordpolicy", "Passcode").
        List<Triple<String, String, String>> options = new ArrayList<Triple<String, String, String>>();
        for (String[] payload : PAYLOADS)
        {
            // Every row of PAYLOADS needs at least three entries; a shorter row would throw
            // ArrayIndexOutOfBoundsException here.
            options.add(new Triple<String, String, String>(payload[0], payload[1], payload[2]));
        }
        return options;
    }

    @Override
    public IOSConfigurationProfile getDeployableObject()
    {
        // The profile being edited is itself the object that gets deployed.
        return profile;
    }

    @Override
    public boolean isWaitingOnUserMigration()
    {
        // Short-circuits: a profile that does not depend on user migration is never waiting, and
        // the migration state is then not checked.
        return profile.isDependentOnUserMigration() && !UserMigrationHelper.hasUserMigrationOccurred();
    }

    /**
     * Reads the general settings and the Self Service settings, then lets each payload read its
     * own fields. The profile is valid when it has a name, a removal password when one is asked
     * for, and no payload reported an error.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // The superclass's verdict seeds ok; the checks below can only turn it false.
        boolean ok = super.readObjectChangesFromRequest();

        // trimToEmpty turns a missing or all-blank parameter into "", which fails the
        // required-name check. The name is stored even when empty.
        String name = StringUtils.trimToEmpty(request.getParameter(FIELD_NAME));
        if (name.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "", TAB_OPTIONS, null, null, null);
            incrementErrorCount();
        }
        profile.setName(name);
        // A missing description is stored as "".
        profile.setDescription(StringUtils.defaultString(request.getParameter(FIELD_DESCRIPTION)));
        // An absent parameter leaves the deployment method as it was. Any value other than the
        // Self Service constant's string, including "", selects automatic deployment.
        if (request.getParameter(FIELD_DISTRIBUTION_METHOD) != null)
        {
            profile.setDeploymentMethod(String.valueOf(ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE).equals(request.getParameter(FIELD_DISTRIBUTION_METHOD))
                                        ? ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE : ConfigurationProfile.DEPLOY_AUTOMATICALLY);
        }
        if (request.getParameter(FIELD_REDEPLOY_ON_UPDATE) != null)
        {
            // Only the exact value "All" turns redeploy on; any other value turns it off, and an
            // absent parameter leaves it unchanged.
            profile.setRedployOnUpdate("All".equals(request.getParameter(FIELD_REDEPLOY_ON_UPDATE)));
        }
        // The value must equal an enum constant's name exactly, case included; an unmatched value
        // leaves the removal setting untouched.
        String security = request.getParameter(FIELD_SECURITY);
        if (security != null)
        {
            for (PayloadRemovalDisallowedOptions option : PayloadRemovalDisallowedOptions.values())
            {
                if (option.name().equals(security))
                {
                    String password = request.getParameter(FIELD_REMOVAL_PASSWORD);
                    // Asking for removal with authorization but giving a null or empty password is
                    // an error. The option and password are still stored below, so the page keeps
                    // the choice.
                    if (option == PayloadRemovalDisallowedOptions.WITHAUTHORIZATION && StringUtils.isEmpty(password))
                    {
                        ok = false;
                        addErrorToRequest(FIELD_REMOVAL_PASSWORD, "", TAB_OPTIONS, null, null, null);
                        incrementErrorCount();
                    }
                    profile.getPayloads().setPayloadRemovalDisallowed(option, password);
                }
            }
        }

        // Fetched once before the loop so every payload reader gets the same list.
        List<Payload> certificatePayloads = profile.getCertificatePayloads();
        for (Payload payload : profile.getPayloads().getPayloadContent())
        {
            // Reset before reading so each payload's error count reflects only this submission.
            payload.clearErrorCount();
            payload.readObjectChangesFromRequest(request, this, certificatePayloads);
        }

        // handleErrors is the left operand, so it runs even when ok is already false.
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
            String payloadType = request.getParameter(FIELD_PAYLOAD_TYPE);
            try
            {
                // Returns null for a type it does not know, which is handled below; creation
                // failures surface as the caught exceptions.
                Payload payload = PayloadTypes.getInstance(payloadType, DeviceType.IOS);
                if (payload == null)
                {
                    // An unknown type is only logged; the page shows no error and no payload is
                    // added.
                    jamfLog.warn("Unknown payload type: " + payloadType);
                }
                else
                {
                    profile.getPayloads().addPayload(payload);
                }
            }
            catch (ConfigurationProfileException | ReflectiveOperationException e)
            {
                jamfLog.error("Unable to add payload " + payloadType, e);
                // The exception message is shown against the payload-type field.
                addErrorToRequest(FIELD_PAYLOAD_TYPE, e.getMessage());
            }
        }
        else if (ACTION_REMOVE_PAYLOAD.equals(userAction))
        {
            try
            {
                // Any runtime failure while finding or removing the payload is only logged at
                // debug level. The edit page is then shown again with no error.
                profile.getPayloads().removePayload(getPayloadAtRequestedIndex());
            }
            catch (RuntimeException e)
            {
                jamfLog.debug("No payload at the requested index", e);
            }
        }
        else
        {
            // Other actions are left to the superclass, whose result is returned without
            // re-showing the edit view here.
            return super.respondToCustomAction();
        }
        // Both handled actions end here, whether or not they succeeded.
        return prepareObjectView();
    }
}
