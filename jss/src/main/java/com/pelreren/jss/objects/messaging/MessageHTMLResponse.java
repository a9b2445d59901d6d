package com.pelreren.jss.objects.messaging;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles the HTML frontend requests for messages.
 */

public class MessageHTMLResponse extends DeployableObjectHTMLResponse<Message> {

    private static Logger jamfLog = Logger.getLogger(MessageHTMLResponse.class);

    public static final String TAB_MESSAGE = "Message";
    public static final String FIELD_DISPLAY_NAME = "name";
    public static final String FIELD_BADGE = "FIELD_BADGE";
    public static final String FIELD_SOUND = "FIELD_SOUND";
    public static final String FIELD_MESSAGE_TYPE = "FIELD_MESSAGE_TYPE";
    public static final String FIELD_DEVICE_TYPE = "FIELD_DEVICE_TYPE";
    public static final String FIELD_TOKEN = "FIELD_TOKEN";
    public static final String FIELD_MESSAGE_CONTENTS = "FIELD_MESSAGE_CONTENTS";


    public static final String TAB_SCOPE = "Scope";


    Message message;

    //** CONSTRUCTION

    public MessageHTMLResponse() {
        // where to go to respond to the URI
        respondToURI = "messages.html";

        // where to redirect the user to upon completion of an action, like
        // creating an object
        redirectParentURI = "messages.html";

        // the JSP pages to include
        includePageListObjects = "messages.jsp"; // for lists
        includePageCRUDForObject = "message.jsp"; // for single objects

        // this helps us determine which object we're talking about
        // when a user creates or modifies an object
        targetObject = new Message();

        parentTabURI = "view/settings/all";
    }

    //** METHODS CALLED BY THE BASE CLASS AT APPROPRIATE TIMES

    /**
     * Cast the target object as your object
     */
    @Override
    protected void castObject() {
        // This must run before readObjectChangesFromRequest(), which writes through the message
        // field.
        message = (Message) targetObject;
    }


    /**
     * Define stuff you want included while preparing the object list.
     * The fields that will be displayed in the object list.
     */
    @Override
    protected int prepareListView() {
        // These headings must stay in the same order as the display values added for each row.
        listHeadings.add(MessageHTMLResponse.FIELD_DISPLAY_NAME);
        listHeadings.add(MessageHTMLResponse.FIELD_MESSAGE_CONTENTS);

        // Add an object to the list
        for (Message message : MessageHelper.getMessages()) {
            // Each object should be added to the helper-provided list
            listObjects.add(message);

            // For each object you add to the listObjects, retrieve the display
            // values and add them to the list. The order of these
            // values should match the order in listHeadings
            message.getDisplayFieldValues().add("" + message.getMessageContents());
        }

        // next page to go to
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }


    /**
     * Prepare an object's view. This happens both for "new" and "edit."
     * Data can be set to the JSP in advance here.
     */
    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }


    /**
     * Given the request data on the frontend, set the form values
     * on the object.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {

        jamfLog.debug("Updating message from request...");
        boolean ok = true;

        // The name is trimmed before it is stored. A missing or all-whitespace name is rejected.
        String name = request.getParameter(MessageHTMLResponse.FIELD_DISPLAY_NAME);
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(MessageHTMLResponse.FIELD_DISPLAY_NAME, "");
        } else {
            message.setName(name.trim());
        }


        // This check runs even when the name was blank and leaves the earlier name in place. The
        // match is by lowercase name against the cache. A message with the same ID is excluded, so
        // editing a message keeps its own name.
        if (MessageHelper.nameExists(message)) {
            ok = false;
            addErrorToRequest(MessageHTMLResponse.FIELD_DISPLAY_NAME, "Duplicate");
        }

        // The type is stored as submitted and is null if the parameter is absent.
        message.setMessageType(request.getParameter(MessageHTMLResponse.FIELD_MESSAGE_TYPE));

        String messageContents = request.getParameter(MessageHTMLResponse.FIELD_MESSAGE_CONTENTS);
        // Blank contents leave the existing contents unchanged.
        if (StringUtils.isNotBlank(messageContents)) {
            message.setMessageContents(messageContents.trim());
        }

        return ok;
    }

    @Override
    public Message getDeployableObject() {
        return message;
    }


}
