<%-- New mobile device app (objects/mobiledeviceapp/MobileDeviceAppAssistant), step 1: an App Store app or an in-house
     one (type). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppAssistant, com.pelreren.jss.frontend.InputField" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% boolean first = true;
   for (InputField.SelectOption c : MobileDeviceAppAssistant.getNewAppChoices().getOptions()) { %>
<label><input type="radio" name="type" value="<%= enc(c.getValue()) %>"<%= checked(first) %>> <%= enc(c.getOption()) %></label>
<% first = false; } %>
