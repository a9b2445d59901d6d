<%-- Export of a user content search's results (objects/advancedsearch/UserContentExportAssistant), first step: the file format. The
     search result travels as the uuid parameter. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label><input type="radio" name="format" value="CSV" checked> Comma-separated values (.csv)</label>
<label><input type="radio" name="format" value="Tab"> Tab-separated values (.tsv)</label>
<label><input type="radio" name="format" value="XML"> XML</label>
