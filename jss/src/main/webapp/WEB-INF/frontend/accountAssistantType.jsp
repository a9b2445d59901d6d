<%-- Account assistant (objects/user/AccountAssistant), first step: the kind of account or group to add. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.user.AccountAssistant" %>
<% boolean first = true; for (InputField.SelectOption option : AccountAssistant.getNewAccountChoices().getOptions()) { %>
<label><input type="radio" name="type" value="<%= option.getValue() %>"<%= first ? " checked" : "" %>> <%= option.getOption() %></label>
<% first = false; } %>
