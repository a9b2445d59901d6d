<%-- A webhook (objects/webhook/WebhookHTMLResponse): name, enabled, the URL the event is posted to, the content type
     (type: JSON or XML) and the event (request attributes eventOptions and selectedEvent). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.webhook.Webhook" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Webhook o = (Webhook) request.getAttribute("object");
   boolean xml = "text/xml".equals(o.getContentType());
   Object selectedEvent = request.getAttribute("selectedEvent"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_WEBHOOK_DISPLAY_NAME" value="<%= enc(o.getName()) %>" maxlength="255" required></label>
<label><input type="checkbox" name="FIELD_WEBHOOK_ENABLED" value="true"<%= checked(o.isEnabled()) %>> Enabled</label>
<label>Webhook URL <input type="url" name="FIELD_WEBHOOK_URL" value="<%= enc(o.getUrl()) %>" size="60" required></label>
<label>Content Type <select name="type"><option value="JSON"<%= selected(!xml) %>>JSON</option><option value="XML"<%= selected(xml) %>>XML</option></select></label>
<label>Webhook Event <select name="FIELD_WEBHOOK_EVENT"><%= options((InputField.SelectOptions) request.getAttribute("eventOptions"), selectedEvent == null ? null : selectedEvent.toString()) %></select></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
