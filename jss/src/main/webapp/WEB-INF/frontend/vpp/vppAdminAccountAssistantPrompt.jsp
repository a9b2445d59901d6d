<%-- Adding purchased content to a VPP account, step 2: what to search the store for (FIELD_SEARCH) and the store
     (FIELD_STORE). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountAssistant, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<input type="hidden" name="id" value="<%= enc(request.getParameter("id")) %>">
<label>Name <input type="text" name="<%= VPPAdminAccountAssistant.FIELD_SEARCH %>" required></label>
<label>Store <select name="<%= VPPAdminAccountAssistant.FIELD_STORE %>"><%= options(ITunesStoreUtils.getStoreCountries(), "US") %></select></label>
