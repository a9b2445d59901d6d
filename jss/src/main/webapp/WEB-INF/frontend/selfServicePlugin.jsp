<%-- A Self Service plug-in (SelfServicePluginHTMLResponse): name, description, priority, and a URL plug-in's address and
     where it opens; the icon is uploaded (Icon). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.selfservice.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% SelfServicePlugin o = (SelfServicePlugin) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="description" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Priority <select name="priority"><% for (int i = 1; i <= 20; i++) { %><option<%= selected(o.getPriority() == i) %>><%= i %></option><% } %></select></label>
<label>Type <select name="pluginType"><%= options(SelfServicePluginHelper.PluginTypeOptions.getOptions(), o.getType()) %></select></label>
<label>URL <input type="url" name="url" value="<%= enc(o.getUrl()) %>" size="60"></label>
<label>Open <select name="openInBrowser"><%= options(SelfServicePluginHelper.PluginOpenTargetOptions.getOptions(), o.isOpenInBrowserAutomatically() ? SelfServicePluginHTMLResponse.TARGET_BROWSER : SelfServicePluginHTMLResponse.TARGET_SELF_SERVICE) %></select></label>
<p>Icon: <%= o.getIconName() == null ? "none" : enc(o.getIconName()) %></p>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="Icon"/><jsp:param name="label" value="Icon"/></jsp:include>
