<%-- Classes (objects/classroom/ClassroomHTMLResponse on classes.html): the classes of the account's site with their
     source and, for classes from Apple School Manager, the instance's last and next sync (the columns of the
     responder's AJAX_LOAD_CLASSROOMS list); the menu bar's Import opens the class import assistant. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objects.classroom.*, com.pelreren.jss.edu.settings.*, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.objects.user.Account" %>
<%
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute(HTMLResponse.RESPONDER);
    Account user = (Account) session.getAttribute("user");
    List<Classroom> classrooms = new ArrayList<Classroom>(ClassroomHelper.getClassrooms());
    if (user.getAccessLevel() != Account.FULL_ACCESS && SiteHelper.getSiteByID(user.getCurrentSiteID()) != null) {
        SiteHelper.getSiteByID(user.getCurrentSiteID()).filterArrayList(classrooms);
    }
    boolean showSite = SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS;
    AppleSchoolManagerInstanceHelper asm = AppleSchoolManagerInstanceHelper.getInstance();
    Map<Integer, Integer> depOfRosterClass = new HashMap<Integer, Integer>();
    for (AppleSchoolManagerInstance instance : asm.getASMInstances()) {
        for (RosterClass rosterClass : RosterClassRepositoryImpl.getInstance().lookupRosterClassesByDepId(instance.getDeviceEnrollmentProgramInstanceId())) {
            depOfRosterClass.put(rosterClass.getId(), rosterClass.getDepId());
        }
    }
%>
<%@ include file="listNew.jspf" %>
<table class="list">
<tr><th>Name</th><% if (showSite) { %><th>Site</th><% } %><th>Source</th><th>Last Sync</th><th>Next Sync</th></tr>
<% for (Classroom c : classrooms) {
       Integer dep = depOfRosterClass.get(c.getRosterClassId());
       AppleSchoolManagerInstance instance = dep == null ? null : asm.getASMInstanceForDEPId(dep); %>
<tr>
<td><a href="classes.html?id=<%= c.getID() %>&amp;o=r"><%= com.pelreren.jss.utils.HTMLEncoding.encodeHTML(c.getNameForList()) %></a></td>
<% if (showSite) { %><td><%= c.getSite() == null ? "" : com.pelreren.jss.utils.HTMLEncoding.encodeHTML(c.getSite().getNameForList()) %></td><% } %>
<td><%= c.getRosterClassId() != -1 ? "Apple School Manager" : "N/A" %></td>
<td><%= instance == null ? "N/A" : com.pelreren.jss.utils.HTMLEncoding.encodeHTML(asm.getLastSyncStringAsmInstance(instance, user)) %></td>
<td><%= instance == null ? "N/A" : com.pelreren.jss.utils.HTMLEncoding.encodeHTML(asm.getNextSyncStringAsmInstance(instance, user)) %></td>
</tr>
<% } %>
</table>
