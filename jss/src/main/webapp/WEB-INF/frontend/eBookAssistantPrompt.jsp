<%-- New eBook, step 2: the eBook to search the iBookstore for, and the store; or Enter Manually. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<label>eBook Name <input type="text" name="FIELD_SEARCH"></label>
<label>iBookstore <select name="FIELD_STORE"><%= options(ITunesStoreUtils.getStoreCountries(), "US") %></select></label>
