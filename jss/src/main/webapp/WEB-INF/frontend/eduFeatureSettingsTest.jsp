<%-- Testing the student photo server (edu/settings/EduFeatureSettingsTestHTMLResponse): the address of one photo is
     fetched by the server (AJAX ACTION_AJAX_REQUEST_PHOTO with imageUrl), which answers with the image (base64Image)
     or its errors (ERRORS/ERROR/ERROR_TEXT). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.edu.settings.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% EduFeatureSettings o = (EduFeatureSettings) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<p>Photo server: <%= enc(o.getPhotosServerURL()) %></p>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<p><label>Photo URL <input type="url" id="imageUrl" size="60" value="<%= enc(o.getPhotosServerURL()) %>"></label>
<button type="button" onclick="testPhoto()">Test</button></p>
<p id="photoErrors" class="error"></p>
<img id="photo" alt="" style="display: none; max-width: 200px">
<script>
function testPhoto() {
    pageAjax({ajaxAction: '<%= EduFeatureSettingsTestHTMLResponse.ACTION_AJAX_REQUEST_PHOTO %>', imageUrl: document.getElementById('imageUrl').value}).then(function (text) {
        var xml = new DOMParser().parseFromString(text, 'application/xml');
        var errors = Array.prototype.map.call(xml.getElementsByTagName('ERROR_TEXT'), function (e) { return e.textContent; });
        document.getElementById('photoErrors').textContent = errors.join(' ');
        var image = null;
        Array.prototype.forEach.call(xml.getElementsByTagName('base64Image'), function (e) { if (e.parentNode.tagName !== 'ERROR') image = e.textContent; });
        var img = document.getElementById('photo');
        img.style.display = image ? '' : 'none';
        if (image) img.src = 'data:image/jpeg;base64,' + image;
    });
}
</script>
