<%-- New mobile device app, step 3: the apps found, as iPhone, iPad and VPP results (session attributes iPhoneResults,
     iPadResults, vppResults); Add on a row posts its list (resultSet) and place (arrayIndex). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.itunes.AppStoreSearchResult, com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% String[][] sets = {{"iPhoneResults", "iPhone and iPod touch Apps"}, {"iPadResults", "iPad Apps"}, {"vppResults", "VPP Purchases"}};
   for (String[] set : sets) {
       List<?> results = (List<?>) session.getAttribute(set[0]);
       if (results == null || results.isEmpty()) continue; %>
<h2><%= set[1] %></h2>
<table>
<%     for (int i = 0; i < results.size(); i++) {
           Object r = results.get(i);
           String name = r instanceof AppStoreSearchResult ? ((AppStoreSearchResult) r).getName() : ((VPPProgramLicense) r).getName();
           String detail = r instanceof AppStoreSearchResult ? ((AppStoreSearchResult) r).getCompany() + " " + ((AppStoreSearchResult) r).getVersion() : "Licenses: " + ((VPPProgramLicense) r).getLicenseCount(); %>
<tr><td><%= enc(name) %></td><td><%= enc(detail) %></td>
    <td><button type="submit" formaction="mobileDeviceAppAssistant.html?resultSet=<%= set[0] %>&amp;arrayIndex=<%= i %><%= "vppResults".equals(set[0]) ? "&amp;purchaseMethod=1" : "" %>">Add</button></td></tr>
<%     } %>
</table>
<% } %>
