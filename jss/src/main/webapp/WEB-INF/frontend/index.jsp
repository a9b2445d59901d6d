<%-- The dashboard (frontend/landingpages/DashboardAction): the objects the account pinned to it, by kind, then the
     pages of the web interface (settings.jsp). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    String[][] kinds = {
        {"policies", "Policies"}, {"osxProfiles", "OS X Configuration Profiles"}, {"iosProfiles", "iOS Configuration Profiles"},
        {"licenses", "Licensed Software"}, {"computerGroups", "Computer Groups"}, {"mobileDeviceGroups", "Mobile Device Groups"},
        {"userGroups", "User Groups"}};
    boolean pinned = false;
    for (String[] kind : kinds) {
        List<?> objects = (List<?>) request.getAttribute(kind[0]);
        if (objects == null || objects.isEmpty()) {
            continue;
        }
        pinned = true;
%>
<h2><%= kind[1] %></h2>
<ul>
<%
        for (Object o : objects) {
            CRUDObject object = (CRUDObject) o;
            String link = object.getHyperlink();
%>
<li><% if (link != null) { %><a href="<%= HTMLEncoding.encodeHTML(link) %>"><%= HTMLEncoding.encodeHTML(object.getName()) %></a><% } else { %><%= HTMLEncoding.encodeHTML(object.getName()) %><% } %></li>
<%
        }
%>
</ul>
<%
    }
    List<?> patchReports = (List<?>) request.getAttribute("patchReports");
    if (patchReports != null && !patchReports.isEmpty()) {
        pinned = true;
%>
<h2>Patch Reports</h2>
<ul>
<% for (Object id : patchReports) { %><li><a href="patch.html?id=<%= id %>&amp;o=r">Patch Report <%= id %></a></li><% } %>
</ul>
<%
    }
    if (!pinned) {
%>
<p>Nothing is pinned to the dashboard.</p>
<%
    }
%>
<h2>Pages</h2>
<jsp:include page="settings.jsp"/>
