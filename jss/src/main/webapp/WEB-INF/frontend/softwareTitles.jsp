<%-- Patch management software titles (patch/SoftwareTitleHTMLResponse, patch.html): the titles set up here; New picks
     one from the patch server's titles (softwareTitles.html). --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
