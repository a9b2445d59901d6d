<%-- App maintenance for mobile device apps (appmaintenance/IOSAppMaintenanceHTMLResponse): the App Store sync (store
     country, daily time, keep descriptions and icons current, update all apps now) and the in-house app validator
     (last and next run, scheduled validation and its frequency, validate all apps now). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.appmaintenance.*, com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettings, com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettings, com.pelreren.jss.utils.DateUtils, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% IOSAppMaintenance o = (IOSAppMaintenance) request.getAttribute("object");
   IOSAppUpdateSettings updates = o.getIosAppUpdateSettings() != null ? o.getIosAppUpdateSettings() : new IOSAppUpdateSettings();
   IOSInhouseAppValidatorSettings validator = o.getIosInhouseAppValidatorSettings() != null ? o.getIosInhouseAppValidatorSettings() : new IOSInhouseAppValidatorSettings(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>App Updates</h2>
<label>App Store Country <select name="<%= IOSAppMaintenanceHTMLResponse.FIELD_ITUNES_DEFAULT_REGION %>"><%= options(ITunesStoreUtils.getStoreCountries(), updates.getITunesDefaultRegion()) %></select></label>
<label>Daily Sync Time <%= timeOfDay(IOSAppMaintenanceHTMLResponse.FIELD_ITUNES_SYNC_TIME, updates.getITunesSyncTime()) %></label>
<label><input type="checkbox" name="<%= IOSAppMaintenanceHTMLResponse.FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE %>" value="true"<%= checked(updates.keepAllAppsDescIconUpToDate()) %>> Automatically keep the descriptions and icons of all apps up to date</label>
<h2>In-House App Validator</h2>
<p>Most recent validation: <%= validator.getLastRanEpochTime() > 0 ? enc(DateUtils.getDisplayDateTime(validator.getLastRunGregorianCalendar(), request)) : "Never" %><br>
Next validation: <%= validator.isScheduleValidation() && validator.getNextRunEpochTime() > 0 ? enc(DateUtils.getDisplayDateTime(validator.getNextRunGregorianCalendar(), request)) : "Not scheduled" %></p>
<label><input type="checkbox" name="<%= IOSAppMaintenanceHTMLResponse.FIELD_ENABLE_SCHEDULE_VALIDATION %>" value="true"<%= checked(validator.isScheduleValidation()) %>> Validate in-house apps on a schedule</label>
<label>Frequency <select name="<%= IOSAppMaintenanceHTMLResponse.FIELD_VALIDATION_SCHEDULE_FREQUENCY %>"><%= options(IOSAppMaintenanceHTMLResponse.getValidatorSelectOptions(), validator.getWeeklyFrequency()) %></select></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<p><button type="button" onclick="pageAjax({ajaxAction: '<%= IOSAppMaintenanceHTMLResponse.AJAX_ACTION_UPDATE_ALL_APPS %>'}).then(function () { alert('Updates sent.'); })">Update All Apps Now</button>
<button type="button" onclick="pageAjax({ajaxAction: '<%= IOSAppMaintenanceHTMLResponse.AJAX_ACTION_VALIDATE_ALL_APPS %>'}).then(function () { alert('Validation started.'); })">Validate All In-House Apps Now</button></p>
