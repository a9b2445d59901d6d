<%-- A printer (objects/printer/PrinterHTMLResponse): general settings, its CUPS definition, the PPD (generic, a path,
     or an uploaded PPD file) and OS requirements. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.printer.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Printer o = (Printer) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>Category <select name="categoryID"><%= categoryOptions(o.getCategoryID()) %></select></label>
<label><input type="checkbox" name="setDefault"<%= checked(o.isMakeDefault()) %>> Set as default printer</label>
<label>Information <textarea name="info" rows="3" cols="60"><%= enc(o.getInfo()) %></textarea></label>
<label>Notes <textarea name="notes" rows="3" cols="60"><%= enc(o.getNotes()) %></textarea></label>
<h2>Definition</h2>
<label>CUPS Name <input type="text" name="cupsName" value="<%= enc(o.getCupsName()) %>"></label>
<label>Model <input type="text" name="model" value="<%= enc(o.getModel()) %>"></label>
<label>Location <input type="text" name="location" value="<%= enc(o.getLocation()) %>"></label>
<label>Device URI <input type="text" name="deviceURI" value="<%= enc(o.getDeviceURI()) %>" size="60"></label>
<label><input type="checkbox" name="FIELD_USE_GENERIC"<%= checked(o.isUseGeneric()) %>> Use the generic PPD</label>
<label>PPD Path (blank: the uploaded PPD) <input type="text" name="FIELD_PPD_PATH" value="<%= enc(o.getPPDPath()) %>" size="60"></label>
<p>Uploaded PPD: <%= o.getPPD() == null || o.getPPD().isEmpty() ? "none" : enc(o.getPPD()) %></p>
<h2>Limitations</h2>
<label>OS Requirements <input type="text" name="osRequirements" value="<%= enc(o.getOsRequirements()) %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="PPD"/><jsp:param name="label" value="PPD File"/></jsp:include>
