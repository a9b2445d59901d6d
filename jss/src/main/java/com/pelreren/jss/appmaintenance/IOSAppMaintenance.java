/*
 * Represents the mobile device app maintenance settings record, combining app update settings with
 * in-house app validator settings. It never creates or deletes itself: create and delete return
 * false, the ID is fixed at 0, and read and update hand the work to IOSAppMaintenanceHelper, which
 * loads and saves the two settings objects separately. getObjectDescription renders both settings
 * groups, separated by a section break.
 */
package com.pelreren.jss.appmaintenance;

import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettings;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettings;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class IOSAppMaintenance extends CRUDObject {

    private IOSAppUpdateSettings iosAppUpdateSettings;
    private IOSInhouseAppValidatorSettings iosInhouseAppValidatorSettings;

    public IOSAppMaintenance() {
        // Both settings start as fresh default objects, so getObjectDescription can read them even
        // before anything is loaded.
        init();
        iosAppUpdateSettings = new IOSAppUpdateSettings();
        iosInhouseAppValidatorSettings = new IOSInhouseAppValidatorSettings();
    }

    protected void init() {
        //This is a special case. We have no create or delete,
        //since there's only one instance of app maintenance settings.
        privilegeCreate = "";
        privilegeRead = "Read Mobile Device App Maintenance Settings";
        privilegeUpdate = "Update Mobile Device App Maintenance Settings";
        privilegeDelete = "";

        humanReadableName = "Mobile Device App Maintenance Setting";
        humanReadableNamePlural = "Mobile Device App Maintenance Settings";
    }

    /**
     * The record has no stored ID or name, so the ID is always 0, the name always null, and both
     * setters ignore their arguments.
     */
    public int getID() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public void setID(int id) {
    }

    public void setName(String name) {
    }

    public boolean create(Account user) {
        return false;
    }

    public CRUDObject read(Account user) {
        // The helper is built around a new object with no reference to this one, so the loaded
        // settings come back as the returned object rather than being copied into this instance.
        IOSAppMaintenanceHelper helper = new IOSAppMaintenanceHelper();
        return helper.read(0, user);
    }

    public boolean update(Account user) {
        // Saves this object's two settings objects through the helper;
        // IOSAppMaintenanceHelper.update saves the update settings first.
        IOSAppMaintenanceHelper helper = new IOSAppMaintenanceHelper();
        return helper.update(this, user);
    }

    public boolean delete(Account user) {
        return false;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_IOS_APP_MAINTENANCE;
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Keep All Apps' Description, Icon, Version Up-To-Date", iosAppUpdateSettings.keepAllAppsDescIconUpToDate());
        description.addAttribute("Description, Icon, Version Update Time", iosAppUpdateSettings.getITunesSyncTime());
        description.addAttribute("Default iTunes App Store Region", iosAppUpdateSettings.getITunesDefaultRegion(), true);

        description.addSectionBreak();

        description.addAttribute("Last Ran Validation Time", iosInhouseAppValidatorSettings.getLastRanEpochTime());
        description.addAttribute("Next Run Validation Time", iosInhouseAppValidatorSettings.getNextRunEpochTime());
        description.addAttribute("Schedule Validation of all In-House apps", iosInhouseAppValidatorSettings.isScheduleValidation());
        description.addAttribute("Scheduled Validation Frequency", iosInhouseAppValidatorSettings.getWeeklyFrequency());

        return description.toString();
    }

    public IOSAppUpdateSettings getIosAppUpdateSettings() {
        return iosAppUpdateSettings;
    }

    public void setIosAppUpdateSettings(IOSAppUpdateSettings iosAppUpdateSettings) {
        this.iosAppUpdateSettings = iosAppUpdateSettings;
    }

    public IOSInhouseAppValidatorSettings getIosInhouseAppValidatorSettings() {
        return iosInhouseAppValidatorSettings;
    }

    public void setIosInhouseAppValidatorSettings(IOSInhouseAppValidatorSettings iosInhouseAppValidatorSettings) {
        this.iosInhouseAppValidatorSettings = iosInhouseAppValidatorSettings;
    }
}
