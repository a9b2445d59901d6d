<%-- Class import from Apple School Manager (objects/classroom/ClassroomAssistant on classesAssistant.html): the Apple
     School Manager instance to import from (request attribute ClassroomAssistant.ATTRIBUTE_SOURCES), posted as
     PARAM_SOURCE. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.classroom.ClassroomAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<% InputField.SelectOptions sources = (InputField.SelectOptions) request.getAttribute(ClassroomAssistant.ATTRIBUTE_SOURCES); %>
<label>Apple School Manager Instance
<select name="<%= ClassroomAssistant.PARAM_SOURCE %>">
<% if (sources != null) for (InputField.SelectOption option : sources.getOptions()) { %><option value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"><%= HTMLEncoding.encodeHTML(option.getOption()) %></option><% } %>
</select>
</label>
