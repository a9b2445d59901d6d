<%-- Class import from Apple School Manager: the site the imported classes and users are added to (request attribute
     ClassroomAssistant.ATTRIBUTE_SITE), posted as FIELD_SITE. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.classroom.ClassroomAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<% InputField.SelectOptions sites = (InputField.SelectOptions) request.getAttribute(ClassroomAssistant.ATTRIBUTE_SITE); %>
<label>Site
<select name="<%= ClassroomAssistant.FIELD_SITE %>">
<% if (sites != null) for (InputField.SelectOption option : sites.getOptions()) { %><option value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"><%= HTMLEncoding.encodeHTML(option.getOption()) %></option><% } %>
</select>
</label>
