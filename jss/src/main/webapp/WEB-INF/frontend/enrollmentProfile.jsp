<%-- A mobile device enrollment profile (objects/mobiledeviceenrollmentprofile/MobileDeviceEnrollmentProfileHTMLResponse):
     general settings, the site devices enroll into, and the user, location and purchasing given to the devices.
     Download writes the enrollment profile, Trust Profile the CA's trust profile. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.objects.mobiledeviceenrollmentprofile.*, com.pelreren.jss.objects.inventory.*, com.pelreren.jss.frontend.InputField" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceEnrollmentProfile o = (MobileDeviceEnrollmentProfile) request.getAttribute("object");
   LocationInformation l = o.getLocation();
   PurchasingInformation p = o.getPurchasing(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site <select name="FIELD_SITE"><%= noneAnd(SiteHelper.getSites(), o.getEnrollIntoSiteID()) %></select></label>
<label><input type="checkbox" name="FIELD_KEEP_EXISTING_SITE_MEMBERSHIP"<%= checked(o.isKeepExistingSiteMembership()) %>> Keep existing site membership</label>
<% } %>
<label><input type="checkbox" name="FIELD_USE_IPCU"<%= checked(o.isUseIPCU()) %>> For use with a configuration tool (legacy profile)</label>
<label>Target OS <select name="FIELD_TARGET_OS"><%= options((InputField.SelectOptions) request.getAttribute("ostypes"), o.getTargetiOS()) %></select></label>
<label><input type="checkbox" name="FIELD_CHECK_OUT"<%= checked(o.isCheckOutWhenRemoved()) %>> Remove management when the profile is removed</label>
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
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %></fieldset><p><input type="submit" name="action" value="Download"> <input type="submit" name="action" value="Trust Profile"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
