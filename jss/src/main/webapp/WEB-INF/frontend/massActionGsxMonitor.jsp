<%-- Mobile device search action: the progress of the purchasing information lookup in GSX (same as massActionMonitor.jsp). --%>
<%@ page pageEncoding="UTF-8" %>
<p>Looking up the purchasing information of the mobile devices in GSX.</p>
<jsp:include page="massActionMonitor.jsp"/>
