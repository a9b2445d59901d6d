/*
 * Serves the event log page and its AJAX actions: rows for the list view in the DataTables JSON
 * shape, one event as JSON, a rebuild of the log, and checks of whether a logged device or
 * configuration profile still exists. process refuses accounts without the view-event-logs
 * privilege before anything reaches the base HTMLResponse. Both AJAX entry points share one
 * dispatcher keyed on ajaxAction. FormParams subclasses parse request parameters and turn missing
 * or malformed values into IllegalArgumentException, which the handlers map to status codes.
 * Public static helpers build HTML-escaped cell fragments for each column and device link.
 */
package com.pelreren.jss.events;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Event logs html response
 */
public class EventLogsHTMLResponse extends HTMLResponse<EventLogEntry>
{

   /**
    * Sortable columns for event logs.
    */
   public enum EventLogSortOrder
   {
      /**
       * The order of these constants is part of the request protocol: EventLogParams maps the
       * numeric sortColumn to values()[n], and respondToGetEvents writes cells under keys "0" to
       * "5" in this same order. Reordering them changes which column a client sorts by.
       */
      event_timestamp_utc, device_name, object_type_label, object_name_label, event_type, event_status
   }

   /**
    * Accessor methods for reading request parameters.
    */
   public static class FormParams
   {
      /**
       * An absent parameter and an empty string are both treated as missing, so callers get either
       * a non-empty value or null, never "". When required is true, a missing value throws
       * IllegalArgumentException naming the parameter instead of returning.
       */
      public String getParam(HttpServletRequest request, String name, boolean required)
      {
         String value = request.getParameter(name);
         if (StringUtils.isEmpty(value))
         {
            if (required)
            {
               throw new IllegalArgumentException(name + " param is required");
            }
            else
            {
               value = null;
            }
         }

         return value;
      }

      /**
       * Required form: a missing or empty parameter throws rather than returning null.
       */
      public String getStringParam(HttpServletRequest request, String name)
      {
         return getParam(request, name, true);
      }

      /**
       * The default is returned for an absent or empty parameter; callers here pass null as the
       * default, so the result can still be null.
       */
      public String getStringParam(HttpServletRequest request, String name, String defaultValue)
      {
         String value = getParam(request, name, false);
         if (value == null)
         {
            return defaultValue;
         }

         return value;
      }

      /**
       * Reuses the nullable parse with no default, so null can only mean the parameter was
       * missing, and that case is turned into an exception.
       */
      public int getIntParam(HttpServletRequest request, String name)
      {
         Integer value = getIntegerParam(request, name);
         if (value == null)
         {
            throw new IllegalArgumentException(name + " param is required");
         }

         return value;
      }

      /**
       * The int default is boxed into the Integer overload and unboxed on return; the result
       * cannot be null because either the default or a parsed value comes back.
       */
      public int getIntParam(HttpServletRequest request, String name, int defaultValue)
      {
         return getIntegerParam(request, name, defaultValue);
      }

      public Integer getIntegerParam(HttpServletRequest request, String name)
      {
         return getIntegerParam(request, name, null);
      }

      /**
       * Parses with Integer.parseInt, which does not trim: "12" gives 12, " 12" or "abc" throw
       * IllegalArgumentException with the raw value quoted and the NumberFormatException as cause.
       * Values outside the int range also fail to parse.
       */
      public Integer getIntegerParam(HttpServletRequest request, String name, Integer defaultValue)
      {
         String raw = getParam(request, name, false);
         if (raw == null)
         {
            return defaultValue;
         }

         try
         {
            return Integer.parseInt(raw);
         }
         catch (NumberFormatException e)
         {
            throw new IllegalArgumentException("invalid param " + name + "; got '" + raw + "'", e);
         }
      }

   }

   /**
    * Parameters for get_device_exists. deviceId and deviceType are required and the constructor
    * throws if either is missing or not an int; deviceSerial is optional and stays null when
    * absent.
    */
   public static class DeviceExistsParams extends FormParams
   {
      public int deviceId;
      public int deviceType;
      public String deviceSerial;

      public DeviceExistsParams(HttpServletRequest request)
      {
         deviceId         = getIntParam(request, "deviceId");
         deviceType       = getIntParam(request, "deviceType");
         deviceSerial     = getStringParam(request, "deviceSerial", null);
      }
   }

   /**
    * Form params from datatables for loading event logs in the list view.
    */
   public static class EventLogParams extends FormParams
   {
      /**
       * These initial values are the fallbacks for absent parameters: the first 25 rows, newest
       * timestamps first, no search filter.
       */
      public int offset = 0;
      public int limit = 25;
      public int echo = 0;
      public EventLogSortOrder sortColumn = EventLogSortOrder.event_timestamp_utc;
      public boolean sortDescending = true;
      public String searchText = null;

      public EventLogParams(HttpServletRequest request)
      {
         offset = getIntParam(request, "offset", offset);
         limit = getIntParam(request, "limit", limit);
         echo = getIntParam(request, "echo", echo);
         // Validates the index against the enum size: with six constants, 0 to 5 are accepted and
         // 6 or -1 throw. Omitting the parameter selects index 0, the timestamp column.
         int rawSortColumn = getIntParam(request, "sortColumn", 0);
         if (rawSortColumn < 0 || rawSortColumn > EventLogSortOrder.values().length - 1)
         {
            throw new IllegalArgumentException("invalid param sortColumn; got '" + rawSortColumn + "'");
         }

         sortColumn = EventLogSortOrder.values()[rawSortColumn];
         // Read directly so the comparison is exact and case-sensitive: only "asc" or "desc" are
         // accepted, "ASC" throws, and an absent value keeps the descending default.
         String sortDirection = request.getParameter("sortDirection");
         if (!StringUtils.isEmpty(sortDirection))
         {
            if (sortDirection.equals("asc"))
               sortDescending = false;
            else if (sortDirection.equals("desc"))
               sortDescending = true;
            else
               throw new IllegalArgumentException("invalid param sortDirection; got '" + sortDirection + "'");
         }

         searchText = getStringParam(request, "searchText", null);
      }
   }

   /** Ajax call to get an event by ID */
   public final static String AJAX_GET_EVENT_BY_ID = "get_event_by_id";
   /** Ajax call to get a list of events */
   public final static String AJAX_GET_EVENTS = "get_events";
   /** Ajax call to rebuild the event log */
   public final static String AJAX_REBUILD = "rebuild";
   /** Log4j logger */
   private static final Logger jamfLog = Logger.getLogger(EventLogsHTMLResponse.class);
   /** Ajax call to check whether a device still exists */
   public final static String AJAX_GET_DEVICE_EXISTS = "get_device_exists";
   /** Ajax call to check whether an object still exists */
   public final static String AJAX_GET_OBJECT_EXISTS = "get_object_exists";


   /**
    * Is Privileged method for event logs.
    * @param user              - account trying to access
    * @return boolean
    */
   public static boolean isPrivileged(Account user)
   {
      // Null-safe: a null account is never privileged.
      return user != null && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_EVENT_LOGS);
   }

   /**
    * Is Privileged method for event logs.
    * @param user              - account trying to access
    * @param site              - site who owns the object
    * @param event             - event being accessed
    * @return boolean
    */
   public static boolean isPrivileged(Account user, Site site, EventLogEntry event)
   {
      // Without a site the global privilege decides; with a site the check is scoped to that site,
      // using a one-element list holding the view-event-logs privilege.
      if (site == null)
         return user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_EVENT_LOGS);

      return user.isPrivilegedInSite(Arrays.asList(new Privilege[]{PrivilegeHelper.PRIVILEGE_JSS_VIEW_EVENT_LOGS}), site);
   }


   /**
    * Helper object for all interactions with the event log.
    */
   protected EventLogHelper eventLogHelper = EventLogHelper.getInstance();

   /**
    * Constructor
    */
   public EventLogsHTMLResponse()
   {
      // Configures the base response: an empty EventLogEntry as the target object, the URI this
      // handler answers, the JSP used for the page, and the settings tab it sits under.
      targetObject = new EventLogEntry();
      respondToURI = "eventLogs.html";
      includePageListObjects = "eventLogs.jsp";
      parentTabURI = "view/settings/all";
   }

   @Override
   protected void castObject() {}

   @Override
   protected int prepareListView()
   {
      // The page renders with no rows; the table is filled afterwards through the get_events AJAX
      // action.
      listObjects = Collections.emptyList();
      return INCLUDE_PAGE_LIST_OBJECTS;
   }

   @Override
   protected int prepareObjectView()
   {
      // A single-object request also renders the list page, so the same JSP serves both views.
      return INCLUDE_PAGE_LIST_OBJECTS;
   }

   @Override
   protected boolean readObjectChangesFromRequest()
   {
      // Nothing is ever read from the request as an edit, so this handler never changes an event
      // through a form submission.
      return false;
   }

   @Override
   public int process(HttpServletRequest req, HttpServletResponse res, Account u)
   {
      // Checked before delegating, so no view or AJAX action is reached by an account lacking the
      // privilege.
      if (!isPrivileged(u))
      {
         jamfLog.warn(u.getName() + " does not have privileges for event logs");
         return HttpServletResponse.SC_FORBIDDEN;
      }
      return super.process(req, res, u);
   }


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

   /**
    * Any action not named here falls through to the base class handler, so new actions must be
    * added to this chain to be reachable from either entry point.
    */
   private int respondToAnyAJAXRequest(Document xmldoc, Element root)
   {
      if (ajaxAction.equals(AJAX_GET_EVENT_BY_ID))
      {
         return respondToGetEventById();
      }
      else if (ajaxAction.equals(AJAX_GET_EVENTS))
      {
         return respondToGetEvents();
      }
      else if (ajaxAction.equals(AJAX_GET_DEVICE_EXISTS))
      {
         return respondToDeviceExists();
      }
      else if (ajaxAction.equals(AJAX_REBUILD))
      {
         return respondToRebuild();
      }
      else if (ajaxAction.equals(AJAX_GET_OBJECT_EXISTS))
      {
         return respondToObjectExists();
      }
      return super.respondToAJAXRequest(xmldoc, root);
   }


   /**
    * Looks the device up by ID for its type. If that fails and a serial was sent, it searches by
    * serial, and a hit is reported as a re-enrollment. The client receives a JSON object whose
    * "error" is false when the original record still exists.
    */
   private int respondToDeviceExists()
   {
      DeviceExistsParams params;

      try
      {
         params = new DeviceExistsParams(request);
      }
      catch (IllegalArgumentException e)
      {
         jamfLog.debug(e);
         return HttpServletResponse.SC_BAD_REQUEST;
      }

      CRUDObject device = null;
      boolean reEnrolled = false;
      // An unsupported type returns 400 before any serial lookup is attempted.
      if (params.deviceType == ObjectConstants.TYPE_COMPUTER)
      {
         device = ComputerHelper.getComputerByID(params.deviceId);
      }
      else if (params.deviceType == ObjectConstants.TYPE_MOBILE_DEVICE)
      {
         device = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(params.deviceId);
      }
      else if (params.deviceType == ObjectConstants.TYPE_USER)
      {
         device = UserHelper.getUserById(params.deviceId);
      }
      else
      {
         jamfLog.debug("unsupported deviceType: " + params.deviceType);
         return HttpServletResponse.SC_BAD_REQUEST;
      }

      // Not found by ID: look it up by serial number to detect a re-enrollment
      if (device == null && params.deviceSerial != null)
      {
         // The serial fallback for user entries searches computers, so a re-enrollment link built
         // from it carries a computer's ID.
         if (params.deviceType == ObjectConstants.TYPE_COMPUTER ||
             params.deviceType == ObjectConstants.TYPE_USER)
         {
            device = ComputerHelper.getComputerBySerialNumber(params.deviceSerial);
         }
         else if (params.deviceType == ObjectConstants.TYPE_MOBILE_DEVICE)
         {
            device = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber(params.deviceSerial);
         }
         else
         {
            jamfLog.debug("unsupported deviceType: " + params.deviceType);
            return HttpServletResponse.SC_BAD_REQUEST;
         }

         if (device != null)
            reEnrolled = true;
      }

      try
      {
         JSONObject jsonResponse = new JSONObject();
         // Declared as Object so the JSON value is the boolean false when the device is found by
         // ID, and a message string otherwise. For example, a device missing by ID but found by
         // serial yields a string holding an anchor to the new record.
         Object error = false;
         if (device == null)
         {
            error = "Device has been removed";
         }
         else if (reEnrolled)
         {
            // The link pairs the newly found ID and name with the type and serial taken from the
            // request.
            error = "Device has been re-enrolled and can be found here: " + makeDeviceAnchor(device.getID(), params.deviceType, params.deviceSerial, device.getName());
         }

         jsonResponse.put("error", error);
         writeJsonResponse(jsonResponse);

      }
      catch (Exception e)
      {
         jamfLog.debug("Problem writing response", e);
         return HttpServletResponse.SC_BAD_REQUEST;
      }

      // Every path in this class that wrote a body returns 1 instead of an HTTP status code.
      return 1;
   }


   /**
    * Parses objectId and objectType by hand, returning 400 on a missing or non-numeric value. Only
    * the two configuration profile types are looked up; any other type answers exists false and
    * deleted false.
    */
   private int respondToObjectExists()
   {
      int objectId;
      int objectType;
      String rawObjectId = request.getParameter("objectId");
      if (StringUtils.isEmpty(rawObjectId))
      {
         jamfLog.debug("objectId param is required");
         return HttpServletResponse.SC_BAD_REQUEST;
      }
      else
      {
         try
         {
            objectId = Integer.parseInt(rawObjectId);
         }
         catch (NumberFormatException e)
         {
            jamfLog.debug("invalid param objectId: " + rawObjectId);
            return HttpServletResponse.SC_BAD_REQUEST;
         }
      }

      String rawObjectType = request.getParameter("objectType");
      if (StringUtils.isEmpty(rawObjectType))
      {
         jamfLog.debug("objectType param is required");
         return HttpServletResponse.SC_BAD_REQUEST;
      }
      else
      {
         try
         {
            objectType = Integer.parseInt(rawObjectType);
         }
         catch (NumberFormatException e)
         {
            jamfLog.debug("invalid param objectType: " + rawObjectType);
            return HttpServletResponse.SC_BAD_REQUEST;
         }
      }

      DeployableObject obj = null;
      boolean deleted = false;
      if (objectType == ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE)
      {
         obj = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(objectId, true);
         // A profile can be found yet flagged deleted, giving exists true and deleted true;
         // deleted is only tested when a profile was found.
         deleted = obj != null && ((OSXConfigurationProfile)obj).isDeleted();
      }
      else if (objectType == ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE)
      {
         obj = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(objectId, true);
         deleted = obj != null && ((IOSConfigurationProfile)obj).isDeleted();
      }

      try
      {
         JSONObject jsonResponse = new JSONObject();
         jsonResponse.put("exists", obj != null);
         jsonResponse.put("deleted", deleted);
         writeJsonResponse(jsonResponse);
      }
      catch (Exception e)
      {
         jamfLog.debug("Problem writing response", e);
         return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      }

      return 1;
   }



   /**
    * Returns one DataTables page of events. The parameters are parsed and the privilege is checked
    * again before searching, and each entry becomes a row of HTML and text cells.
    */
   private int respondToGetEvents()
   {
      EventLogParams params = new EventLogParams(request);

      if (!isPrivileged(user))
      {
         jamfLog.warn(user.getName() + " does not have privileges for event logs");
         return HttpServletResponse.SC_FORBIDDEN;
      }

      int responseCode;
      try
      {
         // -1 is passed to the search when no site is selected.
         int siteId = -1;
         if (currentSite != null)
         {
            siteId = currentSite.getID();
         }

         EventLogHelper.EventLogSearchResult searchResult = eventLogHelper.search(siteId, params.offset, params.limit, params.sortColumn, params.sortDescending, params.searchText);

         JSONObject responseJson = new JSONObject();
         JSONArray eventsJson = new JSONArray();
         for (EventLogEntry event : searchResult.entries)
         {
            JSONObject eventJson = new JSONObject();
            // Cell keys are column indexes matching EventLogSortOrder, so the client's sortColumn
            // index and these cells refer to the same column.
            eventJson.put("0", makeTimestamp(event, user.getLocalTimezoneID()));
            eventJson.put("1", makeDeviceNameColumn(event));
            eventJson.put("2", makeObjectTypeColumn(event));
            eventJson.put("3", makeObjectNameColumn(event));
            eventJson.put("4", event.getEventType().name());
            eventJson.put("5", makeStatusColumn(event));
            eventsJson.put(eventJson);
         }

         // The total and filtered counts are both set from the same search count.
         responseJson.put("iTotalRecords", searchResult.totalCount);
         responseJson.put("iTotalDisplayRecords", searchResult.totalCount);
         // The echo value from the request is returned unchanged so the DataTables client can
         // match this reply to the request that produced it.
         responseJson.put("sEcho", params.echo);
         responseJson.put("aaData", eventsJson);

         String responseString = responseJson.toString();
         jamfLog.debug(responseString);
         response.setContentType("application/json");
         // no-store keeps browsers and proxies from caching event data.
         response.setHeader("Cache-Control", "no-store");
         response.getOutputStream().write(responseString.getBytes(EncodingUtils.DEFAULT_CHARSET));
         responseCode = 1;
      }
      catch (Exception e)
      {
         jamfLog.debug("Problem writing datatables response for policy history", e);
         responseCode = HttpServletResponse.SC_BAD_REQUEST;
      }
      return responseCode;
   }


   private int respondToGetEventById()
   {
      // The privilege check uses the current site, so an event can be refused to an account that
      // holds the privilege in other sites only.
      EventLogEntry event = (EventLogEntry)targetObject;
      if (!isPrivileged(user, currentSite, event))
      {
         jamfLog.warn(user.getName() + " does not have privileges for event " + event.getID());
         return HttpServletResponse.SC_FORBIDDEN;
      }

      try
      {
         JSONObject json = ((EventLogEntry)targetObject).toJson(user.getLocalTimezoneID());
         writeJsonResponse(json);
      }
      catch (Exception e)
      {
         jamfLog.debug("Problem writing datatables response for policy history", e);
         return HttpServletResponse.SC_BAD_REQUEST;
      }
      return 1;
   }


   /**
    * Runs a rebuild and reports its boolean result as {"success": ...}. The only privilege gate is
    * the one in process.
    */
   private int respondToRebuild()
   {
      try
      {
         boolean success = EventLogHelper.getInstance().rebuildEventLog(true);
         JSONObject response = new JSONObject();
         response.put("success", success);
         writeJsonResponse(response);
      }
      catch (Exception e)
      {
         jamfLog.debug("Problem flushing event logs", e);
         return HttpServletResponse.SC_BAD_REQUEST;
      }

      return 1;
   }


   /**
    * True for either configuration profile type, the same two types that get links in
    * makeObjectNameColumn and lookups in respondToObjectExists.
    */
   public static boolean isProfileEvent(EventLogEntry event)
   {
      return  event.getObjectType() == ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE ||
              event.getObjectType() == ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE;

   }

   /**
    * Makes the timestamp column html to display in the list view.
    * Since we will generally call this from other jsp files,
    * the user's timezone is required on the method call.
    * @param event - event log entry to format
    * @param tz - timezone id the event should appear: e.g. America/Los_Angeles
    * @return String
    */
   public static String makeTimestamp(EventLogEntry event, String tz)
   {
      // Converts the stored timestamp to the given zone before formatting, so the same event shows
      // different wall-clock times for users in different zones. The pattern ends with the numeric
      // offset (for example -0800), and Joda rejects an unknown zone ID with
      // IllegalArgumentException.
      DateTime ts = event.getEventTimestamp();
      DateTime local = ts.withZone(DateTimeZone.forID(tz));
      return local.toString("yyyy-MM-dd HH:mm:ss.SSSZ");
   }

   /**
    * Returns html for the status column
    * @param event -
    * @return String
    */
   public static String makeStatusColumn(EventLogEntry event)
   {
      // The event ID appears in both the detail link and an event-id attribute for client scripts.
      // The status is an enum name, so it holds only identifier characters and is not escaped.
      return "<a class=\"event-status\" href=\"eventLogDetail.html?id=" + event.getID() + "\" event-id=\"" + event.getID() + "\">" +
         event.getEventStatus().name() +
      "</a>";

   }


   /**
    * Returns html for the object type column
    * @param event -
    * @return String
    */
   public static String makeObjectTypeColumn(EventLogEntry event)
   {
      return event.getObjectTypeLabel();
   }

   /**
    * Returns html for the object name column
    * @param event -
    * @return String
    */
   public static String makeObjectNameColumn(EventLogEntry event)
   {
      // The name is escaped once and reused as attribute value and link text. Only the two profile
      // types get a link; any other object type is returned as escaped plain text.
      String name = StringEscapeUtils.escapeHtml(event.getObjectNameLabel());
      String url = null;
      if (event.getObjectType() == ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE)
         url = "OSXConfigurationProfiles.html?id=" + event.getObjectId();
      else if (event.getObjectType() == ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE)
         url = "iOSConfigurationProfiles.html?id=" + event.getObjectId();

      if (url == null)
         return name;

      return new StringBuilder()
             .append("<a href=\"").append(url).append("\"")
             .append("class=\"object-ref\"")
             .append(" object-id=\"").append(event.getObjectId()).append("\"")
             .append(" object-type=\"").append(event.getObjectType()).append("\"")
             .append(" object-name=\"").append(name).append("\"")
             .append(">")
             .append(name)
             .append("</a>").toString();
   }

   /**
    * Returns html for the device name column
    * @param event -
    * @return String
    */
   public static String makeDeviceNameColumn(EventLogEntry event)
   {
      // Feeds the entry's stored device fields into the shared anchor builder, the same one used
      // for re-enrollment messages.
      return makeDeviceAnchor(event.getDeviceId(), event.getDeviceType(), event.getDeviceSerial(), event.getDeviceNameDisplay());
   }

   public static String makeDeviceAnchor(int targetId, int targetType, String targetSerial, String targetName)
   {
      // Serial and name are escaped before being placed in an attribute and link text; type and ID
      // are ints and need no escaping.
      String serial = StringEscapeUtils.escapeHtml(targetSerial);
      String name = StringEscapeUtils.escapeHtml(targetName);
      String url = null;
      // The link target depends on the device type. A type outside the three known ones gets no
      // link, only the escaped name.
      if (targetType == ObjectConstants.TYPE_COMPUTER)
         url = "computers.html?id=" + targetId;
      else if (targetType == ObjectConstants.TYPE_MOBILE_DEVICE)
         url = "mobileDevices.html?id=" + targetId;
      else if (targetType == ObjectConstants.TYPE_USER)
         url = "users.html?id=" + targetId;


      if (url != null)
      {
         return new StringBuilder()
                .append("<a href=\"").append(url).append("\" ")
                .append("class=\"device-ref\"")
                .append(" device-serial=\"").append(serial).append("\"")
                .append(" device-type=\"").append(targetType).append("\"")
                .append(" device-id=\"").append(targetId).append("\"")
                .append(">")
                .append(name)
                .append("</a>").toString();
      }
      else
      {
         return name;
      }
   }

}
