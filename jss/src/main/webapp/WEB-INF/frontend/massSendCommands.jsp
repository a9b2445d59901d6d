<%-- Mobile device search action: the remote command sent to the mobile devices, with its options. Wiping and
     unmanaging are confirmed by typing the number of devices they apply to. A wallpaper image is uploaded first
     (upload servlet, FIELD_WALLPAPER_FILE). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    Object chosen = request.getAttribute("FIELD_MASS_SEND_COMMAND_CHOICE_VALUE");
    String choice = chosen == null ? "FIELD_MASS_SEND_COMMAND_UPDATE_INVENTORY" : chosen.toString();
    String[][] commands = {
        {"FIELD_MASS_SEND_COMMAND_UPDATE_INVENTORY", "Update Inventory"},
        {"FIELD_MASS_SEND_COMMAND_LOCK", "Lock Device"},
        {"FIELD_MASS_SEND_COMMAND_CLEAR_PASSCODE", "Clear Passcode"},
        {"FIELD_MASS_SEND_COMMAND_WALLPAPER", "Set Wallpaper"},
        {"FIELD_MASS_SEND_COMMAND_UPDATE_IOS", "Update iOS Version"},
        {"FIELD_MASS_SEND_COMMAND_ANALYTICS", "Diagnostics and Usage Reporting and App Analytics"},
        {"FIELD_MASS_SEND_COMMAND_WIPE", "Wipe Device"},
        {"FIELD_MASS_SEND_COMMAND_UNMANAGE", "Unmanage Device"}};
    for (String[] command : commands) {
%><label><input type="radio" name="FIELD_MASS_SEND_COMMAND_CHOICE" value="<%= command[0] %>"<%= command[0].equals(choice) ? " checked" : "" %>> <%= command[1] %></label><%
    }
%>
<fieldset><legend>Lock Device</legend>
<label>Message <input type="text" name="FIELD_MASS_SEND_COMMAND_LOCK_MESSAGE"></label>
<label>Phone Number <input type="text" name="FIELD_MASS_SEND_COMMAND_LOCK_PHONE"></label>
</fieldset>
<fieldset><legend>Set Wallpaper</legend>
<label>Image <input type="file" name="FIELD_WALLPAPER_FILE" accept="image/*"></label>
<button type="submit" formaction="upload?sessionIdentifier=com.pelreren.jss.objects.mobiledevice.MobileDevice:-1&amp;fileIdentifier=FIELD_WALLPAPER_FILE"
        formenctype="multipart/form-data" formtarget="wallpaperUpload" formnovalidate>Upload Image</button>
<iframe name="wallpaperUpload" title="Upload" hidden></iframe>
<label>Apply to
<select name="FIELD_WALLPAPER_OPTIONS">
<option value="1">Lock Screen</option>
<option value="2">Home Screen</option>
<option value="3">Lock Screen and Home Screen</option>
</select>
</label>
</fieldset>
<fieldset><legend>Update iOS Version</legend>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_UPDATE_IOS" value="FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_ONLY" checked> Download the update for installation later</label>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_UPDATE_IOS" value="FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_AND_INSTALL"> Download and install the update</label>
</fieldset>
<fieldset><legend>Diagnostics and Usage Reporting and App Analytics</legend>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_DIAGNOSTICS" value="FIELD_MASS_SEND_COMMAND_ENABLE_DIAGNOSTICS" checked> Enable diagnostics and usage reporting</label>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_DIAGNOSTICS" value="FIELD_MASS_SEND_COMMAND_DISABLE_DIAGNOSTICS"> Disable diagnostics and usage reporting</label>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_APP_ANALYTICS" value="FIELD_MASS_SEND_COMMAND_ENABLE_APP_ANALYTICS" checked> Enable app analytics</label>
<label><input type="radio" name="FIELD_MASS_SEND_COMMAND_APP_ANALYTICS" value="FIELD_MASS_SEND_COMMAND_DISABLE_APP_ANALYTICS"> Disable app analytics</label>
</fieldset>
<fieldset><legend>Wipe Device</legend>
<input type="hidden" name="MASS_SEND_COMMAND_WIPE_CONFIRM_STRING" value="${ui:encode(requestScope.MASS_SEND_COMMAND_WIPE_CONFIRM_STRING)}">
<% if (request.getAttribute("FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUTError") != null) { %><p class="error">${ui:encode(requestScope.FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUTError)}</p><% } %>
<label>${ui:encode(requestScope.MASS_SEND_COMMAND_WIPE_CONFIRM_STRING)} mobile device(s) will be wiped. Type that number to confirm:
    <input type="text" name="FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUT" autocomplete="off"></label>
<label><input type="checkbox" name="FIELD_MASS_SEND_COMMAND_WIPE_CLEAR_ACTIVATION_LOCK"> Clear Activation Lock</label>
</fieldset>
<fieldset><legend>Unmanage Device</legend>
<input type="hidden" name="MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING" value="${ui:encode(requestScope.MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING)}">
<% if (request.getAttribute("FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUTError") != null) { %><p class="error">${ui:encode(requestScope.FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUTError)}</p><% } %>
<label>${ui:encode(requestScope.MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING)} mobile device(s) will be unmanaged. Type that number to confirm:
    <input type="text" name="FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUT" autocomplete="off"></label>
</fieldset>
