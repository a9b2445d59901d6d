<%-- Where a piece of VPP content is used (objects/volumepurchaseprogram/VppContentHTMLResponse on
     contents.html?contentId=<license id>): the users it is assigned to and, for an iOS or Mac app, the mobile devices or
     computers that hold one of its licenses; the same lists as the responder's AJAX_ACTION_LOAD, built here. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.objects.volumepurchaseprogram.*, com.pelreren.jss.objects.computer.ComputerHelper, com.pelreren.jss.objects.computer.ComputerShell, com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper, com.pelreren.jss.objects.mobiledevice.MobileDeviceShell, com.pelreren.jss.objects.users.User, com.pelreren.jss.objects.users.UserHelper, com.pelreren.jss.utils.HTMLEncoding, com.pelreren.jss.utils.NumberUtils" %>
<%
    VPPProgramLicense content = VPPProgramLicenseHelper.getById(NumberUtils.toInt(request.getParameter(VppContentHTMLResponse.PARAM_CONTENT_ID)));
    if (content == null) {
%><p class="error">No VPP content was found for this content ID.</p><%
    } else {
        List<String> serialNumbers = new ArrayList<String>();
        for (VPPAssociatedLicense license : VPPLicenseHelper.getLicensesForAdamId(content.getAdamID(), content.getAdminAccountID())) {
            if (license.getSerialNumber() != null && !license.getSerialNumber().isEmpty()) {
                serialNumbers.add(license.getSerialNumber());
            }
        }
        List<User> users = UserHelper.getUsers(VPPLicenseHelper.getUserIdsForContentId(content.getAdminAccountID(), content.getID()));
        Collection<MobileDeviceShell> mobileDevices = "software".equals(content.getProductType()) && !serialNumbers.isEmpty()
                ? MobileDeviceHelper.getDefaultInstance().getMobileDevicesBySerialNumber(serialNumbers).values() : Collections.<MobileDeviceShell>emptyList();
        Collection<ComputerShell> computers = "mac-software".equals(content.getProductType()) && !serialNumbers.isEmpty()
                ? ComputerHelper.getComputersBySerialNumber(serialNumbers).values() : Collections.<ComputerShell>emptyList();
        String name = HTMLEncoding.encodeHTML(content.getName());
%>
<h1><%= name %></h1>
<p><%= content.getUsedLicenseCount() %> VPP licenses are being used for '<%= name %>'.</p>
<h2>Users (<%= users.size() %>)</h2>
<table class="list">
<tr><th>Username</th><th>Full Name</th><th>Email Address</th></tr>
<% for (User u : users) { %><tr><td><a href="<%= HTMLEncoding.encodeHTML(u.getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(u.getUsername()) %></a></td><td><%= HTMLEncoding.encodeHTML(u.getName()) %></td><td><%= HTMLEncoding.encodeHTML(u.getEmail()) %></td></tr><% } %>
</table>
<% if (!mobileDevices.isEmpty()) { %>
<h2>Mobile Devices (<%= mobileDevices.size() %>)</h2>
<table class="list">
<tr><th>Name</th><th>Model</th><th>iOS</th><th>Username</th></tr>
<% for (MobileDeviceShell d : mobileDevices) { %><tr><td><a href="<%= HTMLEncoding.encodeHTML(d.getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(d.getName()) %></a></td><td><%= HTMLEncoding.encodeHTML(d.getModel()) %></td><td><%= HTMLEncoding.encodeHTML(d.getOperatingSystemVersion()) %></td><td><%= d.getLocationInformation() == null ? "" : HTMLEncoding.encodeHTML(d.getLocationInformation().getUsername()) %></td></tr><% } %>
</table>
<% } %>
<% if (!computers.isEmpty()) { %>
<h2>Computers (<%= computers.size() %>)</h2>
<table class="list">
<tr><th>Name</th><th>Model</th><th>macOS</th></tr>
<% for (ComputerShell c : computers) { %><tr><td><a href="<%= HTMLEncoding.encodeHTML(c.getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(c.getName()) %></a></td><td><%= HTMLEncoding.encodeHTML(c.getModel()) %></td><td><%= HTMLEncoding.encodeHTML(c.getOperatingSystemVersion()) %></td></tr><% } %>
</table>
<% } %>
<% } %>
