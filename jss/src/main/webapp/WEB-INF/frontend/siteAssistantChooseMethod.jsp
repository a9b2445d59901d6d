<%-- Site assistant (objects/site/SiteAssistant), first step: how the first sites are made. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.site.SiteAssistant" %>
<% boolean first = true; for (InputField.SelectOption option : SiteAssistant.getServerTypeChoices().getOptions()) { %>
<label><input type="radio" name="method" value="<%= option.getValue() %>"<%= first ? " checked" : "" %>> <%= option.getOption() %></label>
<% first = false; } %>
