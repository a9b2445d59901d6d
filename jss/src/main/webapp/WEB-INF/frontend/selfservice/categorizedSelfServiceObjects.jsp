<%-- The Mac App Store apps or mobile device apps (objects/macapp/MacAppHTMLResponse,
     objects/mobiledeviceapp/MobileDeviceAppHTMLResponse): by category when the responder groups them, else one list. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.HTMLResponse" %>
<% HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute("responder");
   if (responder.getCategorizedListObjects().isEmpty()) { %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
<% } else { %>
<jsp:include page="/WEB-INF/frontend/standardCategorizedList.jsp"/>
<% } %>
