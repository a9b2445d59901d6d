<%-- Autorun imaging preferences (objects/computermanagementframework/autorunpreferences/AutorunPreferencesHTMLResponse): the delay before an Autorun imaging starts, its random part, the free space needed, and how cached files are compared. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ page import="com.pelreren.jss.objects.computermanagementframework.autorunpreferences.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Delay <input type="number" name="delay" value="${ui:encode(object.delay)}"></label>
<label>Delay Random <input type="number" name="delayRandom" value="${ui:encode(object.delayRandom)}"></label>
<label>Free Space <input type="number" name="freeSpace" value="${ui:encode(object.freeSpace)}"></label>
<label>Compare Cached Files By <select name="compareCachedFiles"><%= options(AutorunPreferencesHelper.CompareCachedPackageOptions.getOptions(), ((AutorunPreferences) request.getAttribute("object")).getCompareCachedFiles()) %></select></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
