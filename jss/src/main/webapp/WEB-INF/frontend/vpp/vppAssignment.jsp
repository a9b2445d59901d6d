<%-- VPP assignments (objects/volumepurchaseprogramassignments/VppAssignmentHTMLResponse on
     volumePurchaseProgramAssignments.html): the page's list view when no VPP account is set up (VPP_ENABLED false), and
     one assignment: name, VPP account, the iOS apps, Mac apps and eBooks it assigns (request attributes mobileLicenses,
     macLicenses, ebookLicenses; posted as mobileApp, macApp and ebook with the content's Adam ID), the scope
     (scope.jsp) and the confirmation of scope changes (scopeDeltas.jspf). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.volumepurchaseprogramassignments.*, com.pelreren.jss.objects.volumepurchaseprogram.*, com.pelreren.jss.objects.user.Account" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%!
    static String licenses(List<?> beans, String field) {
        if (beans == null || beans.isEmpty()) {
            return "<p>None</p>";
        }
        StringBuilder html = new StringBuilder("<table class=\"list\"><tr><th>Assign</th><th>Name</th><th>Licenses</th><th>In Use</th></tr>");
        for (Object item : beans) {
            VppAssignmentLicenseDisplayBean bean = (VppAssignmentLicenseDisplayBean) item;
            html.append("<tr><td><input type=\"checkbox\" name=\"").append(field).append("\" value=\"").append(bean.getAdamID()).append('"').append(checked(bean.isChecked())).append("></td><td>")
                .append(enc(bean.getName())).append(bean.isHasEntryInJssCatalog() ? "" : " (not in the catalog)").append("</td><td>")
                .append(bean.getLicenseCount()).append("</td><td>").append(bean.getUsedLicenseCount()).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }
%>
<% if (Boolean.FALSE.equals(request.getAttribute(VppAssignmentHTMLResponse.VPP_ENABLED)) || !(request.getAttribute("object") instanceof VppAssignment)) { %>
<p>VPP assignments need a VPP account. Add one in the settings first.</p>
<% } else {
   VppAssignment o = (VppAssignment) request.getAttribute("object");
   Account user = (Account) session.getAttribute("user"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<%@ include file="/WEB-INF/frontend/vpp/scopeDeltas.jspf" %>
<h2>General</h2>
<label>Display Name <input type="text" name="<%= VppAssignmentHTMLResponse.FIELD_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label>VPP Account <select name="<%= VppAssignmentHTMLResponse.FIELD_VPP_ADMIN_ACCOUNT_ID %>"><%= options(VPPAdminAccountHelper.getVppAdminAccountsBySite(SiteHelper.getSiteByID(user.getCurrentSiteID())), o.getVppAdminAccountId()) %></select></label>
<h2>iOS Apps</h2>
<%= licenses((List<?>) request.getAttribute("mobileLicenses"), "mobileApp") %>
<h2>Mac Apps</h2>
<%= licenses((List<?>) request.getAttribute("macLicenses"), "macApp") %>
<h2>eBooks</h2>
<%= licenses((List<?>) request.getAttribute("ebookLicenses"), "ebook") %>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% } %>
