/*
 * Serves the list page, object page and AJAX calls for configuration profiles of any concrete
 * type, building on the self-service object response. The list view sets column headings, loads
 * profiles with categories through the helper a subclass supplies, applies the current site filter
 * and opens either the dashboard page or the plain list page. The object view first puts error
 * counts on the request: one per payload type, plus a general count that subclasses raise with
 * incrementErrorCount. The history AJAX call turns the profile's deployment details into JSON
 * table rows, and writes a fixed empty result if building or writing them fails.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.deployment.DeploymentDetail;
import com.pelreren.jss.deployment.DeploymentStatus;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.frontend.selfservice.SelfServiceObjectHTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.JamfUID;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHTMLResponse;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ConfigurationProfileHTMLResponse<T extends ConfigurationProfile> extends SelfServiceObjectHTMLResponse<T> {

    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileHTMLResponse.class);
    /**
     * Written in place of the history JSON when it cannot be built: zero records and an empty
     * aaData array.
     */
    private static 	String EMPTY_HISTORY_RESPONSE = "{\"sEcho\": 0,\"iTotalRecords\": 0,\"iTotalDisplayRecords\": 0,\"aaData\": []}";

    /**
     * Action name that respondToListAJAXRequest matches to return dashboard metrics for a single
     * profile.
     */
    public static final String AJAX_ACTION_DASHBOARD_METRICS = "AJAX_ACTION_DASHBOARD_METRICS";
    /**
     * Request attribute key under which the list view tells the page how many AJAX calls may run
     * at once.
     */
    public static final String CONCURRENT_AJAX_CALLS = "CONCURRENT_AJAX_CALLS";
    public static final String FIELD_FONT_TOTAL_SIZE = "FIELD_FONT_TOTAL_SIZE";
    public static final String FIELD_FONT_TOTAL_SIZE_WARNING = "FIELD_FONT_TOTAL_SIZE_WARNING";

    /**
     * Typed view of targetObject, set here only by castObject; anything that reads it needs
     * castObject to have run first.
     */
    protected T profile;
    /**
     * Left for subclasses to set; prepareListView loads profiles through it, so it must be set
     * before the list view is prepared.
     */
    protected ConfigurationProfileHelper<T> configurationProfileHelper;
    protected EventLogHelper eventLogHelper;
    /**
     * Count of errors not tied to a payload; it only goes up, through incrementErrorCount, and is
     * published by addErrorBadgesToRequest and handleErrors.
     */
    private int errorsGeneral = 0;

    /**
     * Points the list, log and dashboard-list views at their JSP pages and keeps the shared event
     * log helper for history lookups.
     */
    public ConfigurationProfileHTMLResponse() {
        includePageListObjects = "configurationProfileList.jsp";
        includePageObjectLogs = "configurationProfileLogs.jsp";
        includePageObjectDashboardList = "configurationProfilesDashboard.jsp";
        eventLogHelper = EventLogHelper.getInstance();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void castObject() {
        // Because of erasure this cast is checked only against the ConfigurationProfile bound, not
        // the concrete T.
        profile = (T) targetObject;
    }

    @Override
    protected int prepareListView() {
        // Headings are added in column display order, so this order must match the columns the
        // list page renders.
        listHeadings.add("Name");
        listHeadings.add("Logs");
        listHeadings.add("Completed");
        listHeadings.add("Remaining");
        listHeadings.add("Failed");
        listHeadings.add("Scope");

        //dashboard view settings for the list page
        request.setAttribute("dashboardViewAvailable", true);
        request.setAttribute(ConfigurationProfileHTMLResponse.CONCURRENT_AJAX_CALLS, ConcurrentAjaxCallCalculator.getInstance().getConcurrentAjaxCallsAllowed());

        // The same list goes first to the site filter and then to the category grouping, in that
        // order.
        List<T> profiles = configurationProfileHelper.getProfilesWithCategories(true);
        if (currentSite != null) {
            currentSite.filterArrayList(profiles);
        }
        categorizedListObjects = configurationProfileHelper.getSortedCategorizedObjects(profiles);

        //Get last modified data, if necessary
        if (request.getParameter("mod") != null) {
            // Copied into a List<CRUDObject> because Java generics do not let a List<T> be passed
            // as one, even though each element is a CRUDObject.
            List<CRUDObject> dupe = new ArrayList<CRUDObject>();
            for (ConfigurationProfile p : profiles) {
                dupe.add(p);
            }
            CRUDObjectHistory.getLastModified(targetObject, dupe);
        }

        // Only the presence of the dashboard parameter counts, not its value.
        if (request.getParameter("dashboard") != null) {
            return INCLUDE_PAGE_OBJECT_DASHBOARD_LIST;
        } else {
            return INCLUDE_PAGE_LIST_OBJECTS;
        }
    }

    @Override
    protected int prepareObjectView() {
        addErrorBadgesToRequest();

        return super.prepareObjectView();
    }

    private void addErrorBadgesToRequest() {
        // Each payload type becomes a request attribute named by that type string, so the page
        // looks up badges by payload type.
        Map<String, Integer> errors = getErrorBadges();

        request.setAttribute("errorsGeneral", errorsGeneral);
        for (String payloadType : errors.keySet()) {
            request.setAttribute(payloadType, errors.get(payloadType));
        }
    }

    private Map<String, Integer> getErrorBadges() {
        Map<String, Integer> errors = new HashMap<String, Integer>();

        for (Payload payload : profile.getPayloads()) {
            String payloadType = payload.getPayloadType();
            // The three credential type strings are counted under one key. For example, an
            // alternate-type payload with 2 errors and a root-type payload with 1 give a single
            // Credentials.PayloadType entry of 3.
            if (Credentials.PayloadType.equals(payloadType) || Credentials.PayloadAlternateType.equals(payloadType) || Credentials.PayloadRootType.equals(payloadType)) {
                payloadType = Credentials.PayloadType;
            }

            int errorCount = 0;
            if (errors.containsKey(payloadType)) {
                errorCount = errors.get(payloadType);
            }
            errorCount += payload.getErrorCount();
            errors.put(payloadType, errorCount);
        }

        return errors;
    }

    /**
     * Publishes the general count, then returns false as soon as any payload reports errors;
     * returns true only when no payload has errors and the general count is zero.
     */
    protected boolean handleErrors() {
        request.setAttribute("errorsGeneral", errorsGeneral);

        for (Payload payload : profile.getPayloads()) {
            if (payload.getErrorCount() > 0) {
                return false;
            }
        }

        return (errorsGeneral == 0);
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Only the history action is handled here; any other action returns 0.
        if (ajaxAction.equals("AJAX_ACTION_HISTORY")) {
            return respondToGetHistoryAjaxRequest();
        } else {
            return 0;
        }
    }

    private int respondToGetHistoryAjaxRequest() {
        // A missing or non-numeric id throws NumberFormatException, which the catches below do not
        // cover; the id is used only for the error log.
        int profileId = Integer.parseInt(request.getParameter("SELF_SERVICE_OBJECT_ID"));
        DeploymentStatus status = DeploymentStatus.fromDescription(request.getParameter("deploymentStatus"));

        // The target is read again for the current user and profile is cast again, so the ids
        // below come from the stored object.
        targetObject = targetObject.read(user);
        castObject();
        
        // Only Install events are fetched, narrowed to the deployment status named by the request
        // parameter.
        List<DeploymentDetail> deploymentDetails = eventLogHelper.getDeploymentDetails(profile.getObjectID(), profile.getID(), EventLogType.Install, EventLogStatus.valueOf(status));
        
        Collection<JSONObject> records = new ArrayList<JSONObject>();

        try {
            for (DeploymentDetail deploymentDetail : deploymentDetails) {
                JSONObject innerArray = new JSONObject();
                // Column 0 is a link to the device page with the name HTML-escaped; column 5 holds
                // the raw name, and column 3 gives the time from column 2 as epoch milliseconds.
                innerArray.put("0", "<a href=\"" + getParentTabURI() + "?id=" + deploymentDetail.getDeviceId() + "\">" + StringEscapeUtils.escapeHtml4(deploymentDetail.getDeviceName()) + "</a>");
                // A missing username is sent as JSON null rather than being left out.
                innerArray.put("1", (deploymentDetail.getUsername() == null) ? JSONObject.NULL : deploymentDetail.getUsername());
                innerArray.put("2", DateUtils.getDisplayDateTime(deploymentDetail.getDate(), request));
                innerArray.put("3", deploymentDetail.getDate().getTimeInMillis());
                innerArray.put("4", deploymentDetail.getDeploymentStatus().getDescription());
                innerArray.put("5", deploymentDetail.getDeviceName());
                innerArray.put("DT_RowId", deploymentDetail.getDeviceId());
                records.add(innerArray);
            }

            JSONObject profileHistoryTableData = new JSONObject();
            String level;
            // OS X profiles report their own level; every other profile type is labelled
            // mobileDevice.
            if (profile instanceof OSXConfigurationProfile) {
                level = ((OSXConfigurationProfile)profile).getLevel();
            } else level = "mobileDevice";
            profileHistoryTableData.put("level", level);
            profileHistoryTableData.put("aaData", records);
            writeJsonResponse(profileHistoryTableData);
            return 1;

        } catch (IOException ioe) {
            // I/O and JSON failures both fall back to the empty history result.
            return handleAjaxRequestException(profileId, ioe);
        } catch (JSONException jsone) {
            return handleAjaxRequestException(profileId, jsone);
        }
    }

    /**
     * Logs the failure and writes the empty history JSON straight to the output stream; returns 1
     * if that write works and BAD_REQUEST if it fails too.
     */
    private int handleAjaxRequestException(int profileId, Exception e) {
        jamfLog.error("Unable to compile log information for profile " + profileId, e);
        try {
            response.getOutputStream().write(EMPTY_HISTORY_RESPONSE.getBytes(EncodingUtils.DEFAULT_CHARSET));
            return 1;
        } catch (IOException ioe) {
            jamfLog.debug("Problem recovering from error in get history ajax requext", ioe);
            return BAD_REQUEST;
        }
    }
    
    @Override
    public int respondToListAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(ConfigurationProfileHTMLResponse.AJAX_ACTION_DASHBOARD_METRICS)) {
            try {
                JamfUID uid = JamfUID.parse(request.getParameter("uid"));
                // The helper is chosen from the object type in the uid: the OS X type gets the OS
                // X helper and any other type gets the iOS helper. The local profile hides the
                // field.
                ConfigurationProfileHelper<?> helper = (uid.objectType == ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE) ? new OSXConfigurationProfileHelper() : new IOSConfigurationProfileHelper();
                ConfigurationProfile profile = helper.read(uid.objectId, user);

                Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> data = profile.getDashboardData(new DashboardContext());
                JSONObject dataJson = new JSONObject();
                dataJson.put("uid", uid.toString());
                JSONObject metrics = new JSONObject();
                // The metrics object is attached before it is filled; later puts still appear in
                // the output because it is the same object.
                dataJson.put("metrics", metrics);
                // The result looks like {"uid": ..., "metrics": {metricName: metricJson, ...}}.
                for (Map.Entry<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> entry : data.entrySet()) {
                    metrics.put(entry.getKey().getName(), entry.getValue().toJson());
                }
                
                writeJsonResponse(dataJson);
                return 1;
            } catch (Exception e) {
                jamfLog.error("Unable to process profile deployment data", e);
                return INTERNAL_SERVER_ERROR;
            }
        } else {
            jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
            return BAD_REQUEST;
        }
    }

    @Override
    protected boolean isLogDataAvailable() {
        // Logs are offered only for profiles that are not deleted.
        return !profile.isDeleted();
    }

    protected void incrementErrorCount() {
        errorsGeneral++;
    }

    protected Payload getPayloadAtRequestedIndex() {
        // The index comes from the payloadIndex parameter; a non-numeric value throws here, and an
        // out-of-range value throws in the list lookup.
        int index = Integer.parseInt(request.getParameter("payloadIndex"));
        return getPayloadAtRequestedIndex(index);
    }

    protected Payload getPayloadAtRequestedIndex(int index) {
        return profile.getPayloads().getPayloadContent().get(index);
    }
}
