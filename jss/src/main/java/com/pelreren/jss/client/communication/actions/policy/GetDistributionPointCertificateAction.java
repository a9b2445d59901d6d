/*
 * Answers a signed client request for a distribution point's HTTP certificate. processContent
 * reads the requested point id and loads that point. fillInResponse then fills the shared response
 * content with the response command type and a certificate bean. An unknown id still produces a
 * response, just without a certificate. The single response is returned in a one-element list.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DistributionPointCertificate;
import com.pelreren.communication.beans.GetDistributionPointCertificateRequest;
import com.pelreren.communication.beans.GetDistributionPointCertificateResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.getdistributionpointcertificaterequest")
public class GetDistributionPointCertificateAction extends ClientCommunicationAction
{

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        GetDistributionPointCertificateRequest certReq = request.getCommandData().getGetDistributionPointCertificate();

        DistributionPoint dp = getDistPoint(certReq.getDistributionPointId());
        fillInResponse(dp);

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
     * Returns null when no point has this id, and fillInResponse treats that as not found.
     */
    private DistributionPoint getDistPoint(int id)
    {
        return DistributionPointHelper.getDistributionPointByID(id);
    }

    private void fillInResponse(DistributionPoint dp)
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_GETDISTRIBUTIONPOINTCERTIFICATERESPONSE);
        // A new command data object is set and then read back on the next line, so the response
        // bean attaches to this fresh instance rather than to any earlier data.
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        GetDistributionPointCertificateResponse resp = new GetDistributionPointCertificateResponse();
        if (dp != null)
        {
            resp.setCertificate(createDistCert(dp));
        }
        response.setGetDistributionPointCertificate(resp);
    }

    /**
     * Copies only the id, certificate file name and certificate data. No other point setting
     * reaches the client.
     */
    private DistributionPointCertificate createDistCert(DistributionPoint dp)
    {
        DistributionPointCertificate dpc = new DistributionPointCertificate();
        dpc.setDistributionPointId(dp.getID());
        dpc.setHttpCertificateName(dp.getCertificateFileName());
        dpc.setHttpCertificateData(dp.getCertificate());
        return dpc;
    }
}
