/*
 * Serves the network segment settings pages: it builds list rows from NetworkSegmentHelper's cache
 * and copies submitted form fields onto the segment being edited, recording an error against each
 * field that fails. The chosen package source is stored as a distribution server ID and
 * distribution point ID pair, with -1 meaning unset. getInstallOption turns that pair back into a
 * source code so the form can preselect it, and getPackageSourceOptions offers only sources that
 * exist or are enabled. readObjectChangesFromRequest writes through the networkSegment field that
 * castObject sets, so castObject has to run first.
 */
package com.pelreren.jss.objects.networksegment;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NetworkSegmentHTMLResponse extends HTMLResponse<NetworkSegment> {

    private static Logger jamfLog = Logger.getLogger(NetworkSegmentHTMLResponse.class);

    public final static String FIELD_DISPLAY_NAME = "name";
    public final static String FIELD_STARTING_ADDRESS = "startingAddress";
    public final static String FIELD_ENDING_ADDRESS = "endingAddress";
    public final static String FIELD_DISTRIBUTION_SERVER_ID = "distributionServerID";
    public final static String FIELD_DPSERVER_ID = "distributionPointServerID";
    public final static String FIELD_NETBOOTSERVER_ID = "netbootServerID";
    public final static String FIELD_SUSSERVER_ID = "softwareUpdateServerID";
    public final static String FIELD_BUILDING_ID = "buildingID";
    public final static String FIELD_DEPARTMENT_ID = "departmentID";
    public final static String FIELD_OVERRIDE_BUILDINGS = "overrideBuildings";
    public final static String FIELD_OVERRIDE_DEPARTMENTS = "overrideDepartments";
    public final static String FIELD_SITE_ID = "siteID";
    public final static String FIELD_INSTALL_PACKAGES_FROM = "FIELD_INSTALL_PACKAGES_FROM";
    public final static String FIELD_DISTRIBUTION_SERVER_OPTIONS = "FIELD_DISTRIBUTION_SERVER_OPTIONS";
    public final static String FIELD_DISTRIBUTION_POINT_OPTIONS = "FIELD_DISTRIBUTION_POINT_OPTIONS";

    /**
     * Source codes used as option values by getPackageSourceOptions, parsed back from
     * FIELD_INSTALL_PACKAGES_FROM, and returned by getInstallOption.
     */
    public static int INSTALL_SOURCE_NONE = 0;
    public static int INSTALL_SOURCE_DISTRIBUTION_SERVER = 1;
    public static int INSTALL_SOURCE_DISTRIBUTION_POINT = 2;
    public static int INSTALL_SOURCE_CLOUD_DISTRIBUTION_POINT = 3;


    /**
     * A new response starts with a fresh, unsaved segment as its target.
     */
    public NetworkSegmentHTMLResponse() {
        respondToURI = "networkSegments.html";
        redirectParentURI = "networkSegments.html";
        includePageListObjects = "networkSegments.jsp";
        includePageCRUDForObject = "networkSegment.jsp";
        targetObject = new NetworkSegment();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        networkSegment = (NetworkSegment) targetObject;
    }

    /**
     * Typed view of targetObject, null until castObject runs.
     */
    NetworkSegment networkSegment;

    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        listHeadings.add("Starting Address");
        listHeadings.add("Ending Address");
        // After the Name heading, the starting and ending addresses are appended to each cached
        // segment's display values, in the same order as the headings.
        for (NetworkSegment ns : NetworkSegmentHelper.getNetworkSegments()) {
            listObjects.add(ns);
            ns.getDisplayFieldValues().add(ns.getStartingAddress());
            ns.getDisplayFieldValues().add(ns.getEndingAddress());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating network segment from request...");
        boolean ok = true;

        String name = request.getParameter(FIELD_DISPLAY_NAME);
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "");
        } else {
            networkSegment.setName(name.trim());
        }

        // nameExists looks up cached names case-insensitively and ignores a match with the same
        // ID, so saving a segment under its own name passes. When the submitted name was blank,
        // the check uses the name the segment already held.
        if (NetworkSegmentHelper.nameExists(networkSegment)) {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate");
        }

        String startingAddress = request.getParameter(FIELD_STARTING_ADDRESS);
        if (StringUtils.isBlank(startingAddress)) {
            ok = false;
            addErrorToRequest(FIELD_STARTING_ADDRESS, "");
        } else {
            networkSegment.setStartingAddress(startingAddress.trim());
        }

        String endingAddress = request.getParameter(FIELD_ENDING_ADDRESS);
        if (StringUtils.isBlank(endingAddress)) {
            ok = false;
            addErrorToRequest(FIELD_ENDING_ADDRESS, "");
        } else {
            networkSegment.setEndingAddress(endingAddress.trim());
        }

        // The order check runs only when every earlier check passed, so it never sees a missing
        // address; a duplicate name also skips it. The error is reported on the starting address
        // field.
        if (ok && (!networkSegment.isValidAddresses())) {
            ok = false;
            addErrorToRequest(FIELD_STARTING_ADDRESS, "Starting address must come before ending address");
        }

        // A missing or non-numeric choice makes parseInt throw NumberFormatException, which is
        // logged, leaving INSTALL_SOURCE_NONE so both IDs are cleared below.
        int installFrom = INSTALL_SOURCE_NONE;
        try {
            installFrom = Integer.parseInt(request.getParameter(FIELD_INSTALL_PACKAGES_FROM));
        } catch (NumberFormatException nfe) {
            jamfLog.error("Unable to parse file install location", nfe);
        }

        // -1 means no server/point selected, -2 as distribution point ID means the cloud distribution point
        if (installFrom == INSTALL_SOURCE_CLOUD_DISTRIBUTION_POINT) {
            networkSegment.setDistributionServerID(-1);
            networkSegment.setDistributionPointID(NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE);
        } else if (installFrom == INSTALL_SOURCE_DISTRIBUTION_POINT) {
            networkSegment.setDistributionServerID(-1);
            // If the chosen point ID will not parse, -1 is stored. With the server also at -1,
            // getInstallOption then reads the segment back as NONE, for example choice 2 with an
            // empty point list gives 0.
            int id = -1;
            try {
                id = Integer.parseInt(request.getParameter(FIELD_DISTRIBUTION_POINT_OPTIONS));
            } catch (NumberFormatException nfe) {
                jamfLog.error("Unable to parse distribution point id", nfe);
            }
            networkSegment.setDistributionPointID(id);
        } else if (installFrom == INSTALL_SOURCE_DISTRIBUTION_SERVER) {
            networkSegment.setDistributionPointID(-1);
            int id = -1;
            try {
                id = Integer.parseInt(request.getParameter(FIELD_DISTRIBUTION_SERVER_OPTIONS));
            } catch (NumberFormatException nfe) {
                jamfLog.error("Unable to parse distribution server id", nfe);
            }
            networkSegment.setDistributionServerID(id);
        } else {
            networkSegment.setDistributionPointID(-1);
            networkSegment.setDistributionServerID(-1);
        }

        // These four fields are parsed without a catch. A missing or non-numeric value throws out
        // of the method after the earlier fields have already been set on the segment.
        networkSegment.setNetbootServerID(Integer.parseInt(request.getParameter(FIELD_NETBOOTSERVER_ID)));
        networkSegment.setSoftwareUpdateServerID(Integer.parseInt(request.getParameter(FIELD_SUSSERVER_ID)));
        networkSegment.setBuildingID(Integer.parseInt(request.getParameter(FIELD_BUILDING_ID)));
        networkSegment.setDepartmentID(Integer.parseInt(request.getParameter(FIELD_DEPARTMENT_ID)));
        // Treated as checkboxes: any non-blank value means true, and an absent parameter means
        // false.
        networkSegment.setOverrideBuildings(StringUtils.isNotBlank(request.getParameter(FIELD_OVERRIDE_BUILDINGS)));
        networkSegment.setOverrideDepartments(StringUtils.isNotBlank(request.getParameter(FIELD_OVERRIDE_DEPARTMENTS)));

        return ok;
    }


    /**
     * Checks run in order. The cloud test precedes the general point test because the cloud
     * selection value is also not -1. Example: server 5 with point -1 gives DISTRIBUTION_SERVER,
     * while point 3 with server 5 gives DISTRIBUTION_POINT, because the point is checked first.
     */
    public static int getInstallOption(NetworkSegment ns) {
        if (ns.getDistributionServerID() == -1 && ns.getDistributionPointID() == -1) {
            return INSTALL_SOURCE_NONE;
        } else if (ns.getDistributionPointID() == NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE) {
            return INSTALL_SOURCE_CLOUD_DISTRIBUTION_POINT;
        } else if (ns.getDistributionPointID() != -1) {
            return INSTALL_SOURCE_DISTRIBUTION_POINT;
        } else if (ns.getDistributionServerID() != -1) {
            return INSTALL_SOURCE_DISTRIBUTION_SERVER;
        } else {
            return INSTALL_SOURCE_NONE;
        }
    }

    /**
     * "None" is always offered. Each other source is added only when its helper reports that at
     * least one such source exists or that it is enabled.
     */
    public static InputField.SelectOptions getPackageSourceOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(INSTALL_SOURCE_NONE, "None");
        if (DistributionServerHelper.haveDistributionPoints()) {
            options.addOption(INSTALL_SOURCE_DISTRIBUTION_SERVER, "Specific JDS instance");
        }
        if (!DistributionPointHelper.getDistributionPoints().isEmpty()) {
            options.addOption(INSTALL_SOURCE_DISTRIBUTION_POINT, "Specific file share distribution point");
        }
        if (CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
            options.addOption(INSTALL_SOURCE_CLOUD_DISTRIBUTION_POINT, "Cloud distribution point");
        }
        return options;
    }

}
