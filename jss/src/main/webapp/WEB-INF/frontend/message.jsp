<%-- A message (objects/messaging/MessageHTMLResponse): name, type and contents, then its scope (scope.jsp). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.messaging.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Message o = (Message) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="<%= MessageHTMLResponse.FIELD_DISPLAY_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<input type="hidden" name="<%= MessageHTMLResponse.FIELD_MESSAGE_TYPE %>" value="<%= enc(o.getMessageType() == null ? "string" : o.getMessageType()) %>">
<label>Message <textarea name="<%= MessageHTMLResponse.FIELD_MESSAGE_CONTENTS %>" rows="6" cols="60"><%= enc(o.getMessageContents()) %></textarea></label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
