<%-- App maintenance for Mac App Store apps (appmaintenance/updater/settings/mac/MacAppUpdateSettingsHTMLResponse): the
     store country and daily sync time, keeping descriptions and icons current, and updating all apps now. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.appmaintenance.updater.settings.mac.*, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MacAppUpdateSettings o = (MacAppUpdateSettings) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>App Store Country <select name="<%= MacAppUpdateSettingsHTMLResponse.FIELD_MAC_DEFAULT_REGION %>"><%= options(ITunesStoreUtils.getStoreCountries(), o.getITunesDefaultRegion()) %></select></label>
<label>Daily Sync Time <%= timeOfDay(MacAppUpdateSettingsHTMLResponse.FIELD_ITUNES_SYNC_TIME, o.getITunesSyncTime()) %></label>
<label><input type="checkbox" name="<%= MacAppUpdateSettingsHTMLResponse.FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE %>" value="true"<%= checked(o.keepAllAppsDescIconUpToDate()) %>> Automatically keep the descriptions and icons of all apps up to date</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<p><button type="button" onclick="pageAjax({ajaxAction: '<%= MacAppUpdateSettingsHTMLResponse.AJAX_ACTION_UPDATE_ALL_APPS %>'}).then(function () { alert('Updates sent.'); })">Update All Apps Now</button></p>
