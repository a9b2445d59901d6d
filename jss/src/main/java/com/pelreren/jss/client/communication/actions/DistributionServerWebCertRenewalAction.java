/*
 * Issues a new web server certificate to a distribution server. verifyContent requires a known
 * device and a request carrying a web server public key. processContent turns that key into a
 * PublicKey, has the certificate authority sign a certificate from the web server template for the
 * server's host, and returns it with the CA certificate as its chain. The issued certificate is
 * also set on the DistributionServer object. Any failure while building or signing is logged with
 * the device udid and raised as CertificateCreationException.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CertificateChain;
import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DistributionServerWebCertRenewalRequest;
import com.pelreren.communication.beans.DistributionServerWebCertRenewalResponse;
import com.pelreren.communication.beans.KeyRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;

import java.net.URL;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

@ActionMapping(command = "com.pelreren.jamf.distributionserverwebcertrenewalrequest")
public class DistributionServerWebCertRenewalAction extends ClientCommunicationAction {
    private static final Logger jamfLog = Logger.getLogger(DistributionServerWebCertRenewalAction.class);

    public List<ResponseContent> processContent() throws JSSCommunicationException {
        // processContent expects the device resolved for the request to be a DistributionServer.
        DistributionServer server = (DistributionServer) super.getDevice();
        RequestContent requestContent = super.getRequestContent();
        // The response bean is created up front so its empty
        // DistributionServerWebCertRenewalResponse can be filled in below.
        ResponseContent responseContent = getNewResponseContent();
        DistributionServerWebCertRenewalResponse response = responseContent.getCommandData().getDistributionServerWebCertRenewal();
        DistributionServerWebCertRenewalRequest request = requestContent.getCommandData().getDistributionServerWebCertRenewal();
        KeyRequest webServerKey = request.getWebServerKey();

        byte[] pkBytes = webServerKey.getPublicKey();
        // Key conversion runs outside the try block, so an exception thrown here is not wrapped in
        // CertificateCreationException.
        PublicKey pk = CertificateUtils.bytesToPublicKey(pkBytes);

        try {
            // Only the host of the server's base URL is used; scheme, port and path are dropped. A
            // malformed base URL throws inside the try block and ends as
            // CertificateCreationException.
            URL url = new URL(server.getBaseURL());

            // The subject holds the host as CN, a fixed OU, and the institution name from the
            // activation code, in its X.500-safe form, as O.
            X500Name name = new X500Name("CN=" + url.getHost() + ", OU=JAMF Distribution Server, O=" + ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName());
            X509Certificate webServerCert = JAMFCertificateAuthority.getInstance().createCertificate(pk, name, CertificateTemplateType.WEB_SERVER_CERTIFICATE.getTemplate());

            CertificateResponse cr = new CertificateResponse();
            cr.setCertificate(webServerCert.getEncoded());

            CertificateChain chain = new CertificateChain();
            // The CA certificate is added to the list returned by getCertificate, so the chain
            // carries just that one certificate.
            List<byte[]> byteChain = chain.getCertificate();
            byteChain.add(JAMFCertificateAuthority.getInstance().getCACertificate().getEncoded());
            cr.setChain(chain);
            response.setWebServerCertificate(cr);

            // The certificate is stored on the device only after the response is fully built, so a
            // failure above leaves the server's certificate as it was.
            server.setWebServerCertificate(webServerCert);
        } catch (Exception e) {
            jamfLog.error("Unable to create device certificate for device " + server.getUdid(), e);
            throw new CertificateCreationException(e);
        }

        return CollectionUtils.arrayListWithObjects(responseContent);
    }

    public boolean isValidSignatureRequired() {
        return true;
    }

    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        RequestContent rc = super.getRequestContent();

        if (getDevice() == null) {
            throw new InvalidDeviceInformationException("Could not find distribution server with specified device information.");
        }

        // Each level is checked from the outside in, so a missing request, command data or renewal
        // body yields InvalidContentException.
        if (rc == null
                || rc.getCommandData() == null
                || rc.getCommandData().getDistributionServerWebCertRenewal() == null
                || rc.getCommandData().getDistributionServerWebCertRenewal().getWebServerKey().getPublicKey() == null) {
            throw new InvalidContentException();
        }
    }

    /**
     * Starts a response with the renewal command type, an empty renewal body, StatusOK with the
     * current time, and a new random uuid.
     */
    private ResponseContent getNewResponseContent() {
        ResponseContent rc = new ResponseContent();
        rc.setCommandType(CommandType.COM_PELREREN_JAMF_DISTRIBUTIONSERVERWEBCERTRENEWALRESPONSE);
        rc.setCommandData(new ResponseCommandData());
        rc.getCommandData().setDistributionServerWebCertRenewal(new DistributionServerWebCertRenewalResponse());

        Status status = new Status();
        status.setCode(StatusCode.StatusOK);
        status.setTimestamp(System.currentTimeMillis());

        rc.setStatus(status);
        rc.setUuid(UUID.randomUUID().toString());

        return rc;
    }
}
