<%-- Education settings (edu/settings/EduFeatureSettingsHTMLResponse): the education profile, Apple School Manager and
     the student photo server (URL, the certificate it is trusted by: upload or remove), then the Apple School Manager
     instances (links to appleSchoolManagerInstance.html) and adding one (the custom action ACTION_ADD_ASM_LINK). The
     responder adds the "Test" button (eduFeatureSettingsTest.html) when a photo server is set. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.edu.settings.*, com.pelreren.jss.objects.certificate.Certificate" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% EduFeatureSettings o = (EduFeatureSettings) request.getAttribute("object");
   Certificate trust = o.getStudentPhotoServerTrust();
   List<?> instances = (List<?>) request.getAttribute(EduFeatureSettingsHTMLResponse.ASM_INSTANCES); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>Education Profile</h2>
<label><input type="checkbox" name="<%= EduFeatureSettingsHTMLResponse.FIELD_ENABLE_EDUCATION_PROFILE %>" value="true"<%= checked(o.isEnableEducationProfile()) %>> Enable the education profile</label>
<label><input type="checkbox" name="<%= EduFeatureSettingsHTMLResponse.FIELD_ENABLE_PHOTOS_SERVER %>" value="true"<%= checked(o.isEnablePhotosServer()) %>> Use a student photo server</label>
<label>Photo Server URL <input type="url" name="<%= EduFeatureSettingsHTMLResponse.FIELD_PHOTOS_SERVER_URL %>" value="<%= enc(o.getPhotosServerURL()) %>" size="60"></label>
<p>Photo server trust certificate: <%= trust == null ? "None" : enc(trust.getDisplayName()) + (trust.getExpirationDate() == null ? "" : " (expires " + enc(trust.getExpirationDate()) + ")") %></p>
<% if (trust != null) { %><label><input type="checkbox" name="<%= EduFeatureSettingsHTMLResponse.FIELD_REMOVE_STUDENT_PHOTO_SERVER_TRUST %>" value="true"> Remove the certificate</label><% } %>
<h2>Apple School Manager</h2>
<label><input type="checkbox" name="<%= EduFeatureSettingsHTMLResponse.FIELD_ENABLE_APPLE_SCHOOL_MANAGER %>" value="true"<%= checked(o.isEnableAppleSchoolManager()) %>> Enable Apple School Manager</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= EduFeatureSettingsHTMLResponse.FIELD_STUDENT_PHOTO_SERVER_TRUST %>"/><jsp:param name="label" value="Photo server trust certificate"/><jsp:param name="passwordField" value="<%= EduFeatureSettingsHTMLResponse.FIELD_STUDENT_PHOTO_SERVER_TRUST_PASSWORD %>"/></jsp:include>
<h2>Apple School Manager Instances</h2>
<table class="list">
<tr><th>Name</th></tr>
<% if (instances != null) { for (Object item : instances) { AppleSchoolManagerInstance instance = (AppleSchoolManagerInstance) item; %>
<tr><td><a href="appleSchoolManagerInstance.html?id=<%= instance.getID() %>&amp;o=r"><%= enc(instance.getName()) %></a></td></tr>
<% } } %>
</table>
<form method="post" action="eduFeatureSettings.html">
<input type="hidden" name="id" value="0"><input type="hidden" name="o" value="r">
<input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
<button type="submit" name="action" value="<%= EduFeatureSettingsHTMLResponse.ACTION_ADD_ASM_LINK %>">Add Apple School Manager Instance</button>
</form>
