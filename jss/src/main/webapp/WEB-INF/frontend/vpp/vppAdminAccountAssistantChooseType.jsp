<%-- Adding purchased content to a VPP account (objects/volumepurchaseprogram/VPPAdminAccountAssistant on
     vppAdminAccountAssistant.html?id=<account>), step 1: the kind of content (FIELD_TYPE: an eBook, an iOS app or a Mac
     app). Each step carries the account's id. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountAssistant" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<input type="hidden" name="id" value="<%= enc(request.getParameter("id")) %>">
<label>Content Type <select name="<%= VPPAdminAccountAssistant.FIELD_TYPE %>"><%= options(VPPAdminAccountAssistant.getSearchTypeChoices(), null) %></select></label>
