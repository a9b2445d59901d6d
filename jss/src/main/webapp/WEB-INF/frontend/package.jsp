<%-- A package (objects/packages/PackageHTMLResponse): name, category, its file (a name on the distribution points, or
     uploaded where the master distribution point takes uploads), information, and the install options and
     limitations. Contents lists the files of an indexed package. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.packages.*, com.pelreren.jss.objects.packages.Package" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Package o = (Package) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>Category <select name="categoryID"><%= categoryOptions(o.getCategoryID()) %></select></label>
<label>Filename <input type="text" name="fileName" value="<%= enc(o.getFileName()) %>"></label>
<label>Info <textarea name="info" rows="3" cols="60"><%= enc(o.getInfo()) %></textarea></label>
<label>Notes <textarea name="notes" rows="3" cols="60"><%= enc(o.getNotes()) %></textarea></label>
<h2>Options</h2>
<label>Priority <select name="priority"><% for (int i = 1; i <= 20; i++) { %><option<%= selected(i == o.getPriority()) %>><%= i %></option><% } %></select></label>
<label><input type="checkbox" name="fut" value="true"<%= checked(o.isFillUserTemplate()) %>> Fill user templates</label>
<label><input type="checkbox" name="feu" value="true"<%= checked(o.isFillExistingUsers()) %>> Fill existing user home directories</label>
<label><input type="checkbox" name="rebootRequired" value="true"<%= checked(o.isRebootRequired()) %>> Requires restart</label>
<label><input type="checkbox" name="bootVolumeRequired" value="true"<%= checked(o.isBootVolumeRequired()) %>> Install on boot drive after imaging</label>
<label><input type="checkbox" name="uninstall" value="true"<%= checked(o.isUninstall()) %>> Allow to be uninstalled</label>
<h2>Limitations</h2>
<label>OS Requirements <input type="text" name="osRequirements" value="<%= enc(o.getOsRequirements()) %>"></label>
<label><input type="checkbox" name="ifswu" value="true"<%= checked(o.isIfSWU()) %>> Install only if available in Software Update</label>
<label><input type="checkbox" name="installOnlyIfProcessor"<%= checked(o.isInstallOnlyIfProcessor()) %>> Restrict to a processor</label>
<label>Processor <select name="requiredProcessor"><% for (String p : new String[] {"None", "x86", "ppc"}) { %><option<%= selected(p.equals(o.getRequiredProcessor())) %>><%= p %></option><% } %></select></label>
<label>Otherwise Install Package <select name="switchWithPackageID"><option value="-1">None</option>
<% for (Package p : PackageHelper.getPackages()) { if (p.getID() != o.getID()) { %><option value="<%= p.getID() %>"<%= selected(p.getID() == o.getSwitchWithPackageID()) %>><%= enc(p.getName()) %></option><% } } %>
</select></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="Package"/><jsp:param name="label" value="Package File (to the distribution point)"/></jsp:include>
