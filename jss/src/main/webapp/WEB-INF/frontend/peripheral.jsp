<%-- A peripheral (objects/computermanagementframework/peripheral/PeripheralHTMLResponse). A new one first takes its type
     (type, action Next); then its type's fields, bar codes, the computer it belongs to (FIELD_COMPUTER_ID, -1 for
     none) or its site, user and location, and purchasing. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.peripheral.*, com.pelreren.jss.objects.inventory.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Peripheral o = (Peripheral) request.getAttribute("object");
   PeripheralType type = PeripheralTypeHelper.getPeripheralTypeByName(o.getType()); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<% if (type == null) { %>
<label>Type <select name="type"><%= options(PeripheralHTMLResponse.getNewPeripheralChoices(), null) %></select></label>
</fieldset><p><input type="submit" name="action" value="Next"> <input type="submit" name="action" value="Cancel"></p></form>
<% } else {
       LocationInformation l = o.getLocationInformation();
       PurchasingInformation p = o.getPurchasingInformation(); %>
<p>Type: <%= enc(o.getType()) %></p>
<% for (int i = 0; i < type.getFields().length; i++) {
       if (type.getFieldName(i) == null || type.getFieldName(i).isEmpty()) continue; %>
<label><%= enc(type.getFieldName(i)) %> <input type="text" name="<%= enc(type.getFieldIdentifier(i)) %>" value="<%= enc(o.getField(i)) %>"></label>
<% } %>
<label>Bar Code 1 <input type="text" name="FIELD_BAR_CODE_1" value="<%= enc(o.getBarCode1()) %>"></label>
<label>Bar Code 2 <input type="text" name="FIELD_BAR_CODE_2" value="<%= enc(o.getBarCode2()) %>"></label>
<label>Computer ID (-1 for none) <input type="number" name="FIELD_COMPUTER_ID" value="<%= o.getParentComputerID() %>"> <%= enc(o.getParentComputerName()) %></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site (without a computer) <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<h2>User and Location</h2>
<label>Username <input type="text" name="FIELD_USERNAME" value="<%= enc(l.getUsername()) %>"></label>
<label>Full Name <input type="text" name="FIELD_REAL_NAME" value="<%= enc(l.getRealname()) %>"></label>
<label>Email Address <input type="email" name="FIELD_EMAIL_ADDRESS" value="<%= enc(l.getEmail()) %>"></label>
<label>Phone Number <input type="text" name="FIELD_PHONE" value="<%= enc(l.getPhone()) %>"></label>
<label>Position <input type="text" name="FIELD_POSITION" value="<%= enc(l.getPosition()) %>"></label>
<label>Department <select name="FIELD_DEPARTMENT"><%= departmentOptions(l.getDepartment()) %></select></label>
<label>Building <select name="FIELD_BUILDING"><%= buildingOptions(l.getBuilding()) %></select></label>
<label>Room <input type="text" name="FIELD_ROOM" value="<%= enc(l.getRoom()) %>"></label>
<h2>Purchasing</h2>
<label>Purchased or Leased <select name="FIELD_PURCHASED_OR_LEASED"><%= options(PurchasingInformation.getPurchasedLeasedOptions(), p.isLeased() ? "Leased" : "Purchased") %></select></label>
<label>PO Number <input type="text" name="FIELD_PO_NUMBER" value="<%= enc(p.getPoNumber()) %>"></label>
<label>PO Date <input type="date" name="FIELD_PO_DATE" value="<%= date(p.getPoDate()) %>"></label>
<label>Vendor <input type="text" name="FIELD_VENDOR" value="<%= enc(p.getVendor()) %>"></label>
<label>Warranty Expires <input type="date" name="FIELD_WARRANTY_EXPIRES" value="<%= date(p.getWarrantyDate()) %>"></label>
<label>AppleCare ID <input type="text" name="FIELD_APPLE_CARE_ID" value="<%= enc(p.getAppleCareID()) %>"></label>
<label>Lease Expires <input type="date" name="FIELD_LEASE_EXPIRES" value="<%= date(p.getLeaseDate()) %>"></label>
<label>Purchase Price <input type="text" name="FIELD_PURCHASE_PRICE" value="<%= enc(p.getPurchasePrice()) %>"></label>
<label>Life Expectancy <select name="FIELD_LIFE_EXPECTANCY"><%= options(PurchasingInformation.getLifeExpectancyOptions(), p.getLifeExpectancy()) %></select></label>
<label>Purchasing Account <input type="text" name="FIELD_PURCHASING_ACCOUNT" value="<%= enc(p.getPurchasingAccount()) %>"></label>
<label>Purchasing Contact <input type="text" name="FIELD_PURCHASING_CONTACT" value="<%= enc(p.getPurchasingContact()) %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% } %>
