<%-- User import from Apple School Manager: all users, or the subset that matches the criteria (FIELD_CRITERIA_*
     rows; a field's values come from userAssistant.ajax, AJAX_ACTION_CRITERIA_VALUES). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.users.UserAssistant, com.pelreren.jss.objects.users.roster.RosterUserCriteria, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    InputField.SelectOptions choices = (InputField.SelectOptions) request.getAttribute(UserAssistant.ATTRIBUTE_ALL_USERS);
    boolean first = true;
    if (choices != null) {
        for (InputField.SelectOption option : choices.getOptions()) {
%><label><input type="radio" name="PARAM_ALL_USERS" value="<%= HTMLEncoding.encodeHTML(option.getValue()) %>"<%= first ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML(option.getOption()) %></label><%
            first = false;
        }
    }
%>
<table id="subsetCriteria">
<tr><th>And/Or</th><th>Criteria</th><th>Value</th></tr>
<tr>
<td><select name="FIELD_CRITERIA_LOGICAL_OPERATOR"><% for (RosterUserCriteria.AndOr andOr : RosterUserCriteria.AndOr.values()) { %><option value="<%= andOr.name() %>"><%= andOr.getDisplayName() %></option><% } %></select></td>
<td><select name="FIELD_CRITERIA_NAME" onchange="loadValues(this)"><% for (RosterUserCriteria.RosterUserField field : RosterUserCriteria.RosterUserField.values()) { %><option value="<%= field.name() %>"><%= field.getDisplayName() %></option><% } %></select></td>
<td><select name="FIELD_CRITERIA_VALUE"></select></td>
</tr>
</table>
<button type="button" onclick="var rows = document.getElementById('subsetCriteria'); var row = rows.rows[1].cloneNode(true); rows.tBodies[0].appendChild(row); loadValues(row.querySelector('[name=FIELD_CRITERIA_NAME]'));">Add Criterion</button>
<script>
function loadValues(select) {
    var form = select.form;
    var body = new URLSearchParams({ajaxAction: '<%= UserAssistant.AJAX_ACTION_CRITERIA_VALUES %>', criteria: select.value, row: '0',
        'session-token': form['session-token'].value, OBJECT_RANDOM_IDENTIFIER: form.OBJECT_RANDOM_IDENTIFIER.value});
    fetch('userAssistant.ajax', {method: 'POST', credentials: 'same-origin', body: body})
        .then(function (r) { return r.text(); })
        .then(function (text) {
            var values = new DOMParser().parseFromString(text, 'text/xml').getElementsByTagName('value');
            var target = select.closest('tr').querySelector('[name=FIELD_CRITERIA_VALUE]');
            target.innerHTML = '';
            for (var i = 0; i < values.length; i++) {
                var option = document.createElement('option');
                option.value = values[i].getElementsByTagName('id')[0].textContent;
                option.textContent = values[i].getElementsByTagName('name')[0].textContent;
                target.appendChild(option);
            }
        });
}
loadValues(document.querySelector('#subsetCriteria [name=FIELD_CRITERIA_NAME]'));
</script>
