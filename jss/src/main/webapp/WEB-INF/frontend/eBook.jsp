<%-- An eBook (objects/ebook/EBookHTMLResponse): from the iBookstore (its URL, free or with VPP codes) or in-house (hosted at
     a URL or uploaded, FIELD_EBOOK_FILE), how it is distributed, then the scope (scope.jsp) and Self Service
     (selfServiceFields.jsp). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.ebook.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% EBook o = (EBook) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<% if (o.isIBookstore()) { %>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME_FOR_STORE" value="<%= enc(o.getName()) %>"></label>
<label>iBookstore URL <input type="url" name="FIELD_URL_IBOOKSTORE" value="<%= enc(o.getUrl()) %>" size="60"></label>
<label><input type="checkbox" name="isFree"<%= checked(o.isFree()) %>> Free</label>
<% } else { %>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME_FOR_IN_HOUSE" value="<%= enc(o.getName()) %>"></label>
<label>Hosted <select name="FIELD_HOSTING_LOCATION"><%= options(o.getHostingOptions(), o.getHostingLocation()) %></select></label>
<label>URL <input type="url" name="FIELD_URL_MANUAL" value="<%= enc(o.getUrl()) %>" size="60"></label>
<p>File: <%= o.getFileName() == null || o.getFileName().isEmpty() ? "none" : enc(o.getFileName()) %></p>
<label>Version <input type="text" name="FIELD_VERSION" value="<%= enc(o.getVersion()) %>"></label>
<label>File Type <select name="FIELD_KIND"><%= options(EBookHTMLResponse.getKindOptions(), o.getKind() == null ? null : o.getKind().getValue()) %></select></label>
<% } %>
<label>Author <input type="text" name="FIELD_AUTHOR" value="<%= enc(o.getAuthor()) %>"></label>
<label>Distribution Method <select name="FIELD_DEPLOYMENT"><%= options(EBookHTMLResponse.getDeploymentOptions(o), o.isInstalledAutomatically() ? "prompt" : "selfservice") %></select></label>
<label><input type="checkbox" name="FIELD_DEPLOY_AS_MANAGED"<%= checked(o.isDeployAsManagedEbook()) %>> Distribute as a managed eBook</label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_EBOOK_FILE"/><jsp:param name="label" value="eBook File (in-house)"/></jsp:include>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="Spreadsheet"/><jsp:param name="label" value="VPP Codes (spreadsheet)"/></jsp:include>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_ICON"/><jsp:param name="label" value="Icon"/></jsp:include>
