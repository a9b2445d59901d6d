<%-- The common form of an object page, second half (see objectFormStart.jsp): closes the fieldset, then the buttons
     that the responder allows (HTMLResponse's action names): Save (labelled by "saveButtonLabel" when set) and Cancel
     in edit mode; else View (VIEW_BUTTON_ENABLED), the responder's own actions (ACTION_ALTERNATIVE_ACTION_BUTTON and
     ..._SECOND_BUTTON, labelled by the action), Edit, Clone, Delete, History, Logs, Contents and Done (back to the
     list). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.HTMLResponse" %>
</fieldset>
<p>
<% if (request.getAttribute(HTMLResponse.EDITING_ENABLED) != null) { %>
    <button type="submit" name="action" value="Save"><%= request.getAttribute("saveButtonLabel") != null ? request.getAttribute("saveButtonLabel") : "Save" %></button>
    <input type="submit" name="action" value="Cancel" formnovalidate>
<% } else { %>
    <% if (request.getAttribute(HTMLResponse.VIEW_BUTTON_ENABLED) != null) { %><input type="submit" name="action" value="View"><% } %>
    <% if (request.getAttribute(HTMLResponse.ACTION_ALTERNATIVE_ACTION_BUTTON) != null) { %><input type="submit" name="action" value="<%= com.pelreren.jss.utils.HTMLEncoding.encodeHTML(request.getAttribute(HTMLResponse.ACTION_ALTERNATIVE_ACTION_BUTTON)) %>"><% } %>
    <% if (request.getAttribute(HTMLResponse.ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON) != null) { %><input type="submit" name="action" value="<%= com.pelreren.jss.utils.HTMLEncoding.encodeHTML(request.getAttribute(HTMLResponse.ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON)) %>"><% } %>
    <% if (request.getAttribute(HTMLResponse.EDIT_ALLOWED) != null) { %><input type="submit" name="action" value="Edit"><% } %>
    <% if (request.getAttribute(HTMLResponse.CLONE_ALLOWED) != null) { %><input type="submit" name="action" value="Clone"><% } %>
    <% if (request.getAttribute(HTMLResponse.DELETE_ALLOWED) != null) { %><input type="submit" name="action" value="Delete" onclick="return confirm('Delete this item?');"><% } %>
    <% if (request.getAttribute(HTMLResponse.ACTION_SHOW_HISTORY) != null) { %><input type="submit" name="action" value="History"><% } %>
    <% if (request.getAttribute("Logs") != null) { %><input type="submit" name="action" value="Logs"><% } %>
    <% if (request.getAttribute("Contents") != null) { %><input type="submit" name="action" value="Contents"><% } %>
    <input type="submit" name="action" value="Done">
<% } %>
</p>
</form>
