<%-- User import from Apple School Manager (objects/users/UserAssistant): the Apple School Manager instance to import
     from (request attribute UserAssistant.ATTRIBUTE_SOURCES). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.users.UserAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<% InputField.SelectOptions sources = (InputField.SelectOptions) request.getAttribute(UserAssistant.ATTRIBUTE_SOURCES); %>
<label>Apple School Manager Instance
<select name="PARAM_SOURCE">
<% if (sources != null) for (InputField.SelectOption option : sources.getOptions()) { %><option value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"><%= HTMLEncoding.encodeHTML(option.getOption()) %></option><% } %>
</select>
</label>
