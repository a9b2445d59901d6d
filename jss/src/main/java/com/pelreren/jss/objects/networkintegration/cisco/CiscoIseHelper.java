/*
 * Answers network access control requests for device lookups, device actions and user messages.
 * Each request is limited by the account's read privileges and the current site. Searches by MAC
 * address, compliance state or username find mobile devices and computers, build the requested
 * attributes for each, and gather them in a TreeSet ordered by an object key. One page is
 * returned, with a marker for the next. Compliance comes from two saved advanced searches that are
 * loaded lazily into fields and cleared at the end of each performSearch call. Actions queue an
 * MDM command and then push a check-in, and messages store a Self Service notification and push it
 * to a registered iOS Self Service token.
 */
package com.pelreren.jss.objects.networkintegration.cisco;

import com.google.common.collect.Sets;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.advancedsearch.IOSSelfServiceDeviceWrapperForPushNotifications;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.ApplicationPushTokenHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSystemIntegrity;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.EraseDeviceCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.LockCommand;
import com.pelreren.jss.objects.networkintegration.NetworkIntegration;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationDeviceAction;
import com.pelreren.jss.objects.pushnotification.ApplicationPushToken;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.notifications.IOSSelfServiceNotification;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.StringUtils;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CiscoIseHelper
{
    private static final Logger jamfLog = Logger.getLogger(CiscoIseHelper.class);
    
    public static final int API_VERSION = 1;
    
    /**
     * Supplies the compliance saved-search ids, the failure and remediation text, and the computer
     * passcode mode and value.
     */
    private NetworkIntegration networkIntegration = null;
    /**
     * Its read privileges gate every device lookup, and it is passed along when MDM commands are
     * inserted and when user details are looked up.
     */
    private Account account = null;
    /**
     * Site filter. A null site or NO_SITE turns off the site check for MAC lookups. The compliance
     * search instead treats a null site or an id of -1 as all devices.
     */
    private Site currentSite = null;
    /**
     * Cached saved searches. Each is loaded on first use by its init method and reset to null at
     * the end of performSearch, so one search call rates every device against a single loaded
     * result set.
     */
    private AdvancedMobileDeviceSearch mdComplianceSearch = null;
    private AdvancedComputerSearch compComplianceSearch = null;
    
    public CiscoIseHelper(NetworkIntegration networkIntegration, Account account, Site currentSite)
    {
        this.networkIntegration = networkIntegration;
        this.account = account;
        this.currentSite = currentSite;
    }
    
    /**
     * Orders result wrappers by their ObjectIdMarker, so a TreeSet built with it keeps one entry
     * per key. A device reached twice, for example through two of its MAC addresses or a repeated
     * username, appears only once.
     */
    private static class PagingComparator implements Comparator<DeviceResultWrapper>
    {
        @Override
        public int compare(DeviceResultWrapper o1, DeviceResultWrapper o2)
        {
            return o1.getPageMarker().compareTo(o2.getPageMarker());
        }
    }
    
    /**
     * Paging sort key, held both as an oid string of the form type_id and as parsed parts. Type 0
     * marks an unresolved MAC address whose second part is kept as text, and any other type
     * carries a numeric id. The default -1_-1 sorts before every key whose type is zero or more.
     */
    private static class ObjectIdMarker implements Comparable<ObjectIdMarker>
    {
        private String oid;
        private int objectTypeId = -1;
        private int objectId = -1;
        private String macAddress = "";
        
        public ObjectIdMarker()
        {
            this.oid = "-1_-1";
        }
        
        /**
         * A null, empty or "0" oid falls back to -1_-1, so a first request with no paging value
         * reads from the lowest key once getNextPage increments it.
         */
        public ObjectIdMarker(String oid)
        {
            if (oid != null && !oid.equals("0") && !oid.isEmpty()) {
                this.oid = oid;
            }
            else {
                this.oid = "-1_-1";
            }
            parseOid();
        }
        
        public ObjectIdMarker(int objectTypeId, int objectId)
        {
            this.objectTypeId = objectTypeId;
            this.objectId = objectId;
            regenerateOid();
        }
        
        /**
         * Fills the parts only when the split gives exactly two. For example "1_57" gives type 1
         * and id 57, while "0_aa:bb" keeps "aa:bb" as the MAC. A string with more underscores
         * leaves type and id at -1, and a part that is not a number is ignored, so the field keeps
         * its previous value.
         */
        private void parseOid()
        {
            String[] parts = oid.split("_");
            if (parts.length == 2) {
                try {
                    objectTypeId = Integer.parseInt(parts[0]);
                }
                catch (Exception e) {}
                if (objectTypeId == 0) {
                    macAddress = parts[1];
                }
                else {
                    try {
                        objectId = Integer.parseInt(parts[1]);
                    }
                    catch (Exception e) {}
                }
            }
        }
        
        /**
         * Rebuilds the oid after the parts change, so that hashCode and equals, which read only
         * the oid, stay in step with compareTo, which reads the parts.
         */
        private void regenerateOid()
        {
            if (objectTypeId == 0) {
                oid = objectTypeId + "_" + macAddress;
            }
            else {
                oid = objectTypeId + "_" + objectId;
            }
        }

        @Override
        public int hashCode()
        {
            return oid.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ObjectIdMarker other = (ObjectIdMarker) obj;
            if (oid == null) {
                if (other.oid != null)
                    return false;
            }
            else if (!oid.equals(other.oid))
                return false;
            return true;
        }

        /**
         * Compares type first and then either the MAC text or the numeric id. So 1_9 sorts before
         * 1_10, which plain string order would not do, and every type 0 key sorts before any type
         * 1 key.
         */
        @Override
        public int compareTo(ObjectIdMarker o)
        {
            int typePart = Integer.valueOf(objectTypeId).compareTo(Integer.valueOf(o.objectTypeId));
            if (typePart != 0) {
                return typePart;
            }
            int idPart = 0;
            if (objectTypeId == 0) {
                idPart = macAddress.compareTo(o.macAddress);
            }
            else {
                idPart = Integer.valueOf(objectId).compareTo(Integer.valueOf(o.objectId));
            }
            return idPart;
        }
        
        /**
         * Moves the marker to the smallest key above itself, for example 1_57 becomes 1_58, so a
         * tailSet taken from it leaves out the item the marker names.
         */
        public void increment()
        {
            if (objectTypeId == 0) {
                // For MAC keys a NUL character is appended, the smallest text that sorts after the
                // MAC, and an empty MAC becomes "0".
                if (macAddress.isEmpty()) {
                    macAddress = "0";
                }
                else {
                    macAddress = macAddress + "\0";
                }
            }
            else {
                objectId++;
            }
            regenerateOid();
        }
        
        public String getOid()
        {
            return oid;
        }
    }
    
    /**
     * Pairs the attributes sent back to the caller with the marker that orders them. Equality and
     * hash use only the marker, matching PagingComparator.
     */
    private static class DeviceResultWrapper
    {
        /**
         * Stays the -1_-1 marker until setPageMarker replaces it.
         */
        private ObjectIdMarker pageMarker = new ObjectIdMarker();
        private DeviceAttributes deviceAttributes = null;
        
        public DeviceAttributes getDeviceAttribute()
        {
            return deviceAttributes;
        }
        
        public ObjectIdMarker getPageMarker()
        {
            return pageMarker;
        }
        
        public void setPageMarker(ObjectIdMarker pageMarker)
        {
            this.pageMarker = pageMarker;
        }
        
        public void setDeviceAttributes(DeviceAttributes deviceAttributes)
        {
            this.deviceAttributes = deviceAttributes;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pageMarker == null) ? 0 : pageMarker.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DeviceResultWrapper other = (DeviceResultWrapper) obj;
            if (pageMarker == null) {
                if (other.pageMarker != null)
                    return false;
            }
            else if (!pageMarker.equals(other.pageMarker))
                return false;
            return true;
        }
    }
    
    /**
     * Returns up to number items that come after pageMarkerStr in key order. The marker is parsed
     * and incremented so the last item of the previous page is skipped, then tailSet gives the
     * rest as a view. paging is set to the last item's oid only when more items remain, so null
     * paging means the last page. Example with number 2 and keys 1_3, 1_5, 1_8: no marker gives
     * 1_3 and 1_5 with paging "1_5", and then "1_5" starts at 1_6 and gives 1_8 with null paging.
     */
    private SearchResults getNextPage(TreeSet<DeviceResultWrapper> results, int number, String pageMarkerStr)
    {
        SearchResults searchResults = new SearchResults();
        searchResults.results = new LinkedList<DeviceAttributes>();
        ObjectIdMarker pageMarker = new ObjectIdMarker(pageMarkerStr);
        pageMarker.increment();
        DeviceResultWrapper pageMarkerElement = new DeviceResultWrapper();
        pageMarkerElement.setPageMarker(pageMarker);
        SortedSet<DeviceResultWrapper> nextPage = results.tailSet(pageMarkerElement);
        Iterator<DeviceResultWrapper> iter = nextPage.iterator();
        DeviceResultWrapper d = null;
        for (int i = 0; i < number && iter.hasNext(); i++) {
            jamfLog.debug("adding to results list");
            d = iter.next();
            searchResults.results.add(d.getDeviceAttribute());
        }
        if (d != null && searchResults.results.size() < nextPage.size()) {
            searchResults.paging = ""+d.getPageMarker().getOid();
        }
        return searchResults;
    }
    
    /**
     * Loads the mobile device compliance saved search by its configured id, only while the field
     * is null. A failed lookup is logged and leaves the field null, so devices rate as
     * non-compliant and the next call tries again.
     */
    private void initMdComplianceSearch()
    {
        if (mdComplianceSearch == null) {
            try {
                mdComplianceSearch = AdvancedMobileDeviceSearchHelper.getAdvancedMobileDeviceSearchByID(networkIntegration.getMobileDeviceCompliance().getSavedSearchId());
            }
            catch (AdvancedSearchException e) {
                jamfLog.error(e, e);
            }
        }
    }
    
    /**
     * Computer counterpart of initMdComplianceSearch, with the same caching and the same behavior
     * on failure.
     */
    private void initCompComplianceSearch()
    {
        if (compComplianceSearch == null) {
            try {
                compComplianceSearch = AdvancedComputerSearchHelper.getAdvancedComputerSearchByID(networkIntegration.getComputerCompliance().getSavedSearchId());
            }
            catch (AdvancedSearchException e) {
                jamfLog.error(e, e);
            }
        }
    }
    
    /**
     * Rates a mobile device as compliant only when its id is among the object ids of the cached
     * saved search. The configured failure reason and remediation are copied only for a
     * non-compliant result and stay null otherwise.
     */
    private ComplianceType getCompliance(MobileDeviceShell md)
    {
        ComplianceType result = new ComplianceType();
        NetworkIntegration.NetworkIntegrationCompliance complianceSettings = networkIntegration.getMobileDeviceCompliance();
        boolean compliant = false;
        initMdComplianceSearch();
        if (mdComplianceSearch != null && mdComplianceSearch.getObjectIDs().contains(md.getID())) {
            compliant = true;
        }
        result.status = compliant;
        if (!compliant) {
            result.failureReason = complianceSettings.getFailureReason();
            result.remediation = complianceSettings.getRemediation();
        }
        return result;
    }
    
    /**
     * Same rule as the mobile device overload, using the computer saved search and the computer
     * compliance settings.
     */
    private ComplianceType getCompliance(ComputerShell comp)
    {
        ComplianceType result = new ComplianceType();
        NetworkIntegration.NetworkIntegrationCompliance complianceSettings = networkIntegration.getComputerCompliance();
        boolean compliant = false;
        initCompComplianceSearch();
        if (compComplianceSearch != null && compComplianceSearch.getObjectIDs().contains(comp.getID())) {
            compliant = true;
        }
        result.status = compliant;
        if (!compliant) {
            result.failureReason = complianceSettings.getFailureReason();
            result.remediation = complianceSettings.getRemediation();
        }
        return result;
    }
    
    /**
     * Query categories, matched against the request's category text with exact, case-sensitive
     * equals in performSearch.
     */
    protected static enum QueryCriteriaCategory
    {
        macaddress("macaddress"), compliance("compliance"), username("username");
        
        private String category;
        
        private QueryCriteriaCategory(String category)
        {
            this.category = category;
        }
        
        public String getCategory()
        {
            return this.category;
        }
    }
    
    /**
     * Values sent back for one device. A Boolean or String left null means the attribute was not
     * requested or does not apply, while macAddress is set by every builder in this class.
     */
    protected static class DeviceAttributes
    {
        String macAddress = "";
        Boolean registerStatus = null;
        ComplianceType compliance = null;
        Boolean diskEncryptionOn = null;
        Boolean pinLockOn = null;
        Boolean jailBroken = null;
        String manufacturer = null;
        String model = null;
        String imei = null;
        String serialNumber = null;
        String osVersion = null;
        String phoneNumber = null;
    }
    
    /**
     * Compliance state for one device. failureReason and remediation are filled only when status
     * is false.
     */
    protected static class ComplianceType
    {
        boolean status; // compliant
        String failureReason = null;
        String remediation = null;
    }
    
    /**
     * One page of results. paging holds the oid to send back for the next page and stays null on
     * the last page.
     */
    protected static class SearchResults
    {
        String paging = null;
        List<DeviceAttributes> results = null;
    }
    
    /**
     * Runs one query and returns a single page, or null when queryCategory is null or matches no
     * category. Each branch gathers DeviceResultWrapper entries in a TreeSet ordered by
     * PagingComparator. It then calls getNextPage with NetworkIntegration.MAX_QUERY_SIZE and the
     * caller's paging marker. attributes may be null only when allAttributes is true, since the
     * builders call contains on it whenever allAttributes is false.
     */
    protected CiscoIseHelper.SearchResults performSearch(String paging, String queryCategory, List<String> values, Set<String> attributes, boolean allAttributes)
    {
    	SearchResults result = null;
        if (queryCategory == null) {
        	jamfLog.debug("queryCategroy null");
        	return null;
        }
        else if (queryCategory.equals(QueryCriteriaCategory.macaddress.getCategory())) {
        	jamfLog.debug("processing macaddress query");
            // Each listed MAC becomes one entry. A mobile device is tried first, then a computer,
            // and both lookups already apply the read privilege and the site filter.
            TreeSet<DeviceResultWrapper> results = new TreeSet<DeviceResultWrapper>(new PagingComparator());
            for (String value : values) {
                DeviceResultWrapper wrapper = null;
            	MobileDevice md = getMobileDevice(value);
                if (md != null) {
                    wrapper = new DeviceResultWrapper();
                    wrapper.setPageMarker(new ObjectIdMarker(md.getUID()));
                    wrapper.setDeviceAttributes(getDeviceAttributesForDevice(md, attributes, allAttributes));
                }
                else {
                    // check if its a computer
                    Computer comp = getComputer(value);
                    if (comp != null) {
                        wrapper = new DeviceResultWrapper();
                        wrapper.setPageMarker(new ObjectIdMarker(comp.getUID()));
                        wrapper.setDeviceAttributes(getDeviceAttributesForDevice(comp, attributes, allAttributes));
                    }
                }
                // An address that matches neither device kind gets a type 0 key built from the raw
                // value, so it still appears in the results, ordered by its text among the other
                // type 0 keys.
                if (wrapper == null) {
                    jamfLog.debug("unknown device, adding shell response");
                    // add shell response
                    wrapper = new DeviceResultWrapper();
                    wrapper.setPageMarker(new ObjectIdMarker("0_"+value));
                    wrapper.setDeviceAttributes(getAttributesForUnknownDevice(value));
                }
                if (wrapper != null) {
                    results.add(wrapper);
                }
            }
            result = getNextPage(results, NetworkIntegration.MAX_QUERY_SIZE, paging);
        }
        else if (queryCategory.equals(QueryCriteriaCategory.compliance.getCategory())) {
        	jamfLog.debug("processing compliance search");
            // The first value picks the direction. Boolean.parseBoolean yields true only for
            // "true" in any letter case, so "false", "no" or any other text selects non-compliant
            // devices, and an empty list selects compliant ones.
            boolean getInCompliance = true;
            if (!values.isEmpty()) {
                getInCompliance = Boolean.parseBoolean(values.get(0));
            }
            Set<Integer> allComputerIdsInCompliance = new HashSet<Integer>();
            Set<Integer> allMobileDeviceIdsInCompliance = new HashSet<Integer>();
            initMdComplianceSearch();
            initCompComplianceSearch();
            if (compComplianceSearch != null) {
                allComputerIdsInCompliance.addAll(compComplianceSearch.getObjectIDs());
            }
            if (mdComplianceSearch != null) {
                allMobileDeviceIdsInCompliance.addAll(mdComplianceSearch.getObjectIDs());
            }
            Set<Integer> allComputerIdsInSite = new HashSet<Integer>();
            Set<Integer> allMobileDeviceIdsInSite = new HashSet<Integer>();
            // A null site or a site with id -1 takes every computer and mobile device id;
            // otherwise only the ids assigned to the site are used.
            if (currentSite == null ||
                currentSite.getID() == -1)
            {
                allComputerIdsInSite.addAll(ComputerHelper.getAllComputerIds());
                allMobileDeviceIdsInSite.addAll(MobileDeviceHelper.getAllMobileDeviceIds());
            }
            else {
                // 1: computers, 21: mobile devices
                allComputerIdsInSite.addAll(currentSite.getIDsForType(ObjectConstants.TYPE_COMPUTER));
                allMobileDeviceIdsInSite.addAll(currentSite.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE));
            }
            Set<Integer> resultCompIds = new HashSet<Integer>();
            Set<Integer> resultMdIds = new HashSet<Integer>();
            // Guava returns views here, not copies. Example: site computers {1, 2, 3} and
            // compliant computers {2, 5} give {2} for the in-compliance query and {1, 3}
            // otherwise. Id 5 is dropped because it is outside the site.
            if (getInCompliance) {
                resultCompIds = Sets.intersection(allComputerIdsInSite, allComputerIdsInCompliance);
                resultMdIds = Sets.intersection(allMobileDeviceIdsInSite, allMobileDeviceIdsInCompliance);
            }
            else {
                resultCompIds = Sets.difference(allComputerIdsInSite, allComputerIdsInCompliance);
                resultMdIds = Sets.difference(allMobileDeviceIdsInSite, allMobileDeviceIdsInCompliance);
            }
            // Got all results
            TreeSet<DeviceResultWrapper> results = new TreeSet<DeviceResultWrapper>(new PagingComparator());
            for (Integer id : resultCompIds) {
                // Ids come from the site or global lists. Ids that do not resolve are skipped. The
                // account's read privilege is still checked inside getComputer.
                Computer comp = getComputer(id);
                if (comp == null) {
                    continue;
                }
                DeviceResultWrapper wrapper = new DeviceResultWrapper();
                wrapper.setPageMarker(new ObjectIdMarker(comp.getUID()));
                wrapper.setDeviceAttributes(getDeviceAttributesForDevice(comp, attributes, allAttributes));
                results.add(wrapper);
            }
            for (Integer id : resultMdIds) {
                MobileDevice md = getMobileDevice(id);
                if (md == null) {
                    continue;
                }
                DeviceResultWrapper wrapper = new DeviceResultWrapper();
                wrapper.setPageMarker(new ObjectIdMarker(md.getUID()));
                wrapper.setDeviceAttributes(getDeviceAttributesForDevice(md, attributes, allAttributes));
                results.add(wrapper);
            }
            result = getNextPage(results, NetworkIntegration.MAX_QUERY_SIZE, paging);
        }
        else if (queryCategory.equals(QueryCriteriaCategory.username.getCategory())) {
        	jamfLog.debug("processing username search");
            // All devices of all listed users go into one result set. Unknown usernames add
            // nothing, and a device shared by two listed users appears once because the set keys
            // entries by marker.
            TreeSet<DeviceResultWrapper> results = new TreeSet<DeviceResultWrapper>(new PagingComparator());
            for (String value : values) {
                User user = UserHelper.getUserByUsername(value);
                if (user != null) {
                    // Runs with the current site and account before the user's computer and mobile
                    // device lists are read.
                    UserHelper.lookupUserDetails(currentSite, user, account);
                    // Add associated computers
                    if (user.getComputers() != null) {
                        for (Computer comp : user.getComputers()) {
                            DeviceResultWrapper wrapper = new DeviceResultWrapper();
                            wrapper.setPageMarker(new ObjectIdMarker(comp.getUID()));
                            wrapper.setDeviceAttributes(getDeviceAttributesForDevice(comp, attributes, allAttributes));
                            results.add(wrapper);
                        }
                    }
                    // Add associated mobile devices
                    if (user.getMobileDevices() != null) {
                        for (MobileDevice md : user.getMobileDevices()) {
                            DeviceResultWrapper wrapper = new DeviceResultWrapper();
                            wrapper.setPageMarker(new ObjectIdMarker(md.getUID()));
                            wrapper.setDeviceAttributes(getDeviceAttributesForDevice(md, attributes, allAttributes));
                            results.add(wrapper);
                        }
                    }
                }
            }
            result = getNextPage(results, NetworkIntegration.MAX_QUERY_SIZE, paging);
        }
        // Clearing the cached saved searches makes the next performSearch reload them, so
        // compliance reflects the saved search at the time of each call. This runs on every path
        // except the early return for a null category.
        mdComplianceSearch = null;
        compComplianceSearch = null;
        return result;
    }
    
    /**
     * Builds the reply for an address with no matching device. It holds only the MAC, an
     * unregistered status and a non-compliant status with fixed enrollment text, and every other
     * attribute stays null whatever was requested.
     */
    private DeviceAttributes getAttributesForUnknownDevice(String macAddress)
    {
        DeviceAttributes result = new DeviceAttributes();
        result.macAddress = macAddress;
        result.registerStatus = false;
        ComplianceType compliance = new ComplianceType();
        boolean compliant = false;
        if (!compliant) {
            compliance.failureReason = "Device is not enrolled";
            compliance.remediation = "Enroll in the JSS";
        }
        result.compliance = compliance;
        return result;
    }
    
    /**
     * Tries the MAC as a mobile device first, then as a computer, and returns at most one result.
     * An address that matches neither, or that privilege or site hides, gives an empty list. Apple
     * TVs accept only CorporateWipe and personal devices refuse Wipe; both rules can apply, so a
     * personal Apple TV still accepts CorporateWipe. A computer must be both managed and MDM
     * capable, or it is reported as not managed.
     */
    protected List<ActionResult> performActionForMacAddress(NetworkIntegrationDeviceAction action, String macAddress)
    {
        List<ActionResult> results = new LinkedList<ActionResult>();
        // first, is this a mobile device
        MobileDevice md = getMobileDevice(macAddress);
        if (md != null) {
            if (md.isManaged()) {
                boolean isTV = md instanceof AppleTV;
                boolean isPersonal = md.isPersonal();
                boolean allowed = true;
                if (isTV) {
                    // they should only get CorpWipe
                    if (action != NetworkIntegrationDeviceAction.CorporateWipe) {
                        allowed = false;
                    }
                }
                if (isPersonal) {
                    // they should not get Wipe
                    if (action == NetworkIntegrationDeviceAction.Wipe) {
                        allowed = false;
                    }
                }
                if (allowed) {
                    results.add(sendAction(md, md.getID(), MDMCapableType.iPhone, action));
                }
                else {
                    ActionResult res = new ActionResult();
                    res.result = false;
                    res.macAddress = md.getMacAddress();
                    res.failureReason = "Action not allowed for this device type";
                    results.add(res);
                }
            }
            else {
                ActionResult res = new ActionResult();
                res.result = false;
                res.macAddress = md.getMacAddress();
                res.failureReason = "Device is not managed";
                results.add(res);
            }
        }
        else {
            // Next, is it a computer
            Computer comp = getComputer(macAddress);
            if (comp != null) {
                if (comp.isManaged() && comp.isMDMCapable()) {
                    results.add(sendAction(comp, comp.getID(), MDMCapableType.Computer, action));
                }
                else {
                    ActionResult res = new ActionResult();
                    res.result = false;
                    res.macAddress = comp.getMacAddress();
                    res.failureReason = "Device is not managed";
                    results.add(res);
                }
            }
        }
        return results;
    }
    
    /**
     * Applies the same eligibility rules as performActionForMacAddress to each computer and then
     * each mobile device of the user, giving one result per device. An unknown username gives an
     * empty list.
     */
    protected List<ActionResult> performActionForUsername(NetworkIntegrationDeviceAction action, String username)
    {
        List<ActionResult> results = new LinkedList<ActionResult>();
        User user = UserHelper.getUserByUsername(username);
        if (user == null) {
            return results;
        }
        UserHelper.lookupUserDetails(currentSite, user, account);
        // Add associated computers
        if (user.getComputers() != null) {
            for (Computer comp : user.getComputers()) {
                if (comp.isManaged() && comp.isMDMCapable()) {
                    results.add(sendAction(comp, comp.getID(), MDMCapableType.Computer, action));
                }
                else {
                    ActionResult res = new ActionResult();
                    res.result = false;
                    res.macAddress = comp.getMacAddress();
                    res.failureReason = "Device is not managed";
                    results.add(res);
                }
            }
        }
        // Add associated mobile devices
        if (user.getMobileDevices() != null) {
            for (MobileDevice md : user.getMobileDevices()) {
                if (md.isManaged()) {
                    boolean isTV = md instanceof AppleTV;
                    boolean isPersonal = md.isPersonal();
                    boolean allowed = true;
                    if (isTV) {
                        // they should only get CorpWipe
                        if (action != NetworkIntegrationDeviceAction.CorporateWipe) {
                            allowed = false;
                        }
                    }
                    if (isPersonal) {
                        // they should not get Wipe
                        if (action == NetworkIntegrationDeviceAction.Wipe) {
                            allowed = false;
                        }
                    }
                    if (allowed) {
                        results.add(sendAction(md, md.getID(), MDMCapableType.iPhone, action));
                    }
                    else {
                        ActionResult res = new ActionResult();
                        res.result = false;
                        res.macAddress = md.getMacAddress();
                        res.failureReason = "Action not allowed for this device type";
                        results.add(res);
                    }
                }
                else {
                    ActionResult res = new ActionResult();
                    res.result = false;
                    res.macAddress = md.getMacAddress();
                    res.failureReason = "Device is not managed";
                    results.add(res);
                }
            }
        }
        return results;
    }
    
    /**
     * Records the device MAC on a new result before delegating. The two overloads differ only in
     * the static type used to call getMacAddress.
     */
    private ActionResult sendAction(MobileDevice device, int deviceId, MDMCapableType type, NetworkIntegrationDeviceAction action)
    {
    	ActionResult result = new ActionResult();
    	result.macAddress = device.getMacAddress();
    	return sendAction(device, deviceId, type, action, result);
    }
    
    private ActionResult sendAction(Computer device, int deviceId, MDMCapableType type, NetworkIntegrationDeviceAction action)
    {
    	ActionResult result = new ActionResult();
    	result.macAddress = device.getMacAddress();
    	return sendAction(device, deviceId, type, action, result);
    }
    
    /**
     * Queues the MDM command for the action and sends a check-in push to the device.
     */
    private ActionResult sendAction(PushCapableEndpoint device, int deviceId, MDMCapableType type, NetworkIntegrationDeviceAction action, ActionResult result)
    {
        // Only Lock, Wipe and CorporateWipe issue a command; any other action leaves result.result
        // false with no failure reason. After a successful insert, a non-forced check-in push is
        // sent, and if that reports failure a forced one follows. The push outcome does not change
        // result.result.
        boolean issuedCommand = false;
        String passCode = null;
        // Only computer commands carry a passcode: the configured one when the mode is DEFINED,
        // otherwise a new random six-digit code. Mobile devices keep passCode null, which selects
        // the command constructors without a passcode.
        if (type == MDMCapableType.Computer) {
            if (networkIntegration.getComputerPasscodeType() == NetworkIntegration.ComputerPasscodeType.DEFINED) {
                passCode = networkIntegration.getComputerPasscode();
            }
            else {
                passCode = getRandomPasscode();
            }
        }
        AbstractCommand mdmCommand = null;
        if (action == NetworkIntegrationDeviceAction.Lock) {
            if (passCode != null) {
                mdmCommand = new LockCommand(type, passCode);
            }
            else {
                mdmCommand = new LockCommand(type);
            }
            mdmCommand.setDeviceId(deviceId);
            issuedCommand = true;
        }
        else if (action == NetworkIntegrationDeviceAction.Wipe) {
            if (passCode != null) {
                mdmCommand = new EraseDeviceCommand(type, passCode);
            }
            else {
                mdmCommand = new EraseDeviceCommand(type);
            }
            mdmCommand.setDeviceId(deviceId);
            issuedCommand = true;
        }
        else if (action == NetworkIntegrationDeviceAction.CorporateWipe) {
            // CorporateWipe maps to the UnmanageDevice MDM command, which the factory builds from
            // the type and the device id.
            mdmCommand = CommandFactory.createCommand(type, MDMCommand.UnmanageDevice, deviceId);
            issuedCommand = true;
        }
        if (issuedCommand) {
            // A null command counts as success without any insert; otherwise the result is what
            // insertCommand reports for this account.
            boolean commandSuccess = mdmCommand == null ? true : CommandFactory.insertCommand(mdmCommand, account);
            result.result = commandSuccess;
            if (commandSuccess) {
                // send APNS condition checkIn
            	if (!PushNotificationUtility.sendCheckInNotification(device, false)) {
                    // failed, insert forced
            		jamfLog.warn("Failed to send APNS check in notification");
                    PushNotificationUtility.sendCheckInNotification(device, true);
                }
            }
        }
        return result;
    }
    
    /**
     * Appends six independent decimal digits from SecureRandom, so leading zeros stay, for example
     * "042917", and the length is always six.
     */
    private String getRandomPasscode()
    {
        String passcode = "";
        Random rand = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            passcode += rand.nextInt(10);
        }
        return passcode;
    }
    
    /**
     * Outcome for one device. A refused device gets result false and a failureReason, while a
     * command whose insert fails leaves failureReason null.
     */
    protected static class ActionResult
    {
        String macAddress = "";
        boolean result = false;
        String failureReason = null;
    }
    
    protected static enum MessageType
    {
        None, Note, Caution, Alert;
        
        /**
         * Matches the exact, case-sensitive names Note, Caution and Alert; null or any other text,
         * such as "note", gives None.
         */
        public static MessageType getType(String typeString)
        {
            MessageType type = MessageType.None;
            if (typeString != null) {
                if (typeString.equals("Note")) {
                    type = MessageType.Note;
                }
                else if (typeString.equals("Caution")) {
                    type = MessageType.Caution;
                }
                else if (typeString.equals("Alert")) {
                    type = MessageType.Alert;
                }
            }
            return type;
        }
    }
    
    /**
     * Tries a mobile device first and searches computers only when none is found. A non-personal
     * mobile device gets a Self Service notification record and, when a non-blank iOS Self Service
     * push token exists, a push with the subject and the current badge count. The result is true
     * even when no push is sent. Personal devices, computers and unknown addresses each get a
     * false result with their own reason, and every reply holds one result echoing the given
     * address.
     */
    protected List<ActionResult> sendMessageForMacAddress(String macAddress, MessageType type, SelfServiceNotification notification)
    {
        List<ActionResult> results = new LinkedList<ActionResult>();
        // first, is this a mobile device
        MobileDevice device = getMobileDevice(macAddress);
        Computer comp = null;
        if (device == null) {
            comp = getComputer(macAddress);
        }
        if (device != null) {
            if (!device.isPersonal()) {
            	// The switch has only a default branch, so every MessageType, None included, is
            	// handled the same way; a null type throws NullPointerException here.
            	switch (type) {
            	default:
            		// this is a notice. let's send the notification and associate it
                    SelfServiceNotificationHelper.createRecordAssociatingNotificationWithTarget(notification, device, false);
                    ApplicationPushToken appPushToken = ApplicationPushTokenHelper.getiOSSelfServicePushToken(device);
                    if (appPushToken != null && StringUtils.isNotBlank(appPushToken.getPushToken())) {
                        Collection<PushNotification<?, ?>> pushes = new LinkedList<PushNotification<?, ?>>();
                        DeployableTarget target = new DeployableTarget();
                        target.setMobileDevice(device);
                        Integer badgeCount = SelfServiceNotificationHelper.getNotificationBadgeCount(target);
                        pushes.add(new IOSSelfServiceNotification(new IOSSelfServiceDeviceWrapperForPushNotifications(appPushToken, notification.getID()), notification.getSubject(), badgeCount));
                        PushNotificationUtility.sendPushNotifications(pushes, false);
                    }
                    ActionResult result = new ActionResult();
                    result.result = true;
                    result.macAddress = macAddress;
                    results.add(result);
                    break;
            	}
            }
            else {
                ActionResult result = new ActionResult();
                result.result = false;
                result.macAddress = macAddress;
                result.failureReason = "Cannot send messages to personal devices";
                results.add(result);
            }
        }
        else if (comp != null) {
            ActionResult result = new ActionResult();
            result.result = false;
            result.macAddress = macAddress;
            result.failureReason = "Send Message not available for OSX";
            results.add(result);
        }
        else {
            ActionResult result = new ActionResult();
            result.result = false;
            result.macAddress = macAddress;
            result.failureReason = "Could not find device for mac address";
            results.add(result);
        }
        return results;
    }
    
    protected List<ActionResult> sendMessageForUsername(String username, MessageType type, SelfServiceNotification notification)
    {
        jamfLog.error("sendMessageForUsername not implemented");
    	return null;
    }
    
    /**
     * Accepts a MAC without separators. A value that fails the validity check and has exactly 12
     * characters is split into pairs joined by colons, so "a1b2c3d4e5f6" becomes
     * "a1:b2:c3:d4:e5:f6", and that form is used only if it then passes the check. A valid input
     * comes back as given, and a 12-character form that still fails leaves the input unchanged.
     */
    private String handleWithoutDelimiter(String macaddress)
    {
        String result = macaddress;
        if (!StringUtils.isValidMACAddress(macaddress)) {
            // may be missing delimiters
            String tmp = "";
            if (macaddress.length() == 12) {
                tmp = macaddress.substring(0, 2) + ":" + 
                      macaddress.substring(2, 4) + ":" + 
                      macaddress.substring(4, 6) + ":" + 
                      macaddress.substring(6, 8) + ":" + 
                      macaddress.substring(8, 10) + ":" + 
                      macaddress.substring(10, 12);
            }
            if (StringUtils.isValidMACAddress(tmp)) {
                result = tmp;
            }
        }
        return result;
    }
    
    /**
     * Returns null when the account lacks mobile device read privilege, when no device has the
     * normalized address, or when a site other than NO_SITE is set and the device belongs to a
     * different site. Otherwise the full device is loaded by id through the int overload, which
     * repeats the privilege check.
     */
    private MobileDevice getMobileDevice(String macAddress)
    {
        if (!account.isPrivileged(MobileDeviceHelper.getDefaultInstance().getParentObject().getPrivilegeRead())) {
            return null;
        }
        MobileDeviceShell shell = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(handleWithoutDelimiter(macAddress));
        if (shell == null) {
            return null;
        }
        if (currentSite != null && !currentSite.equals(Site.NO_SITE) && shell.getSite().getID() != currentSite.getID()) {
            return null;
        }
        return getMobileDevice(shell.getID()); 
    }
    
    /**
     * Loads by id with only the privilege check. The MAC overload applies the site filter before
     * calling this, and the compliance search passes ids already limited to the site.
     */
    private MobileDevice getMobileDevice(int id)
    {
        if (!account.isPrivileged(MobileDeviceHelper.getDefaultInstance().getParentObject().getPrivilegeRead())) {
            return null;
        }
        return MobileDeviceHelper.getDefaultInstance().getDevice(id);
    }
    
    /**
     * Computer counterpart of the mobile device MAC lookup, with the same privilege, normalization
     * and site rules, followed by a detailed load by id.
     */
    private Computer getComputer(String macAddress)
    {
        if (!account.isPrivileged(new ComputerHelper().getParentObject().getPrivilegeRead())) {
            return null;
        }
        ComputerShell shell = ComputerHelper.getComputerByMACAddress(handleWithoutDelimiter(macAddress));
        if (shell == null) {
            return null;
        }
        if (currentSite != null && !currentSite.equals(Site.NO_SITE) && shell.getSite().getID() != currentSite.getID()) {
            return null;
        }
        return getComputer(shell.getID());
    }
    
    /**
     * Loads the detailed computer record after the same read privilege check as the MAC lookup.
     */
    private Computer getComputer(int id)
    {
        if (!account.isPrivileged(new ComputerHelper().getParentObject().getPrivilegeRead())) {
            return null;
        }
        return ComputerHelper.lookupDetailedComputer(id);
    }
    
    /**
     * Names of request kinds, each holding text equal to its constant name.
     */
    protected static enum NameType
    {
        mdminfo("mdminfo"), attributes("attributes"), action("action"), sendmessage("sendmessage");
        
        private String type;
        
        private NameType(String type)
        {
            this.type = type;
        }
        
        public String getType()
        {
            return this.type;
        }
    }
    
    /**
     * Fills an attribute when allAttributes is set or its exact key is in attributes. Keys are
     * case-sensitive, so compliance must be requested as "Compliance" while the other keys are
     * lower case. A null device gives null.
     */
    private DeviceAttributes getDeviceAttributesForDevice(MobileDevice md, Set<String> attributes, boolean allAttributes)
    {
        if (md == null) {
            return null;
        }
        DeviceAttributes result = new DeviceAttributes();
        result.macAddress = md.getMacAddress();
        if (allAttributes || attributes.contains("register_status")) {
            result.registerStatus = md.isManaged();
        }
        if (allAttributes || attributes.contains("Compliance")) {
            result.compliance = getCompliance(md);
        }
        if (allAttributes || attributes.contains("disk_encryption_on")) {
            // should be blocklevel - not file level
            result.diskEncryptionOn = md.isBlockLevelEncryptionCapable();
        }
        if (allAttributes || attributes.contains("pin_lock_on")) {
            result.pinLockOn = md.isPasscodePresent();
        }
        if (allAttributes || attributes.contains("jail_broken")) {
            // True only for the COMPROMISED integrity value; any other value, null included, gives
            // false.
            result.jailBroken = md.getSystemIntegrity() == MobileDeviceSystemIntegrity.COMPROMISED;
        }
        if (allAttributes || attributes.contains("manufacturer")) {
            if (md instanceof Android) {
                result.manufacturer =  ((Android)md).getManufacturer();
            }
            else { // must be iOS. Android and iOS are the two possible options
                result.manufacturer = "Apple";
            }
        }
        if (allAttributes || attributes.contains("model")) {
            result.model = md.getModelIdentifier();
        }
        if (allAttributes || attributes.contains("imei")) {
            result.imei = md.getImei();
        }
        if (allAttributes || attributes.contains("serial_number")) {
            result.serialNumber = md.getSerialNumber();
        }
        if (allAttributes || attributes.contains("os_version")) {
            result.osVersion = md.getOperatingSystemVersion();
        }
        if (allAttributes || attributes.contains("phone_number")) {
            result.phoneNumber = md.getPhoneNumber();
        }
        return result;
    }
    
    /**
     * Uses the same key matching as the mobile device overload. For computers only registration,
     * compliance, disk encryption, manufacturer, model, serial number and OS version are ever
     * filled.
     */
    private DeviceAttributes getDeviceAttributesForDevice(Computer comp, Set<String> attributes, boolean allAttributes)
    {
        if (comp == null) {
            return null;
        }
        DeviceAttributes result = new DeviceAttributes();
        result.macAddress = comp.getMacAddress();
        if (allAttributes || attributes.contains("register_status")) {
            result.registerStatus = comp.isManaged();
        }
        if (allAttributes || attributes.contains("Compliance")) {
            result.compliance = getCompliance(comp);
        }
        // Counts as on for the all, boot and some encrypted FileVault 2 states; any other state
        // gives false.
        if (allAttributes || attributes.contains("disk_encryption_on")) {
            // should be blocklevel - not file level
            result.diskEncryptionOn = comp.getFileVault2Status() == Computer.ComputerFileVault2Status.ALL_ENCRYPTED ||
                                      comp.getFileVault2Status() == Computer.ComputerFileVault2Status.BOOT_ENCRYPTED ||
                                      comp.getFileVault2Status() == Computer.ComputerFileVault2Status.SOME_ENCRYPTED;
        }
        // pin lock, jailbreak, IMEI and phone number do not apply to computers
        if (!allAttributes&& attributes.contains("pin_lock_on")) {
        }
        if (!allAttributes && attributes.contains("jail_broken")) {
        }
        // Manufacturer comes from the computer's own make, not from a fixed value as for
        // non-Android mobile devices.
        if (allAttributes || attributes.contains("manufacturer")) {
            result.manufacturer = comp.getMake();
        }
        if (allAttributes || attributes.contains("model")) {
            result.model = comp.getModelIdentifier();
        }
        if (!allAttributes && attributes.contains("imei")) {
        }
        if (allAttributes || attributes.contains("serial_number")) {
            result.serialNumber = comp.getSerialNumber();
        }
        if (allAttributes || attributes.contains("os_version")) {
            result.osVersion = comp.getOperatingSystemVersion();
        }
        if (!allAttributes && attributes.contains("phone_number")) {
        }
        return result;
    }
}
