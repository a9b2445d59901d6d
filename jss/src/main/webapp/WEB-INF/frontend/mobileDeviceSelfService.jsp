<%-- Self Service for iOS settings (objects/mobiledevicemanagementframework/MobileDeviceSelfServiceHTMLResponse): app or web
     clip, login, and what users may do. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevicemanagementframework.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceSelfService o = (MobileDeviceSelfService) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Install <select name="installWebClip"><%= options(MobileDeviceSelfServiceHTMLResponse.getSelfServiceOptions(), o.getSelfServiceType() == null ? null : o.getSelfServiceType().getDBValue()) %></select></label>
<label><input type="checkbox" name="FIELD_ALWAYS_ALLOW_WEBCLIP_ACCESS"<%= checked(o.isAllowWebclipAccess()) %>> Always allow the web clip</label>
<label><input type="checkbox" name="requireUsersToLogin"<%= checked(o.isRequireUsersToLogin()) %>> Require users to log in</label>
<label>User Login <select name="FIELD_NETWORK_USER_LOGIN"><%= options(MobileDeviceSelfServiceLoginLevel.getOptions(), o.getUserLoginLevel()) %></select></label>
<label><input type="checkbox" name="showInstallAllButton"<%= checked(o.isShowInstallAllButton()) %>> Show the Install All button</label>
<label><input type="checkbox" name="promptToUpdateMDMProfile"<%= checked(o.isPromptToUpdateMDMProfile()) %>> Prompt users to update the MDM profile</label>
<label><input type="checkbox" name="allowExternalAppUpdates"<%= checked(o.isAllowExternalAppUpdates()) %>> Allow updates of App Store apps</label>
<label><input type="checkbox" name="allowInternalAppUpdates"<%= checked(o.isAllowInternalAppUpdates()) %>> Allow updates of in-house apps</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
