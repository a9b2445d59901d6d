<%-- Mobile device search action: the purchasing information found in GSX (session "newData", "noSerial", "noChange");
     the mobile devices ticked (update = serial number) get it. Those with no purchasing information yet ("choices") are
     ticked. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.gsxws.WarrantyResponse, com.pelreren.jss.objects.mobiledevice.MobileDevice, com.pelreren.jss.utils.HTMLEncoding, com.pelreren.jss.utils.Pair" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    List<?> newData = (List<?>) session.getAttribute("newData");
    List<?> noSerial = (List<?>) session.getAttribute("noSerial");
    List<?> noChange = (List<?>) session.getAttribute("noChange");
    List<?> choices = (List<?>) session.getAttribute("choices");
%>
<h2>New Data Found</h2>
<table>
<tr><th></th><th>Mobile Device</th><th>Serial Number</th><th>Purchase Date</th><th>Coverage End Date</th><th>AppleCare ID</th></tr>
<%
    if (newData != null) {
        for (Object o : newData) {
            Pair<?, ?> pair = (Pair<?, ?>) o;
            MobileDevice device = (MobileDevice) pair.getFirst();
            WarrantyResponse warranty = (WarrantyResponse) pair.getSecond();
%>
<tr><td><input type="checkbox" name="update" value="<%= HTMLEncoding.encodeHTML(device.getSerialNumber()) %>"<%= choices != null && choices.contains(String.valueOf(device.getID())) ? " checked" : "" %>></td>
<td><%= HTMLEncoding.encodeHTML(device.getName()) %></td><td><%= HTMLEncoding.encodeHTML(device.getSerialNumber()) %></td>
<td><%= HTMLEncoding.encodeHTML(warranty.getEstimatedPurchaseDate()) %></td><td><%= HTMLEncoding.encodeHTML(warranty.getCoverageEndDate()) %></td>
<td><%= HTMLEncoding.encodeHTML(warranty.getWarrantyReferenceNo()) %></td></tr>
<%
        }
    }
%>
</table>
<h2>Serial Numbers Not Found</h2>
<ul><% if (noSerial != null) for (Object o : noSerial) { %><li><%= HTMLEncoding.encodeHTML(((MobileDevice) o).getName()) %></li><% } %></ul>
<h2>Records Up To Date</h2>
<ul><% if (noChange != null) for (Object o : noChange) { %><li><%= HTMLEncoding.encodeHTML(((MobileDevice) o).getName()) %></li><% } %></ul>
