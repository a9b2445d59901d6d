<%-- The payloads of a configuration profile (objects/configurationprofile/ConfigurationProfile), inside the profile page's
     form: each payload's settings under its index, as the payload classes of mdm/ipcu/payloads read them
     (Payload.readObjectChangesFromRequest; payloadFields.jspf); in edit mode a payload is removed with ACTION_REMOVE_PAYLOAD
     (payloadIndex). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objects.configurationprofile.ConfigurationProfile, com.pelreren.jss.mdm.ipcu.Payload, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ include file="/WEB-INF/frontend/payloadFields.jspf" %>
<%
    ConfigurationProfile profile = (ConfigurationProfile) request.getAttribute("object");
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute("responder");
    boolean editing = request.getAttribute("editingEnabled") != null;
    List<Payload> payloads = profile.getPayloads() == null ? java.util.Collections.<Payload>emptyList() : profile.getPayloads().getPayloadContent();
    for (int i = 0; i < payloads.size(); i++) {
        Payload payload = payloads.get(i);
%>
<fieldset>
<legend><%= HTMLEncoding.encodeHTML((Object) payload.getPayloadType()) %> <%= HTMLEncoding.encodeHTML((Object) payload.getPayloadDisplayName()) %></legend>
<%= payloadFields(payload) %>
<% if (editing) { %><button type="submit" name="action" value="ACTION_REMOVE_PAYLOAD" formaction="<%= responder.getRespondToURI() %>?payloadIndex=<%= i %>">Remove Payload</button><% } %>
</fieldset>
<%
    }
%>
