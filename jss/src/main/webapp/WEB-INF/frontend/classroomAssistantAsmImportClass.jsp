<%-- Class import from Apple School Manager: the instance's classes (request attribute
     ClassroomAssistant.ATTRIBUTE_IMPORT_CLASSES_ARRAY: selected, roster class ID, class name, class source ID, course
     name, course source ID). The IDs of the boxes that are checked are posted together as PARAM_CLASSES (comma
     separated), which the assistant reads. --%>
<%@ page pageEncoding="UTF-8" import="org.json.JSONArray, com.pelreren.jss.objects.classroom.ClassroomAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<% JSONArray classes = (JSONArray) request.getAttribute(ClassroomAssistant.ATTRIBUTE_IMPORT_CLASSES_ARRAY); %>
<input type="hidden" id="importClasses" name="<%= ClassroomAssistant.PARAM_CLASSES %>" value="">
<% if (classes == null || classes.length() == 0) { %>
<p>There are no classes in this Apple School Manager instance to import.</p>
<% } else { %>
<table>
<tr><th><input type="checkbox" title="All" onchange="Array.prototype.forEach.call(document.querySelectorAll('input.importClass'), function (b) { b.checked = this.checked; }, this); collectClasses();"></th><th>Class</th><th>Class Source ID</th><th>Course</th><th>Course Source ID</th></tr>
<% for (int i = 0; i < classes.length(); i++) { JSONArray entry = classes.getJSONArray(i); %>
<tr><td><input type="checkbox" class="importClass" value="<%= HTMLEncoding.encodeHTML(entry.getString(1)) %>"<%= "true".equals(entry.getString(0)) ? " checked" : "" %> onchange="collectClasses()"></td>
<td><%= HTMLEncoding.encodeHTML(entry.getString(2)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(3)) %></td>
<td><%= HTMLEncoding.encodeHTML(entry.getString(4)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(5)) %></td></tr>
<% } %>
</table>
<% } %>
<script>
function collectClasses() {
    document.getElementById('importClasses').value = Array.prototype.filter.call(document.querySelectorAll('input.importClass'), function (b) { return b.checked; })
        .map(function (b) { return b.value; }).join(',');
}
collectClasses();
</script>
