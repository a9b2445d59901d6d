<%-- A class (objects/classroom/ClassroomHTMLResponse on classes.html): name and site, meeting times (added with the
     custom action FIELD_CONFIGURE_MEETING_TIMES, removed with removeMeetingTime and arrayIndex; start and end posted as
     "yyyy-MM-dd HH:mm:ss", which DateUtils.getGCFromRequest reads in the user's time zone), the members (students,
     student groups, teachers, teacher groups, mobile device groups, Apple TVs: each box adds or removes one through the
     AJAX actions AJAX_ADD_... / AJAX_REMOVE_... with ids; in read mode only the members are listed) and the class's
     payloads: Restrictions (app usage and its allowed apps, AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_...) and Home Screen
     Layout (dock and pages, AJAX_HSL_..._DOCK_SETTING / _PAGE_SETTING; pages added and removed with AddHSLPage and
     RemoveHSLPage). A payload is added with its configure action and removed with RemovePayload (payloadType). --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, java.text.SimpleDateFormat, com.pelreren.jss.objects.classroom.*, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.user.Account, com.pelreren.jss.objects.appletv.AppleTV, com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper, com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper, com.pelreren.jss.objects.group.usergroup.UserGroupHelper, com.pelreren.jss.objects.users.User, com.pelreren.jss.objects.users.UserHelper, com.pelreren.jss.mdm.ipcu.payloads.Restrictions, com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout, com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%!
    /** The objects of the class's site only, as the responder lists them. */
    static <T extends CRUDObject> List<T> inSite(Classroom classroom, List<T> all) {
        List<T> list = new ArrayList<T>(all);
        Site site = classroom.getSite();
        if (site != null && site.getID() > 0) {
            site.filterArrayList(list);
        }
        return list;
    }

    /** One member table: a box per object (members checked), the box calling toggleMember with the add and remove actions. */
    static String members(List<? extends CRUDObject> objects, Collection<Integer> memberIDs, boolean editing, String addAction, String removeAction) {
        StringBuilder html = new StringBuilder("<table class=\"list\">");
        int rows = 0;
        for (CRUDObject object : objects) {
            boolean member = memberIDs.contains(object.getID());
            if (!member && !editing) {
                continue;
            }
            rows++;
            String name = object instanceof User ? ((User) object).getUsername() : object.getNameForList();
            html.append("<tr><td><input type=\"checkbox\"").append(checked(member))
                .append(" onchange=\"toggleMember(this, '").append(addAction).append("', '").append(removeAction).append("', ").append(object.getID()).append(")\"></td><td>")
                .append(enc(name)).append("</td></tr>");
        }
        if (rows == 0) {
            html.append("<tr><td>None</td></tr>");
        }
        return html.append("</table>").toString();
    }

    static String itemRow(HomeScreenLayoutItem item, String removeCall) {
        String name = item.getDisplayName() == null || item.getDisplayName().isEmpty() ? item.getIdentifier() : item.getDisplayName() + " (" + item.getIdentifier() + ")";
        return "<li>" + enc(item.getType()) + ": " + enc(name) + (removeCall == null ? "" : " <button type=\"button\" onclick=\"" + enc(removeCall) + "\">Remove</button>") + "</li>";
    }

    static String js(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }
%>
<% Classroom o = (Classroom) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   Account user = (Account) session.getAttribute("user");
   SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   timeFormat.setTimeZone(DateUtils.getTimeZoneForUser(user).toTimeZone());
   SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm");
   hourMinute.setTimeZone(timeFormat.getTimeZone());
   String[][] days = {{ClassroomHTMLResponse.FIELD_MONDAY, "Mon"}, {ClassroomHTMLResponse.FIELD_TUESDAY, "Tue"}, {ClassroomHTMLResponse.FIELD_WEDNESDAY, "Wed"}, {ClassroomHTMLResponse.FIELD_THURSDAY, "Thu"}, {ClassroomHTMLResponse.FIELD_FRIDAY, "Fri"}, {ClassroomHTMLResponse.FIELD_SATURDAY, "Sat"}, {ClassroomHTMLResponse.FIELD_SUNDAY, "Sun"}};
   Restrictions restrictions = (Restrictions) o.getPayloadByType(Restrictions.PayloadType);
   HomeScreenLayout layout = (HomeScreenLayout) o.getPayloadByType(HomeScreenLayout.PayloadType);
   if (request.getAttribute(ClassroomHTMLResponse.CLASSROOM_SITE_CHANGED) != null) { %>
<p class="notice"><strong><%= enc(request.getAttribute(ClassroomHTMLResponse.MESSAGE_SITE_WARNING_TITLE)) %></strong> <%= enc(request.getAttribute(ClassroomHTMLResponse.MESSAGE_SITE_WARNING_BODY)) %></p>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_GENERAL)) %></h2>
<label>Display Name <input type="text" name="<%= ClassroomHTMLResponse.FIELD_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="<%= ClassroomHTMLResponse.FIELD_SITE %>"><%= siteOptions(o) %></select></label><% } %>
<p>Source: <%= o.getRosterClassId() != -1 ? "Apple School Manager" : "N/A" %></p>

<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_MEETING_TIMES)) %></h2>
<table class="list">
<tr><th>Start</th><th>End</th><th>Days</th><th></th></tr>
<% for (int i = 0; i < o.getMeetingTimes().size(); i++) { Classroom.MeetingTime mt = o.getMeetingTimes().get(i);
       boolean[] on = {mt.isMonday(), mt.isTuesday(), mt.isWednesday(), mt.isThursday(), mt.isFriday(), mt.isSaturday(), mt.isSunday()};
       String start = ClassroomHTMLResponse.FIELD_START_TIME + "_" + i, end = ClassroomHTMLResponse.FIELD_END_TIME + "_" + i; %>
<tr>
<td><input type="time" value="<%= hourMinute.format(mt.getStartTime().getTime()) %>" oninput="setMeetingTime(this, '<%= start %>')" required><input type="hidden" name="<%= start %>" value="<%= timeFormat.format(mt.getStartTime().getTime()) %>"></td>
<td><input type="time" value="<%= hourMinute.format(mt.getEndTime().getTime()) %>" oninput="setMeetingTime(this, '<%= end %>')" required><input type="hidden" name="<%= end %>" value="<%= timeFormat.format(mt.getEndTime().getTime()) %>"></td>
<td><% for (int d = 0; d < days.length; d++) { %><label><input type="checkbox" name="<%= days[d][0] %>_<%= i %>" value="true"<%= checked(on[d]) %>> <%= days[d][1] %></label> <% } %></td>
<td><% if (editing) { %><button type="submit" name="action" value="removeMeetingTime" formaction="classes.html?arrayIndex=<%= i %>">Remove</button><% } %></td>
</tr>
<% } %>
</table>
<% if (editing) { %><p><button type="submit" name="action" value="<%= ClassroomHTMLResponse.FIELD_CONFIGURE_MEETING_TIMES %>">Add Meeting Time</button></p><% } %>

<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_STUDENTS)) %></h2>
<%= members(inSite(o, UserHelper.getAllUsers()), o.getStudentJssUserIds(), editing, ClassroomHTMLResponse.AJAX_ADD_STUDENT, ClassroomHTMLResponse.AJAX_REMOVE_STUDENT) %>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_STUDENT_GROUPS)) %></h2>
<%= members(inSite(o, UserGroupHelper.getAllGroups()), o.getStudentJssUserGroupIds(), editing, ClassroomHTMLResponse.AJAX_ADD_STUDENT_GROUP, ClassroomHTMLResponse.AJAX_REMOVE_STUDENT_GROUP) %>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_TEACHERS)) %></h2>
<%= members(inSite(o, UserHelper.getAllUsers()), o.getInstructorJssUserIds(), editing, ClassroomHTMLResponse.AJAX_ADD_TEACHER, ClassroomHTMLResponse.AJAX_REMOVE_TEACHER) %>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_TEACHER_GROUPS)) %></h2>
<%= members(inSite(o, UserGroupHelper.getAllGroups()), o.getInstructorJssUserGroupIds(), editing, ClassroomHTMLResponse.AJAX_ADD_TEACHER_GROUP, ClassroomHTMLResponse.AJAX_REMOVE_TEACHER_GROUP) %>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_MOBILE_DEVICE)) %></h2>
<%= members(inSite(o, MobileDeviceGroupHelper.getMobileDeviceGroups(true, true)), o.getMobileDeviceGroupIds(), editing, ClassroomHTMLResponse.AJAX_ADD_DEVICE_GROUP, ClassroomHTMLResponse.AJAX_REMOVE_DEVICE_GROUP) %>
<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_APPLE_TV)) %></h2>
<%= members(inSite(o, MobileDeviceHelper.getInstance(new AppleTV()).getSimpleDevices()), o.getAppleTVIDs(), editing, ClassroomHTMLResponse.AJAX_ADD_APPLE_TV, ClassroomHTMLResponse.AJAX_REMOVE_APPLE_TV) %>

<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_RESTRICTIONS)) %></h2>
<% if (restrictions == null) { %>
<p>Not configured. <% if (editing) { %><button type="submit" name="action" value="<%= Restrictions.getPayloadOption().getThird() %>">Configure</button><% } %></p>
<% } else { InputField.SelectOptions usage = (InputField.SelectOptions) request.getAttribute(ClassroomHTMLResponse.RESTRICT_APP_USAGE_OPTIONS); %>
<label>Restrict App Usage <select name="<%= Restrictions.FIELD_RESTRICT_APP_USAGE %>_<%= restrictions.getIndex() %>"><%= usage == null ? "" : options(usage, restrictions.getRestrictAppUsageChoice() == null ? null : restrictions.getRestrictAppUsageChoice().getValue()) %></select></label>
<p>Allowed apps (when only some apps are allowed):</p>
<ul>
<% for (String bundleID : restrictions.getWhitelistedAppBundleIDs()) { %><li><%= enc(bundleID) %><% if (editing) { %> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_DELETE_APPS', bundleID: '<%= enc(js(bundleID)) %>'}, true)">Remove</button><% } %></li><% } %>
</ul>
<% if (editing) { %>
<p><label>App Name <input type="text" id="usageAppName"></label> <label>Bundle ID <input type="text" id="usageBundleID"></label>
<button type="button" onclick="pageAjax({ajaxAction: 'AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_EDIT_APPS', appName: document.getElementById('usageAppName').value, bundleID: document.getElementById('usageBundleID').value}, true)">Add App</button></p>
<button type="submit" name="action" value="RemovePayload" formaction="classes.html?payloadType=<%= Restrictions.PayloadType %>">Remove Restrictions</button>
<% } } %>

<h2><%= enc(request.getAttribute(ClassroomHTMLResponse.SIDE_TAB_HOMESCREEN)) %></h2>
<% if (layout == null) { %>
<p>Not configured. <% if (editing) { %><button type="submit" name="action" value="<%= HomeScreenLayout.getPayloadOption().getThird() %>">Configure</button><% } %></p>
<% } else { %>
<h3>Dock</h3>
<ul>
<% if (layout.getDock() != null) { for (HomeScreenLayoutItem item : layout.getDock().getItems()) { %>
<%= itemRow(item, editing ? "pageAjax({ajaxAction: '" + HomeScreenLayout.AJAX_HSL_DELETE_DOCK_SETTING + "', type: '" + js(item.getType()) + "', dockItem: '" + js(item.getIdentifier()) + "'}, true)" : null) %>
<% } } %>
</ul>
<% if (editing) { %>
<p><select id="dockType"><option>Application</option><option>WebClip</option></select> <label>Bundle ID or URL <input type="text" id="dockItem"></label> <label>Display Name <input type="text" id="dockName"></label>
<button type="button" onclick="pageAjax({ajaxAction: '<%= HomeScreenLayout.AJAX_HSL_EDIT_DOCK_SETTING %>', type: document.getElementById('dockType').value, dockItem: document.getElementById('dockItem').value, displayName: document.getElementById('dockName').value}, true)">Add to Dock</button></p>
<% } %>
<% for (int p = 0; p < layout.getPageCount(); p++) { HomeScreenLayoutPage hslPage = layout.getPage(p); %>
<h3>Page <%= p + 1 %></h3>
<ul>
<% for (HomeScreenLayoutItem item : hslPage.getItems()) { %>
<%= itemRow(item, editing ? "pageAjax({ajaxAction: '" + HomeScreenLayout.AJAX_HSL_DELETE_PAGE_SETTING + "', pageNbr: '" + p + "', type: '" + js(item.getType()) + "', pageItem: '" + js(item.getIdentifier()) + "', oldName: '" + js(item.getDisplayName()) + "'}, true)" : null) %>
<% } %>
</ul>
<% if (editing) { %>
<p><select id="pageType<%= p %>"><option>Application</option><option>WebClip</option></select> <label>Bundle ID or URL <input type="text" id="pageItem<%= p %>"></label> <label>Display Name <input type="text" id="pageName<%= p %>"></label>
<button type="button" onclick="pageAjax({ajaxAction: '<%= HomeScreenLayout.AJAX_HSL_EDIT_PAGE_SETTING %>', pageNbr: '<%= p %>', type: document.getElementById('pageType<%= p %>').value, pageItem: document.getElementById('pageItem<%= p %>').value, displayName: document.getElementById('pageName<%= p %>').value}, true)">Add to Page</button>
<button type="submit" name="action" value="AddHSLPage" formaction="classes.html?page=<%= p %>">Add Page After</button>
<button type="submit" name="action" value="RemoveHSLPage" formaction="classes.html?page=<%= p %>">Remove Page</button></p>
<% } %>
<% } %>
<% if (editing) { %><button type="submit" name="action" value="RemovePayload" formaction="classes.html?payloadType=<%= HomeScreenLayout.PayloadType %>">Remove Home Screen Layout</button><% } %>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<script>
function setMeetingTime(input, name) {
    var hidden = input.form.elements[name];
    if (input.value) hidden.value = hidden.value.substring(0, 11) + input.value + ':00';
}
function toggleMember(box, addAction, removeAction, id) {
    pageAjax({ajaxAction: box.checked ? addAction : removeAction, ids: String(id)});
}
</script>
