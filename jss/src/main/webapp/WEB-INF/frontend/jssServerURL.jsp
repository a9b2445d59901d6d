<%-- The server's URLs (objects/globalmanagement/jssserverurl/JSSServerURLHTMLResponse): the HTTPS address that devices
     and agents use (required) and the plain HTTP one. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.globalmanagement.jssserverurl.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% JSSServerURL o = (JSSServerURL) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Server URL (HTTPS) <input type="url" name="<%= JSSServerURLHTMLResponse.FIELD_HTTPS %>" value="<%= enc(o.getHttps()) %>" size="60" required></label>
<label>Server URL (HTTP) <input type="text" name="<%= JSSServerURLHTMLResponse.FIELD_HTTP %>" value="<%= enc(o.getHttp()) %>" size="60"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
