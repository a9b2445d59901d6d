/*
 * Answers a signed client request for one dock item's definition. processContent reads the dock
 * item id and loads the item through the Spring-provided DockItemHelper. fillInResponse sets the
 * response command type and attaches a PolicyDockItem built from the stored item. An unknown id
 * yields a response with no dock item set. The response content is returned as a one-element list.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.InstallDockItemRequest;
import com.pelreren.communication.beans.InstallDockItemResponse;
import com.pelreren.communication.beans.PolicyDockItem;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.installdockitemrequest")
public class InstallDockItemAction extends ClientCommunicationAction
{
    private static Logger jamfLog = Logger.getLogger(InstallDockItemAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        InstallDockItemRequest installReq = request.getCommandData().getInstallDockItem();

        DockItem di = getDockItem(installReq.getDockItemId());
        fillInResponse(di);

        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {

    }

    /**
     * Returns null when no dock item has this id, which fillInResponse treats as not found.
     */
    private DockItem getDockItem(int id)
    {
        DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
        DockItem di = dockItemHelper.getDockItemByID(id);
        return di;
    }

    private void fillInResponse(DockItem di)
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_INSTALLDOCKITEMRESPONSE);
        // Sets fresh command data before reading it back, so the dock item response lands on this
        // new instance.
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        InstallDockItemResponse resp = new InstallDockItemResponse();
        if (di != null)
        {
            resp.setDockItem(createDockItems(di));
        }
        response.setInstallDockItem(resp);
    }

    /**
     * Copies only name, type, path and contents. The stored item's id is not sent back.
     */
    private PolicyDockItem createDockItems(DockItem di)
    {
        PolicyDockItem dockItem = new PolicyDockItem();
        dockItem.setName(di.getName());

        dockItem.setType(di.getType());
        dockItem.setPath(di.getPath());
        dockItem.setContents(di.getContents());

        return dockItem;
    }
}
