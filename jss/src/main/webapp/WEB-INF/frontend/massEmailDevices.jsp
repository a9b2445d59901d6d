<%-- Mobile device search action: the email sent to the users of the mobile devices. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label><input type="radio" name="FIELD_MASS_EDIT_EMAIL_USE" value="to" checked> Send to each recipient in the To field</label>
<label><input type="radio" name="FIELD_MASS_EDIT_EMAIL_USE" value="bcc"> Send to all recipients in the Bcc field</label>
<label>Sender's Name <input type="text" name="FIELD_MASS_EDIT_EMAIL_FROM"></label>
<label>Reply-To Address <input type="email" name="FIELD_MASS_EDIT_EMAIL_REPLY_TO"></label>
<label>Subject <input type="text" name="FIELD_MASS_EDIT_EMAIL_SUBJECT" required></label>
<label>Message <textarea name="FIELD_MASS_EDIT_EMAIL_MESSAGE" rows="10" cols="60"></textarea></label>
