<%-- The configuration profiles of OSXConfigurationProfiles.html or iOSConfigurationProfiles.html
     (objects/configurationprofile/ConfigurationProfileHTMLResponse), by category, and the upload of a .mobileconfig
     file as a new profile (UPLOAD_FROM_LIST with the profile type's object ID). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.HTMLResponse" %>
<% HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute("responder"); %>
<p><a href="<%= responder.getRespondToURI() %>?dashboard=true">Dashboard</a></p>
<jsp:include page="/WEB-INF/frontend/standardCategorizedList.jsp"/>
<% if (responder.isCreateable()) { %>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp">
    <jsp:param name="sessionIdentifier" value="UPLOAD_FROM_LIST"/>
    <jsp:param name="fileIdentifier" value="<%= String.valueOf(responder.getTargetObject().getObjectID()) %>"/>
    <jsp:param name="label" value="Upload a configuration profile (.mobileconfig)"/>
    <jsp:param name="next" value="<%= responder.getRespondToURI() + \"?id=-1&o=cup\" %>"/>
</jsp:include>
<% } %>
