<%-- The scope of a deployable object (objects/DeployableObject), inside the page's form: "all" computers, mobile devices
     or users (FIELD_COMPUTER_TARGETS, FIELD_MOBILE_DEVICE_TARGETS, FIELD_USER_TARGETS: All or Specific, read on Save),
     then the targets and the exclusions. In edit mode each is added or removed at once on the copy in the session,
     through the page's .ajax address (DeployableObject.respondToAJAXRequestForDeployableObject: ADD_TARGET,
     REMOVE_TARGET, ADD_EXCEPTION, REMOVE_EXCEPTION with the object's uid); Save keeps the changes. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.DeployableObject, com.pelreren.jss.objects.computer.ComputerHelper, com.pelreren.jss.objects.computergroup.ComputerGroupHelper, com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper, com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper, com.pelreren.jss.objects.networksegment.NetworkSegmentHelper, com.pelreren.jss.objects.group.usergroup.UserGroupHelper, com.pelreren.jss.spring.SpringBridge, com.pelreren.jss.utils.HTMLEncoding" %>
<%!
    static String all(String name, String what, boolean all) {
        return "<label>" + what + " <select name=\"" + name + "\"><option value=\"All\"" + (all ? " selected" : "") + ">All</option>"
                + "<option value=\"Specific\"" + (all ? "" : " selected") + ">Specific</option></select></label>";
    }

    static void rows(StringBuilder html, List<? extends CRUDObject> objects, String kind, String removeAction, boolean editing) {
        for (CRUDObject o : objects) {
            html.append("<li>").append(HTMLEncoding.encodeHTML((Object) kind)).append(": ").append(HTMLEncoding.encodeHTML((Object) o.getName()));
            if (editing) {
                html.append(" <button type=\"button\" onclick=\"pageAjax({ajaxAction: '").append(removeAction).append("', uid: '")
                    .append(HTMLEncoding.encodeHTML((Object) o.getUID())).append("'}, true)\">Remove</button>");
            }
            html.append("</li>");
        }
    }

    static void choices(StringBuilder html, String label, List<? extends CRUDObject> objects) {
        if (objects.isEmpty()) {
            return;
        }
        html.append("<optgroup label=\"").append(HTMLEncoding.encodeHTML((Object) label)).append("\">");
        for (CRUDObject o : objects) {
            html.append("<option value=\"").append(HTMLEncoding.encodeHTML((Object) o.getUID())).append("\">")
                .append(HTMLEncoding.encodeHTML((Object) o.getName())).append("</option>");
        }
        html.append("</optgroup>");
    }
%>
<%
    DeployableObject d = (DeployableObject) request.getAttribute("object");
    boolean editing = request.getAttribute("editingEnabled") != null;
    StringBuilder targets = new StringBuilder();
    if (!d.isAllComputers()) {
        rows(targets, d.getComputers(), "Computer", "REMOVE_TARGET", editing);
        rows(targets, d.getComputerGroups(), "Computer Group", "REMOVE_TARGET", editing);
    }
    if (!d.isAllMobileDevices()) {
        rows(targets, d.getMobileDevices(), "Mobile Device", "REMOVE_TARGET", editing);
        rows(targets, d.getMobileDeviceGroups(), "Mobile Device Group", "REMOVE_TARGET", editing);
    }
    rows(targets, d.getBuildings(), "Building", "REMOVE_TARGET", editing);
    rows(targets, d.getDepartments(), "Department", "REMOVE_TARGET", editing);
    rows(targets, d.getClassrooms(), "Class", "REMOVE_TARGET", editing);
    if (!d.isAllUsers()) {
        rows(targets, d.getUsers(), "User", "REMOVE_TARGET", editing);
        rows(targets, d.getUserObjectGroups(), "User Group", "REMOVE_TARGET", editing);
    }
    StringBuilder exclusions = new StringBuilder();
    rows(exclusions, d.getExcludedComputers(), "Computer", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedComputerGroups(), "Computer Group", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedMobileDevices(), "Mobile Device", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedMobileDeviceGroups(), "Mobile Device Group", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedBuildings(), "Building", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedDepartments(), "Department", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedNetworkSegments(), "Network Segment", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedUsers(), "User", "REMOVE_EXCEPTION", editing);
    rows(exclusions, d.getExcludedUserObjectGroups(), "User Group", "REMOVE_EXCEPTION", editing);
%>
<p><%= HTMLEncoding.encodeHTML((Object) d.getScopeDescription()) %></p>
<% if (d.isAllowComputers()) { %><%= all("FIELD_COMPUTER_TARGETS", "Target Computers", d.isAllComputers()) %><% } %>
<% if (d.isAllowMobileDevices()) { %><%= all("FIELD_MOBILE_DEVICE_TARGETS", "Target Mobile Devices", d.isAllMobileDevices()) %><% } %>
<% if (d.isAllowUsers()) { %><%= all("FIELD_USER_TARGETS", "Target Users", d.isAllUsers()) %><% } %>
<p>Targets</p>
<ul><%= targets %></ul>
<p>Exclusions</p>
<ul><%= exclusions %></ul>
<%
    if (editing) {
        StringBuilder choices = new StringBuilder();
        if (d.isAllowComputerGroups()) choices(choices, "Computer Groups", ComputerGroupHelper.getComputerGroups());
        if (d.isAllowComputers()) choices(choices, "Computers", ComputerHelper.getComputers());
        if (d.isAllowMobileDeviceGroups()) choices(choices, "Mobile Device Groups", MobileDeviceGroupHelper.getMobileDeviceGroups());
        if (d.isAllowMobileDevices()) choices(choices, "Mobile Devices", MobileDeviceHelper.getMobileDevices());
        if (d.isAllowBuildings()) choices(choices, "Buildings", SpringBridge.beans().getBuildingHelper().getBuildings());
        if (d.isAllowDepartments()) choices(choices, "Departments", SpringBridge.beans().getDepartmentHelper().getDepartments());
        if (d.isAllowNetworkSegments()) choices(choices, "Network Segments (exclusions)", NetworkSegmentHelper.getNetworkSegments());
        if (d.isAllowUserObjectGroups()) choices(choices, "User Groups", UserGroupHelper.getAllGroups());
%>
<p>
    <select id="scopeChoice"><%= choices %></select>
    <button type="button" onclick="pageAjax({ajaxAction: 'ADD_TARGET', uid: document.getElementById('scopeChoice').value}, true)">Add Target</button>
    <button type="button" onclick="pageAjax({ajaxAction: 'ADD_EXCEPTION', uid: document.getElementById('scopeChoice').value}, true)">Add Exclusion</button>
</p>
<%
    }
%>
