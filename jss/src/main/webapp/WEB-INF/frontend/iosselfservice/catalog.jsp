<%-- Self Service for iOS: the apps, books and configuration profiles in scope for this device and user. "Install"
     posts the item's uid to /selfServiceDownloadURL, which queues the install and answers with its status. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*,com.pelreren.jss.frontend.iosselfservice.*,com.pelreren.jss.frontend.selfservice.SelfServiceObject,com.pelreren.jss.objects.mobiledevice.*,com.pelreren.jss.utils.HTMLEncoding" %>
<%
    MobileDevice md = null;
    Integer deviceID = (Integer) session.getAttribute("computerID");
    if (deviceID != null) {
        md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(deviceID);
    }
    List<AvailableSelfServiceObjects.DeployableWithStatus<? extends SelfServiceObject>> items = new ArrayList<AvailableSelfServiceObjects.DeployableWithStatus<? extends SelfServiceObject>>();
    if (md != null) {
        AvailableSelfServiceObjects available = MobileDeviceHelper.getDefaultInstance().getSelfServiceObjects(md, (String) request.getAttribute("username"));
        items.addAll(available.getIosApps());
        items.addAll(available.getEbooks());
        items.addAll(available.getProfiles());
    }
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 40em; padding: 0 1em; }
th { text-align: left; padding-right: 1em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<% if (md == null) { %>
<p>This device is not known to the server. Open Self Service from the managed device.</p>
<% } else if (items.isEmpty()) { %>
<p>No items are available.</p>
<% } else { %>
<table>
<%     for (AvailableSelfServiceObjects.DeployableWithStatus<? extends SelfServiceObject> item : items) {
           SelfServiceObject object = item.getDeployable(); %>
    <tr>
        <th><%= HTMLEncoding.encodeHTML((Object) object.getName()) %></th>
        <td><%= HTMLEncoding.encodeHTMLWithLinebreaksAsBrTags(object.getSelfServiceDescription()) %></td>
        <td>
<%         if (item.getStatus() == AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED) { %>
            Installed
<%         } else if (item.getStatus() == AvailableSelfServiceObjects.SSDeployableStatus.PENDING) { %>
            Pending
<%         } else { %>
            <form method="post" action="${pageContext.request.contextPath}/selfServiceDownloadURL">
                <input type="hidden" name="uid" value="<%= HTMLEncoding.encodeHTML((Object) ((IOSSelfServiceResource) object).getUID()) %>">
                <input type="submit" value="<%= HTMLEncoding.encodeHTML((Object) object.getInstallButtonText()) %>">
            </form>
<%         } %>
        </td>
    </tr>
<%     } %>
</table>
<% } %>
</body>
</html>
