<%-- The pages of the web interface (frontend/landingpages/SettingsHTMLResponse, also included by index.jsp): a link to
     each page registered in frontend/HTMLController whose objects the account may read, by name. --%>
<%@ page pageEncoding="UTF-8" import="java.util.Map, java.util.TreeMap, com.pelreren.jss.frontend.HTMLController, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    Account account = (Account) session.getAttribute("user");
    Map<String, String> pages = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, HTMLResponse<? extends CRUDObject>> entry : HTMLController.htmlResponders.entrySet()) {
        CRUDObject target = entry.getValue().getTargetObject();
        if (target != null && account.isPrivileged(target.getPrivilegeRead()) && !entry.getValue().isHideInCloud()) {
            String label = target.getHumanReadableNamePlural();
            if (label == null || label.isEmpty()) {
                label = entry.getKey().substring(0, entry.getKey().length() - ".html".length());
            }
            pages.put(label + " (" + entry.getKey() + ")", entry.getKey());
        }
    }
%>
<ul>
<% for (Map.Entry<String, String> listed : pages.entrySet()) { %>
<li><a href="<%= HTMLEncoding.encodeHTML(listed.getValue()) %>"><%= HTMLEncoding.encodeHTML(listed.getKey()) %></a></li>
<% } %>
</ul>
