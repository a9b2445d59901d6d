<%-- VPP invitations (objects/volumepurchaseprograminvitation/VPPInvitationHTMLResponse on
     volumePurchaseProgramInvitations.html): the page's list view when no VPP account is set up (VPP_ENABLED false), and
     one invitation: name, VPP account, how it is sent (email with subject and sender, a notification, or automatic
     registration), whether users log in, the message, the scope (scope.jsp) and the confirmation of scope changes
     (scopeDeltas.jspf). The responder adds Usage (vppInvitationUsages) and Resend. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.volumepurchaseprograminvitation.*, com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper, com.pelreren.jss.objects.user.Account" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% if (Boolean.FALSE.equals(request.getAttribute(VPPInvitationHTMLResponse.VPP_ENABLED)) || !(request.getAttribute("object") instanceof VPPInvitation)) { %>
<p>VPP invitations need a VPP account. Add one in the settings first.</p>
<% } else {
   VPPInvitation o = (VPPInvitation) request.getAttribute("object");
   Account user = (Account) session.getAttribute("user"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<%@ include file="/WEB-INF/frontend/vpp/scopeDeltas.jspf" %>
<h2>General</h2>
<label>Display Name <input type="text" name="<%= VPPInvitationHTMLResponse.FIELD_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label>VPP Account <select name="<%= VPPInvitationHTMLResponse.FIELD_VPP_ADMIN_ACCOUNT_ID %>"><%= options(VPPAdminAccountHelper.getVppAdminAccountsBySite(SiteHelper.getSiteByID(user.getCurrentSiteID())), o.getVppAdminAccountID()) %></select></label>
<label><input type="checkbox" name="<%= VPPInvitationHTMLResponse.FIELD_VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS %>" value="true"<%= checked(o.isAutoRegisterManagedUsersToVPP()) %>> Register managed users automatically</label>
<label>Invitation Method <select name="<%= VPPInvitationHTMLResponse.FIELD_INVITE_METHOD %>"><%= options(VPPInvitationHTMLResponse.getInvitationMethodSelectOptions(o), o.getMethod() == null ? null : o.getMethod().getId()) %></select></label>
<label><input type="checkbox" name="<%= VPPInvitationHTMLResponse.FIELD_LOGIN_REQUIRED %>" value="true"<%= checked(o.isLoginRequired()) %>> Users log in to accept the invitation</label>
<h3>Email (when sent by email)</h3>
<label>Subject <input type="text" name="<%= VPPInvitationHTMLResponse.FIELD_SUBJECT %>" value="<%= enc(o.getSubject()) %>" size="50"></label>
<label>Sender Display Name <input type="text" name="<%= VPPInvitationHTMLResponse.FIELD_SEND_FROM_DISPLAY %>" value="<%= enc(o.getSendFromDisplay()) %>"></label>
<label>Sender Email Address <input type="email" name="<%= VPPInvitationHTMLResponse.FIELD_SEND_FROM %>" value="<%= enc(o.getSendFrom()) %>"></label>
<label>Message <textarea name="<%= VPPInvitationHTMLResponse.FIELD_MESSAGE %>" rows="6" cols="60" required><%= enc(o.getMessage()) %></textarea></label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% } %>
