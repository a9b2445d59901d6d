/*
 * Holds two static lookup tables that are filled once when the class loads. relationshipMap maps a
 * profile level to groups of payload types that must appear together, and fixRelationships uses it
 * to add or strip payloads in a Configuration. configurationMapping maps a macOS settings type to
 * the payload types it expands to. addOSXPayloadsNotCommon uses it to add those payloads, and
 * removeOSXPayloadsNotCommon uses it to delete them unless another mapped type present in the
 * metadata shares them.
 */
package com.pelreren.jss.objects.osxconfigurationprofile.relationshipmanagement;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelationshipHelper
{

    private static final Logger jamfLog = Logger.getLogger(RelationshipHelper.class);
    /**
     * Keyed by lowercase level; only init fills it.
     */
    private static Map<String, List<RelationshipMap>> relationshipMap;
    /**
     * Keyed by settings type; each key also appears in its own list.
     */
    private static Map<String, List<String>> configurationMapping;

    static
    {
        init();
    }

    private static void init()
    {
        relationshipMap = new HashMap<String, List<RelationshipMap>>();
        configurationMapping = new HashMap<String, List<String>>();
        // The user list stays empty, so lookups for "user" find a non-null empty list and change
        // nothing.
        initUserLevel();
        initComputerLevel();
        initOSXMapping();
    }

    private static void initUserLevel()
    {
        List<RelationshipMap> userLevelRelations = new LinkedList<RelationshipMap>();
        relationshipMap.put("user".toLowerCase(), userLevelRelations);
    }

    private static void initComputerLevel()
    {
        List<RelationshipMap> computerLevelRelations = new LinkedList<RelationshipMap>();
        // All three entries are marked to contain, so a computer-level configuration holding any
        // one of them gets the other two added.
        RelationshipMap securityAndPrivacy =
                new RelationshipMap(new ProfileRelationship("com.apple.SubmitDiagInfo", true),
                        new ProfileRelationship("com.apple.MCX.FileVault2", true),
                        new ProfileRelationship("com.apple.systempolicy.control", true));
        computerLevelRelations.add(securityAndPrivacy);

        relationshipMap.put("computer".toLowerCase(), computerLevelRelations);
    }

    public static void fixRelationships(Configuration config, String level, DeviceType t)
    {
        List<Payload> payloads = config.getPayloadContent();
        // The level is lowercased, so "Computer" also matches; an unknown level finds no list and
        // the method does nothing.
        List<RelationshipMap> rMaps = relationshipMap.get(level.toLowerCase());
        if (rMaps != null)
        {
            Set<String> payloadTypesToAdd = new HashSet<String>();
            Set<String> payloadTypesToRemove = new HashSet<String>();
            // The collecting loop finishes before anything is added to payloads, so the list is
            // not changed while it is being iterated.
            for (Payload p : payloads)
            {
                for (RelationshipMap rMap : rMaps)
                {
                    if (rMap.containsPayloadType(p.getPayloadType()))
                    {
                        for (ProfileRelationship r : rMap)
                        {
                            if (r.shouldContain())
                            {
                                payloadTypesToAdd.add(r.getPayloadType());
                            }
                            else
                            {
                                payloadTypesToRemove.add(r.getPayloadType());
                            }
                        }
                    }
                }
            }

            // A type requested both ways is added, not removed.
            payloadTypesToRemove.removeAll(payloadTypesToAdd);
            for (String type : payloadTypesToAdd)
            {
                try
                {
                    // Adds only when no payload of that type exists. For example, a computer
                    // config holding only FileVault2 gains SubmitDiagInfo and
                    // systempolicy.control, while FileVault2 itself is skipped.
                    if (config.getPayloadContentForType(type).isEmpty())
                    {
                        payloads.add(PayloadTypes.getInstance(type, t));
                        jamfLog.debug("fixRelationships: Add payload type: " + type);
                    }
                }
                catch (InstantiationException e)
                {
                    jamfLog.error("InstantiationException adding payload: ", e);
                }
                catch (IllegalAccessException e)
                {
                    jamfLog.error("IllegalAccessException adding payload: ", e);
                }
                catch (ClassNotFoundException e)
                {
                    jamfLog.error("ClassNotFoundException adding payload: ", e);
                }
            }

            for (String type : payloadTypesToRemove)
            {
                config.removeAllPayloads(type);
                jamfLog.debug("fixRelationships: Remove payload type: " + type);
            }
        }
    }

    public static void addLevelBasedPayloads(List<String> payloads, String payloadType, DeviceType deviceType)
    {
        // Every device type other than COMPUTER, null included, is treated as user level.
        String type = DeviceType.COMPUTER.equals(deviceType) ? "computer" : "user";
        List<RelationshipMap> rMaps = relationshipMap.get(type);
        if (rMaps != null)
        {
            for (RelationshipMap rMap : rMaps)
            {
                if (rMap.containsPayloadType(payloadType))
                {
                    for (ProfileRelationship r : rMap)
                    {
                        if (r.shouldContain())
                        {
                            // Appends without checking for duplicates; the group's own matching
                            // type is appended again too.
                            payloads.add(r.getPayloadType());
                        }
                    }
                }
            }
        }
    }

    /**
     * The lists overlap: loginwindow appears under the finder, login items, login window and
     * security keys, and screensaver, finder and applicationaccess each appear under two keys.
     */
    private static void initOSXMapping()
    {
        List<String> finderMapping = new ArrayList<String>();
        finderMapping.add("com.apple.finder");
        finderMapping.add("com.apple.loginwindow");
        configurationMapping.put("com.apple.finder", finderMapping);
        
        List<String> loginItemsMapping = new ArrayList<String>();
        loginItemsMapping.add("com.apple.loginitems.managed");
        loginItemsMapping.add("com.apple.loginwindow");
        configurationMapping.put("com.apple.loginitems.managed", loginItemsMapping);
        
        List<String> loginWindowMapping = new ArrayList<String>();
        loginWindowMapping.add("com.apple.loginwindow");
        loginWindowMapping.add(".GlobalPreferences");
        loginWindowMapping.add("com.apple.mcxloginscripts");
        loginWindowMapping.add("com.apple.screensaver");
        loginWindowMapping.add("com.apple.SetupAssistant.managed");
        configurationMapping.put("com.apple.loginwindow", loginWindowMapping);
        
        List<String> restrictionsMapping = new ArrayList<String>();
        restrictionsMapping.add("com.apple.applicationaccess.new");
        restrictionsMapping.add("com.apple.NetworkBrowser");
        restrictionsMapping.add("com.apple.dashboard");
        restrictionsMapping.add("com.apple.desktop");
        restrictionsMapping.add("com.apple.DiscRecording");
        restrictionsMapping.add("com.apple.finder");
        restrictionsMapping.add("com.apple.gamed");
        restrictionsMapping.add("com.apple.ShareKitHelper");
        restrictionsMapping.add("com.apple.appstore");
        restrictionsMapping.add("com.apple.systemuiserver");
        restrictionsMapping.add("com.apple.systempreferences");
        restrictionsMapping.add("com.apple.MCX");
        restrictionsMapping.add("com.apple.coremediaio.support");
        restrictionsMapping.add("com.apple.preferences.users");
        restrictionsMapping.add("com.apple.applicationaccess");
        configurationMapping.put("com.apple.applicationaccess.new", restrictionsMapping);
        
        List<String> securityAndPrivacyMapping = new ArrayList<String>();
        securityAndPrivacyMapping.add("com.apple.systempolicy.managed");
        securityAndPrivacyMapping.add("com.apple.SubmitDiagInfo");
        securityAndPrivacyMapping.add("com.apple.preference.security");
        securityAndPrivacyMapping.add("com.apple.screensaver");
        securityAndPrivacyMapping.add("com.apple.loginwindow");
        securityAndPrivacyMapping.add("com.apple.applicationaccess");
        securityAndPrivacyMapping.add("com.apple.security.firewall");
        configurationMapping.put("com.apple.SubmitDiagInfo", securityAndPrivacyMapping);
        
        List<String> parentalControlsMapping = new ArrayList<String>();
        parentalControlsMapping.add("com.apple.Dictionary");
        parentalControlsMapping.add("com.apple.familycontrols.contentfilter");
        parentalControlsMapping.add("com.apple.ironwood.support");
        parentalControlsMapping.add("com.apple.familycontrols.timelimits");
        configurationMapping.put("com.apple.Dictionary", parentalControlsMapping);
    }

    public static boolean isMultiplePayloads(String payloadType)
    {
        // True only for the six keys filled in initOSXMapping.
        return configurationMapping.containsKey(payloadType);
    }

    /**
     * payloadType must be a configurationMapping key, since its list is read without a null check.
     */
    public static void removeOSXPayloadsNotCommon(Configuration c, String payloadType)
    {
        Set<String> keepPayloads = new HashSet<String>();
        for (String key : configurationMapping.keySet())
        {
            // Only other keys whose metadata is present in c can protect shared payloads.
            if (!key.equals(payloadType) && c.metadataContains(key))
            {
                List<String> configMapping = configurationMapping.get(key);
                for (String setting : configurationMapping.get(payloadType))
                {
                    if (configMapping.contains(setting))
                    {
                        keepPayloads.add(setting);
                    }
                }
            }
        }
        for (String payload : configurationMapping.get(payloadType))
        {
            // For example, removing "com.apple.finder" while the login items key is in the
            // metadata keeps loginwindow and removes only finder; with no other key present, both
            // are removed.
            if (!keepPayloads.contains(payload))
            {
                c.removeAllPayloads(payload);
            }
        }
    }

    public static void addOSXPayloadsNotCommon(Configuration c, String payloadType, DeviceType deviceType)
    {
        // Copied so that the level-based additions do not grow the shared static list.
        List<String> payloads = new ArrayList<String>(configurationMapping.get(payloadType));
        addLevelBasedPayloads(payloads, payloadType, deviceType);
        for (String payload : payloads)
        {
            // Existing payloads are skipped. For SubmitDiagInfo on a computer, this also stops the
            // type that addLevelBasedPayloads appended a second time from being added twice.
            if (!c.payloadContains(payload))
            {
                try
                {
                    c.addPayload(PayloadTypes.getInstance(payload, deviceType));
                }
                catch (Exception e)
                {
                    jamfLog.error("Payload getInstance failure: " + deviceType);
                }
            }
        }
    }
}
