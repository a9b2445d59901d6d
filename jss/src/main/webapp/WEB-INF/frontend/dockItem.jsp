<%-- A Dock item (objects/dockitem/DockItemHTMLResponse): name, type (App, File or Folder), path, and the Dock item's
     plist contents when given. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.dockitem.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% DockItem o = (DockItem) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>Type <select name="type"><%= options(DockItemHelper.DockItemTypeOptions.getOptions(), o.getType()) %></select></label>
<label>Path <input type="text" name="path" value="<%= enc(o.getPath()) %>" size="60"></label>
<label>Contents (plist) <textarea name="plist" rows="6" cols="80"><%= enc(o.getContents()) %></textarea></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
