<%-- A maintenance page (objects/startupmessages/StartupMessageHTMLResponse): the text shown, in one language, while
     the web application starts. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<jsp:include page="objectFormStart.jsp"/>
<label>Language Code (e.g. en) <input type="text" name="FIELD_LANGUAGE_CODE" value="${ui:encode(object.languageCode)}" required></label>
<label>Text <textarea name="FIELD_DESCRIPTION" rows="8" cols="60">${ui:encode(object.description)}</textarea></label>
<jsp:include page="objectFormEnd.jsp"/>
