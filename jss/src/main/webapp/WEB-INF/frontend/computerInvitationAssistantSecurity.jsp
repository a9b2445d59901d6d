<%-- Computer invitation assistant, step 3: expiry, use, login and the site the computers enroll into (offered to full
     access accounts: shouldShowSites, availableSites); Next sends the invitations. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% java.util.GregorianCalendar monthOut = new java.util.GregorianCalendar(); monthOut.add(java.util.GregorianCalendar.MONTH, 1); %>
<label>Expiration Date <input type="date" name="FIELD_EXPIRES" value="<%= date(monthOut) %>"></label>
<label><input type="checkbox" name="FIELD_ALLOW_MULTIPLE_USES"> Allow multiple uses</label>
<label><input type="checkbox" name="FIELD_REQUIRE_LOGIN"> Require login</label>
<% if (request.getAttribute("shouldShowSites") != null) { %>
<label>Enroll into Site <select name="FIELD_ENROLL_INTO_SITE"><%= options((InputField.SelectOptions) request.getAttribute("availableSites"), null) %></select></label>
<label><input type="checkbox" name="FIELD_KEEP_EXISTING_SITE_MEMBERSHIP"> Keep existing site membership</label>
<% } %>
