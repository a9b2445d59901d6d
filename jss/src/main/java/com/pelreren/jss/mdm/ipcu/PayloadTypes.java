/*
 * Maps configuration-profile payload type identifiers to the Java classes that model them, and
 * creates payload objects from those identifiers. The map is built lazily on first use by a
 * synchronized initializer. It then removes any types listed in an exclusion file read from the
 * web application's WEB-INF/xml directory. getInstance looks up a type string, instantiates the
 * class reflectively and stamps it with a device type. Per-app VPN gets extra setup on its shared
 * VPN class. initializeStrings is a separate reflective helper that calls an object's own public
 * String setters with the empty string.
 */
package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.mdm.ipcu.payloads.ADCertificate;
import com.pelreren.jss.mdm.ipcu.payloads.Advanced;
import com.pelreren.jss.mdm.ipcu.payloads.AirPlay;
import com.pelreren.jss.mdm.ipcu.payloads.CalDav;
import com.pelreren.jss.mdm.ipcu.payloads.CardDav;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.Custom;
import com.pelreren.jss.mdm.ipcu.payloads.Directory;
import com.pelreren.jss.mdm.ipcu.payloads.Dock;
import com.pelreren.jss.mdm.ipcu.payloads.Email;
import com.pelreren.jss.mdm.ipcu.payloads.ExchangeActiveSync;
import com.pelreren.jss.mdm.ipcu.payloads.ExchangeWebServices;
import com.pelreren.jss.mdm.ipcu.payloads.FileVaultRecoveryKeyRedirection;
import com.pelreren.jss.mdm.ipcu.payloads.Font;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;
import com.pelreren.jss.mdm.ipcu.payloads.Identity;
import com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata;
import com.pelreren.jss.mdm.ipcu.payloads.LDAP;
import com.pelreren.jss.mdm.ipcu.payloads.LockScreenMessage;
import com.pelreren.jss.mdm.ipcu.payloads.LoginItems;
import com.pelreren.jss.mdm.ipcu.payloads.MDM;
import com.pelreren.jss.mdm.ipcu.payloads.ManagedDomains;
import com.pelreren.jss.mdm.ipcu.payloads.Network;
import com.pelreren.jss.mdm.ipcu.payloads.Notifications;
import com.pelreren.jss.mdm.ipcu.payloads.OSXServerAccount;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.mdm.ipcu.payloads.Printing;
import com.pelreren.jss.mdm.ipcu.payloads.Proxies;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.mdm.ipcu.payloads.Security;
import com.pelreren.jss.mdm.ipcu.payloads.SingleSignOn;
import com.pelreren.jss.mdm.ipcu.payloads.SoftwareUpdate;
import com.pelreren.jss.mdm.ipcu.payloads.SubscriptionCalendars;
import com.pelreren.jss.mdm.ipcu.payloads.TimeMachine;
import com.pelreren.jss.mdm.ipcu.payloads.UniversalAccess;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.WebClip;
import com.pelreren.jss.mdm.ipcu.payloads.WiFi;
import com.pelreren.jss.mdm.ipcu.payloads.Xsan;
import com.pelreren.jss.mdm.ipcu.payloads.airprint.AirPrint;
import com.pelreren.jss.mdm.ipcu.payloads.appmapping.AppToPerAppVPNMapping;
import com.pelreren.jss.mdm.ipcu.payloads.cellular.Cellular;
import com.pelreren.jss.mdm.ipcu.payloads.education.Education;
import com.pelreren.jss.mdm.ipcu.payloads.googleaccount.GoogleAccount;
import com.pelreren.jss.mdm.ipcu.payloads.iChat.AIMiChat;
import com.pelreren.jss.mdm.ipcu.payloads.iChat.BonjouriChat;
import com.pelreren.jss.mdm.ipcu.payloads.iChat.JabberiChat;
import com.pelreren.jss.mdm.ipcu.payloads.iosrestrictions.AppLock;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.GlobalPreferences;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.LoginWindow;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.ScreenSaver;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.Scripts;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.SetupAssistant;
import com.pelreren.jss.mdm.ipcu.payloads.mobility.HomeSync;
import com.pelreren.jss.mdm.ipcu.payloads.mobility.MCX;
import com.pelreren.jss.mdm.ipcu.payloads.mobility.MenuExtras;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.AirDrop;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.AppStore;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.ApplicationRestrictions;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.CoreMediaIO;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.DashboardWidgetRestrictions;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.Desktop;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.DiscRecording;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.FinderSettings;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.GameCenter;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.MediaAccess;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.SharingServices;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.SystemPreferences;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.UserPreferences;
import com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol.ParentalControlContentFilter;
import com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol.ParentalControlDictionary;
import com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol.ParentalControlIronwood;
import com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol.ParentalControlTimeLimits;
import com.pelreren.jss.mdm.ipcu.payloads.proxy.GlobalHttpProxy;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.Firewall;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.PreferenceSecurity;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.SecurityAndPrivacy;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.SecurityFileVault2;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.SystemPolicyControl;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.SystemPolicyManaged;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WebContentFilter;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.iosconfigurationprofile.NetworkUsageRules;
import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PayloadTypes
{

    /**
     * Used in this class only to report a failure to read the exclusion file.
     */
    private static final Logger jamfLog;
    /**
     * Null until the first initialize() call, then filled once and never reassigned; the same
     * mutable HashMap is handed to every caller of payloadClassesMap(), so changes made through it
     * are seen everywhere.
     */
    private static Map<String, Class<?>> payloadClassesMap;
    /**
     * Written as true only after the map is fully built and filtered, so a thread that reads true
     * through this volatile field also sees the finished map contents.
     */
    private static volatile boolean initialized;

    static
    {
        jamfLog = Logger.getLogger(PayloadTypes.class);
        payloadClassesMap = null;
        initialized = false;
    }

    // ----------------------------------------------------
    // Statics 

    public static Map<String, Class<?>> payloadClassesMap() throws ClassNotFoundException
    {
        // The unsynchronized check is a fast path. initialized is volatile, but a thread can still
        // see false and enter initialize(). That is harmless because initialize() checks the
        // flag again under the lock.
        if (!initialized)
        {
            initialize();
        }

        // The shared map itself is returned, not a copy.
        return payloadClassesMap;
    }

    /**
     * Synchronized on the class so that only one thread builds the map; the re-check of
     * initialized makes later callers that lost the race return without rebuilding.
     */
    private static synchronized void initialize()
    {
        if (!initialized)
        {
            if (payloadClassesMap == null)
            {
                // Mappings are added to a fresh map and filtered before initialized is set, so no
                // reader taking the fast path sees a partly built map.
                payloadClassesMap = new HashMap<String, Class<?>>();

                // The top-level profile entry is keyed by the plain word "Configuration" rather
                // than a reverse-DNS identifier like the other entries.
                payloadClassesMap.put("Configuration", Configuration.class);
                payloadClassesMap.put("com.apple.profileRemovalPassword", Security.class);
                payloadClassesMap.put("com.apple.applicationaccess", Restrictions.class);
                payloadClassesMap.put("com.apple.mobiledevice.passwordpolicy", Passcode.class);
                // Three Credentials constants all map to the same class, so a lookup with any of
                // them yields a Credentials payload.
                payloadClassesMap.put(Credentials.PayloadType, Credentials.class);
                payloadClassesMap.put(Credentials.PayloadAlternateType, Credentials.class);
                payloadClassesMap.put(Credentials.PayloadRootType, Credentials.class);
                payloadClassesMap.put("com.apple.webClip.managed", WebClip.class);
                payloadClassesMap.put("com.apple.eas.account", ExchangeActiveSync.class);
                payloadClassesMap.put("com.apple.ews.account", ExchangeWebServices.class);
                payloadClassesMap.put("com.apple.google-oauth", GoogleAccount.class);
                payloadClassesMap.put("com.apple.mail.managed", Email.class);
                payloadClassesMap.put("com.apple.caldav.account", CalDav.class);
                payloadClassesMap.put("com.apple.carddav.account", CardDav.class);
                payloadClassesMap.put("com.apple.subscribedcalendar.account", SubscriptionCalendars.class);
                payloadClassesMap.put("com.apple.ldap.account", LDAP.class);
                payloadClassesMap.put("com.apple.firstactiveethernet.managed", Network.class);
                payloadClassesMap.put("com.apple.wifi.managed", WiFi.class);
                payloadClassesMap.put("com.apple.apn.managed", Advanced.class);
                payloadClassesMap.put("com.apple.cellular", Cellular.class);
                // The same VPN class is also registered under the per-app VPN identifier further
                // down; getInstance tells the two apart by the type string.
                payloadClassesMap.put("com.apple.vpn.managed", VPN.class);
                payloadClassesMap.put("com.apple.mdm", MDM.class);
                payloadClassesMap.put("com.apple.security.scep", SCEP.class);
                payloadClassesMap.put("com.apple.AIM.account", AIMiChat.class);
                payloadClassesMap.put("com.apple.subnet.account", BonjouriChat.class);
                payloadClassesMap.put("com.apple.jabber.account", JabberiChat.class);
                payloadClassesMap.put("com.apple.dock", Dock.class);
                payloadClassesMap.put("com.apple.osxserver.account", OSXServerAccount.class);
                payloadClassesMap.put("com.apple.homescreenlayout", HomeScreenLayout.class);
                payloadClassesMap.put("com.apple.familycontrols.contentfilter", ParentalControlContentFilter.class);
                payloadClassesMap.put("com.apple.familycontrols.timelimits", ParentalControlTimeLimits.class);
                payloadClassesMap.put("com.apple.Dictionary", ParentalControlDictionary.class);
                payloadClassesMap.put("com.apple.ironwood.support", ParentalControlIronwood.class);
                payloadClassesMap.put("com.apple.loginitems.managed", LoginItems.class);
                payloadClassesMap.put("com.apple.loginwindow", LoginWindow.class);
                payloadClassesMap.put(".GlobalPreferences", GlobalPreferences.class);
                payloadClassesMap.put("com.apple.screensaver", ScreenSaver.class);
                payloadClassesMap.put("com.apple.mcxloginscripts", Scripts.class);
                payloadClassesMap.put("com.apple.SetupAssistant.managed", SetupAssistant.class);
                payloadClassesMap.put("com.apple.mcxprinting", Printing.class);
                payloadClassesMap.put("com.apple.homeSync", HomeSync.class);
                payloadClassesMap.put("com.apple.MCX", MCX.class);
                payloadClassesMap.put("com.apple.mcxMenuExtras", MenuExtras.class);
                payloadClassesMap.put("com.apple.NetworkBrowser", AirDrop.class);
                payloadClassesMap.put("com.apple.airprint", AirPrint.class);
                payloadClassesMap.put("com.apple.applicationaccess.new", ApplicationRestrictions.class);
                payloadClassesMap.put("com.apple.dashboard", DashboardWidgetRestrictions.class);
                payloadClassesMap.put("com.apple.desktop", Desktop.class);
                payloadClassesMap.put("com.apple.DiscRecording", DiscRecording.class);
                payloadClassesMap.put("com.apple.finder", FinderSettings.class);
                payloadClassesMap.put("com.apple.gamed", GameCenter.class);
                payloadClassesMap.put("com.apple.ShareKitHelper", SharingServices.class);
                payloadClassesMap.put("com.apple.appstore", AppStore.class);
                payloadClassesMap.put("com.apple.systemuiserver", MediaAccess.class);
                payloadClassesMap.put("com.apple.systempreferences", SystemPreferences.class);
                payloadClassesMap.put("com.apple.DirectoryService.managed", Directory.class);
                payloadClassesMap.put("com.apple.preference.security", PreferenceSecurity.class);
                payloadClassesMap.put("com.apple.MCX.FileVault2", SecurityFileVault2.class);
                payloadClassesMap.put("com.apple.security.firewall", Firewall.class);
                payloadClassesMap.put("com.apple.SubmitDiagInfo", SecurityAndPrivacy.class);
                payloadClassesMap.put("com.apple.SoftwareUpdate", SoftwareUpdate.class);
                payloadClassesMap.put("com.apple.ManagedClient.preferences", Custom.class);
                payloadClassesMap.put("com.apple.systempolicy.control", SystemPolicyControl.class);
                payloadClassesMap.put("com.apple.systempolicy.managed", SystemPolicyManaged.class);
                payloadClassesMap.put("com.apple.ADCertificate.managed", ADCertificate.class);
                payloadClassesMap.put("com.apple.app.lock", AppLock.class);
                payloadClassesMap.put("com.apple.proxy.http.global", GlobalHttpProxy.class);
                payloadClassesMap.put("com.apple.configurationprofile.identification", Identity.class);
                payloadClassesMap.put("com.apple.MCX.TimeMachine", TimeMachine.class);
                payloadClassesMap.put("com.apple.xsan", Xsan.class);
                payloadClassesMap.put("com.apple.universalaccess", UniversalAccess.class);
                payloadClassesMap.put("com.apple.sso", SingleSignOn.class);
                payloadClassesMap.put("com.apple.airplay", AirPlay.class);
                payloadClassesMap.put("com.apple.vpn.managed.applayer", VPN.class);
                payloadClassesMap.put("com.apple.vpn.managed.appmapping", AppToPerAppVPNMapping.class);
                payloadClassesMap.put("com.apple.security.FDERecoveryRedirect", FileVaultRecoveryKeyRedirection.class);
                payloadClassesMap.put("com.apple.font", Font.class);
                payloadClassesMap.put("com.apple.webcontent-filter", WebContentFilter.class);
                payloadClassesMap.put("com.apple.domains", ManagedDomains.class);
                payloadClassesMap.put("com.apple.notificationsettings", Notifications.class);
                payloadClassesMap.put("com.apple.education", Education.class);
                payloadClassesMap.put("com.apple.SystemConfiguration", Proxies.class);
                // This key is the fully qualified name of the JAMFProfileMetadata class itself,
                // not an Apple payload identifier.
                payloadClassesMap.put("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata", JAMFProfileMetadata.class);
				payloadClassesMap.put("com.apple.coremediaio.support", CoreMediaIO.class);
				payloadClassesMap.put("com.apple.preferences.users", UserPreferences.class);
				payloadClassesMap.put("com.apple.shareddeviceconfiguration", LockScreenMessage.class);
				payloadClassesMap.put("com.apple.networkusagerules", NetworkUsageRules.class);
				
                // Exclusions are applied after every built-in put, so the file can remove any
                // entry; an excluded type then makes getInstance return null as if it were
                // unknown.
                List<String> exclusion = getExclusionList();

                if (exclusion != null)
                {
                    for (String excludedPayloadType : exclusion)
                    {
                        // Removing a key that is not present does nothing, so unknown or repeated
                        // entries in the exclusion file are harmless.
                        payloadClassesMap.remove(excludedPayloadType);
                    }
                }
            }

            // Set even when the exclusion file could not be read, so the file is read at most once
            // and a later fix to it is not picked up while this class stays loaded.
            initialized = true;
        }
    }

    /**
     * Returns a new payload for a known type, or null when the type is unmapped or excluded. Each
     * mapped class needs an accessible no-argument constructor, or the reflective exceptions
     * declared here propagate. Each mapped class must also be a Payload, or the cast throws
     * ClassCastException. Every call creates a separate object.
     */
    public static Payload getInstance(String payloadType, DeviceType deviceType) throws InstantiationException,
            IllegalAccessException,
            ClassNotFoundException
    {
        // Goes through payloadClassesMap() rather than the field so that the map is built on the
        // first call.
        Class<?> myClass = payloadClassesMap().get(payloadType);

        if (myClass != null)
        {
            // Class.newInstance runs the no-argument constructor; any exception that constructor
            // throws reaches the caller unwrapped.
            Payload payload = (Payload) myClass.newInstance();
            // Per-app VPN payloads share the VPN class, so flag them as per-app here.
            if("com.apple.vpn.managed.applayer".equals(payloadType)) {
                ((VPN)payload).setUseForPerAppVPN(true);
            }
            // The device type is set on every created payload, including the per-app VPN case.
            payload.setDeviceType(deviceType);
            return payload;
        }

        return null;
    }

    /**
     * Calls, with "", each public setter that takes one String and is declared directly on the
     * object's runtime class. getMethods lists inherited public methods too, but the
     * declaring-class test skips any setter defined only in a superclass. A setter that throws is
     * ignored and the loop moves on to the next method.
     */
    public static void initializeStrings(Object object)
    {
        // getMethods returns methods in no guaranteed order, so setters must not depend on being
        // called in a particular sequence.
        Method[] methods = object.getClass().getMethods();

        for (Method method : methods)
        {
            try
            {
                // The name is lowercased before the prefix test. So "SetName" matches, but so does
                // any one-String method beginning with "set", such as "settle"; getter-like or
                // overloaded methods with other parameter lists are skipped.
                if ((method.getParameterTypes().length == 1) && method.getParameterTypes()[0].equals(String.class)
                        && (method.getName().toLowerCase().startsWith("set"))
                        && method.getDeclaringClass().equals(object.getClass()))
                {
                    // The same empty string is passed to every matching setter.
                    method.invoke(object, "");
                }
            } catch (Exception e)
            {

            }
        }
    }

    /**
     * Returns the payload type strings to drop from the map. A read failure is logged and yields
     * an empty list, so every built-in type stays available.
     */
    private static List<String> getExclusionList()
    {
        List<String> exclusionList = new ArrayList<String>();

        try
        {
            // ServerUtils resolves the path relative to the web application; any failure here or
            // in opening the file lands in the catch below.
            String pathToFile = ServerUtils.getPathOfFile("WEB-INF/xml/ConfigurationProfileExclusions.xml");
            BufferedReader in = new BufferedReader(new FileReader(pathToFile));
            String line;
            StringBuilder contents = new StringBuilder();

            // Lines are joined with no separator, so an identifier broken across two lines comes
            // out as one run-together string.
            while ((line = in.readLine()) != null)
                contents.append(line);

            in.close();

            // The text is split on the opening tag only. For
            // "<list><exclusion>com.apple.font</exclusion><exclusion>com.apple.dock</exclusion></list>"
            // this gives "<list>", "com.apple.font</exclusion>" and
            // "com.apple.dock</exclusion></list>".
            String[] exclusions = contents.toString().split("<exclusion>");

            for (String exclusion : exclusions)
            {
                // In the example above, the leading "<list>" piece has no closing tag, so end is
                // -1 and nothing is added for it.
                int end = exclusion.indexOf("</exclusion>");

                // Requiring end > 0 also skips an empty "<exclusion></exclusion>" pair, where end
                // is 0. Text between the tags is kept exactly, so surrounding whitespace stays and
                // such an entry then matches no key.
                if (end > 0)
                {
                    // For "com.apple.font</exclusion>" this adds "com.apple.font", which
                    // initialize then removes from the map.
                    exclusionList.add(exclusion.substring(0, end));
                }
            }
        } catch (Exception e)
        {
            // Only a fixed message is logged; the exception itself is not passed to the logger.
            jamfLog.error("Error Reading ConfigurationProfileExclusions.xml");
        }

        // Never null, though it may be empty.
        return exclusionList;
    }

}
