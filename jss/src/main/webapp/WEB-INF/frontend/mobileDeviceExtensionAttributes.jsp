<%-- Mobile device extension attributes (objects/mobiledevice/MobileDeviceExtensionAttributeHTMLResponse): the list and
     the upload of an extension attribute file (UPLOAD_FROM_LIST, object type 86). --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
<% if (((com.pelreren.jss.frontend.HTMLResponse<?>) request.getAttribute("responder")).isCreateable()) { %>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="sessionIdentifier" value="UPLOAD_FROM_LIST"/><jsp:param name="fileIdentifier" value="86"/><jsp:param name="label" value="Upload an extension attribute (.xml)"/><jsp:param name="next" value="mobileDeviceExtensionAttributes.html?id=-1&o=cup"/></jsp:include>
<% } %>
