<%-- The common form of an object page, first half: the object's notifications and the errors of the last save, then
     the form that posts back to the page (id, o, session-token) and a fieldset that is disabled unless the page is in
     edit mode. An object page puts its fields between the two halves:
       <jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
       <label>Name <input type="text" name="name" value="${ui:encode(object.name)}"></label>
       <jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
     Each request attribute "<field>Error" (BaseValidator) is listed at the top, an empty one as "Required". --%>
<%@ page pageEncoding="UTF-8" import="java.util.Collections, java.util.List, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.frontend.InputField, com.pelreren.jss.frontend.notification.UINotificationWrapper, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute(HTMLResponse.RESPONDER);
    CRUDObject object = (CRUDObject) request.getAttribute(HTMLResponse.OBJECT_IDENTIFIER);
    boolean editing = request.getAttribute(HTMLResponse.EDITING_ENABLED) != null;
    String operation = request.getParameter(HTMLResponse.OPERATION_PARAMETER);
    if (operation == null || operation.isEmpty()) {
        operation = editing ? "u" : HTMLResponse.OPERATION_READ;
    }

    Object notifications = request.getAttribute(HTMLResponse.UI_NOTIFICATIONS);
    if (notifications instanceof List) {
        for (Object notification : (List<?>) notifications) {
%><p class="notification"><%= ((UINotificationWrapper) notification).getMessage(false) %></p><%
        }
    }

    if (request.getAttribute("error") != null) {
%><p class="error"><%= HTMLEncoding.encodeHTML(request.getAttribute("error")) %></p><%
    }
    for (String name : Collections.list(request.getAttributeNames())) {
        if (name.endsWith("Error") && name.length() > 5) {
            String field = name.substring(0, name.length() - 5);
            String title = field;
            try {
                InputField.Field localized = new InputField().getField(object, field, request);
                if (localized != null && localized.getTitle() != null && !localized.getTitle().isEmpty()) {
                    title = localized.getTitle();
                }
            } catch (RuntimeException e) {
                // no localization: the field's identifier is shown
            }
            Object message = request.getAttribute(name);
            String text = message == null || "".equals(message.toString()) ? "Required" : message.toString();
%><p class="error"><%= HTMLEncoding.encodeHTML(title) %>: <%= HTMLEncoding.encodeHTML(text) %></p><%
        }
    }
%>
<form method="post" action="<%= HTMLEncoding.encodeHTML(responder.getRespondToURI()) %>" autocomplete="off">
<input type="hidden" name="id" value="<%= object != null ? object.getID() : -1 %>">
<input type="hidden" name="o" value="<%= HTMLEncoding.encodeHTML(operation) %>">
<input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
<% if (request.getParameter(HTMLResponse.NAVIGATION_PARAMETER) != null) { %><input type="hidden" name="nav" value="<%= HTMLEncoding.encodeHTML(request.getParameter(HTMLResponse.NAVIGATION_PARAMETER)) %>"><% } %>
<fieldset<%= editing ? "" : " disabled" %>>
