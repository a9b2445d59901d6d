/*
 * Answers a signed client request for one printer's configuration. processContent reads the
 * printer id from the request and looks the printer up through the Spring-provided PrinterHelper.
 * fillInResponse sets the response command type and attaches a DeploymentPrinter copied field by
 * field from the stored printer. If the id matches no printer, the response is still sent with no
 * printer set. The filled response content is returned as a one-element list.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DeploymentPrinter;
import com.pelreren.communication.beans.GetPrinterInfoRequest;
import com.pelreren.communication.beans.GetPrinterInfoResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.getprinterinforequest")
public class GetPrinterInfoAction extends ClientCommunicationAction
{

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        GetPrinterInfoRequest infoReq = request.getCommandData().getGetPrinterInfo();

        Printer pr = getPrinter(infoReq.getPrinterId());
        fillInResponse(pr);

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
     * Fetches the helper from the Spring bean registry on each call and returns null for an
     * unknown id.
     */
    private Printer getPrinter(int id)
    {
        PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
        return printerHelper.getPrinterByID(id);
    }

    private void fillInResponse(Printer pr)
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_GETPRINTERINFORESPONSE);
        // The new command data must be set before the following read, since the response bean is
        // attached to whatever getCommandData returns.
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        GetPrinterInfoResponse resp = new GetPrinterInfoResponse();
        if (pr != null)
            resp.setPrinter(createPolicyPrinter(pr));
        response.setGetPrinterInfo(resp);
    }

    /**
     * Only the fields copied here reach the client, so a new printer attribute needs its own
     * setter line. The OS requirement value comes from the plural getter.
     */
    private DeploymentPrinter createPolicyPrinter(Printer pr)
    {
        DeploymentPrinter policyPrinter = new DeploymentPrinter();

        policyPrinter.setId(pr.getID());
        policyPrinter.setName(pr.getName());
        policyPrinter.setCupsName(pr.getCupsName());
        policyPrinter.setDeviceUri(pr.getDeviceURI());
        policyPrinter.setCategoryId(pr.getCategoryID());
        policyPrinter.setModel(pr.getModel());
        policyPrinter.setLocation(pr.getLocation());
        policyPrinter.setContents(pr.getContents());
        policyPrinter.setMakeDefault(pr.isMakeDefault());
        policyPrinter.setNotes(pr.getNotes());
        policyPrinter.setInfo(pr.getInfo());
        policyPrinter.setOsRequirement(pr.getOsRequirements());

        return policyPrinter;
    }

}
