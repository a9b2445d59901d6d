<%-- New mobile device app, step 2: the app to search the App Store (and the VPP purchases) for, and the store; or Enter
     Manually. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<label>App Name <input type="text" name="FIELD_SEARCH"></label>
<label>App Store <select name="FIELD_STORE"><%= options(ITunesStoreUtils.getStoreCountries(), "US") %></select></label>
