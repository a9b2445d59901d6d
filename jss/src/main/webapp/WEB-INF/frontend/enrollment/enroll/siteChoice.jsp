<%-- Enrollment: the site of the device (site_id, unless already determined) and, for accounts that may reassign
     devices, the user it is assigned to (assign_to_username). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper,com.pelreren.jss.frontend.enrollment.EnrollmentProcessSite,com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% EnrollmentProcessHelper helper = (EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper"); %>
<form method="post">
    <input type="hidden" name="lastPage" value="siteChoice.jsp">
<% if (!helper.isSiteDetermined()) { %>
    <p class="text">${ui:encode(requestScope.enrollmentProcessText.siteDescription)}</p>
<%     boolean first = true;
       for (EnrollmentProcessSite site : helper.getAvailableSites()) { %>
    <label><input type="radio" name="site_id" value="<%= site.getID() %>"<%= first ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML((Object) site.getName()) %></label>
<%         if (site.getDescription() != null && !site.getDescription().isEmpty()) { %>
    <p class="text"><%= HTMLEncoding.encodeHTML((Object) site.getDescription()) %></p>
<%         }
           first = false;
       } %>
<% } %>
<% if (helper.isUserCanReassignDevice()) { %>
    <label>Assign this device to the user
        <input type="text" name="assign_to_username" value="<%= HTMLEncoding.encodeHTML((Object) helper.getAssignToUsername()) %>" autocapitalize="off" autocorrect="off">
    </label>
<% } %>
    <p><input type="submit" value="Continue"></p>
</form>
