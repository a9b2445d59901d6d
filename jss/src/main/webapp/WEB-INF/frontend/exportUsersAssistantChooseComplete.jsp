<%-- Export of a user search's results (objects/advancedsearch/UserExportAssistant), last step: the download. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<p>The export is ready.</p>
<p><button type="submit" name="action" value="download">Download</button></p>
