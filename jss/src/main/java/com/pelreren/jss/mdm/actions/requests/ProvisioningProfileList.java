/*
 * Handles the reply to the ProvisioningProfileList MDM command. loadPlist turns each dictionary in
 * the reported array into a ProvisioningProfile with name, UUID and expiry date, and processUpdate
 * replaces an iOS device's stored provisioning profiles with those entries. The request's remote
 * address is recorded as the device IP, which feeds a network segment check, and the criteria
 * passed to the device's update depend on that check and on isUpdatePending.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProvisioningProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProvisioningProfileList extends InventoryResponse {
    
    private static Logger jamfLog = Logger.getLogger(ProvisioningProfileList.class);
    /**
     * Filled by loadPlist and read by updateProvisioningProfileList, so loadPlist must have run
     * before processUpdate.
     */
    private List<ProvisioningProfile> provisioningProfileList;
    
    public ProvisioningProfileList(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }
    
    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        
        boolean success = false;
        
        // Only iOS devices are handled; any other manageable type returns false without changes.
        switch (getDevice().getManageableType()) {
            case IOS:
                // The device is reloaded by ID so the stored record, not the request's device
                // object, is the one modified and saved.
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                success = updateProvisioningProfileList(md, request.getRemoteAddr());
                break;
        }
        
        return success;
    }
    
    private boolean updateProvisioningProfileList(MobileDevice md, String ipAddress) {
        
        // The stored list is rebuilt entirely from the report; no values from earlier entries are
        // carried over.
        md.clearProvisioningProfiles();
        List<MobileDeviceInstalledProvisioningProfile> profiles = md.getProvisioningProfiles();
        for (ProvisioningProfile pp : provisioningProfileList) {
            MobileDeviceInstalledProvisioningProfile mipp = new MobileDeviceInstalledProvisioningProfile();
            // Each stored record takes only name, expiry date and UUID from the reported entry.
            mipp.setDisplayName(pp.getName());
            mipp.setExpirationDate(pp.getExpiryDate());
            mipp.setProfileUUID(pp.getUuid());
            
            profiles.add(mipp);
        }
        
        //Set network segment
        md.setIpAddress(ipAddress);
        // Location information is saved only when the segment helper reports a change.
        boolean updateLocationInformation = NetworkSegmentHelper.updateMobileDeviceNetworkSegment(md);
        
        // With an update pending, MDM recalculation is skipped. Otherwise recalculation is
        // requested as well.
        if (isUpdatePending()) {
            
            if (updateLocationInformation)
                return md.update(null, CRUDHelper.UpdateCriteria.PROVISIONING_PROFILES, CRUDHelper.UpdateCriteria.LOCATION_INFORMATION);
            else
                return md.update(null, CRUDHelper.UpdateCriteria.PROVISIONING_PROFILES);
            
        } else {
            if (updateLocationInformation)
                return md.update(null, CRUDHelper.UpdateCriteria.PROVISIONING_PROFILES, CRUDHelper.UpdateCriteria.LOCATION_INFORMATION, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
            else
                return md.update(null, CRUDHelper.UpdateCriteria.PROVISIONING_PROFILES, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }
    }
    
    @Override
    public void loadPlist(Plist plist) {
        
        super.loadPlist(plist);
        
        provisioningProfileList = new ArrayList<ProvisioningProfile>();
        // Non-dictionary items are skipped silently, while dictionaries whose parsing throws are
        // logged at debug level and skipped.
        for (Object o : plist.getDict().getArray("ProvisioningProfileList")) {
            if (o instanceof Dict) {
                try {
                    Dict d = (Dict) o;
                    provisioningProfileList.add(new ProvisioningProfile(d));
                } catch (Exception e) {
                    jamfLog.debug("Error parsing installed provisioning profile", e);
                }
            }
        }
    }
    
    public List<ProvisioningProfile> getProvisioningProfileList() {
        return provisioningProfileList;
    }
    
    /**
     * One provisioning profile entry from the report, holding the expiry date, name and UUID read
     * directly from its dictionary.
     */
    public class ProvisioningProfile {
        private Date expiryDate;
        private String name;
        private String uuid;
        
        private ProvisioningProfile(Dict dict) {
            expiryDate = dict.getDate("ExpiryDate");
            name = dict.getString("Name");
            uuid = dict.getString("UUID");
        }
        
        public Date getExpiryDate() {
            return expiryDate;
        }
        
        public String getName() {
            return name;
        }
        
        public String getUuid() {
            return uuid;
        }
        
    }

    @Override
    public MDMCommand getMDMCommand() {
        // Identifies which MDM command this response class answers.
        return MDMCommand.ProvisioningProfileList;
    }
    
}
