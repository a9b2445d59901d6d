<%-- Export of a mobile device search's results (objects/advancedsearch/MobileDeviceExportAssistant): what each row of a delimited file
     holds (pivot). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.advancedsearch.MobileDeviceExportAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label>One row for each
<select name="pivot">
<% for (InputField.SelectOption option : MobileDeviceExportAssistant.getPivotOptionsAsChoices().getOptions()) { %>
<option value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"><%= HTMLEncoding.encodeHTML(option.getOption()) %></option>
<% } %>
</select>
</label>
