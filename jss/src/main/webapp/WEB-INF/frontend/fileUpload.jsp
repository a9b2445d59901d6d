<%-- Uploads a file (fileupload/UploadController on /upload). By default to the object being edited: the servlet hands
     the file to the object in the session (sessionIdentifier) under fileIdentifier, and Save on the page then stores
     it; this is shown in edit mode only. Included after the page's form:
       <jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="..."/><jsp:param name="label" value="..."/></jsp:include>
     With the parameter sessionIdentifier=UPLOAD_FROM_LIST (fileIdentifier: the object type's ID) a list page uploads a
     new object from a file; the parameter next is then the page opened after the upload (e.g. "x.html?id=-1&o=cup").
     With the parameter passwordField the form also posts a password field of that name (a certificate's password,
     which the object reads from the upload's parameters). The upload answers into a hidden frame, so the page stays. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    CRUDObject object = (CRUDObject) request.getAttribute("object");
    String sessionIdentifier = request.getParameter("sessionIdentifier");
    if (sessionIdentifier == null && request.getAttribute("editingEnabled") != null && object != null) {
        sessionIdentifier = object.getSessionIdentifier();
    }
    if (sessionIdentifier != null) {
        String fileIdentifier = request.getParameter("fileIdentifier");
        String next = request.getParameter("next");
        String frame = "upload_" + Integer.toHexString(fileIdentifier.hashCode());
%>
<form method="post" enctype="multipart/form-data" target="<%= frame %>"
      action="upload?sessionIdentifier=<%= HTMLEncoding.encodeHTML(HTMLEncoding.encodeURL(sessionIdentifier)) %>&amp;fileIdentifier=<%= HTMLEncoding.encodeHTML(HTMLEncoding.encodeURL(fileIdentifier)) %>"
      onsubmit="this.querySelector('span').textContent = 'Uploading...';">
    <label><%= HTMLEncoding.encodeHTML(request.getParameter("label")) %> <input type="file" name="file" required></label>
<% if (request.getParameter("passwordField") != null) { %>    <label>Password <input type="password" name="<%= HTMLEncoding.encodeHTML(request.getParameter("passwordField")) %>" autocomplete="new-password"></label>
<% } %>    <input type="submit" value="Upload"> <span></span>
</form>
<iframe name="<%= frame %>" style="display: none" data-next="<%= next == null ? "" : HTMLEncoding.encodeHTML(next) %>"
        onload="var s = document.querySelector('form[target=<%= frame %>] span'); if (!s.textContent) return; if (this.dataset.next) location.href = this.dataset.next; else s.textContent = 'Uploaded. Save to keep it.';"></iframe>
<%
    }
%>
