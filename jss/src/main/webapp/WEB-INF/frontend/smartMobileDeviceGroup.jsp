<%-- A smart mobile device group (objects/mobiledevicegroup/SmartMobileDeviceGroupHTMLResponse): name, site, notification
     on membership change, its criteria (criteria.jspf) and the wallpaper it sets on its members (FIELD_SET_WALLPAPER_BANNER,
     FIELD_WALLPAPER_OPTIONS; the image is uploaded first and kept in the session). View shows the members. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.mobiledevicegroup.*, com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceGroup o = (MobileDeviceGroup) request.getAttribute("object");
   List<ReconField> criteriaChoices = ReconFieldHelper.getReconFieldsForMobileDeviceSmartGroups();
   List<ReconField> currentCriteria = o.getCriteria();
   WallpaperAutomatedManagementSettings wallpaper = o.getWallpaperAutomatedManagementSettings(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SMART_MOBILE_DEVICE_GROUP_SITE"><%= siteOptions(o) %></select></label><% } %>
<label><input type="checkbox" name="FIELD_NOTIFY"<%= checked(o.isNotifyOnChange()) %>> Send notification on membership change</label>
<p>Members: <%= o.getObjectIDs().size() %></p>
<%@ include file="/WEB-INF/frontend/criteria.jspf" %>
<h2>Wallpaper</h2>
<label>Set Wallpaper <select name="FIELD_SET_WALLPAPER_BANNER"><option value="0"<%= selected(wallpaper == null) %>>No</option><option value="1"<%= selected(wallpaper != null) %>>Yes</option></select></label>
<label>Where <select name="FIELD_WALLPAPER_OPTIONS"><% String[] where = {"Lock Screen", "Home Screen", "Lock and Home Screens"};
    for (int i = 1; i <= 3; i++) { %><option value="<%= i %>"<%= selected(wallpaper != null && wallpaper.getLocation() == i) %>><%= where[i - 1] %></option><% } %></select></label>
<p>Wallpaper image: <%= session.getAttribute("UPLOADED_WALLPAPER") != null ? "uploaded" : wallpaper == null ? "none" : "set" %></p>
<% if (request.getAttribute("VIEW_BUTTON_ENABLED") != null) { %></fieldset><p><input type="submit" name="action" value="View"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_WALLPAPER_FILE"/><jsp:param name="label" value="Wallpaper Image"/></jsp:include>
