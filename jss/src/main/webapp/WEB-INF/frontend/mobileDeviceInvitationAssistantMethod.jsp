<%-- Mobile device invitation assistant (objects/mobiledeviceinvitation/MobileDeviceInvitationAssistant), step 1: the
     kind of enrollment (FIELD_INVITATION_TYPE) and how the invitation is sent (FIELD_INVITATION_METHOD). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationAssistant" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<label>Enrollment Type <select name="FIELD_INVITATION_TYPE"><%= options(MobileDeviceInvitationAssistant.getTypeChoices(), null) %></select></label>
<label>Send Invitation <select name="FIELD_INVITATION_METHOD"><%= options(MobileDeviceInvitationAssistant.getMethodChoices(), null) %></select></label>
