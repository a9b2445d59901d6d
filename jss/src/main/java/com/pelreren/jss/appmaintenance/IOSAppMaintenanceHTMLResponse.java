/*
 * Drives the settings page for app maintenance: the constructor wires the page URIs and target
 * object, list requests are redirected to the single object view, and a form submission copies
 * request fields into fresh update settings and the stored validator settings before placing both
 * on the target object. Two AJAX actions start work outside the form: sending updates for all
 * mobile device apps, and validating all in-house apps with the stored validator settings. The
 * FIELD_ constants are request parameter names; the hour, minute and am/pm inputs for the sync
 * time use FIELD_ITUNES_SYNC_TIME as a shared prefix.
 */
package com.pelreren.jss.appmaintenance;

import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettings;
import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettingsHelper;
import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettings;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IOSAppMaintenanceHTMLResponse extends HTMLResponse<IOSAppMaintenance> {

    public static final String FIELD_AUTOUPDATE_APPS = "FIELD_AUTOUPDATE_APPS";
    public static final String FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE = "FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE";
    public static final String FIELD_ITUNES_DEFAULT_REGION = "FIELD_ITUNES_DEFAULT_REGION";
    public static final String FIELD_ITUNES_SYNC_TIME = "FIELD_ITUNES_SYNC_TIME";

    public static final String AJAX_ACTION_UPDATE_ALL_APPS = "AJAX_ACTION_UPDATE_ALL_APPS";

    public static final String FIELD_RECENT_VALIDATION = "FIELD_RECENT_VALIDATION";
    public static final String FIELD_NEXT_VALIDATION = "FIELD_NEXT_VALIDATION";
    public static final String FIELD_ENABLE_SCHEDULE_VALIDATION = "FIELD_ENABLE_SCHEDULE_VALIDATION";
    public static final String FIELD_VALIDATION_SCHEDULE_FREQUENCY = "FIELD_VALIDATION_SCHEDULE_FREQUENCY";
    public static final String FIELD_MANUAL_VALIDATION = "FIELD_MANUAL_VALIDATION";

    public static final String AJAX_ACTION_VALIDATE_ALL_APPS = "AJAX_ACTION_VALIDATE_ALL_APPS";

    public static final String TAB_APP_UPDATES = "TAB_APP_UPDATES";
    public static final String TAB_INHOUSE_APP_VALIDATOR = "TAB_INHOUSE_APP_VALIDATOR";

    private IOSAppMaintenance iosAppMaintenance;

    public IOSAppMaintenanceHTMLResponse() {
        super();
        respondToURI = "iosAppMaintenance.html";
        redirectParentURI = "view/settings/mobileDevice";
        includePageCRUDForObject = "iosAppMaintenance.jsp";
        targetObject = new IOSAppMaintenance();
        parentTabURI = "view/settings/all";
    }

    protected void castObject() {
        // readObjectChangesFromRequest writes through this typed field, so it must be set from
        // targetObject first.
        iosAppMaintenance = (IOSAppMaintenance) targetObject;
    }

    protected int prepareListView() {
        // There is no list of these settings, so a list request is sent to the read view of the
        // one object with 307 Temporary Redirect.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    protected boolean readObjectChangesFromRequest() {
        IOSInhouseAppValidatorSettingsHelper appValidatorSettingsHelper = new IOSInhouseAppValidatorSettingsHelper();
        // Update settings start fresh, so only values from this request survive, while validator
        // settings are loaded from storage so fields the form does not submit, such as the last
        // run time, are kept.
        IOSAppUpdateSettings iosAppUpdateSettings = new IOSAppUpdateSettings();
        IOSInhouseAppValidatorSettings iosInhouseAppValidatorSettings = appValidatorSettingsHelper.getSettings();

        //-------------------iOS App Update Settings---------------------//

        //update the properties

        iosAppUpdateSettings.setKeepAllAppsDescIconUpToDate(request.getParameter(FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE) != null);
        // The region is stored as submitted; the checkbox above counts as on whenever its
        // parameter is present, whatever its value.
        iosAppUpdateSettings.setITunesDefaultRegion(request.getParameter(FIELD_ITUNES_DEFAULT_REGION));

        // The modulo maps a 12-hour clock onto 0 to 11, so 12 am becomes 0 and, after the pm step,
        // 12 pm becomes 12 and 3 pm becomes 15; parseInt throws NumberFormatException if the hour
        // or minute field is missing or not a number.
        int hour = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour")) % 12;
        int minute = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_minute"));
        String AM_PM = request.getParameter(FIELD_ITUNES_SYNC_TIME + "_ampm");
        // Any value other than exactly "pm", including a missing one, is treated as am. The time
        // is stored as seconds after midnight: 3:30 pm gives 15 × 3600 + 30 × 60 = 55800.
        if ("pm".equals(AM_PM)) {
            hour += 12;
        }
        //this should convert the hour and minute into seconds for
        //easy storage in a single int
        iosAppUpdateSettings.setITunesSyncTime((hour * 3600) + (minute * 60));

        //-------------------In-House App Validator Settings---------------------//

        iosInhouseAppValidatorSettings.setScheduleValidation(request.getParameter(FIELD_ENABLE_SCHEDULE_VALIDATION) != null);
        // The frequency is a number of weeks, matching the option values offered by
        // getValidatorSelectOptions.
        iosInhouseAppValidatorSettings.setWeeklyFrequency(NumberUtils.toInt(request.getParameter(FIELD_VALIDATION_SCHEDULE_FREQUENCY)));

        // The next run is derived from the submitted frequency and the stored last run time; with
        // scheduling off, 0 is stored instead.
        if (iosInhouseAppValidatorSettings.isScheduleValidation()) {
            iosInhouseAppValidatorSettings.setNextRunEpochTime(appValidatorSettingsHelper.getNextRunEpochTime(iosInhouseAppValidatorSettings.getWeeklyFrequency(), iosInhouseAppValidatorSettings.getLastRanEpochTime()));
        } else {
            //if scheduling is turned off, we should set the time to 0
            iosInhouseAppValidatorSettings.setNextRunEpochTime(0);
        }

        // Replaces both settings objects on the target, discarding whatever it held before.
        iosAppMaintenance.setIosAppUpdateSettings(iosAppUpdateSettings);
        iosAppMaintenance.setIosInhouseAppValidatorSettings(iosInhouseAppValidatorSettings);

        return true;
    }

    /**
     * Handles the AJAX actions for sending updates to all apps and for manually
     * validating all in-house apps.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Returns 0 for either handled action and 400 Bad Request for any other action name.
        if (ajaxAction.equals(AJAX_ACTION_UPDATE_ALL_APPS)) {
            // The cast relies on the factory returning an IOSAppUpdater for MobileDeviceApp; any
            // other updater type throws ClassCastException. Every mobile device app is wrapped in
            // a proxy and all are sent in one call.
            IOSAppUpdater iosAppUpdater = (IOSAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MobileDeviceApp.class);
            List<IOSAppProxy> iosAppProxies = new ArrayList<IOSAppProxy>();
            for (MobileDeviceApp app : MobileDeviceAppHelper.getMobileDeviceApps()) {
                iosAppProxies.add(new IOSAppProxy(app));
            }
            iosAppUpdater.sendUpdates(iosAppProxies);
            return 0;
        } else if (ajaxAction.equals(AJAX_ACTION_VALIDATE_ALL_APPS)) {
            IOSInhouseAppValidatorSettingsHelper appValidatorSettingsHelper = new IOSInhouseAppValidatorSettingsHelper();
            //manually validate the apps
            appValidatorSettingsHelper.validateAllApps(appValidatorSettingsHelper.getSettings());
            return 0;
        } else {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
    }
    
    /**
     * @return A populated SelectOptions object which includes several choices for scheduling
     * frequency for in house app validation
     */
    public static InputField.SelectOptions getValidatorSelectOptions() {
        // Option values are weeks and become the weekly frequency read in
        // readObjectChangesFromRequest.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(1, "Every week");
        options.addOption(2, "Every 2 weeks");
        options.addOption(4, "Every 4 weeks");
        options.addOption(8, "Every 8 weeks");
        return options;
    }
}
