<%-- Computer invitation assistant, step 2: the email; %@ in the message stands for the enrollment link. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<label>Sender Name <input type="text" name="FIELD_SENDER" value="${ui:encode(requestScope.object.sender)}"></label>
<label>Reply To <input type="email" name="FIELD_REPLY_TO" value="${ui:encode(requestScope.object.replyTo)}"></label>
<label>Subject <input type="text" name="FIELD_SUBJECT" value="${ui:encode(requestScope.object.subject)}" size="60"></label>
<label>Message (%@ is replaced by the enrollment link) <textarea name="FIELD_MESSAGE" rows="8" cols="60">${ui:encode(requestScope.object.message)}</textarea></label>
