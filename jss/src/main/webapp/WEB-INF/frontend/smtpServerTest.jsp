<%-- Testing the SMTP server (objects/system/smtpserver/SMTPServerTestHTMLResponse): a test message is sent to an
     address (AJAX_ACTION_TEST, FIELD_SEND_MESSAGE_TO; the account's address is proposed: emailAddress), and the answer's
     status and error are shown. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.smtpserver.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% SMTPServer o = (SMTPServer) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<p>SMTP server: <%= enc(o.getHost()) %>:<%= o.getPort() %></p>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<p><label>Send a Test Message To <input type="email" id="sendTo" value="<%= enc(request.getAttribute("emailAddress")) %>" size="40"></label>
<button type="button" onclick="smtpTest()">Send</button></p>
<p id="smtpResult"></p>
<script>
function smtpTest() {
    var out = document.getElementById('smtpResult');
    out.textContent = 'Sending...';
    pageAjax({ajaxAction: '<%= SMTPServerTestHTMLResponse.AJAX_ACTION_TEST %>', <%= SMTPServerTestHTMLResponse.FIELD_SEND_MESSAGE_TO %>: document.getElementById('sendTo').value}).then(function (text) {
        var xml = new DOMParser().parseFromString(text, 'application/xml');
        function get(name) { var e = xml.getElementsByTagName(name)[0]; return e ? e.textContent : ''; }
        out.textContent = get('status') === 'ok' ? 'The message was sent.' : 'The message could not be sent. ' + get('error');
    });
}
</script>
