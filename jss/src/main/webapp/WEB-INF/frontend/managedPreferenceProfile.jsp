<%-- A managed preference profile (objects/managedpreferenceprofile/ManagedPreferenceProfileHTMLResponse): name, site,
     enabled, its settings and the scope (scope.jsp). Each setting posts, under its index, the level it applies to
     (FIELD_APPLY_TO) and its value (named by its key); a manual setting also its domain, key and type. An array's
     values change at once through managedPreferenceProfiles.ajax (AJAX_EDIT_ARRAY_CHOICE, AJAX_DELETE_ARRAY_CHOICE).
     A setting is added with AddPayload (domain, key: a key of the domain's manifest, or manual_setting; domain
     manual_domain for a setting of any domain) and removed with RemovePayload (payloadIndex). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.managedpreferenceprofile.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%!
    static void setting(StringBuilder html, ManagedPreferenceSetting s, boolean editing, int depth) {
        int i = s.getIndex();
        ManagedPreferenceDomain manifest = ManagedPreferenceProfileHelper.getMCXManifestByDomain(s.getDomain());
        boolean manual = manifest == null || manifest.getSetting(s.getKey()) == null;
        html.append("<div style=\"margin-left: ").append(depth * 2).append("em\">");
        html.append("<p><b>").append(enc(s.getTitle() == null || s.getTitle().isEmpty() ? s.getKey() : s.getTitle())).append("</b> ")
            .append(enc(s.getDomain())).append(" ").append(enc(s.getKeyType())).append("</p>");
        html.append("<label>Apply To <select name=\"FIELD_APPLY_TO_").append(i).append("\">")
            .append(options(s.getApplyToSelectOptions(), s.getApplySettingTo())).append("</select></label>");
        if (manual) {
            html.append("<label>Domain <input type=\"text\" name=\"FIELD_DOMAIN_").append(i).append("\" value=\"").append(enc(s.getDomain())).append("\"></label>");
            html.append("<label>Key <input type=\"text\" name=\"FIELD_KEY_").append(i).append("\" value=\"").append(enc(s.getKey())).append("\"></label>");
            html.append("<label>Type <select name=\"FIELD_TYPE_").append(i).append("\">")
                .append(options(ManagedPreferenceProfileHTMLResponse.getKeyTypeOptions(), s.getKeyType())).append("</select></label>");
        }
        if ("array".equals(s.getKeyType()) || "dictionary".equals(s.getKeyType())) {
            if (s.getSubkeys() != null) {
                for (ManagedPreferenceSetting sub : s.getSubkeys()) {
                    setting(html, sub, editing, depth + 1);
                }
            }
            if ("array".equals(s.getKeyType())) {
                html.append("<ul>");
                for (int v = 0; v < s.getValues().size(); v++) {
                    html.append("<li>").append(enc(s.getValues().get(v)));
                    if (editing) {
                        html.append(" <button type=\"button\" onclick=\"pageAjax({ajaxAction: 'AJAX_DELETE_ARRAY_CHOICE', payloadID: '").append(i)
                            .append("', arrayIndex: '").append(v).append("'}, true)\">Delete</button>");
                    }
                    html.append("</li>");
                }
                html.append("</ul>");
                if (editing) {
                    html.append("<input type=\"text\" id=\"arrayValue").append(i).append("\"> <button type=\"button\" onclick=\"pageAjax({ajaxAction: 'AJAX_EDIT_ARRAY_CHOICE', payloadID: '")
                        .append(i).append("', arrayIndex: '-1', arrayValue: document.getElementById('arrayValue").append(i).append("').value}, true)\">Add Value</button>");
                }
            }
        } else if (s.getValueList() != null && !s.getValueList().isEmpty()) {
            html.append("<label>Value <select name=\"").append(enc(s.getKey() + "_" + i)).append("\">")
                .append(options(s.getValueListAsOptions(), s.getValue())).append("</select></label>");
        } else {
            html.append("<label>Value <input type=\"text\" name=\"").append(enc(s.getKey() + "_" + i)).append("\" value=\"").append(enc(s.getValue())).append("\"></label>");
        }
        html.append("</div>");
    }
%>
<% ManagedPreferenceProfile o = (ManagedPreferenceProfile) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   StringBuilder settings = new StringBuilder();
   for (ManagedPreferenceSetting s : o.getSettings()) {
       setting(settings, s, editing, 0);
       if (editing) {
           settings.append("<p><button type=\"submit\" name=\"action\" value=\"RemovePayload\" formaction=\"managedPreferenceProfiles.html?payloadIndex=")
                   .append(s.getIndex()).append("\">Remove</button></p>");
       }
   } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<label><input type="checkbox" name="FIELD_ENABLED"<%= checked(o.isEnabled()) %>> Enabled</label>
<h2>Settings</h2>
<%= settings %>
<% if (editing) {
       List<?> used = (List<?>) request.getAttribute("usedManagedPreferenceDomains");
       List<?> unused = (List<?>) request.getAttribute("unusedmanagedPreferenceDomains"); %>
<p><select name="domain"><option value="manual_domain">Any domain (manual)</option>
<% for (List<?> domains : new List<?>[] {used, unused}) {
       if (domains == null) continue;
       for (Object d : domains) { ManagedPreferenceDomain domain = (ManagedPreferenceDomain) d; %>
    <option value="<%= enc(domain.getDomain()) %>"><%= enc(domain.getName()) %></option>
<%     }
   } %>
</select> <label>Key (manual_setting for any) <input type="text" name="key" value="manual_setting"></label>
<button type="submit" name="action" value="AddPayload">Add Setting</button></p>
<% } %>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
