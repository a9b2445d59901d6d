<%-- Computer extension attributes (objects/computer/ComputerExtensionAttributeHTMLResponse): the list, a link to the
     templates, and the upload of an extension attribute file (UPLOAD_FROM_LIST, object type 73). --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
<% if (((com.pelreren.jss.frontend.HTMLResponse<?>) request.getAttribute("responder")).isCreateable()) { %>
<p><a href="computerExtensionAttributeTemplates.html">New From Template</a></p>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="sessionIdentifier" value="UPLOAD_FROM_LIST"/><jsp:param name="fileIdentifier" value="73"/><jsp:param name="label" value="Upload an extension attribute (.xml)"/><jsp:param name="next" value="computerExtensionAttributes.html?id=-1&o=cup"/></jsp:include>
<% } %>
