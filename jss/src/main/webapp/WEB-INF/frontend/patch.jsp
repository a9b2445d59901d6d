<%-- A patch management software title (patch/SoftwareTitleHTMLResponse, patch.html; a new one comes from
     softwareTitles.html): name, category, notifications, the package of each patch version (set at once through
     patch.ajax: ajaxActionAddPackage, ajaxActionDeletePackage), and the extension attributes it brings, each of which
     must be acknowledged (acknowledgedExtensionAttribute) before it is saved. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.patch.*, com.pelreren.jss.patch.jamfnation.Patch, com.pelreren.jss.objects.packages.PackageHelper, com.pelreren.jss.objects.category.CategoryHelper" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% SoftwareTitle o = (SoftwareTitle) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   SoftwareTitleSummary summary = o.getSoftwareTitleSummary();
   List<?> eas = (List<?>) request.getAttribute("extensionAttributesSorted"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<p>Software: <%= summary == null ? "" : enc(summary.getName()) %> (<%= summary == null ? "" : enc(summary.getPublisher()) %>), latest version <%= summary == null ? "" : enc(summary.getLatestVersion()) %></p>
<label>Display Name <input type="text" name="FIELD_PATCH_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Category <select name="FIELD_PATCH_CATEGORY"><%= options(CategoryHelper.getCategoriesAsSelectOptions(true), o.getCategoryID()) %></select></label>
<label><input type="checkbox" name="FIELD_WEB_NOTIFICATION_CHECKBOX"<%= checked(o.isWebNotificationForUpdatedSoftware()) %>> Notify in the web interface of updates</label>
<label><input type="checkbox" name="FIELD_EMAIL_NOTIFICATION_CHECKBOX"<%= checked(o.isEmailNotificationForUpdatedSoftware()) %>> Notify by email of updates</label>
<h2>Extension Attributes</h2>
<% if (eas != null) for (Object e : eas) { SoftwareTitleExtensionAttribute ea = (SoftwareTitleExtensionAttribute) e; %>
<label><input type="checkbox" name="acknowledgedExtensionAttribute" value="<%= enc(ea.getKey()) %>"<%= checked(ea.isAcknowledged()) %>> <%= enc(ea.getDisplayName()) %> (acknowledge)</label>
<pre><%= enc(ea.getScriptContents()) %></pre>
<% } %>
<h2>Patch Versions</h2>
<table>
<tr><th>Version</th><th>Release Date</th><th>Package</th></tr>
<% for (Patch p : o.getPatches()) { %>
<tr><td><%= enc(p.getVersion()) %></td><td><%= enc(p.getReleaseDate()) %></td>
    <td><% if (editing) { %><select onchange="pageAjax(this.value == '-1' ? {ajaxAction: 'ajaxActionDeletePackage', patchId: '<%= p.getId() %>'} : {ajaxAction: 'ajaxActionAddPackage', patchId: '<%= p.getId() %>', pkgID: this.value}, true)"><%= noneAnd(PackageHelper.getPackages(), p.getPackageId()) %></select>
        <% } else { com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByID(p.getPackageId()); %><%= pkg == null ? "None" : enc(pkg.getName()) %><% } %></td></tr>
<% } %>
</table>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null && !editing) { %></fieldset><p><button type="submit" name="action" value="REPORT_BUTTON_LABEL">Report</button></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
