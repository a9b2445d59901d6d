<%-- A smart computer group (objects/computergroup/SmartComputerGroupHTMLResponse): name, site, notification on
     membership change, and its criteria (criteria.jspf). View shows the members on computers.html. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.computergroup.ComputerGroup, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ComputerGroup o = (ComputerGroup) request.getAttribute("object");
   List<ReconField> criteriaChoices = ReconFieldHelper.getReconFieldsForComputerSmartGroups();
   List<ReconField> currentCriteria = o.getCriteria(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SMART_COMPUTER_GROUP_SITE"><%= siteOptions(o) %></select></label><% } %>
<label><input type="checkbox" name="FIELD_NOTIFY"<%= checked(o.isNotifyOnChange()) %>> Send notification on membership change</label>
<p>Members: <%= o.getObjectIDs().size() %></p>
<%@ include file="/WEB-INF/frontend/criteria.jspf" %>
<% if (request.getAttribute("VIEW_BUTTON_ENABLED") != null) { %></fieldset><p><input type="submit" name="action" value="View"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
