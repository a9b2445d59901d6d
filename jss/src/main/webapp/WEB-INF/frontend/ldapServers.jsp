<%-- LDAP servers (objects/system/ldap/LDAPServerHTMLResponse): the list with each server's host name. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
