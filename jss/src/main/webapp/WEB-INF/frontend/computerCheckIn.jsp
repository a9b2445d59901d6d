<%-- Computer check-in (objects/computermanagementframework/clientcheckin/ClientCheckInHTMLResponse): how often computers check in (minutes), and the startup script and login/logout hooks they install. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Check In Frequency <input type="text" name="checkInFrequency" value="${ui:encode(object.checkInFrequency)}"></label>
<label><input type="checkbox" name="createStartupScript" value="true" ${object.createStartupScript ? "checked" : ""}> Create Startup Script</label>
<label><input type="checkbox" name="startupLog" value="true" ${object.startupLog ? "checked" : ""}> Startup Log</label>
<label><input type="checkbox" name="startupMCX" value="true" ${object.startupMCX ? "checked" : ""}> Startup MCX</label>
<label><input type="checkbox" name="startupPolicies" value="true" ${object.startupPolicies ? "checked" : ""}> Startup Policies</label>
<label><input type="checkbox" name="startupSSH" value="true" ${object.startupSSH ? "checked" : ""}> Startup SSH</label>
<label><input type="checkbox" name="createHooks" value="true" ${object.createHooks ? "checked" : ""}> Create Hooks</label>
<label><input type="checkbox" name="hooksDisplayStatus" value="true" ${object.hookDisplayStatus ? "checked" : ""}> Hooks Display Status</label>
<label><input type="checkbox" name="hooksHideRestore" value="true" ${object.hookHideRestore ? "checked" : ""}> Hooks Hide Restore</label>
<label><input type="checkbox" name="hooksLog" value="true" ${object.hookLog ? "checked" : ""}> Hooks Log</label>
<label><input type="checkbox" name="hooksMCX" value="true" ${object.hookMCX ? "checked" : ""}> Hooks MCX</label>
<label><input type="checkbox" name="hooksPolicies" value="true" ${object.hookPolicies ? "checked" : ""}> Hooks Policies</label>
<label><input type="checkbox" name="hooksBackground" value="true" ${object.backgroundHooks ? "checked" : ""}> Hooks Background</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
