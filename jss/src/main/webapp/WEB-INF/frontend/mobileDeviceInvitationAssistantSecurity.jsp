<%-- Mobile device invitation assistant, step 4: expiry, login, use and the site devices enroll into (offered to full
     access accounts: shouldShowSites, availableSites); Next sends the invitations. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% java.util.GregorianCalendar monthOut = new java.util.GregorianCalendar(); monthOut.add(java.util.GregorianCalendar.MONTH, 1); %>
<% if (request.getAttribute("FIELD_EXPIRESError") != null) { %><p class="error"><%= enc(request.getAttribute("FIELD_EXPIRESError")) %></p><% } %>
<label>Expiration Date <input type="date" name="FIELD_EXPIRES" value="<%= date(monthOut) %>"></label>
<label><input type="checkbox" name="FIELD_REQUIRE_LOGIN"> Require login</label>
<label><input type="checkbox" name="FIELD_ALLOW_MULTIPLE_USES"> Allow multiple uses</label>
<% if (request.getAttribute("shouldShowSites") != null) { %>
<label>Enroll into Site <select name="FIELD_ENROLL_INTO_SITE"><%= options((InputField.SelectOptions) request.getAttribute("availableSites"), null) %></select></label>
<label><input type="checkbox" name="FIELD_KEEP_EXISTING_SITE_MEMBERSHIP"> Keep existing site membership</label>
<% } %>
