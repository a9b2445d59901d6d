<%-- Action on a search's results (objects/advancedsearch/MobileDeviceSearchActionAssistant and
     UserSearchActionAssistant), first step: the action, from the request attributes "options" and "defaultOption".
     The search result travels as the uuid parameter. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    InputField.SelectOptions options = (InputField.SelectOptions) request.getAttribute("options");
    Object defaultOption = request.getAttribute("defaultOption");
    if (options == null || options.isEmpty()) {
%><p>No action is available to this account.</p><%
    } else {
        for (InputField.SelectOption option : options.getOptions()) {
%><label><input type="radio" name="type" value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"<%= option.getValue().equals(defaultOption) ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML(option.getOption()) %></label><%
        }
    }
%>
