/*
 * Handles a device's reply to the managed-application-list MDM command. loadPlist turns the
 * reported per-app dictionary into ManagedApplication entries held in appList. processUpdate then,
 * for iOS devices only, reloads the stored device record and hands it to updateApplicationList.
 * That method copies each reported status and flag set onto the matching installed app by bundle
 * ID, frees unused redemption codes, pushes statuses into the app deployment queue and VPP codes,
 * queues a Self Service app install or removal when needed, and saves the device. appList is
 * filled only by loadPlist, so loadPlist must run before processUpdate.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.mobiledevice.ApplicationCertificateHelper;
import com.pelreren.jss.objects.mobiledevice.ApplicationPushTokenHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ManagedApplicationListRequest extends InventoryResponse {
	private static final Logger jamfLog = Logger.getLogger(ManagedApplicationListRequest.class);
    /**
     * One entry per bundle ID key of the reported dictionary, in the order keySet yields them;
     * written by loadPlist and read by updateApplicationList.
     */
    private List<ManagedApplication> appList;

    public ManagedApplicationListRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    /**
     * Returns false without touching any record for every manageable type other than IOS; for IOS
     * the result is whatever updateApplicationList returns, which is the outcome of the final
     * device save.
     */
    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        boolean success = false;
        switch (getDevice().getManageableType()) {
            case IOS: {
                // The device is reloaded by ID so the changes below land on the stored
                // MobileDevice rather than on the AppleMDMCapable passed to the constructor.
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                success = updateApplicationList(md);
                break;
            }
            default:
                break; //no-op
        }
        return success;
    }

    /**
     * Matches reported managed apps against the device's installed apps, updates deployment and
     * VPP state from the reported statuses, adjusts the Self Service app, then saves the
     * application data.
     */
    private boolean updateApplicationList(MobileDevice md) {
        List<InstalledApplication> deviceApps = md.getApplications();
        // With a duplicate identifier, HashMap.put replaces the earlier entry, so the last
        // installed app with that bundle ID is the one updated below.
        Map<String, InstalledApplication> appsByBundleId = new HashMap<String, InstalledApplication>();
        //store apps keyed by identifier
        for(InstalledApplication a : deviceApps) {
        	//just show a warning if duplicate bundle ID, but don't alter store behavior
        	if(appsByBundleId.put(a.getIdentifier(), a) != null)
        		jamfLog.warn("Duplicate bundle ID (" + a.getIdentifier() + ") for report ID " + md.getReportID());
        }

        // Bundle ID to reported status for the single VPP update after the loop; managed apps that
        // are not installed still get an entry here.
        Map<String, String> appStatus = new HashMap<String, String>();
        for(ManagedApplication managedApp : appList) {
            // A managed app missing from the installed list is still processed below; only the
            // copy of status and flags onto the installed record is skipped.
            InstalledApplication deviceApp = appsByBundleId.get(managedApp.getBundleId());

            if (deviceApp != null) {
                deviceApp.setStatus(managedApp.getStatus());
                deviceApp.setManagementFlags(managedApp.getManagementFlags());
            }

            // Both a null and an empty code skip the release, so only a real leftover code is
            // freed for this device.
            if (managedApp.getUnusedRedemptionCode() != null && !managedApp.getUnusedRedemptionCode().isEmpty()) {
                MobileDeviceAppHelper.freeUpUnusedRedemptionCode(md.getId(), managedApp.getUnusedRedemptionCode());
            }

            appStatus.put(managedApp.getBundleId(), managedApp.getStatus());
            // Each catalog app sharing this bundle ID has its deployment queue entry for this
            // device set to the reported status, so two catalog entries with one bundle ID both
            // get updated.
            List<MobileDeviceApp> appCatalogApps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(managedApp.getBundleId(), false);
            for(MobileDeviceApp appCatalogApp : appCatalogApps) {
                AppDeployment.updateStatusForAppDeploymentQueue(md, appCatalogApp.getID(), managedApp.getStatus());
            }
        }

        // Runs once after the loop, so the VPP update sees every reported status together.
        MobileDeviceAppHelper.updateVPPCodes(appStatus, md.getId());

        //check for installed Self Service iOS app
        boolean hasSSApp = appsByBundleId.get(MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID()) != null;

        // Check for self service after we've set vpp code statuses
        if (!md.isPersonal()) {
            // Install and removal decisions below apply only to non-personal devices and only when
            // a Self Service configuration exists.
            MobileDeviceSelfService mdss = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
            if (mdss != null){
                // An install is queued only when the app is absent, the configuration asks for it,
                // and the device is not before iOS 7; queuing it also clears the stored Self
                // Service certificate and push token.
                if (!hasSSApp && mdss.isInstallSelfServiceApp() && !MDMHelper.isBeforeIos7(md)) {
                    //install self service app on device
                    MobileDeviceSelfServiceHelper.addAppInstallToQueue(md);
                    cleariOSSelfServiceCertAndPushToken(md);
                } else if (hasSSApp && mdss.getSelfServiceType() == MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip) {
                    if (!MobileDeviceAppHelper.appCatalogContainsiOSSelfService()) {
                        //remove self service app on device
                        MobileDeviceSelfServiceHelper.addAppRemovalToQueue(md);
                        cleariOSSelfServiceCertAndPushToken(md);
                    }

                }
            }
        } else {
            // Personal devices shouldn't have Self Service installed
            if (hasSSApp) {
                //remove self service app on device
                MobileDeviceSelfServiceHelper.addAppRemovalToQueue(md);
            }
        }

        // With an update pending only the application data is saved; otherwise MDM_RECALCULATE is
        // requested as well.
        if(isUpdatePending())
            return md.update(null, CRUDHelper.UpdateCriteria.APPLICATIONS);
        else
            return md.update(null, CRUDHelper.UpdateCriteria.APPLICATIONS, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);

    }

    /**
     * Removes the stored Self Service certificate and push token together; used for non-personal
     * devices each time an install or removal is queued, but not for the removal on personal
     * devices.
     */
    private void cleariOSSelfServiceCertAndPushToken(MobileDevice md) {
        ApplicationCertificateHelper.removeSelfServiceCert(md);
        ApplicationPushTokenHelper.removeiOSSelfServicePushToken(md);
    }

    @Override
    public void loadPlist(Plist plist) {
        super.loadPlist(plist);
        // The list is rebuilt on every call, so loading twice does not duplicate entries.
        appList = new ArrayList<ManagedApplication>();
        // Each key of this dictionary is taken as a bundle ID, and its value as a dictionary
        // holding Status, ManagementFlags and UnusedRedemptionCode.
        Dict apps = plist.getDict().getDict("ManagedApplicationList");

        for (String bundleId : apps.keySet()) {
            Dict appInfo = apps.getDict(bundleId);

            String status = appInfo.getString("Status");
            Long managementFlags = appInfo.getInteger("ManagementFlags");
            String unusedRedemptionCode = appInfo.getString("UnusedRedemptionCode");
            ManagedApplication app = new ManagedApplication(bundleId, status, managementFlags, unusedRedemptionCode);

            appList.add(app);
        }
    }

    /**
     * Holds one reported managed app: its bundle ID, status string, management flags and any
     * unused redemption code.
     */
    private static class ManagedApplication {
        private String bundleId;
        private String status;
        /**
         * Kept as int; the constructor narrows the reported Long with intValue, which keeps the
         * low 32 bits, so a reported 1 stays 1.
         */
        private int managementFlags;

        private String unusedRedemptionCode;

        public ManagedApplication(String bundleId, String status, Long managementFlags, String unusedRedemptionCode) {
            this.setBundleId(bundleId);
            this.setStatus(status);
            this.setManagementFlags(managementFlags.intValue());
            this.setUnusedRedemptionCode(unusedRedemptionCode);
        }

        public String getBundleId() {
            return bundleId;
        }

        public void setBundleId(String bundleId) {
            this.bundleId = bundleId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getManagementFlags() {
            return managementFlags;
        }

        public void setManagementFlags(int managementFlags) {
            this.managementFlags = managementFlags;
        }

        public String getUnusedRedemptionCode() {
            return unusedRedemptionCode;
        }

        public void setUnusedRedemptionCode(String unusedRedemptionCode) {
            this.unusedRedemptionCode = unusedRedemptionCode;
        }
    }

    /**
     * Identifies ManagedApplicationList as the command this reply answers.
     */
    @Override
    public MDMCommand getMDMCommand() {
        return MDMCommand.ManagedApplicationList;
    }

}
