<%-- New Mac App Store app (objects/macapp/MacAppAssistant), step 1: the app to search the Mac App Store for, and the
     store; or Enter Manually when offered. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<label>App Name <input type="text" name="FIELD_SEARCH" required></label>
<label>Mac App Store <select name="FIELD_STORE"><%= options(ITunesStoreUtils.getStoreCountries(), "US") %></select></label>
