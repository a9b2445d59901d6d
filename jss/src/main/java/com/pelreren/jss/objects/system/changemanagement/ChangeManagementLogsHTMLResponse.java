/*
 * Serves the change-management log page, whose rows arrive through AJAX actions that
 * respondToAnyAJAXRequest picks by the inherited ajaxAction value. For get_events it reads paging
 * values into EventLogParams and queries CRUDObjectHistory for the current site. It then writes
 * JSON whose aaData rows have keys "0" to "5" and whose two total fields carry the history count.
 * For get_object_exists it parses an object ID and type and reports whether a macOS or iOS
 * configuration profile with that ID exists and is flagged deleted. Single-object views and form
 * edits are refused, so the class only reads history.
 */
package com.pelreren.jss.objects.system.changemanagement;

import com.pelreren.jss.events.EventLogsHTMLResponse;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.utils.HTMLEncoding;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChangeManagementLogsHTMLResponse extends HTMLResponse
{
    private static Logger jamfLog = Logger.getLogger(ChangeManagementLogsHTMLResponse.class);
    /**
     * Action names compared against ajaxAction in respondToAnyAJAXRequest; AJAX_REBUILD is not
     * matched there, so it and any other value go to the superclass handler.
     */
    public static final String AJAX_GET_EVENTS = "get_events";
    public static final String AJAX_REBUILD = "rebuild";
    public static final String AJAX_GET_OBJECT_EXISTS = "get_object_exists";

    /**
     * Only a list include page is set: includePageCRUDForObject is empty and
     * primaryResponderForCrudObject is false, while targetObject is a fresh ChangeManagement.
     */
    public ChangeManagementLogsHTMLResponse()
    {
        respondToURI = "changeManagementLogs.html";
        redirectParentURI = "view/settings/system";
        includePageListObjects = "changeManagementLogs.jsp";
        includePageCRUDForObject = "";
        targetObject = new ChangeManagement();
        primaryResponderForCrudObject = false;
        parentTabURI = "view/settings/all";
        titleKey = "SYSTEM_SETTINGS_CHANGE_MANAGEMENT_LOGS";
    }

    /**
     * Empty because no typed field here needs targetObject cast to it.
     */
    @Override
    protected void castObject()
    {
    }

    @Override
    protected int prepareListView()
    {
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    /**
     * Single-object view is not supported, so such requests get BAD_REQUEST.
     */
    @Override
    protected int prepareObjectView()
    {
        return BAD_REQUEST;
    }

    /**
     * There is no form on this page, so no changes are ever read.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        return false;
    }

    /**
     * Both the object and the list AJAX entry points route to the same dispatcher, so each action
     * answers the same way through either path.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        return respondToAnyAJAXRequest(xmldoc, root);
    }

    @Override
    public int respondToListAJAXRequest(Document xmldoc, Element root)
    {
        return respondToAnyAJAXRequest(xmldoc, root);
    }

    public int respondToAnyAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals(AJAX_GET_EVENTS)) {
            return respondToGetEvents();
        } else if (ajaxAction.equals(AJAX_GET_OBJECT_EXISTS)) {
            jamfLog.info("GET OBJECT EXISTS");
            return respondToObjectExists();
        } else {
            return super.respondToAJAXRequest(xmldoc, root);
        }
    }

    private int respondToGetEvents()
    {
        int responseCode, cnt;
        // EventLogParams throws IllegalArgumentException for a non-numeric offset or limit; this
        // runs before the try block, so that exception leaves the method instead of becoming
        // BAD_REQUEST.
        EventLogParams params = new EventLogParams(request);

        try {
            // When no site is selected, -1 is passed as the site ID to both history queries.
            int siteId = -1;

            if (currentSite != null) {
                siteId = currentSite.getID();
            }

            // Called with the same arguments as the page query below; its result fills both
            // iTotalRecords and iTotalDisplayRecords.
            cnt = CRUDObjectHistory.getHistoryCount(
                siteId,
                params.offset,
                params.limit,
                "timestamp_epoch",
                true,
                null,
                null,
                null
            );

            // One page of history sorted on timestamp_epoch; with no parameters the defaults give
            // offset 0 and limit 25.
            List<CRUDObjectHistory> history = CRUDObjectHistory.getHistory(
                siteId,
                params.offset,
                params.limit,
                "timestamp_epoch",
                true,
                null,
                null,
                null
            );

            JSONObject responseJson = new JSONObject();
            JSONArray eventsJson = new JSONArray();

            if (!history.isEmpty()) {
                // Each history row becomes one JSON object whose string keys "0" to "5" are the
                // table column positions.
                for (CRUDObjectHistory event : history) {
                    try {
                        JSONObject eventJson = new JSONObject();
                        // The object is looked up by its stored type and ID for the requesting
                        // user; a null result takes the else branch, which names the type from the
                        // object type alone and leaves column 3 empty.
                        CRUDObject object = ObjectConstants.getObjectForID(event.getObjectType(), event.getObjectID(), user);

                        if (object != null) {
                            eventJson.put(
                                "0",
                                HTMLEncoding.encodeHTMLDateForScreen(event.getTimestamp(), request)
                            );

                            eventJson.put(
                                "1",
                                HTMLEncoding.encodeHTML(event.getUsername())
                            );

                            // For one-to-one objects the link wraps the type name in column 2 and
                            // the name is plain text in column 3; otherwise the type name is plain
                            // and the link wraps the name in column 3. A null name becomes empty
                            // text in either case.
                            if (object.isOneToOneObject()) {
                                eventJson.put(
                                    "2",
                                    "<a href='" + object.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(object.getHumanReadableName()) + "</a>"
                                );

                                eventJson.put(
                                    "3",
                                    HTMLEncoding.encodeHTML(object.getName() == null ? ""
                                                                                     : object.getName())
                                );
                            } else {
                                eventJson.put(
                                    "2",
                                    HTMLEncoding.encodeHTML(object.getHumanReadableName())
                                );

                                if (object.getName() == null) {
                                    eventJson.put(
                                        "3",
                                        "<a href='" + object.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(object.getName() == null ? ""
                                                                                                                                      : object.getName()) + "</a>"
                                    );
                                } else {
                                    eventJson.put(
                                        "3",
                                        "<a href='" + object.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(object.getName() == null ? ""
                                                                                                                                      : object.getName()) + "</a>"
                                    );
                                }
                            }

                            eventJson.put("4", HTMLEncoding.encodeHTML(event.getDetails()));
                        } else {
                            eventJson.put(
                                "0",
                                HTMLEncoding.encodeHTMLDateForScreen(event.getTimestamp(), request)
                            );

                            eventJson.put(
                                "1",
                                HTMLEncoding.encodeHTML(event.getUsername())
                            );

                            eventJson.put(
                                "2",
                                HTMLEncoding.encodeHTML(ObjectConstants.getCRUDObjectForIDCompleteObjects(event.getObjectType()).getHumanReadableName())
                            );

                            eventJson.put(
                                "3",
                                HTMLEncoding.encodeHTML("")
                            );

                            eventJson.put("4", HTMLEncoding.encodeHTML(event.getDetails()));
                        }

                        // Column 5 holds a Details button followed by a hidden pre block with the
                        // HTML-encoded object description, so the description is sent with every
                        // row.
                        eventJson.put(
                            "5",
                            "<input type='button' name='action' class='insideActionButton view-details-button' value='Details'>" +
                                        "<pre class='event-details' style='display:none'>" + HTMLEncoding.encodeHTML(event.getObjectDescription()) + "</pre>"
                        );
                        // Reached only if no column above threw; a row that fails anywhere is left
                        // out whole, while the totals still come from the count query.
                        eventsJson.put(eventJson);
                    } catch (Exception e) {
                        // events that fail to render are skipped
                    }
                }
            }

            responseJson.put("iTotalRecords", cnt);
            responseJson.put("iTotalDisplayRecords", cnt);
            responseJson.put("aaData", eventsJson);

            writeJsonResponse(responseJson);
            // 1 marks success after the body is written, the same value respondToObjectExists
            // returns.
            responseCode = 1;
        } catch (Exception e) {
            jamfLog.error("Problem writing datatables response for policy history", e);
            responseCode = BAD_REQUEST;
        }

        return responseCode;
    }

    /**
     * Parameters are checked in order, objectId first: a missing or non-integer objectId returns
     * BAD_REQUEST before objectType is read. For example objectId=12 with objectType=abc also
     * returns BAD_REQUEST.
     */
    private int respondToObjectExists()
    {
        String rawObjectId = request.getParameter("objectId");

        if (StringUtils.isEmpty(rawObjectId)) {
            jamfLog.debug("objectId param is required");

            return BAD_REQUEST;
        }

        int objectId;

        try {
            objectId = Integer.parseInt(rawObjectId);
        } catch (NumberFormatException e) {
            jamfLog.debug("invalid param objectId: " + rawObjectId);

            return BAD_REQUEST;
        }

        String rawObjectType = request.getParameter("objectType");

        if (StringUtils.isEmpty(rawObjectType)) {
            jamfLog.debug("objectType param is required");

            return BAD_REQUEST;
        }

        int objectType;

        try {
            objectType = Integer.parseInt(rawObjectType);
        } catch (NumberFormatException e) {
            jamfLog.debug("invalid param objectType: " + rawObjectType);

            return BAD_REQUEST;
        }

        DeployableObject obj = null;
        boolean deleted = false;

        // Only macOS (4) and iOS (22) configuration profiles are checked
        if (objectType == ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE) {
            // deleted can be true only when the profile was found and reports isDeleted.
            obj = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(objectId, true);
            deleted = obj != null && ((OSXConfigurationProfile) obj).isDeleted();
        } else if (objectType == ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE) {
            obj = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(objectId, true);
            deleted = obj != null && ((IOSConfigurationProfile) obj).isDeleted();
        } else {
            // Any other object type reports exists false and deleted false without a lookup.
            obj = null;
            deleted = false;
        }

        try {
            JSONObject jsonResponse = new JSONObject();

            // For example, a found iOS profile flagged deleted gives
            // {"exists":true,"deleted":true}, and a type of 5 gives both false.
            jsonResponse.put("exists", obj != null);
            jsonResponse.put("deleted", deleted);
            writeJsonResponse(jsonResponse);

            return 1;
        } catch (Exception e) {
            jamfLog.debug("Problem writing response", e);

            // Only a failure while building or writing the JSON reaches here.
            return INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * Only offset and limit are read from the request; echo, sortColumn and sortDescending keep
     * their defaults.
     */
    public static class EventLogParams
    {
        public int offset = 0;
        public int limit = 25;
        public int echo = 0;
        public EventLogsHTMLResponse.EventLogSortOrder sortColumn = EventLogsHTMLResponse.EventLogSortOrder.event_timestamp_utc;
        public boolean sortDescending = true;

        public EventLogParams(HttpServletRequest request)
        {
            offset = getIntParam(request, "offset", offset);
            limit = getIntParam(request, "limit", limit);
        }

        /**
         * An absent or empty parameter yields defaultValue, and a number is parsed as is; for
         * example limit=50 gives 50, while limit=abc throws IllegalArgumentException with the
         * message "invalid param limit; got 'abc'".
         */
        public int getIntParam(HttpServletRequest request, String name, int defaultValue)
        {
            String raw = request.getParameter(name);

            if (!StringUtils.isEmpty(raw)) {
                try {
                    return Integer.parseInt(raw);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("invalid param " + name + "; got '" + raw + "'", e);
                }
            }

            return defaultValue;
        }
    }
}
