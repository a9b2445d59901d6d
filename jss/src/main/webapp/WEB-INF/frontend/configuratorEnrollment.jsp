<%-- Enrollment with a configuration tool (objects/mobiledevicemanagementframework/ConfiguratorEnrollmentHTMLResponse): URL and
     invitation enrollment, authentication, the CA certificate (USER_ACTION_DOWNLOAD_CERT) and the supervision identities:
     created (AJAX_ACTION_SAVE_CERTIFICATENEW with FIELD_DISPLAY_NAME_NEW and FIELD_PASSWORD_NEW), downloaded
     (USER_ACTION_DOWNLOAD_IDENTITY_CERT + id) and deleted (AJAX_ACTION_DELETE_CERTIFICATE + id) through
     configuratorEnrollment.ajax. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevicemanagementframework.*, com.pelreren.jss.objects.certificate.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ConfiguratorEnrollment o = (ConfiguratorEnrollment) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="FIELD_ALLOW_URL_ENROLLMENT"<%= checked(o.isUrlEnrollmentAllowed()) %>> Allow enrollment by URL</label>
<label><input type="checkbox" name="FIELD_ALLOW_INVITATION_ENROLLMENT"<%= checked(o.isInvitationEnrollmentAllowed()) %>> Allow enrollment by invitation</label>
<label><input type="checkbox" name="FIELD_REQUIRE_AUTHENTICATION"<%= checked(o.isAuthenticationRequired()) %>> Require authentication</label>
<label>Authentication Prompt <input type="text" name="FIELD_AUTHENTICATION_PROMPT" value="<%= enc(o.getAuthenticationPrompt()) %>" size="60"></label>
</fieldset>
<p><button type="submit" name="action" value="USER_ACTION_DOWNLOAD_CERT">Download the CA Certificate</button></p>
<h2>Supervision Identities</h2>
<table>
<tr><th>Name</th><th>Common Name</th><th>Expires</th><th></th></tr>
<% for (Certificate c : new CertificateHelper().getCertificates(Certificate.KeystoreType.PKCS12)) { %>
<tr><td><%= enc(c.getName()) %></td><td><%= enc(c.getCommonName()) %></td><td><%= enc(c.getExpirationDate()) %></td>
    <td><button type="submit" name="action" value="USER_ACTION_DOWNLOAD_IDENTITY_CERT<%= c.getID() %>">Download</button>
        <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_ACTION_DELETE_CERTIFICATE<%= c.getID() %>', o: 'r'}).then(function (t) { var e = new DOMParser().parseFromString(t, 'text/xml').getElementsByTagName('error'); if (e.length) alert(e[0].textContent); location.reload(); })">Delete</button></td></tr>
<% } %>
</table>
<p><label>New Identity Name <input type="text" id="identityName"></label>
   <label>Password <input type="password" id="identityPassword"></label>
   <button type="button" onclick="var p = document.getElementById('identityPassword').value; pageAjax({ajaxAction: 'AJAX_ACTION_SAVE_CERTIFICATENEW', o: 'r', FIELD_DISPLAY_NAME_NEW: document.getElementById('identityName').value, FIELD_PASSWORD_NEW: p, FIELD_PASSWORD_NEWVerify: p}).then(function () { location.reload(); })">Create</button></p>
<fieldset<%= editing ? "" : " disabled" %>>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
