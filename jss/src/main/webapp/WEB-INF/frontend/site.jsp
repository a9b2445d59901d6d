<%-- A site (objects/site/SiteHTMLResponse): its name. New sites are made by siteAssistant.html. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<jsp:include page="objectFormEnd.jsp"/>
