<%-- Personal device profiles (objects/byoprofile/BYOProfileHTMLResponse, personalDeviceProfiles.html): the list, and a
     profile: general settings, the enrollment messaging of each language, encryption, its payloads (fields from
     payloadFields.jspf; one of a kind is added with its FIELD_CONFIGURE_ action, removed with RemovePayload, removeType
     and removeIndex) and the iOS apps (added and removed at once through personalDeviceProfiles.ajax: AJAX_ACTION_ADD_APP,
     AJAX_ACTION_REMOVE_APP with ids and pane). --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objects.byoprofile.*, com.pelreren.jss.objects.mobiledeviceapp.*, com.pelreren.jss.mdm.ipcu.payloads.Configuration" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%@ include file="/WEB-INF/frontend/payloadFields.jspf" %>
<% BYOProfile o = (BYOProfile) request.getAttribute("object");
   if (o == null) { %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
<% } else {
       boolean editing = request.getAttribute("editingEnabled") != null;
       String pageURI = ((HTMLResponse<?>) request.getAttribute("responder")).getRespondToURI();
       Object[][] kinds = {
               {"Passcode", "FIELD_CONFIGURE_PASSCODE", o.isPasscodeConfigured() ? o.getPasscodeConfiguration() : null},
               {"Wi-Fi", "FIELD_CONFIGURE_WIFI", o.isWifiConfigured() ? o.getWifiConfiguration() : null},
               {"VPN", "FIELD_CONFIGURE_VPN", o.isVpnConfigured() ? o.getVpnConfiguration() : null},
               {"Exchange ActiveSync", "FIELD_CONFIGURE_EXCHANGE_ACTIVE_SYNC", o.isExchangeConfigured() ? o.getExchangeConfiguration() : null},
               {"Mail", "FIELD_CONFIGURE_MAIL", o.isEmailConfigured() ? o.getEmailConfiguration() : null},
               {"Contacts", "FIELD_CONFIGURE_CONTACTS", o.isContactsConfigured() ? o.getContactsConfiguration() : null},
               {"Calendar", "FIELD_CONFIGURE_CALENDAR", o.isCalendarConfigured() ? o.getCalendarConfiguration() : null},
               {"Subscribed Calendars", "FIELD_CONFIGURE_SUBSCRIBED_CALENDARS", o.isSubscribedCalendarsConfigured() ? o.getSubscribedCalendarsConfiguration() : null},
               {"Certificate", "FIELD_CONFIGURE_CERTIFICATE", o.isCertificateConfigured() ? o.getCertificateConfiguration() : null}}; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label><input type="checkbox" name="FIELD_ENABLED"<%= checked(o.isEnabled()) %>> Enabled</label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<label><input type="checkbox" name="FIELD_ENABLE_ENCRYPTION"<%= checked(o.isEncryptionEnabled()) %>> Require encryption (Android)</label>
<h2>Messaging</h2>
<% for (BYOProfileMessaging m : o.getMessaging().values()) { String l = "_" + m.getLanguageCode(); %>
<fieldset><legend><%= enc(m.getLanguageCode()) %></legend>
<label>Site Name <input type="text" name="FIELD_SITE_LOCALIZATION<%= enc(l) %>" value="<%= enc(m.getSiteName()) %>"></label>
<label>iOS Message <textarea name="FIELD_IOS_USER_MESSAGE<%= enc(l) %>" rows="2" cols="60"><%= enc(m.getIosUserMessage()) %></textarea></label>
<label>Android Message <textarea name="FIELD_ANDROID_USER_MESSAGE<%= enc(l) %>" rows="2" cols="60"><%= enc(m.getAndroidUserMessage()) %></textarea></label>
</fieldset>
<% } %>
<h2>Payloads</h2>
<% for (Object[] kind : kinds) {
       Configuration c = (Configuration) kind[2];
       if (c != null) {
           for (int i = 0; i < c.getPayloadContent().size(); i++) {
               com.pelreren.jss.mdm.ipcu.Payload p = c.getPayloadContent().get(i); %>
<fieldset><legend><%= enc(kind[0]) %></legend>
<%= payloadFields(p) %>
<% if (editing) { %><button type="submit" name="action" value="RemovePayload" formaction="<%= pageURI %>?removeIndex=<%= i %>&amp;removeType=<%= enc(HTMLEncoding.encodeURL(p.getPayloadType())) %>">Remove</button><% } %>
</fieldset>
<%         }
       }
       if (editing) { %><button type="submit" name="action" value="<%= kind[1] %>">Add <%= enc(kind[0]) %></button> <% }
   } %>
<h2>Apps (iOS)</h2>
<% List<MobileDeviceApp> candidates = MobileDeviceAppHelper.getAppsForBYOProfile(o, false);
   for (BYOProfile.ApplicationType type : BYOProfile.ApplicationType.values()) { %>
<p><%= enc(type.getDisplay()) %></p>
<ul>
<%     for (MobileDeviceApp app : candidates) {
           if (!o.getAppsForEdit(type).contains(app.getID())) continue; %>
    <li><%= enc(app.getName()) %><% if (editing) { %> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_ACTION_REMOVE_APP', ids: '<%= app.getID() %>', pane: '<%= type.getDBValue() %>'}, true)">Remove</button><% } %></li>
<%     } %>
</ul>
<%     if (editing) { %>
<select id="app<%= type.getDBValue() %>"><%= options(candidates, null) %></select>
<button type="button" onclick="pageAjax({ajaxAction: 'AJAX_ACTION_ADD_APP', ids: document.getElementById('app<%= type.getDBValue() %>').value, pane: '<%= type.getDBValue() %>'}, true)">Add App</button>
<%     }
   } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% } %>
