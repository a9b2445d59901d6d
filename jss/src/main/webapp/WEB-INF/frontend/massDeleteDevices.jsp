<%-- Mobile device search action: the mobile devices to delete. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult, com.pelreren.jss.objects.user.Account" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    MobileDeviceSearchResult result = ((Account) session.getAttribute("user")).getMobileDeviceSearchResult(request.getParameter("uuid"));
%>
<p><%= result == null ? 0 : result.getMobileDevices().size() %> mobile device(s) will be deleted. This cannot be undone.</p>
