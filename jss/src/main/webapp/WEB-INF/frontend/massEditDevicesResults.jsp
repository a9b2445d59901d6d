<%-- Action on a search's results, last step: the outcome (request attribute "message": the identifier of one of the
     assistants' result messages, or the text of an error) and the devices the action skipped ("listMessage"). --%>
<%@ page pageEncoding="UTF-8" import="java.util.HashMap, java.util.List, java.util.Map, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    Map<String, String> messages = new HashMap<String, String>();
    messages.put("FIELD_MASS_EDIT_SITE_ENABLE_USERS_RESULTS_MESG", "The users were added to the site.");
    messages.put("FIELD_MASS_EDIT_DELETE_USERS_RESULTS_MESG", "The users were deleted.");
    messages.put("FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_RESULTS_MESG", "The mobile devices were deleted.");
    messages.put("FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_RESULTS_MESG", "The site of the mobile devices was changed.");
    messages.put("FIELD_MASS_EDIT_LOCATION_RESULTS_MESG", "The building and department of the mobile devices were changed.");
    messages.put("FIELD_MASS_EDIT_LOCATION_FAILURE_MESG", "The building and department could not be changed.");
    messages.put("FIELD_MASS_EMAIL_RESULTS_MESG", "The email was sent.");
    messages.put("FIELD_MASS_EMAIL_NO_RECIPIENTS_MESG", "No user of these mobile devices has an email address.");
    messages.put("FIELD_MASS_EMAIL_SENDMAIL_FAILED_MESG", "The email could not be sent. Check the SMTP server settings.");
    messages.put("FIELD_MASS_GSX_RESULTS_MESG", "The purchasing information was updated.");
    messages.put("FIELD_MASS_GSX_NO_UPDATES_MESG", "No purchasing information was updated.");
    messages.put("FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_SUCCESS", "The notification was sent.");
    messages.put("FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_FAILURE", "The notification could not be sent.");
    messages.put("FIELD_MASS_SEND_COMMAND_RESULTS_MESG", "The command was sent.");
    messages.put("FIELD_MASS_SEND_COMMAND_RESULTS_FAILED_MESG", "None of the mobile devices can take the command.");
    messages.put("FILED_MASS_SEND_COMMAND_BAD_WALLPAPER", "No wallpaper image was uploaded.");
    messages.put("FIELD_MASS_SEND_COMMAND_UNSUPPORTED_DEVICES_HEADER", "These mobile devices cannot take the command:");
    messages.put("FIELD_MASS_FLUSH_COMMANDS_MESG", "The management commands were cancelled.");
    Object message = request.getAttribute("message");
    if (message != null) {
        String text = messages.containsKey(message.toString()) ? messages.get(message.toString()) : message.toString();
%><p><%= HTMLEncoding.encodeHTML(text) %></p><%
    }
    if (request.getAttribute("listMessage") != null) {
        Object header = request.getAttribute("listMessageHeader");
%><p><%= HTMLEncoding.encodeHTML(header != null && messages.containsKey(header.toString()) ? messages.get(header.toString()) : header) %></p>
<ul><% for (Object item : (List<?>) request.getAttribute("listMessageItems")) { %><li><%= HTMLEncoding.encodeHTML(item) %></li><% } %></ul><%
    }
%>
