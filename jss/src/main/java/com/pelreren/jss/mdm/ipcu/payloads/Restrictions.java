/*
 * Models an iOS restrictions payload. Its state is a map of on/off switches seeded from SWITCHES,
 * a cookie setting, a rating region and three ratings, an app usage choice sharing one list of
 * bundle IDs, and a list of apps for autonomous single app mode. Form input arrives through
 * readObjectChangesFromRequest, and the ajax methods edit the app lists one app at a time.
 * appendXML turns this state into profile keys, writing the shared list under the whitelist or
 * blacklist key according to the choice. getAppStoreRestrictionProfile and
 * overrideAppStoreRestriction pair up: that separate profile turns App Store installation off,
 * while an overridden payload writes installation as allowed.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.searchableapps.SearchableApp;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppHelper;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppRepoImpl;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * iOS restrictions (com.apple.applicationaccess): the allow/force switches, which apps may run
 * (all, only a white list, or all but a black list) and the apps allowed in autonomous single app
 * mode.
 */
public class Restrictions extends Payload
{
    /**
     * Used only to log a failure to build the App Store restriction profile.
     */
    private static final Logger jamfLog = Logger.getLogger(Restrictions.class);

    public static final String PayloadType = "com.apple.applicationaccess";

    /**
     * Form names: FIELD_RESTRICTIONS_PREFIX is joined to a switch key and the index suffix, and
     * FIELD_RESTRICT_APP_USAGE carries the app usage choice.
     */
    public static final String SIDE_TAB_RESTRICTIONS = "Restrictions";
    public static final String FIELD_CONFIGURE_RESTRICTIONS = "FIELD_CONFIGURE_RESTRICTIONS";
    public static final String FIELD_RESTRICTIONS_PREFIX = "FIELD_RESTRICTIONS_";
    public static final String FIELD_RESTRICT_APP_USAGE = "FIELD_RESTRICT_APP_USAGE";

    /** Identifier and UUID of the profile that only turns the App Store off. */
    public static final String APP_STORE_RESTRICTION_PROFILE = "com.pelreren.applicationaccess.restrictappstore.profile";

    public static final String AJAX_RESTRICTIONS_SINGLE_APP_MODE_EDIT_APPS = "AJAX_RESTRICTIONS_SINGLE_APP_MODE_EDIT_APPS";
    public static final String AJAX_RESTRICTIONS_SINGLE_APP_MODE_DELETE_APPS = "AJAX_RESTRICTIONS_SINGLE_APP_MODE_DELETE_APPS";
    public static final String AJAX_RESTRICTIONS_SINGLE_APP_MODE_READ_APPS = "AJAX_RESTRICTIONS_SINGLE_APP_MODE_READ_APPS";
    public static final String AJAX_RESTRICTIONS_GET_APPLICATIONS = "AJAX_RESTRICTIONS_GET_APPLICATIONS";
    public static final String AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_EDIT_APPS = "AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_EDIT_APPS";
    public static final String AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_DELETE_APPS = "AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_DELETE_APPS";
    public static final String AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_READ_APPS = "AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_READ_APPS";

    /** The AJAX actions this payload answers (through RestrictionsAjaxResponder). */
    public static final Set<String> AJAX_ACTIONS = new HashSet<String>(Arrays.asList(
            AJAX_RESTRICTIONS_SINGLE_APP_MODE_EDIT_APPS, AJAX_RESTRICTIONS_SINGLE_APP_MODE_DELETE_APPS,
            AJAX_RESTRICTIONS_SINGLE_APP_MODE_READ_APPS, AJAX_RESTRICTIONS_GET_APPLICATIONS,
            AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_EDIT_APPS, AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_DELETE_APPS,
            AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_READ_APPS));

    /**
     * Which apps may run: all, only the listed ones (whitelistedAppBundleIDs), or all but the
     * listed ones (blacklistedAppBundleIDs).
     */
    public enum RestrictAppUsageOptions
    {
        /**
         * The numbers are what the select field submits and what fromValue maps back to an option.
         */
        AllowAll(0, "Allow all apps"),
        WhiteList(1, "Only allow some apps"),
        BlackList(2, "Don't allow some apps");

        private final int value;
        private final String display;

        RestrictAppUsageOptions(int value, String display)
        {
            this.value = value;
            this.display = display;
        }

        public int getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return display;
        }

        public static RestrictAppUsageOptions fromValue(int value)
        {
            // Matches on the stored number, not on ordinal or name.
            for (RestrictAppUsageOptions o : values())
            {
                if (o.value == value)
                {
                    return o;
                }
            }
            // An unknown number, for example 7, falls back to AllowAll instead of failing.
            return AllowAll;
        }

        public static InputField.SelectOptions getRestrictAppUsageOptions()
        {
            InputField.SelectOptions options = new InputField.SelectOptions();
            // Options are added in declaration order: 0, 1, 2.
            for (RestrictAppUsageOptions o : values())
            {
                options.addOption(o.getValue(), o.toString());
            }
            return options;
        }
    }

    /** The allow/force switches with their defaults (what a device does without the key). */
    private static final String[][] SWITCHES = {
            { "allowAppInstallation", "true" }, { "allowUIAppInstallation", "true" }, { "allowAppRemoval", "true" },
            { "allowInAppPurchases", "true" }, { "allowCamera", "true" }, { "allowScreenShot", "true" },
            { "allowSafari", "true" }, { "allowExplicitContent", "true" }, { "allowCloudBackup", "true" },
            { "allowCloudDocumentSync", "true" }, { "allowGameCenter", "true" }, { "allowAddingGameCenterFriends", "true" },
            { "allowMultiplayerGaming", "true" }, { "allowAssistant", "true" }, { "allowAssistantWhileLocked", "true" },
            { "allowFingerprintForUnlock", "true" }, { "allowOpenFromManagedToUnmanaged", "true" },
            { "allowOpenFromUnmanagedToManaged", "true" }, { "allowPassbookWhileLocked", "true" },
            { "allowVoiceDialing", "true" }, { "allowVideoConferencing", "true" }, { "allowBluetoothModification", "true" },
            { "allowAirDrop", "true" }, { "forceEncryptedBackup", "false" }, { "forceITunesStorePasswordEntry", "false" },
            { "forceAirPlayOutgoingRequestsPairingPassword", "false" } };

    /**
     * A LinkedHashMap, so the XML output and the form follow SWITCHES order; writeOnly can remove
     * keys from it.
     */
    private Map<String, Boolean> switches;
    private String safariAcceptCookies;
    private String ratingRegion;
    private int ratingApps;
    private int ratingMovies;
    private int ratingTVShows;
    private RestrictAppUsageOptions restrictAppUsageChoice;
    /**
     * One list serves both the white list and the black list; restrictAppUsageChoice decides which
     * key appendXML writes it under.
     */
    private List<String> appUsageAppIDs;
    private List<String> autonomousSingleAppModePermittedAppIDs;
    /**
     * Set only by overrideAppStoreRestriction; setDefaults does not clear it.
     */
    private boolean appStoreRestrictionOverridden;

    public Restrictions()
    {
        super(PayloadType, "Restrictions", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // A new map on each call restores every switch and its default, including any that
        // writeOnly removed.
        switches = new LinkedHashMap<String, Boolean>();
        for (String[] s : SWITCHES)
        {
            // Boolean.valueOf turns "true" into true and "false" into false.
            switches.put(s[0], Boolean.valueOf(s[1]));
        }
        // With AllowAll, appendXML writes neither app usage key.
        restrictAppUsageChoice = RestrictAppUsageOptions.AllowAll;
        appUsageAppIDs = new ArrayList<String>();
        autonomousSingleAppModePermittedAppIDs = new ArrayList<String>();
    }

    public static Triple<String, String, String> getPayloadOption()
    {
        // Side tab, payload type and the field that turns this payload on, in that order.
        return new Triple<String, String, String>(SIDE_TAB_RESTRICTIONS, PayloadType, FIELD_CONFIGURE_RESTRICTIONS);
    }

    /**
     * The profile the server installs instead of a profile's own App Store restriction, so that the
     * server itself can still install apps: a restrictions payload that only turns off app
     * installation from the App Store.
     */
    public static IOSConfigurationProfile getAppStoreRestrictionProfile()
    {
        IOSConfigurationProfile profile = new IOSConfigurationProfile();
        Configuration config = profile.getPayloads();
        config.setPayloadDisplayName("App Store Restriction");
        config.setPayloadDescription("Restricts the App Store");
        config.setPayloadIdentifier(APP_STORE_RESTRICTION_PROFILE);
        // The same constant serves as identifier and UUID for both the configuration and the
        // profile, so each call builds a profile with the same identity.
        config.setPayloadUUID(APP_STORE_RESTRICTION_PROFILE);
        profile.setPayloadIdentifier(APP_STORE_RESTRICTION_PROFILE);
        profile.setPayloadUUID(APP_STORE_RESTRICTION_PROFILE);

        Restrictions restrictions = new Restrictions();
        restrictions.setPayloadIdentifier(APP_STORE_RESTRICTION_PROFILE + ".restrictions");
        restrictions.setPayloadDisplayName("App Store Restriction");
        // Drops every other switch first, so the payload carries only app installation, which the
        // next line then sets to false.
        restrictions.writeOnly("allowUIAppInstallation");
        restrictions.switches.put("allowUIAppInstallation", false);
        try
        {
            // If adding fails, the error is logged and the profile is still returned, without this
            // payload.
            config.addPayload(restrictions);
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error("Unable to build the App Store restriction profile", e);
        }
        return profile;
    }

    /**
     * Keeps only the named switch, so the payload restricts nothing else.
     */
    private void writeOnly(String key)
    {
        // If the key is not present, the map ends up empty.
        switches.keySet().retainAll(Arrays.asList(key));
    }

    // ----------------------------------------------------
    // Writing and reading a profile

    /**
     * Writes every switch, the ratings that are set, and the app lists of the chosen app usage
     * restriction. An overridden App Store restriction writes app installation as allowed, since
     * the server then restricts the App Store with its own profile.
     */
    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // Only the keys still in the map are written, so after writeOnly a single switch goes out.
        for (Map.Entry<String, Boolean> s : switches.entrySet())
        {
            boolean value = s.getValue();
            // Both installation keys are written as true when the payload is overridden, even if
            // the map holds false; the stored map itself is not changed.
            if (appStoreRestrictionOverridden && ("allowAppInstallation".equals(s.getKey()) || "allowUIAppInstallation".equals(s.getKey())))
            {
                value = true;
            }
            XMLFormatUtility.appendValue(value, s.getKey(), doc, parent);
        }
        // These two strings come straight from the form and are null when the parameter is absent.
        XMLFormatUtility.appendValue(safariAcceptCookies, "safariAcceptCookies", doc, parent, true);
        XMLFormatUtility.appendValue(ratingRegion, "ratingRegion", doc, parent, true);
        XMLFormatUtility.appendValue(ratingApps, "ratingApps", doc, parent, true);
        XMLFormatUtility.appendValue(ratingMovies, "ratingMovies", doc, parent, true);
        XMLFormatUtility.appendValue(ratingTVShows, "ratingTVShows", doc, parent, true);
        // The shared list keeps its IDs under AllowAll, so switching back to a list choice brings
        // them back.
        if (restrictAppUsageChoice == RestrictAppUsageOptions.WhiteList)
        {
            // The white and black lists pass no extra flag, unlike the single app mode list below.
            XMLFormatUtility.appendValue(appUsageAppIDs, "whitelistedAppBundleIDs", doc, parent);
        }
        else if (restrictAppUsageChoice == RestrictAppUsageOptions.BlackList)
        {
            XMLFormatUtility.appendValue(appUsageAppIDs, "blacklistedAppBundleIDs", doc, parent);
        }
        XMLFormatUtility.appendValue(autonomousSingleAppModePermittedAppIDs, "autonomousSingleAppModePermittedAppIDs", doc, parent, true);
    }

    /**
     * Known switches go to their setting and the lists to their lists; other keys are kept as they
     * are.
     */
    @Override
    public void fromXML(Node parent)
    {
        // Hands this payload to the parent so it can fill its fields from the node.
        super.fromXML(parent, this);
    }

    private void setSwitch(String key, boolean value)
    {
        // Accepts any key, so a setter can add back a switch that writeOnly removed.
        switches.put(key, value);
    }

    /** The allow/force switches by key, in the order of SWITCHES; the payload's form draws one field each. */
    public Map<String, Boolean> getSwitches()
    {
        return switches;
    }

    public String getSafariAcceptCookies()
    {
        return safariAcceptCookies;
    }

    public String getRatingRegion()
    {
        return ratingRegion;
    }

    public int getRatingApps()
    {
        return ratingApps;
    }

    public int getRatingMovies()
    {
        return ratingMovies;
    }

    public int getRatingTVShows()
    {
        return ratingTVShows;
    }

    public void setAllowAppInstallation(boolean value)
    {
        setSwitch("allowAppInstallation", value);
    }

    public boolean isAllowAppInstallation()
    {
        // A missing key, for example after writeOnly("allowUIAppInstallation"), reads as allowed;
        // otherwise the stored value is returned.
        return switches.get("allowAppInstallation") == null || switches.get("allowAppInstallation");
    }

    public void setAllowUIAppInstallation(boolean value)
    {
        setSwitch("allowUIAppInstallation", value);
    }

    public void setAllowAppRemoval(boolean value)
    {
        setSwitch("allowAppRemoval", value);
    }

    public void setAllowInAppPurchases(boolean value)
    {
        setSwitch("allowInAppPurchases", value);
    }

    public void setAllowCamera(boolean value)
    {
        setSwitch("allowCamera", value);
    }

    public void setAllowScreenShot(boolean value)
    {
        setSwitch("allowScreenShot", value);
    }

    public void setAllowSafari(boolean value)
    {
        setSwitch("allowSafari", value);
    }

    public void setAllowExplicitContent(boolean value)
    {
        setSwitch("allowExplicitContent", value);
    }

    public void setAllowCloudBackup(boolean value)
    {
        setSwitch("allowCloudBackup", value);
    }

    public void setAllowCloudDocumentSync(boolean value)
    {
        setSwitch("allowCloudDocumentSync", value);
    }

    public void setAllowGameCenter(boolean value)
    {
        setSwitch("allowGameCenter", value);
    }

    public void setAllowAddingGameCenterFriends(boolean value)
    {
        setSwitch("allowAddingGameCenterFriends", value);
    }

    public void setAllowMultiplayerGaming(boolean value)
    {
        setSwitch("allowMultiplayerGaming", value);
    }

    public void setAllowAssistant(boolean value)
    {
        setSwitch("allowAssistant", value);
    }

    public void setAllowAssistantWhileLocked(boolean value)
    {
        setSwitch("allowAssistantWhileLocked", value);
    }

    public void setAllowFingerprintForUnlock(boolean value)
    {
        setSwitch("allowFingerprintForUnlock", value);
    }

    public void setAllowOpenFromManagedToUnmanaged(boolean value)
    {
        setSwitch("allowOpenFromManagedToUnmanaged", value);
    }

    public void setAllowOpenFromUnmanagedToManaged(boolean value)
    {
        setSwitch("allowOpenFromUnmanagedToManaged", value);
    }

    public void setAllowPassbookWhileLocked(boolean value)
    {
        setSwitch("allowPassbookWhileLocked", value);
    }

    public void setAllowVoiceDialing(boolean value)
    {
        setSwitch("allowVoiceDialing", value);
    }

    public void setAllowVideoConferencing(boolean value)
    {
        setSwitch("allowVideoConferencing", value);
    }

    public void setAllowBluetoothModification(boolean value)
    {
        setSwitch("allowBluetoothModification", value);
    }

    public void setAllowAirDrop(boolean value)
    {
        setSwitch("allowAirDrop", value);
    }

    public void setForceEncryptedBackup(boolean value)
    {
        setSwitch("forceEncryptedBackup", value);
    }

    public void setForceITunesStorePasswordEntry(boolean value)
    {
        setSwitch("forceITunesStorePasswordEntry", value);
    }

    public void setForceAirPlayOutgoingRequestsPairingPassword(boolean value)
    {
        setSwitch("forceAirPlayOutgoingRequestsPairingPassword", value);
    }

    public void setSafariAcceptCookies(String value)
    {
        safariAcceptCookies = value;
    }

    public void setRatingRegion(String value)
    {
        ratingRegion = value;
    }

    public void setRatingApps(int value)
    {
        ratingApps = value;
    }

    public void setRatingMovies(int value)
    {
        ratingMovies = value;
    }

    public void setRatingTVShows(int value)
    {
        ratingTVShows = value;
    }

    public void setWhitelistedAppBundleIDs(Node array)
    {
        // Setting either list also sets the choice; if a profile holds both keys, whichever setter
        // runs last decides the choice and the list.
        restrictAppUsageChoice = RestrictAppUsageOptions.WhiteList;
        appUsageAppIDs = strings(array);
    }

    public void setBlacklistedAppBundleIDs(Node array)
    {
        restrictAppUsageChoice = RestrictAppUsageOptions.BlackList;
        appUsageAppIDs = strings(array);
    }

    public void setAutonomousSingleAppModePermittedAppIDs(Node array)
    {
        autonomousSingleAppModePermittedAppIDs = strings(array);
    }

    private static List<String> strings(Node array)
    {
        // A fresh list each time, with every element converted by String.valueOf.
        List<String> list = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            list.add(String.valueOf(o));
        }
        return list;
    }

    /**
     * Makes this payload write app installation as allowed (the server restricts the App Store
     * with its own profile instead).
     */
    public void overrideAppStoreRestriction()
    {
        // Stays set for the life of this object; appendXML then reports both installation switches
        // as true.
        appStoreRestrictionOverridden = true;
    }

    // ----------------------------------------------------
    // The page

    /**
     * Reads every switch (a checkbox named FIELD_RESTRICTIONS_ plus its key, suffixed with the
     * index), the ratings and the app usage choice.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        String suffix = "_" + getIndex();
        // Loops over a copy of the keys while writing to the map, and reads only the switches
        // currently present.
        for (String key : new ArrayList<String>(switches.keySet()))
        {
            // A present checkbox parameter means true; an unchecked box sends nothing, so that
            // switch becomes false.
            switches.put(key, request.getParameter(FIELD_RESTRICTIONS_PREFIX + key + suffix) != null);
        }
        safariAcceptCookies = request.getParameter(FIELD_RESTRICTIONS_PREFIX + "safariAcceptCookies" + suffix);
        ratingRegion = request.getParameter(FIELD_RESTRICTIONS_PREFIX + "ratingRegion" + suffix);
        ratingApps = readInt(request, FIELD_RESTRICTIONS_PREFIX + "ratingApps" + suffix);
        ratingMovies = readInt(request, FIELD_RESTRICTIONS_PREFIX + "ratingMovies" + suffix);
        ratingTVShows = readInt(request, FIELD_RESTRICTIONS_PREFIX + "ratingTVShows" + suffix);
        // The app usage choice is read last, by the same method that user-level restrictions use.
        readUserLevelObjectChangesFromRequst(request);
    }

    /**
     * Reads only what a user-level (shared device) restriction has: the app usage choice.
     */
    public void readUserLevelObjectChangesFromRequst(HttpServletRequest request)
    {
        String choice = request.getParameter(FIELD_RESTRICT_APP_USAGE + "_" + getIndex());
        // Only a digit-only value changes the choice, so a missing value, "-1" or " 1" leaves the
        // current choice as it was.
        if (StringUtils.isNumeric(choice) && StringUtils.isNotEmpty(choice))
        {
            restrictAppUsageChoice = RestrictAppUsageOptions.fromValue(Integer.parseInt(choice));
        }
    }

    private int readInt(HttpServletRequest request, String field)
    {
        String value = request.getParameter(field);
        // A digit-only value such as "4" is parsed directly; signs and spaces do not count as
        // digits.
        if (StringUtils.isNumeric(value) && StringUtils.isNotEmpty(value))
        {
            return Integer.parseInt(value);
        }
        // Non-blank text that is not digits, such as "-1" or "abc", counts an error but gives no
        // message on the page, unlike the passcode form; a blank value is simply 0.
        if (StringUtils.isNotBlank(value))
        {
            incrementErrorCount();
        }
        return 0;
    }

    // ----------------------------------------------------
    // AJAX lists

    public void ajaxEditSingleAppModeApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        // The edit comes first so the reply always carries the updated list.
        editApp(autonomousSingleAppModePermittedAppIDs, request);
        ajaxReadSingleAppModeApps(xmldoc, root);
    }

    public void ajaxDeleteSingleAppModeApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Removes the first equal entry only; an ID not in the list leaves it unchanged.
        autonomousSingleAppModePermittedAppIDs.remove(request.getParameter("bundleID"));
        ajaxReadSingleAppModeApps(xmldoc, root);
    }

    public void ajaxReadSingleAppModeApps(Document xmldoc, Element root)
    {
        writeApps(autonomousSingleAppModePermittedAppIDs, xmldoc, root);
    }

    public void ajaxEditRestrictedAppUsageApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        editApp(appUsageAppIDs, request);
        ajaxReadRestrictedAppUsageApps(xmldoc, root);
    }

    public void ajaxDeleteRestrictedAppUsageApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        appUsageAppIDs.remove(request.getParameter("bundleID"));
        ajaxReadRestrictedAppUsageApps(xmldoc, root);
    }

    public void ajaxReadRestrictedAppUsageApps(Document xmldoc, Element root)
    {
        writeApps(appUsageAppIDs, xmldoc, root);
    }

    /**
     * Apps matching the search term, from the server's apps, Apple's built-in apps and the store.
     */
    public static void ajaxGetApplications(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Searching is delegated to the shared iOS app repository.
        SearchableAppRepoImpl.getIOSInstance().ajaxGetSearchableApps(xmldoc, root, request);
    }

    /**
     * Adds the app in "bundleID" (or, without one, the name in "appName" used as its ID) in place of
     * the one named by oldKey, remembering its name for searches.
     */
    private static void editApp(List<String> list, HttpServletRequest request)
    {
        String oldKey = request.getParameter("oldKey");
        if (oldKey != null)
        {
            // Removing the old entry first turns an edit into a replacement; for example, oldKey
            // "a" with bundleID "b" drops "a" and appends "b" at the end rather than in its old
            // place.
            list.remove(oldKey);
        }
        String bundleID = request.getParameter("bundleID");
        String appName = request.getParameter("appName");
        // With no bundle ID but the name "Notes", "Notes" becomes the ID and the stored name is
        // left empty.
        if (StringUtils.isBlank(bundleID) && StringUtils.isNotBlank(appName))
        {
            bundleID = appName;
            appName = "";
        }
        if (StringUtils.isNotBlank(bundleID))
        {
            // A duplicate ID is not added again, but the app record below is still created or
            // updated.
            if (!list.contains(bundleID))
            {
                list.add(bundleID);
            }
            SearchableApp app = new SearchableApp();
            app.setBundleID(bundleID);
            app.setAppName(appName);
            new SearchableAppHelper().createOrUpdate(app);
        }
    }

    /**
     * Each app as its name (when known) and bundle ID.
     */
    private static void writeApps(List<String> bundleIDs, Document xmldoc, Element root)
    {
        // Names are looked up in one query, made only when there are IDs to look up.
        Map<String, String> names = new LinkedHashMap<String, String>();
        if (!bundleIDs.isEmpty())
        {
            for (SearchableApp app : new SearchableAppHelper().getSearchableAppsForBundleIDs(bundleIDs))
            {
                names.put(app.getBundleID(), app.getAppName());
            }
        }
        for (String bundleID : bundleIDs)
        {
            // Writes one appName and one bundleID element per app, in list order; the name is
            // empty when no record matches.
            XMLUtils.addElementToDocument(xmldoc, root, "appName", names.containsKey(bundleID) ? names.get(bundleID) : "");
            XMLUtils.addElementToDocument(xmldoc, root, "bundleID", bundleID);
        }
    }

    // ----------------------------------------------------
    // App usage

    public RestrictAppUsageOptions getRestrictAppUsageChoice()
    {
        return restrictAppUsageChoice;
    }

    public void setRestrictAppUsageChoice(RestrictAppUsageOptions choice)
    {
        restrictAppUsageChoice = choice;
    }

    /**
     * The listed apps of a white list; empty for other choices.
     */
    public List<String> getWhitelistedAppBundleIDs()
    {
        // Returns the live list for WhiteList, so changes to it stick; any other choice gets a new
        // empty list.
        return restrictAppUsageChoice == RestrictAppUsageOptions.WhiteList ? appUsageAppIDs : new ArrayList<String>();
    }

    public void addRestrictedAppUsageAppIDs(String bundleID)
    {
        // Appends without the duplicate check that editApp performs.
        appUsageAppIDs.add(bundleID);
    }
}
