<%-- Mobile device search action: the management commands to cancel. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label><input type="radio" name="FIELD_MASS_FLUSH_COMMANDS_CHOICE" value="FIELD_MASS_FLUSH_PENDING_COMMANDS" checked> Pending commands</label>
<label><input type="radio" name="FIELD_MASS_FLUSH_COMMANDS_CHOICE" value="FIELD_MASS_FLUSH_FAILED_COMMANDS"> Failed commands</label>
<label><input type="radio" name="FIELD_MASS_FLUSH_COMMANDS_CHOICE" value="FIELD_MASS_FLUSH_ALL_COMMANDS"> Pending and failed commands</label>
