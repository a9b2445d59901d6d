/*
 * Merges an installed-application list reported by a device into stored inventory. loadPlist turns
 * each Dict in InstalledApplicationList into an InstalledApplication, and processUpdate then
 * dispatches on the device type. For computers, only apps the server knows as Mac apps and that
 * are not yet recorded are added, with their deployment queue status set to Installed. For iOS
 * devices the stored list is rebuilt from the report, keeping apps the server knows or that
 * unmanaged collection allows, and deployment status is deleted for apps no longer present before
 * saving.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.communication.beans.Size;
import com.pelreren.communication.beans.SizeUnit;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ApplicationList extends InventoryResponse {

    private static Logger jamfLog = Logger.getLogger(com.pelreren.jss.mdm.actions.requests.ApplicationList.class);

    private List<InstalledApplication> reportedApplications;

    public ApplicationList(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        boolean success = false;
        // Only IOS and COMPUTER are handled; any other type returns false without touching
        // storage.
        switch (this.getDevice().getManageableType()) {
            case IOS:
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                success = updateApplicationList(md);
                break;
            case COMPUTER:
                Computer comp = ComputerHelper.lookupDetailedComputer(getDevice().getID());
                success = updateApplicationList(comp);
                break;
        }
        return success;

    }

    private boolean updateApplicationList(Computer comp) {
        boolean success = false;

        //get a list of the applications the computer currently has
        Map<String, ComputerApplication> apps = new HashMap<>();
        // Keyed by bundle identifier, so a later app with the same identifier replaces an earlier
        // one.
        for(ComputerApplication app : comp.getApplications()) {
            apps.put(app.getBundleIdentifier(), app);
        }

        //get a list of all the macapps in the jss
        Map<String, MacApp> macApps = new HashMap<>();
        for(MacApp macApp : MacAppHelper.getMacApps()) {
            macApps.put(macApp.getBundleID(), macApp);
        }

        // Records whether anything was added so the computer is written only when something
        // changed.
        boolean newApp = false;
        //loop through all the reported applications
        for (InstalledApplication app : getInstalledApplications()) {

            //check to see if a macApp record with the identifier of the application exists
            MacApp macApp = macApps.get(app.getIdentifier());

            // An app is added only when the computer has no record with its identifier and the
            // server has a MacApp with that bundle ID; other reported apps are ignored, and
            // existing records are neither updated nor removed here.
            if (apps.get(app.getIdentifier()) == null && macApp != null) {
                //there is no application with the present identifier and there is a macApp record
                //so add the new application to the computer

                ComputerApplication compApp = new ComputerApplication();
                compApp.setBundleIdentifier(app.getIdentifier());
                compApp.setMacAppStore(true);
                compApp.setName(app.getApplicationName());
                // Falls back to 0 when the size text is not a number; the byte count is then
                // wrapped as a Size in bytes and converted to megabytes for storage.
                int bundleSizeBytes = NumberUtils.toInt(app.getBundleSizeBytes(), 0);
                final Size bundleSize = new Size();
                bundleSize.setSizeUnit(SizeUnit.B);
                bundleSize.setValue(bundleSizeBytes);
                compApp.setSizeMB(SizeUtils.inventorySizeToMB(bundleSize));
                compApp.setVersion(app.getApplicationVersion());
                // Putting it in the map means a second report of the same identifier finds it and
                // is not added twice.
                apps.put(compApp.getBundleIdentifier(), compApp);

                newApp = true;

                AppDeployment.updateStatusForAppDeploymentQueue(comp, macApp.getID(), "Installed");
            }
        }

        // The computer's list is replaced by the map's values, so identifiers that appeared more
        // than once keep one entry; with nothing new there is no write and the result is true.
        if (newApp) {
            comp.getApplications().clear();
            comp.getApplications().addAll(apps.values());
            success = comp.update(null, CRUDHelper.UpdateCriteria.APPLICATIONS);
        } else {
            success = true;
        }

        return success;
    }

    private boolean updateApplicationList(MobileDevice md) {
        List<InstalledApplication> apps = md.getApplications();

        // This doesn't do much w/ collisions on bundle ID, but at least prevents a crash
        Map<String, InstalledApplication> appsByBundleId = new HashMap<>();
        for (InstalledApplication a : apps) {
            // put returns the earlier value, so a non-null result means two stored apps share an
            // identifier; the later one stays in the map and a warning is logged.
            if (appsByBundleId.put(a.getIdentifier(), a) != null) {
                jamfLog.warn("Duplicate bundle ID (" + a.getIdentifier() + ") for report ID " + md.getReportID());
            }
        }

        md.clearApplications();

        // Loop through all the reported apps
        for (InstalledApplication appReported : this.getInstalledApplications()) {
            // Check to see if an app record with the identifier of the
            // application reported exists in Casper.
            // Or if unmanaged apps collection is enabled for this device, just
            // take the app anyway.
            List<MobileDeviceApp> appRecords = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(appReported.getIdentifier(), false);

            // Personal devices never keep unmanaged apps; otherwise the global inventory
            // collection setting decides, and an app is kept if the server has any record with its
            // bundle ID or unmanaged collection applies.
            boolean keepUnmanaged = (!md.isPersonal()) && (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isCollectUnmanagedApps());
            boolean keepApp = ((appRecords != null) && (!appRecords.isEmpty())) || keepUnmanaged;
            InstalledApplication app = null;

            // The stored record is refreshed from the report and re-added, rather than the
            // reported object; a missing name falls back to the identifier, so a report with no
            // Name and Identifier com.example.app is named com.example.app.
            if (appsByBundleId.containsKey(appReported.getIdentifier()) && keepApp) {
                // App is managed & was already on the device - just update
                // the version data.
                app = appsByBundleId.get(appReported.getIdentifier());
                app.setIdentifier(appReported.getIdentifier());
                app.setApplicationName(appReported.getApplicationName() == null ? appReported.getIdentifier() : appReported.getApplicationName());
                app.setApplicationVersion(appReported.getApplicationVersion());
                app.setBundleSizeBytes(appReported.getBundleSizeBytes());
                app.setDynamicSizeBytes(appReported.getDynamicSizeBytes());
                app.setApplicationShortVersion(StringUtils.defaultString(appReported.getApplicationShortVersion()));
                app.setValidated(appReported.isValidated());
            } else if (keepApp) {
                // This is a newly installed managed app, or managed
                // collection is disabled and this app is unmanaged.
                app = appReported;
            }

            // Apps that fail keepApp are not re-added, which drops them from the device's stored
            // list.
            if (app != null) {
                // Add the application to the device.
                md.addApplication(app);
            }
        }

        // Removed status for any applications that were removed.
        for (InstalledApplication oldApp : apps) {
            // Each old app is searched for in the rebuilt list; when its identifier is absent,
            // deployment status is deleted for every app record with that bundle ID.
            boolean found = false;
            List<InstalledApplication> installedApplications = md.getApplications();
	        for (InstalledApplication newApp : installedApplications) {
		        if (newApp.getIdentifier().equals(oldApp.getIdentifier())) found = true;
	        }
            if (!found) {
                List<MobileDeviceApp> appRecords = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(oldApp.getIdentifier(), false);
                for (MobileDeviceApp appRecord : appRecords) {
	                AppDeployment.deleteStatusForAppDeploymentQueue(md, appRecord.getID());
                }
            }
        }

        boolean success;
        // With an update pending only the applications are saved; otherwise MDM state is
        // recalculated as well.
        if (isUpdatePending()) {
           success = md.update(null, CRUDHelper.UpdateCriteria.APPLICATIONS);
        } else {
           success = md.update(null, CRUDHelper.UpdateCriteria.APPLICATIONS, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }

        return success;
    }

    @Override
    public void loadPlist(Plist plist) {
        super.loadPlist(plist);
        reportedApplications = new ArrayList<>();
        Array apps = plist.getDict().getArray("InstalledApplicationList");
        // Entries that are not Dicts are skipped without logging.
        for (Object o : apps) {
            if (o instanceof Dict) {
                Dict dict = (Dict) o;
                InstalledApplication app = new InstalledApplication();
                // Sizes are kept as text; if getInteger returns null, String.valueOf yields the
                // text null, which the computer path turns into 0.
                app.setBundleSizeBytes(String.valueOf(dict.getInteger("BundleSize")));
                app.setDynamicSizeBytes(String.valueOf(dict.getInteger("DynamicSize")));
                app.setIdentifier(dict.getString("Identifier"));
                app.setApplicationName(dict.getString("Name"));
                app.setApplicationShortVersion(dict.getString("ShortVersion"));
                app.setApplicationVersion(dict.getString("Version"));
                // IsValidated is set only when present, so a missing key leaves the app's default
                // value.
                if(dict.getBool("IsValidated") != null) {
                    app.setValidated(dict.getBool("IsValidated"));
                }

                reportedApplications.add(app);
            }
        }
    }

    /**
     * Returns the list built by loadPlist; it stays null until loadPlist has run.
     */
    List<InstalledApplication> getInstalledApplications() {
        return reportedApplications;
    }

    @Override
    public MDMCommand getMDMCommand() {
        return MDMCommand.InstalledApplicationList;
    }
}
