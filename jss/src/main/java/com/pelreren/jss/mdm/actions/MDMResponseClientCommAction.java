/*
 * Builds JSON responses for the client communication channel: getResponseData creates a new
 * message envelope with a single ResponseContent entry, puts the subclass's command data into it
 * and serializes it as application/json. Every call builds a fresh envelope with a new random UUID
 * and the current timestamp, so two calls never yield the same bytes.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class MDMResponseClientCommAction extends MDMResponseAction {
    public MDMResponseClientCommAction(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public byte[] getResponseData() throws IOException {
        JAMFMessage jamfMessage = getBaseMessage();
        // Index 0 is the ResponseContent added by getBaseMessage, the only content entry, so the
        // cast holds.
        ResponseContent content = (ResponseContent) jamfMessage.getContent().get(0);
        content.setCommandData(getCommandData());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Any serialization failure is rethrown as IOException to fit the method's signature.
        try {
            JAMFMessageFactory.writeMessage(jamfMessage, baos, "application/json");
        } catch (Exception e) {
            throw new IOException(e);
        }
        return baos.toByteArray();
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    protected abstract ResponseCommandData getCommandData();

    private JAMFMessage getBaseMessage() {
        ResponseContent content = new ResponseContent();
        // Command type and application are fixed here, so all subclasses share them and differ
        // only in the command data.
        content.setCommandType(CommandType.COM_PELREREN_JAMF_ANDROIDCHECKINRESPONSE);
        content.setUuid(UUID.randomUUID().toString());

        JAMFMessage message = new JAMFMessage();
        message.setApplication(JAMFApp.COM_PELREREN_BYOANDROID);
        message.setMessageTimestamp(DateUtils.now());
        message.getContent().add(content);
        return message;
    }
}
