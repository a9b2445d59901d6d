<%-- New eBook (objects/ebook/EBookAssistant), step 1: an iBookstore eBook or an in-house one (type). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.ebook.EBookAssistant, com.pelreren.jss.frontend.InputField" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% for (InputField.SelectOption c : EBookAssistant.getNewBookChoices().getOptions()) { %>
<label><input type="radio" name="type" value="<%= enc(c.getValue()) %>"<%= checked("0".equals(c.getValue())) %>> <%= enc(c.getOption()) %></label>
<% } %>
