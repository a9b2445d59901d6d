<%-- Site assistant, last step: the sites have been made. --%>
<%@ page pageEncoding="UTF-8" %>
<p>The sites have been created. Computers, mobile devices and peripherals were added to the site of their building or
department.</p>
<p><a href="sites.html">Sites</a></p>
