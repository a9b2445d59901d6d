<%-- Import from Apple School Manager (objects/users/UserAssistant, objects/classroom/ClassroomAssistant): the roster
     users that match existing users (request attribute UserAssistantMatchHelper.ATTRIBUTE_USER_MATCH_ARRAY: name,
     Managed Apple ID, source ID, the choices as radio buttons, the matching details). The choice of each roster user is
     posted as FIELD_USER_MATCH_<id>_HIDDEN_RESULT, copied from its radio buttons. --%>
<%@ page pageEncoding="UTF-8" import="org.json.JSONArray, com.pelreren.jss.edu.rosterimport.UserAssistantMatchHelper" %>
<%
    JSONArray matches = (JSONArray) request.getAttribute(UserAssistantMatchHelper.ATTRIBUTE_USER_MATCH_ARRAY);
    for (String name : java.util.Collections.list(request.getAttributeNames())) {
        if (name.startsWith(UserAssistantMatchHelper.FIELD_USER_MATCH_PREFIX) && name.endsWith("Error")) {
%><p class="error"><%= com.pelreren.jss.utils.HTMLEncoding.encodeHTML(request.getAttribute(name)) %></p><%
        }
    }
%>
<p>These users match existing users. Choose the user each one updates, or create a new user.</p>
<table id="userMatches">
<tr><th>Name</th><th>Managed Apple ID</th><th>Source ID</th><th>Update</th><th>Matched On</th></tr>
<%
    if (matches != null) {
        for (int i = 0; i < matches.length(); i++) {
            JSONArray entry = matches.getJSONArray(i);
%>
<tr><td><%= entry.getString(0) %></td><td><%= entry.getString(1) %></td><td><%= entry.getString(2) %></td><td><%= entry.getString(3) %></td><td><%= entry.getString(4) %></td></tr>
<%
        }
    }
%>
</table>
<script>
(function () {
    var table = document.getElementById('userMatches');
    var form = table.closest('form');
    function copy(radio) {
        var hidden = form.querySelector('input[type=hidden][name="' + radio.name + '_HIDDEN_RESULT"]');
        if (!hidden) {
            hidden = document.createElement('input');
            hidden.type = 'hidden';
            hidden.name = radio.name + '_HIDDEN_RESULT';
            table.parentNode.insertBefore(hidden, table);
        }
        hidden.value = radio.value;
    }
    table.querySelectorAll('input[type=radio]:checked').forEach(copy);
    table.addEventListener('change', function (e) { if (e.target.type === 'radio') { copy(e.target); } });
})();
</script>
