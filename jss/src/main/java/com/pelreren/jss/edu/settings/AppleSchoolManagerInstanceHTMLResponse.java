/*
 * Drives the settings page for a single ASM instance within a shared HTML CRUD response framework.
 * The constructor fixes the page, parent and JSP routes and supplies a fresh target object.
 * castObject caches a typed reference to that object, which the other overrides rely on, so it
 * must run before them. List requests only redirect to the parent page, and object views publish
 * select options and localized matcher labels as request attributes. Form posts go through
 * readObjectChangesFromRequest, which validates each field, records errors and writes the parsed
 * values into the instance, while static helpers build the option lists for the DEP token,
 * interval type and day pickers.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.UserExtensionAttribute;
import com.pelreren.jss.objects.users.UserExtensionAttributeHelper;
import com.pelreren.jss.objects.users.roster.RosterColumn;
import com.pelreren.jss.objects.users.roster.RosterSearchOperator;
import com.pelreren.jss.objects.users.roster.UserColumn;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

public class AppleSchoolManagerInstanceHTMLResponse extends HTMLResponse<AppleSchoolManagerInstance> {
  
  public static final String TAB_APPLE_SCHOOL_MANAGER_SETTINGS = "TAB_APPLE_SCHOOL_MANAGER_SETTINGS";
  
  /**
   * Request parameter names for the form fields; several also serve as localization keys passed to
   * getLocalizedFieldText.
   */
  public static final String FIELD_ASM_DISPLAY_NAME = "FIELD_ASM_DISPLAY_NAME";
  public static final String FIELD_ASM_DEP_TOKEN = "FIELD_ASM_DEP_TOKEN";
  /**
   * Used only as a prefix: the sync time arrives as three parameters with the suffixes _hour,
   * _minute and _ampm.
   */
  public static final String FIELD_ASM_SYNC_TIME = "FIELD_ASM_SYNC_TIME";
  public static final String FIELD_ASM_INTERVAL_TYPE = "FIELD_ASM_INTERVAL_TYPE";
  public static final String FIELD_ASM_INTERVAL_DAY_OF_MONTH = "FIELD_ASM_INTERVAL_DAY_OF_MONTH";
  public static final String FIELD_ASM_INTERVAL_DAY_OF_WEEK = "FIELD_ASM_INTERVAL_DAY_OF_WEEK";
  public static final String FIELD_ASM_TIME_ZONE = "FIELD_ASM_TIME_ZONE";
  public static final String FIELD_MATCHER_LEFT_COLUMN = "FIELD_MATCHER_LEFT_COLUMN";
  public static final String FIELD_MATCHER_RIGHT_COLUMN = "FIELD_MATCHER_RIGHT_COLUMN";
  public static final String FIELD_MATCHER_OPERATION = "FIELD_MATCHER_OPERATION";

  // calendar section
  public static final String FIELD_ASM_MONDAY = "FIELD_ASM_MONDAY";
  /**
   * Localization keys for the day labels built in getDaysInWeek, which numbers Monday through
   * Sunday as 1 to 7.
   */
  public static final String FIELD_ASM_TUESDAY = "FIELD_ASM_TUESDAY";
  public static final String FIELD_ASM_WEDNESDAY = "FIELD_ASM_WEDNESDAY";
  public static final String FIELD_ASM_THURSDAY = "FIELD_ASM_THURSDAY";
  public static final String FIELD_ASM_FRIDAY = "FIELD_ASM_FRIDAY";
  public static final String FIELD_ASM_SATURDAY = "FIELD_ASM_SATURDAY";
  public static final String FIELD_ASM_SUNDAY = "FIELD_ASM_SUNDAY";
  
  //builder section
  public static final String USER_COLUMN_SELECT_OPTIONS = "USER_COLUMN_SELECT_OPTIONS";
  public static final String MATCHER_OPERATION_SELECT_OPTIONS = "MATCHER_OPERATION_SELECT_OPTIONS";
  public static final String FIELD_MATCHER = "FIELD_MATCHER";
  /**
   * Request attribute names under which prepareObjectView publishes the localized labels of the
   * matcher fields.
   */
  public static final String TEXT_MATCHER_LEFT_COLUMN = "TEXT_MATCHER_LEFT_COLUMN"; 
  public static final String TEXT_MATCHER_OPERATION = "TEXT_MATCHER_OPERATION"; 
  public static final String TEXT_MATCHER_RIGHT_COLUMN = "TEXT_MATCHER_RIGHT_COLUMN"; 
  
  /**
   * Localization key whose title is published as ACTION_DELETE_WARNING for the object view.
   */
  public static final String FIELD_ASM_DELETE_WARNING = "FIELD_ASM_DELETE_WARNING";
  
  /**
   * Typed alias of targetObject, set by castObject and null until then.
   */
  private AppleSchoolManagerInstance appleSchoolManagerInstance;
  
  /**
   * Only sets routing and the initial target; the URIs and JSP named here are what the framework
   * uses for redirects and rendering.
   */
  public AppleSchoolManagerInstanceHTMLResponse() {
    respondToURI = "appleSchoolManagerInstance.html";
    redirectParentURI = "eduFeatureSettings.html";
    includePageCRUDForObject = "appleSchoolManagerInstance.jsp";
    targetObject = new AppleSchoolManagerInstance();
    parentTabURI = "settings.html";
    selectedSideNavigationURI = "settings.html?mobileDevice";
  }
  
  @Override
  protected void castObject() {
    appleSchoolManagerInstance = ((AppleSchoolManagerInstance) targetObject);
  }
  
  /**
   * The instance has no list page of its own, so list requests are sent to the parent URI.
   */
  @Override
  protected int prepareListView() {
    redirectRequestToRead();
    return REDIRECT_TO_PARENT_URI;
  }
  
  /**
   * For the NEVER type the update time is cleared on the object before rendering, so the view
   * receives a null time even though a save of NEVER stamps the current time.
   */
  @Override
  protected int prepareObjectView() {
    if (appleSchoolManagerInstance.getUpdateInterval().getIntervalType() == ASMUpdateInterval.ASMUpdateIntervalType.NEVER) {
      appleSchoolManagerInstance.getUpdateInterval().setUpdateTime(null);
    }
    request.setAttribute("ACTION_DELETE_WARNING", getLocalizedFieldText(appleSchoolManagerInstance, FIELD_ASM_DELETE_WARNING, request));
    request.setAttribute(USER_COLUMN_SELECT_OPTIONS, getColumnSelectOptions());
    request.setAttribute(MATCHER_OPERATION_SELECT_OPTIONS, getMatcherOperationSelectOptions());
    request.setAttribute(TEXT_MATCHER_LEFT_COLUMN, getLocalizedFieldText(appleSchoolManagerInstance, FIELD_MATCHER_LEFT_COLUMN, request));
    request.setAttribute(TEXT_MATCHER_OPERATION, getLocalizedFieldText(appleSchoolManagerInstance, FIELD_MATCHER_OPERATION, request));
    request.setAttribute(TEXT_MATCHER_RIGHT_COLUMN, getLocalizedFieldText(appleSchoolManagerInstance, FIELD_MATCHER_RIGHT_COLUMN, request));
    return INCLUDE_PAGE_CRUD_FOR_OBJECT;
  }
  
  /**
   * Errors are collected in result rather than returned early, so every invalid field is reported
   * in one pass. Valid fields are still written to the instance when others fail, and the new
   * update interval is stored even when result is false.
   */
  @Override
  protected boolean readObjectChangesFromRequest() {
    boolean result = true;
    
    if (StringUtils.isEmpty(request.getParameter(FIELD_ASM_DISPLAY_NAME))) {
      addErrorToRequest(FIELD_ASM_DISPLAY_NAME, "");
      result = false;
    } else {
      appleSchoolManagerInstance.setName(request.getParameter(FIELD_ASM_DISPLAY_NAME));
    }
    // "-1" is the value of the None option added by getDEPInstanceSelectOptions.
    if (request.getParameter(FIELD_ASM_DEP_TOKEN).equals("-1")) {
      addErrorToRequest(FIELD_ASM_DEP_TOKEN, "Select a DEP token");
      result = false;
    } else if (AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(Integer.parseInt(request.getParameter("FIELD_ASM_DEP_TOKEN"))) != null && AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(Integer.parseInt(request.getParameter(FIELD_ASM_DEP_TOKEN))).getID() != appleSchoolManagerInstance.getID()) {
      addErrorToRequest(FIELD_ASM_DEP_TOKEN, "Token already in use");
      result = false;
    } else {
      appleSchoolManagerInstance.setDeviceEnrollmentProgramInstanceId(Integer.parseInt(request.getParameter(FIELD_ASM_DEP_TOKEN)));
    }
    
    if (request.getParameter(FIELD_MATCHER_OPERATION) != null) {
      appleSchoolManagerInstance.getRosterUserMatcher().setOperation(RosterSearchOperator.valueOf(request.getParameter(FIELD_MATCHER_OPERATION)));
    }
    
    // One side of the matcher must be a roster column and the other a user column. The left value
    // is tried as a RosterColumn first, and if it is not one, rosterRight becomes true and the
    // right value must be.
    if (request.getParameter(FIELD_MATCHER_LEFT_COLUMN) != null && request.getParameter(FIELD_MATCHER_RIGHT_COLUMN) != null) {
      boolean rosterRight = false;
      RosterColumn rosterColumn = null;
      
      try {
        rosterColumn = RosterColumn.valueOf(request.getParameter(FIELD_MATCHER_LEFT_COLUMN));
      } catch (IllegalArgumentException e) {
        rosterRight = true;
      }
      
      if (rosterRight) {
        try {
          rosterColumn = RosterColumn.valueOf(request.getParameter(FIELD_MATCHER_RIGHT_COLUMN));
        } catch (IllegalArgumentException e) {
          result = false;
          addErrorToRequest(FIELD_MATCHER_RIGHT_COLUMN, "Must select an ASM column");
        }
      }
      
      // result here also reflects the earlier name and token checks, so any earlier error leaves
      // the stored matcher unchanged.
      if (result) {
        appleSchoolManagerInstance.getRosterUserMatcher().setRosterColumn(rosterColumn);
        appleSchoolManagerInstance.getRosterUserMatcher().setRosterRight(rosterRight);
        
        try {
          // The side that did not supply the roster column is parsed as the user column. When both
          // sides are roster columns, the right one ends up here and is reported as a missing JSS
          // column.
          appleSchoolManagerInstance.getRosterUserMatcher().setUserColumnFromFormValue(rosterRight ? request.getParameter(FIELD_MATCHER_LEFT_COLUMN) : request.getParameter(FIELD_MATCHER_RIGHT_COLUMN));
        } catch (IllegalArgumentException e) {
          result = false;
          addErrorToRequest(FIELD_MATCHER_RIGHT_COLUMN, "Must select a JSS column");
        }
      }
    }
    
    // A fresh interval replaces the stored one, so any offset or time not set below keeps the new
    // object's default.
    ASMUpdateInterval updateInterval = new ASMUpdateInterval();
    // The numeric form value is mapped through fromValue, the inverse of the toValue used to build
    // the options in getIntervalTypeSelectOptions.
    updateInterval.setIntervalType(ASMUpdateInterval.ASMUpdateIntervalType.fromValue(Integer.parseInt(request.getParameter(FIELD_ASM_INTERVAL_TYPE))));
    
    switch (updateInterval.getIntervalType()) {
      // NEVER stamps the current time, so it still has a time when the sync-time fields are
      // absent.
      case NEVER:
        updateInterval.setIntervalOffset(0);
        updateInterval.setUpdateTime(DateTime.now());
        break;
      case DAILY:
        updateInterval.setIntervalOffset(0);
        break;
      case WEEKLY:
      // Both weekly types share the day-of-week offset, 1 to 7 as built by getDaysInWeek.
      case BIWEEKLY:
        if (StringUtils.isEmpty(request.getParameter(FIELD_ASM_INTERVAL_DAY_OF_WEEK))) {
          addErrorToRequest(FIELD_ASM_INTERVAL_DAY_OF_WEEK, "Pick a day of week");
          result = false;
        } else {
          updateInterval.setIntervalOffset(Integer.parseInt(request.getParameter(FIELD_ASM_INTERVAL_DAY_OF_WEEK)));
        }
        break;
      // The offset is the day of the month, 1 to 31 as built by getDaysInAMonth.
      case MONTHLY:
        if (StringUtils.isEmpty(request.getParameter(FIELD_ASM_INTERVAL_DAY_OF_MONTH))) {
          addErrorToRequest(FIELD_ASM_INTERVAL_DAY_OF_MONTH, "Pick a day of the month");
          result = false;
        } else {
          updateInterval.setIntervalOffset(Integer.parseInt(request.getParameter(FIELD_ASM_INTERVAL_DAY_OF_MONTH)));
        }
        break;
    }
    // All three time parts must be present, with a numeric hour and minute. Otherwise the time is
    // an error for every type except NEVER, whose time was already set in the switch.
    if (request.getParameter(FIELD_ASM_SYNC_TIME + "_hour") != null && request.getParameter(FIELD_ASM_SYNC_TIME + "_minute") != null && request.getParameter(FIELD_ASM_SYNC_TIME + "_ampm") != null && StringUtils.isNumeric(request.getParameter(FIELD_ASM_SYNC_TIME + "_hour")) && StringUtils.isNumeric(request.getParameter(FIELD_ASM_SYNC_TIME + "_minute"))) {
      // convert the 12-hour form input to a 24-hour value
      int hourOffset = request.getParameter(FIELD_ASM_SYNC_TIME + "_ampm").equals("pm") ? 12 : 0;
      int hour = Integer.parseInt(request.getParameter(FIELD_ASM_SYNC_TIME + "_hour"));
      // 12 am becomes 0 and 12 pm stays 12, while other hours add the offset: 3 pm gives 3 + 12 =
      // 15 and 3 am stays 3.
      if (hour == 12 && hourOffset == 0) {
        hour = 0;
      } else if (hour != 12) {
        hour = hour + hourOffset;
      }
      int minute = Integer.parseInt(request.getParameter(FIELD_ASM_SYNC_TIME + "_minute"));
      
      // The date part is the current day in the user's time zone, with the chosen hour and minute
      // and the seconds and milliseconds zeroed.
      DateTime dateTime = new DateTime(DateUtils.getTimeZoneForUser(user)).withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(0).withMillisOfSecond(0);
      updateInterval.setUpdateTime(dateTime);
    } else if (updateInterval.getIntervalType() != ASMUpdateInterval.ASMUpdateIntervalType.NEVER) {
      addErrorToRequest(FIELD_ASM_SYNC_TIME, "Please enter a valid time");
      result = false;
    }
    
    appleSchoolManagerInstance.setUpdateInterval(updateInterval);
    return result;
  }
  
  /**
   * Cloning is turned off for these instances.
   */
  @Override
  public boolean isCloneable() {
    return false;
  }
  
  /**
   * Option values are the operators' toString forms, which readObjectChangesFromRequest reads back
   * with valueOf; only these four operators are offered.
   */
  private InputField.SelectOptions getMatcherOperationSelectOptions() {
    InputField.SelectOptions options = new InputField.SelectOptions();
    
    options.addOption(RosterSearchOperator.EQUALS.toString(), RosterSearchOperator.EQUALS.getDisplay());
    options.addOption(RosterSearchOperator.STARTS_WITH.toString(), RosterSearchOperator.STARTS_WITH.getDisplay());
    options.addOption(RosterSearchOperator.ENDS_WITH.toString(), RosterSearchOperator.ENDS_WITH.getDisplay());
    options.addOption(RosterSearchOperator.CONTAINS.toString(), RosterSearchOperator.CONTAINS.getDisplay());
    
    return options;
  }
  
  /**
   * Roster and user columns share one list, so the handler can tell the sides apart only by which
   * value parses as a RosterColumn. Each extension attribute gets a value of the
   * ExtensionAttribute column joined to its ID by an underscore.
   */
  private InputField.SelectOptions getColumnSelectOptions() {
    InputField.SelectOptions options = new InputField.SelectOptions();
    
    options.addOption(RosterColumn.ManagedAppleId.toString(), RosterColumn.ManagedAppleId.getDisplay());
    options.addOption(RosterColumn.SourceSystemId.toString(), RosterColumn.SourceSystemId.getDisplay());
    options.addOption(UserColumn.Email.toString(), UserColumn.Email.getDisplay());
    options.addOption(UserColumn.Username.toString(), UserColumn.Username.getDisplay());
    
    for (UserExtensionAttribute attr : UserExtensionAttributeHelper.getUserExtensionAttributes()) {
      options.addOption(UserColumn.ExtensionAttribute.toString() + "_" + attr.getID(), attr.getName() + " (JSS)");
    }
    
    return options;
  }
  
  /**
   * Lists the None entry with -1 first, then the DEP instances. The helper's list is copied into a
   * LinkedList so that site filtering trims only the copy, and filtering applies only when sites
   * are enabled and the user lacks full access.
   */
  public static InputField.SelectOptions getDEPInstanceSelectOptions(Account user) {
    Site currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
    List<DeviceEnrollmentProgramInstance> instancesToSelect = new LinkedList<DeviceEnrollmentProgramInstance>(DeviceEnrollmentProgramInstanceHelper.getInstances());
    InputField.SelectOptions options = new InputField.SelectOptions();
    options.addOption(Integer.valueOf(-1), "None");
    if (SiteHelper.isSiteAware() && (user.getAccessLevel() != Account.FULL_ACCESS)) {
      currentSite.filterArrayList(instancesToSelect);
    }
    
    for (DeviceEnrollmentProgramInstance instance : instancesToSelect) {
      options.addOption(Integer.valueOf(instance.getID()), instance.getName());
    }
    
    return options;
  }
  
  /**
   * Offers one option per interval type in enum order, with the numeric toValue as the submitted
   * value.
   */
  public static InputField.SelectOptions getIntervalTypeSelectOptions() {
    InputField.SelectOptions options = new InputField.SelectOptions();
    for (ASMUpdateInterval.ASMUpdateIntervalType intervalType : ASMUpdateInterval.ASMUpdateIntervalType.values()) {
      options.addOption(intervalType.toValue(), intervalType.toString());
    }
    return options;
  }
  
  /**
   * Always offers days 1 to 31, regardless of month length.
   */
  public static InputField.SelectOptions getDaysInAMonth() {
    InputField.SelectOptions options = new InputField.SelectOptions();
    for (int i = 1; i <= 31; i++) {
      options.addOption(i, Integer.toString(i));
    }
    return options;
  }
  
  /**
   * Numbers the days from Monday = 1 to Sunday = 7, the same numbering as Joda's
   * DateTimeConstants, with labels localized for the request.
   */
  public static InputField.SelectOptions getDaysInWeek(CRUDObject object, HttpServletRequest request) {
    InputField.SelectOptions options = new InputField.SelectOptions();
    options.addOption(1, getLocalizedFieldText(object, FIELD_ASM_MONDAY, request));
    options.addOption(2, getLocalizedFieldText(object, FIELD_ASM_TUESDAY, request));
    options.addOption(3, getLocalizedFieldText(object, FIELD_ASM_WEDNESDAY, request));
    options.addOption(4, getLocalizedFieldText(object, FIELD_ASM_THURSDAY, request));
    options.addOption(5, getLocalizedFieldText(object, FIELD_ASM_FRIDAY, request));
    options.addOption(6, getLocalizedFieldText(object, FIELD_ASM_SATURDAY, request));
    options.addOption(7, getLocalizedFieldText(object, FIELD_ASM_SUNDAY, request));
    return options;
  }
  
  /**
   * Looks up the field definition for the key in the context of the object and request, and
   * returns its title as the display text.
   */
  private static String getLocalizedFieldText(CRUDObject object, String key, HttpServletRequest request) {
    return LocalizationUtils.getField(object, key, request).getTitle();
  }
  
}
