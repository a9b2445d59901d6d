/*
 * Answers a client's request for the CA certificate chain used for computers. processContent
 * fetches the COMPUTER CA certificates and adds each one's encoded bytes to the chain in the order
 * they are returned. It then wraps the chain in a single response content element. No signature is
 * required and verifyContent checks nothing, so any caller receives the chain.
 */
package com.pelreren.jss.client.communication.actions.trust;

import com.pelreren.communication.beans.CaCertificateChain;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.GetCaCertResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PKIUtils;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.getcacertrequest")
public class GetCaCertAction extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(GetCaCertAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_GETCACERTRESPONSE);
        GetCaCertResponse response = new GetCaCertResponse();
        // An empty certificate list yields an empty chain rather than an error.
        List<Certificate> certs = PKIUtils.getCACertificates(DeviceType.COMPUTER);
        CaCertificateChain chain = new CaCertificateChain();
        try {
            for (Certificate cert : certs) {
                // getEncoded returns each certificate's standard binary encoding, which is DER for
                // X.509 certificates.
                chain.getCert().add(cert.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            // A single certificate that cannot be encoded aborts the whole response; the error is
            // logged and rethrown as a CertificateCreationException, so no partial chain is sent.
            jamfLog.error("", e);
            throw new CertificateCreationException(e);
        }
        response.setCaCerts(chain);
        ResponseCommandData responseCommandData = new ResponseCommandData();
        responseCommandData.setGetCaCert(response);
        getResponseContent().setCommandData(responseCommandData);
        return  CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {

    }
}
