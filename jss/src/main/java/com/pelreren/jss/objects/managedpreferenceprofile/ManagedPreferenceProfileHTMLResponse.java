/*
 * Handles the list page, edit form, custom actions and AJAX calls for managed preference profiles,
 * on top of the generic deployable-object page handling it extends. castObject stores a typed
 * reference in profile, and every other method reads and changes that shared object. An object
 * view sorts the known manifest domains into used and unused lists, adds freeform domains, and
 * publishes an error count for each known domain. On save, readObjectChangesFromRequest runs each
 * top-level setting through the recursive parseSetting, which reads index-suffixed request
 * parameters and records error counts on each setting for the next view to sum. Custom actions add
 * or remove payloads and then rebuild the view, and AJAX calls edit one setting's value list and
 * return it as XML.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Typed page handler whose constructor sets the page URIs and includes and gives the base class a
 * blank profile to work on.
 */
public class ManagedPreferenceProfileHTMLResponse extends DeployableObjectHTMLResponse<ManagedPreferenceProfile>
{
    /**
     * Logger used only for debug traces of site assignment, setting parsing and payload targets.
     */
    private final static Logger jamfLog = Logger.getLogger(ManagedPreferenceProfileHTMLResponse.class);
    
    /**
     * ajaxAction value that appends a value to a setting's value list or replaces one in it.
     */
    public final static String AJAX_EDIT_ARRAY_CHOICE = "AJAX_EDIT_ARRAY_CHOICE";
    /**
     * ajaxAction value that removes one value, chosen by position, from a setting's value list.
     */
    public final static String AJAX_DELETE_ARRAY_CHOICE = "AJAX_DELETE_ARRAY_CHOICE";
    
    // Not actual values to fill in, but tab names used to store the locations of errors
    public final static String TAB_PROFILE = "Options";
    public final static String SIDE_TAB_GENERAL = "General";
    
    public final static String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public final static String FIELD_ENABLED = "FIELD_ENABLED";
    public final static String FIELD_SITE = "FIELD_SITE";
    public final static String FIELD_DISPLAY_DESCRIPTION = "FIELD_DISPLAY_DESCRIPTION";
    public final static String FIELD_APPLY_TO_MANUAL = "FIELD_APPLY_TO_MANUAL";
    public final static String FIELD_APPLY_TO = "FIELD_APPLY_TO";
    public final static String FIELD_DOMAIN = "FIELD_DOMAIN";
    public final static String FIELD_KEY = "FIELD_KEY";
    public final static String FIELD_TYPE = "FIELD_TYPE";
    
    public final static String FIELD_UPLOAD_MANIFEST = "Manifest";
    
    public final static String TAB_SCOPE = "Scope";
    public final static String FIELD_COMPUTER_TARGETS = "FIELD_COMPUTER_TARGETS";
    public final static String FIELD_ADD_USER_LIMITATION = "FIELD_ADD_USER_LIMITATION";
    public final static String FIELD_ADD_USER_EXCLUSION = "FIELD_ADD_USER_EXCLUSION";
    public final static String FIELD_SEARCH_USER_GROUP_LIMITATION = "FIELD_SEARCH_USER_GROUP_LIMITATION";
    public final static String FIELD_SEARCH_USER_GROUP_EXCLUSION = "FIELD_SEARCH_USER_GROUP_EXCLUSION";
    
    /**
     * Typed alias of targetObject, assigned by castObject; the other methods use it once it is
     * set.
     */
    ManagedPreferenceProfile profile;
    /**
     * Count of General side-tab errors, raised when the display name is empty and published to the
     * view as errorsGeneral.
     */
    int errorsGeneral = 0;
    
    public ManagedPreferenceProfileHTMLResponse()
    {
        this.respondToURI = "managedPreferenceProfiles.html";
        this.redirectParentURI = "managedPreferenceProfiles.html";
        this.includePageListObjects = "managedPreferenceProfiles.jsp";
        this.includePageCRUDForObject = "managedPreferenceProfile.jsp";
        // Blank target object that the base class works on until a real profile is in place.
        this.targetObject = new ManagedPreferenceProfile();
        this.parentTabURI = "computers.html";
        this.uploadURL = getDefaultUploadURL();
    }

    @Override
    protected void castObject()
    {
        // Throws ClassCastException if the base class holds anything other than a
        // ManagedPreferenceProfile.
        profile = (ManagedPreferenceProfile)targetObject;
    }
  
    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        
        // The list shows one Name column, with each profile from the helper as one row.
        for (ManagedPreferenceProfile profile: ManagedPreferenceProfileHelper.getProfiles())
        {
            // Only the "Enabled" property needs to be set on the display field.
            profile.setDisplayFieldEnabled(profile.isEnabled());
            listObjects.add(profile);
        }
        // Tells the base class to render the standard list include.
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        // Indexes are refreshed before rendering, because parseSetting and the AJAX handler find
        // settings and their request parameters by these indexes, so the form must carry the same
        // numbers.
        profile.setIndexes();
        
        request.setAttribute("booleanOptions", getBooleanOptions());
        request.setAttribute("keyTypeOptions", getKeyTypeOptions());
        
        // Set of domain strings used by the profile's settings, including "" for manual settings.
        Set<String> usedDomains = profile.getDomains();
        
        List<ManagedPreferenceDomain> allDomains = ManagedPreferenceProfileHelper.getAllMCXManifests();
        List<ManagedPreferenceDomain> usedManagedPreferenceDomains = new ArrayList<>();
        List<ManagedPreferenceDomain> unusedmanagedPreferenceDomains = new ArrayList<>();
        
        // Used to determine if there are any external domains to include (ie. freeform domains that
        // the admin may have included in a profile but that have no known manifest).
        Set<String> knownDomains = new HashSet<>();
        // Each manifest lands in exactly one list. For example, with profile domains {"a",
        // "custom"} and manifests "a" and "b", used is [a], unused is [b], and "custom" is added
        // by the next loop.
        for (ManagedPreferenceDomain domain: allDomains) {
            knownDomains.add(domain.getDomain());
            if (usedDomains.contains(domain.getDomain())) {
                usedManagedPreferenceDomains.add(domain);
            } else {
                unusedmanagedPreferenceDomains.add(domain);
            }
        }
        
        // Add any freeform domains that are not known to the used domains.
        for (String domain: profile.getDomains()) {
            // The empty domain is skipped because those settings are shown as manual settings. An
            // unknown domain gets a placeholder entry that uses the domain string as title, domain
            // and name, plus a generic image.
            if (knownDomains.contains(domain) == false && domain.equals("") == false) {
                ManagedPreferenceDomain d = new ManagedPreferenceDomain();
                d.setTitle(domain);
                d.setDomain(domain);
                d.setName(domain);
                d.setImage("com.apple.ManagedClient.preferences.png");
                usedManagedPreferenceDomains.add(d);
            }
        }
        
        // sort both these lists by name
        request.setAttribute("usedManagedPreferenceDomains", ManagedPreferenceProfileHelper.sortManagedPreferenceDomainsByName(usedManagedPreferenceDomains));
        // The attribute names must match the ones the JSP reads, including the lowercase "managed"
        // in this one.
        request.setAttribute("unusedmanagedPreferenceDomains", ManagedPreferenceProfileHelper.sortManagedPreferenceDomainsByName(unusedmanagedPreferenceDomains));
        
        // Settings without a domain are the Manual Settings
        request.setAttribute("manualSettings", profile.getSettings(""));
        
        request.setAttribute("errorsGeneral", errorsGeneral);
        
        //  Indicate the number of errors in each known domain
        for (ManagedPreferenceDomain domain: ManagedPreferenceProfileHelper.getAllMCXManifests()) {
            // The attribute is keyed by the domain string itself. Freeform domains get no count,
            // because only manifest domains are iterated here.
            request.setAttribute(domain.getDomain(), getErrorsForDomain(domain));
        }
        
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Sums the recursive error counts of the top-level settings that belong to the given domain.
     */
    private int getErrorsForDomain(ManagedPreferenceDomain domain) {
        int errors = 0;
        List<ManagedPreferenceSetting> settings = profile.getSettings(domain.getDomain());
        for (ManagedPreferenceSetting setting: settings) {
            errors += getErrorsForSetting(setting);
        }
        return errors;
    }

    /**
     * Counts a setting's own errors plus those of all its descendants, and null subkeys marks a
     * leaf. For example, a dictionary with 1 error whose two subkeys hold 1 and 0 errors gives 2.
     */
    private int getErrorsForSetting(ManagedPreferenceSetting setting) {
        int errors = 0;
        errors += setting.getErrorCount();
        if (setting.getSubkeys() != null) {
            for (ManagedPreferenceSetting subkey: setting.getSubkeys()) {
                errors += getErrorsForSetting(subkey);
            }
        }
        return errors;
    }
    
    /**
     * Returns false if any field is invalid, but it still parses every setting so that all errors
     * are recorded for the redisplayed form.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;
        profile.setName(request.getParameter(FIELD_DISPLAY_NAME));
        if (profile.getName().equals("")) {
            ok = false;
            errorsGeneral++;
            // The error is filed under the Options tab, General side tab, with an empty message.
            addErrorToRequest(FIELD_DISPLAY_NAME,"",TAB_PROFILE,SIDE_TAB_GENERAL,null,null);
        }
        
        // Set site when in site-aware mode if a FullAccess account configuring site
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS)
        {
            // The site is changed only for full-access users in site-aware mode, and any other
            // user leaves the profile's site as it is.
            jamfLog.debug("Setting SiteID to :" + request.getParameter(FIELD_SITE));
            profile.setSiteForEdit(request.getParameter(FIELD_SITE));
            jamfLog.debug("SiteID:" + profile.getSite().getID());
        }

        // Checkbox semantics: the parameter is present when checked, so its absence means
        // disabled.
        profile.setEnabled(request.getParameter(FIELD_ENABLED) != null);
        
        //  Loop through all the settings and read them in
        
        for (ManagedPreferenceSetting setting: profile.getSettings()) {
            // ok is not used to stop the loop, so later settings are still parsed and validated
            // after a failure.
            if (parseSetting(setting) == false) {
                ok = false;
            }
        }
        
        return ok;
    }
    
    
    /**
     * Resets this setting's error count, then reads parameters named base plus "_" plus index.
     * Arrays and dictionaries recurse into their subkeys, and leaf settings read their value and
     * optional custom fields and are then validated.
     */
    private boolean parseSetting(ManagedPreferenceSetting setting) {
        boolean ok = true;
        jamfLog.debug("Parsing " + setting.getKey());
        
        //  We start off with no errors and then add them as they get
        // detected.
        setting.clearErrorCount();

        // For index 3 the name is "FIELD_APPLY_TO_3", and manual-settings rows use
        // "FIELD_APPLY_TO_MANUAL_3" instead, as the fallback below shows.
        setting.setApplySettingTo(request.getParameter(FIELD_APPLY_TO + "_" + (setting.getIndex())));
        // This field won't exist on any of the domains other than Manual Settings.  Make sure we set it
        // to something.
        if (setting.getApplySettingTo() == null) {
            setting.setApplySettingTo(request.getParameter(FIELD_APPLY_TO_MANUAL + "_" + (setting.getIndex())));
        }
        
        // Don't try to pull a value for arrays or dictionaries.  These don't have a "value" attribute.
        if (setting.getKeyType().equals("array") || setting.getKeyType().equals("dictionary")) {
            // These are the only ones where we need to recurse.  The basic fields have no nesting within.
            if (setting.getSubkeys() != null) {
                for (ManagedPreferenceSetting subkey: setting.getSubkeys()) {
                    if (parseSetting(subkey) == false) {
                        ok = false;
                    }
                }
            }
        } else {
            // The value parameter is named after the key as it stands before the custom key field
            // below may rename it, for example "Foo_3".
            setting.setValue(request.getParameter(setting.getKey() + "_" + setting.getIndex()));
        
            //  Custom Settings fields
            if (request.getParameter(FIELD_DOMAIN + "_" + (setting.getIndex())) != null) {
                setting.setDomain(request.getParameter(FIELD_DOMAIN + "_" + (setting.getIndex())));
                if (setting.getDomain().equals("")) {
                    setting.incrementErrorCount();
                    ok = false;
                    // An empty custom domain is reported under the manual_settings side tab.
                    addErrorToRequest(FIELD_DOMAIN + "_" + (setting.getIndex()),"",TAB_PROFILE,"manual_settings",null,null);
                }
            }
            if (request.getParameter(FIELD_KEY + "_" + (setting.getIndex())) != null) {
                setting.setKey(request.getParameter(FIELD_KEY + "_" + (setting.getIndex())));
                if (setting.getKey().equals("")) {
                    setting.incrementErrorCount();
                    ok = false;
                    // The error goes to the side tab named after the setting's domain, or to
                    // manual_settings when the domain is empty.
                    addErrorToRequest(FIELD_KEY + "_" + (setting.getIndex()),"",TAB_PROFILE,(setting.getDomain().equals("") ? "manual_settings" : setting.getDomain()),null,null);
                }
            }
            String newType = request.getParameter(FIELD_TYPE + "_" + (setting.getIndex()));
            if (newType != null && !newType.equals(setting.getKeyType())) {
                // A type change overrides the value read above: boolean becomes "true", integer
                // and real become "0", and other types keep the submitted text.
                setting.setKeyType(newType);
                // Give booleans and numbers a default value for the new type.
                if (setting.getKeyType().equals("boolean")) {
                    setting.setValue("true");
                } else if (setting.getKeyType().equals("integer") || setting.getKeyType().equals("real")) {
                    setting.setValue("0");
                }
            }

            //  Now that all of the fields have been read in (hopefully), we can validate them using the
            // validate() method on the Setting
            if (setting.validate() == false) {
                // For example, "Invalid value for integer (Min: 1) (Max: 10)", where an empty
                // range string leaves out its part.
                String error = "Invalid value for " + setting.getKeyType();
                if (! setting.getRangeMin().equals("")) {
                    error += " (Min: " + setting.getRangeMin() + ")";
                }
                if (! setting.getRangeMax().equals("")) {
                    error += " (Max: " + setting.getRangeMax() + ")";
                }
                // The error is keyed to the same parameter name as the value input, so it shows
                // next to that field.
                addErrorToRequest(setting.getKey() + "_" + (setting.getIndex()), error,TAB_PROFILE,(setting.getDomain().equals("") ? "manual_settings" : setting.getDomain()),null,null);
                ok = false;
                setting.incrementErrorCount();
            }
        }
        
        return ok;
    }
    
    @Override
    protected int respondToCustomAction()
    {
        // "manual_domain" adds a blank setting with no domain, "manual_setting" adds a blank
        // setting in the target domain, and any other key copies the manifest's definition, doing
        // nothing if the domain or key is unknown.
        if (userAction.equals("AddPayload")) {
            String targetDomain = request.getParameter("domain");
            String targetKey = request.getParameter("key");
            
            jamfLog.debug("Target Domain: " + targetDomain);
            jamfLog.debug("Target Key: " + targetKey);
            
            if (targetDomain.equals("manual_domain")) {
                ManagedPreferenceSetting setting = new ManagedPreferenceSetting();
                setting.grantAllLevels();
                profile.getSettings().add(setting);
            } else if (targetKey.equals("manual_setting")) {
                ManagedPreferenceSetting setting = new ManagedPreferenceSetting();
                setting.setDomain(targetDomain);
                setting.grantAllLevels();
                profile.getSettings().add(setting);
            } else {
                ManagedPreferenceDomain domain = ManagedPreferenceProfileHelper.getMCXManifestByDomain(targetDomain);
                if (domain != null) {
                    ManagedPreferenceSetting setting = domain.getSetting(targetKey);
                    if (setting != null) {
                        // If the setting is an array and one already exists for the same domain and key,
                        // just add the subkeys to the existing setting.  Otherwise add the entry
                        // into the settings.
                        ManagedPreferenceSetting domainAndKeySetting = profile.getSettingForDomainAndKey(targetDomain, targetKey);
                        // Subkeys are merged only when the manifest setting is an array and an
                        // array or dictionary already exists for that domain and key; any other
                        // case appends a new setting, so a key can appear twice.
                        if (setting.getKeyType().equals("array") && domainAndKeySetting != null && (domainAndKeySetting.getKeyType().equals("array") || domainAndKeySetting.getKeyType().equals("dictionary"))) {
                            domainAndKeySetting.addSubkeys(setting.getSubkeys());
                        } else {
                            profile.getSettings().add(setting);
                        }
                    }
                }
            }
        } else if (userAction.equals("RemovePayload")) {
            try {
                // payloadIndex is required, and if it is missing or not a number the outer catch
                // leaves the profile unchanged.
                int payloadIndex = Integer.parseInt(request.getParameter("payloadIndex"));
                //  We allow there to be no child hash sent to this method, which just means remove the entire payload
                // instead.
                int childHash = -1;
                // A missing or non-numeric childHash stays -1, which means the whole payload is
                // removed.
                try { childHash = Integer.parseInt(request.getParameter("childHash")); } catch (NumberFormatException nfe) {} 

                ManagedPreferenceSetting setting = profile.getSetting(payloadIndex);
                if (setting != null) {
                    if (childHash != -1) {
                        boolean removed = false;
                        for (int i = 0; i < setting.getSubkeys().size(); i++) {
                            ManagedPreferenceSetting subkey = setting.getSubkeys().get(i);
                            // Subkeys are matched by hashCode, so the page must send the hash of
                            // this same subkey, and only the first match is removed.
                            if (subkey.hashCode() == childHash) {
                                setting.getSubkeys().remove(i);
                                removed = true;
                                break;
                            }
                        }
                        //  If we removed the entire list of subkeys, then we need to remove the
                        // entire payload as well, otherwise we will get empty Dictionaries or arrays
                        // that don't serve any purpose.
                        if (removed && setting.getSubkeys().isEmpty()) {
                            profile.getSettings().remove(setting);
                        }
                    } else {
                        profile.getSettings().remove(setting);
                    }
                }
            } catch (Exception e) {}
        }
        // The view is rebuilt so the redisplayed form reflects the added or removed payload.
        prepareObjectView();
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }
    
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // Indexes are reassigned first so that payloadID resolves to the same setting that was
        // rendered.
        profile.setIndexes();
        int payloadID = Integer.parseInt(request.getParameter("payloadID"));
        ManagedPreferenceSetting setting = profile.getSetting(payloadID);
        
        if (ajaxAction.equals(AJAX_EDIT_ARRAY_CHOICE)) {
            int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
            String arrayValue = request.getParameter("arrayValue");
            
            // An index of -1 means we are adding a new value
            if (arrayIndex == -1) {
                // arrayIndex -1 appends a value, and any other index replaces the value at that
                // position.
                setting.getValues().add(arrayValue);
            } else {
                setting.getValues().set(arrayIndex, arrayValue);
            }
        } else if (ajaxAction.equals(AJAX_DELETE_ARRAY_CHOICE)) {
            int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
            // List.remove(int) removes by position, not by value, because arrayIndex is an int.
            setting.getValues().remove(arrayIndex);
        }
        
        // The response carries payloadID and the full value list in order, so the client can
        // redraw the whole list.
        XMLUtils.addElementToDocument(xmldoc, root, "payloadID", payloadID);
        for (String value: setting.getValues()) {
            XMLUtils.addElementToDocument(xmldoc, root, "value", value);
        }

        // The AJAX handler always returns 0.
        return 0;
    }
    
    /**
     * Choices for the key type selector. Array and dictionary are not among them, and
     * parseSetting's type-change defaults apply to boolean, integer and real.
     */
    public static InputField.SelectOptions getKeyTypeOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("string", "String");
        options.addOption("integer", "Integer");
        options.addOption("boolean", "Boolean");
        options.addOption("date", "Date");
        options.addOption("data", "Data");
        options.addOption("real", "Real");
        return options;
    }
    
    /**
     * Option values match the "true" default that parseSetting sets when a key becomes boolean.
     */
    public static InputField.SelectOptions getBooleanOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("true", "True");
        options.addOption("false", "False");
        return options;
    }


    @Override
    public ManagedPreferenceProfile getDeployableObject() {
        // Hands the typed profile to the base class for deployment handling.
        return profile;
    }
}
