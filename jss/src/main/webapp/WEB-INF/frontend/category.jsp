<%-- A category (objects/category/CategoryHTMLResponse): its name and priority. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.category.Category, com.pelreren.jss.objects.category.CategoryHTMLResponse" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% Category category = (Category) request.getAttribute("object"); %>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="name" value="${ui:encode(object.name)}" required></label>
<label>Priority
<select name="FIELD_CATEGORY_PRIORITY">
<% for (InputField.SelectOption option : CategoryHTMLResponse.getPriorityOptions().getOptions()) { %>
<option value="<%= option.getValue() %>"<%= option.getValue().equals(String.valueOf(category.getPriority())) ? " selected" : "" %>><%= option.getOption() %></option>
<% } %>
</select>
</label>
<jsp:include page="objectFormEnd.jsp"/>
