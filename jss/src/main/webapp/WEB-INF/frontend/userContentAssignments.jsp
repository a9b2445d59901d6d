<%-- Where a piece of VPP content is assigned (objects/users/UserContentAssignmentsHTMLResponse, request attribute
     "model"): its VPP account, the VPP assignments and the deployable objects (apps, eBooks) that assign it. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.users.UserContentAssignmentsHTMLResponse, com.pelreren.jss.utils.HTMLEncoding" %>
<%!
    static String linkTo(CRUDObject object) {
        String link = object.getHyperlink();
        String name = HTMLEncoding.encodeHTML(object.getName());
        return link == null ? name : "<a href=\"" + HTMLEncoding.encodeHTML(link) + "\">" + name + "</a>";
    }
%>
<%
    UserContentAssignmentsHTMLResponse.UserContentAssignmentsModel model = (UserContentAssignmentsHTMLResponse.UserContentAssignmentsModel) request.getAttribute("model");
    if (model != null) {
%>
<table>
<tr><th>Content</th><td><%= HTMLEncoding.encodeHTML(model.getContent().getName()) %></td></tr>
<tr><th>VPP Account</th><td><%= model.getAccount() == null ? "" : HTMLEncoding.encodeHTML(model.getAccount().getName()) %></td></tr>
</table>
<h2>VPP Assignments</h2>
<ul><% for (CRUDObject assignment : model.getAssignments()) { %><li><%= linkTo(assignment) %></li><% } %></ul>
<h2>Assigned By</h2>
<ul><% for (CRUDObject deployable : model.getDeployables()) { %><li><%= linkTo(deployable) %></li><% } %></ul>
<p><a href="users.html?contentId=<%= model.getContent().getID() %>">Users assigned this content</a></p>
<%
    }
%>
