<%-- The accounts and account groups of the web interface (objects/user/AccountHTMLResponse, list): the accounts in the
     responder's list, the groups in the "groups" attribute. accountAssistant.html adds either kind, also from LDAP. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.user.AccountGroup, com.pelreren.jss.utils.HTMLEncoding" %>
<p><a href="accountAssistant.html">New account or group</a></p>
<h2>Accounts</h2>
<jsp:include page="standardList.jsp"/>
<h2>Groups</h2>
<ul>
<%
    List<?> groups = (List<?>) request.getAttribute("groups");
    if (groups != null) {
        for (Object g : groups) {
            AccountGroup group = (AccountGroup) g;
%>
<li><a href="groups.html?id=<%= group.getID() %>&amp;o=r"><%= HTMLEncoding.encodeHTML(group.getName()) %></a></li>
<%
        }
    }
%>
</ul>
