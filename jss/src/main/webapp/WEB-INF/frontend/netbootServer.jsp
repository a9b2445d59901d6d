<%-- A NetBoot server (objects/netbootserver/NetbootServerHTMLResponse): name, address, and its boot image: the server's
     default, a specific image (share point, set, image, protocol, platform) or manual boot values. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.netbootserver.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% NetbootServer o = (NetbootServer) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>IP Address <input type="text" name="address" value="<%= enc(o.getAddress()) %>"></label>
<label>Boot Image <select name="configType"><%= options(NetbootServerHelper.ConfigurationOptions.getOptions(), o.getConfigType()) %></select></label>
<h2>Specific Image</h2>
<label>Share Point <input type="text" name="sharePoint" value="<%= enc(o.getSharePoint()) %>"></label>
<label>Set <input type="text" name="setName" value="<%= enc(o.getSetName()) %>"></label>
<label>Image <input type="text" name="imageName" value="<%= enc(o.getImageName()) %>"></label>
<label>Protocol <select name="protocol"><% for (String p : new String[] {"nfs", "http"}) { %><option<%= selected(p.equals(o.getProtocol())) %>><%= p %></option><% } %></select></label>
<label>Platform <select name="platform"><% for (String p : new String[] {"mac", "mac_arm"}) { %><option<%= selected(p.equals(o.getPlatform())) %>><%= p %></option><% } %></select></label>
<h2>Manual Configuration</h2>
<label>Boot Arguments <input type="text" name="bootArgs" value="<%= enc(o.getBootArgs()) %>" size="60"></label>
<label>Boot File <input type="text" name="bootFile" value="<%= enc(o.getBootFile()) %>"></label>
<label>Boot Device <input type="text" name="bootDevice" value="<%= enc(o.getBootDevice()) %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
