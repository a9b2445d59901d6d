package com.pelreren.jss.mdm.actions.responses;

import com.google.common.collect.ImmutableMap;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.invitation.applicationinvitation.MobileDeviceAppInvitation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.ManagedAppConfiguration;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.StringUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;

/**
 * This class builds the Settings request command carrying an application configuration.
 */
public class ManagedAppConfigurationResponse extends MDMResponsePlistAction
{
    private static final String DEFAULT_EYES_UP_MESSAGE = "";
    private static Logger jamfLog = Logger.getLogger(ManagedAppConfigurationResponse.class);

    private MobileDeviceApp app = null;
    private String plistValue = null;
    private ManagedAppConfiguration appConfig = null;
    private GregorianCalendar expireTime = null;

    public ManagedAppConfigurationResponse(MobileDeviceManagementCommand mdmc, AppleMDMCapable device, MobileDeviceApp app, ManagedAppConfiguration appConfig, GregorianCalendar expires)
    {
        super(mdmc.getUuid(), device);
        this.app = app;
        this.appConfig = appConfig;
        this.expireTime = expires;
    }

    @Override public Plist buildPlist()
    {
        // The app configuration plist with its variables already replaced
        Plist configPlist = null;
        try
        {
            // plistValue is only set by prepareForDeployment, so that must run first; if parsing
            // fails the error is logged and configPlist stays null, which then throws on the next
            // line.
            configPlist = JAXBPlistParser.load(formatPlistString(plistValue));
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        Dict configurationDict = configPlist.getDict();

        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        // We will need to create a new settings array with 1 dict - our configuration array
        Dict innerCommandDict = new LinkedHashMapDict();
        innerCommandDict.setString("Item", "ApplicationConfiguration");
        innerCommandDict.setString("Identifier", app.getBundleID());
        // The parsed configuration becomes the Configuration value under the app's bundle ID.
        innerCommandDict.setDict("Configuration", configurationDict);
        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        // replace the settings array with the new one
        commandDictionary.setArray("Settings", settingsArray);

        return plist;
    }

    @Override public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc)
    {
        boolean success = super.prepareForDeployment(device, mdmc);
        // Account and device variables are replaced first, so the eyes-up pass below works on text
        // that already has them filled in.
        plistValue = findAndReplaceForManagedAppConfig(appConfig.getConfigurationPlist(), device, app.getID());

        // Only the app with ID -5 gets the eyes-up replacement.
        if(app.getID() == -5)
        {
            //There should be an eyesUpState event on the command attributes, so let's get that value
            String state = mdmc.getCommandAttributes().getCasperFocusEyesUpState();
            // getCasperFocusEyesUpState must not return null here; any state other than these two
            // leaves the eyes-up placeholders untouched.
            if(state.equals(CasperFocusEyesUpState.DisablingEyesUp.toString()) || state.equals(CasperFocusEyesUpState.EnablingEyesUp.toString()))
            {
                boolean eyesUpMode = state.equals(CasperFocusEyesUpState.EnablingEyesUp.toString());
                String eyesUpMessage = mdmc.getCommandAttributes().getCasperFocusEyesUpMessage();
                plistValue = findAndReplaceForEyesUpCommand(plistValue, eyesUpMode, eyesUpMessage, expireTime);
            }
        }

        return success;
    }

    /**
     * Edits an MDM Configuration Profile for the CasperFocus apps to reflect a EyesUp change
     *
     * @param currentString The configuration profile plist in XML Format, from which to perform find and replace
     * @param eyesUpMode The shouldLockApp value to set in the configuration profile
     * @param eyesUpMessage The message to be shown to the user while the device is locked. Pass in null to use the default message.
     * @param expires GregorianCalendar denoting the expiration of the EyesUp Lock, or null for the lock to be indefinite.
     * @return The configuration profile plist with the EyesUp values replaced
     */
    public static String findAndReplaceForEyesUpCommand(String currentString, boolean eyesUpMode, String eyesUpMessage, GregorianCalendar expires)
    {
        String newString = new String(currentString);
        Map<String, String> findAndReplace = new HashMap<String, String>();
        // When eyesUpMode is false, $EYES_UP_STRING is not put in the map and stays in the text as
        // is.
        String eyesUpModeString = "FALSE";

        if (eyesUpMode)
        {
            eyesUpModeString = "TRUE";
            if (StringUtils.isBlank(eyesUpMessage))
            {
                eyesUpMessage = DEFAULT_EYES_UP_MESSAGE;
            }
            findAndReplace.put("\\$EYES_UP_STRING",  HTMLEncoding.encodeXML(eyesUpMessage)); //EncodedString with special characters if needed
        }
        findAndReplace.put("\\$SHOULD_LOCK_APP", eyesUpModeString);

        //We need a calendar object to define the time when the EyesUp session expires
        if (expires == null)
        {
            expires = new GregorianCalendar();
            // A missing expiry is stored as the largest possible time, so the lock has no
            // practical end date.
            expires.setTimeInMillis(Long.MAX_VALUE);
        }
        // This changes the time zone on the caller's calendar object, not on a copy.
        expires.setTimeZone(TimeZone.getTimeZone("UTC")); //Ensure all time is submitted in UTC

        // The output is an ISO date-time with zone offset, for example 2024-01-01T00:00:00+00:00
        // once UTC is set.
        findAndReplace.put("\\$EYES_UP_EXPIRES", DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(expires));

        if (findAndReplace != null)
        {
            for (String find : findAndReplace.keySet())
            {
                // Keys are regular expressions, which is why $ is escaped; getLiteralString is
                // applied to the replacement so characters in it are taken literally. HashMap
                // order is not fixed, so no key should depend on another's output.
                newString = newString.replaceAll(find, StringUtils.getLiteralString(findAndReplace.get(find)));
            }
        }

        return newString;
    }

    /**
     * Replace the variables in the managed app configuration plist with the proper values
     * @param currentString Current config profile plist, as is
     * @param device Device that the profile will be applied to
     * @param appJSSID JSSID for the app that this config profile is for
     * @return newString New profile with variables replaced with applicable values
     */
    static String findAndReplaceForManagedAppConfig(String currentString, AppleMDMCapable device, int appJSSID)
    {
        String newString = currentString;
        // With no $ there can be no variables, so the device lookup is skipped.
        if (!newString.contains("$"))
        {
            return newString;
        }

        // The device must exist; a null result from the lookup throws when its map is read.
        MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(device.getID());

        // ImmutableMap.builder rejects duplicate keys, so a device map that already holds the
        // $APPJSSID key makes build() throw.
        Map<String, String> findAndReplace = ImmutableMap.<String, String>builder()
                .putAll(md.getFindAndReplaceMap())
                .put("\\$APPJSSID", String.valueOf(appJSSID))
                .build();

        newString = StringUtils.findAndReplaceAll(newString, findAndReplace);

        // An invitation is created only when this variable appears, since creating one has side
        // effects beyond the text.
        if (newString.contains("$MOBILEDEVICEAPPINVITE"))
        {
            newString = newString.replaceAll("\\$MOBILEDEVICEAPPINVITE",
                    MobileDeviceAppInvitation.createInvite(appJSSID, device.getID()).getInvitation());
        }

        return newString;
    }

    /**
     * Attach the <plist><dict> tags to the plist if they are not already there, as well as tags
     * to close off the entire plist. This allows us to treat the configuration plist as an XML
     * document which stores a literal representation of the underlying configuration xml file.
     *
     * Non Breaking spaces are allowed at the beginning and end of the plist.
     * @param configurationPlist The configuration plist as entered
     * @return The configuration plist wrapped in <plist><dict> tags
     */
    public static String formatPlistString(String configurationPlist)
    {
        String plist = "";

        // The prefix is added only when needed: a text that starts with <dict> gets just <plist>,
        // and anything else gets both tags. Leading whitespace, including U+00A0, is allowed
        // before the tags.
        if (!configurationPlist.matches("(?s)((\\s|\\u00A0)*)<plist>((\\s|\\u00A0)*)?<dict>.*"))
        {
            if (configurationPlist.matches("(?s)((\\s|\\u00A0)*)?<dict>.*"))
            {
                plist = "<plist>";
            }
            else plist = "<plist><dict>";
        }

        plist += configurationPlist;

        // The end is checked the same way on the trimmed text, so "<dict>a</dict>" ends with
        // </dict> and gets only </plist>.
        if (!configurationPlist.trim().matches("(?s).*</dict>((\\s|\u00A0)*)?</plist>((\\s|\\u00A0)*)?"))
        {
            if (configurationPlist.trim().matches("(?s).*</dict>((\\s|\u00A0)*)?"))
            {
                plist += "</plist>";
            }
            else plist = plist + "</dict></plist>";
        }
        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.Settings;
    }
}
