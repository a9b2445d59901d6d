<%-- Self Service for macOS settings (objects/computermanagementframework/selfservice/SelfServiceHTMLResponse): automatic
     installation and where, how users log in, and notifications. Download fetches the application
     (bin/SelfService.tar.gz). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.selfservice.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% SelfService o = (SelfService) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="installAutomatically" value="true"<%= checked(o.isInstallAutomatically()) %>> Install automatically</label>
<label>Installation Path <input type="text" name="installLocation" value="<%= enc(o.getInstallLocation()) %>"></label>
<label>User Login <select name="networkUserLogin"><%= options(SelfServiceHelper.NetworkUserLoginOptions.getOptions(), o.getUserLoginLevel()) %></select></label>
<label><input type="checkbox" name="FIELD_NOTIFICATIONS_ENABLED" value="true"<%= checked(o.isNotificationsEnabled()) %>> Enable notifications</label>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %></fieldset><p><input type="submit" name="action" value="Download"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
