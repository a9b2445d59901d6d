/*
 * Handles a distribution server's enrollment request. verifyContent first checks that the request
 * carries a client key, a web server key and a web server URI with a host, then runs the shared
 * credential and invitation checks. processContent issues two certificates from the certificate
 * authority: a client certificate named after the UDID, and a web server certificate with the CA
 * certificate as its chain. It stores both on a new or existing server record, copies optional
 * settings, and creates or updates that record. Only after a successful save does it queue
 * commands, count an invitation use and request a check-in.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CertificateChain;
import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.DistributionServerEnrollmentRequest;
import com.pelreren.communication.beans.DistributionServerEnrollmentResponse;
import com.pelreren.communication.beans.KeyRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.operations.CRUDOperationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.invitation.distributionserverinvitation.DistributionServerInvitationHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.net.URL;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * The mapping annotation routes requests carrying this command string to this action.
 */
@ActionMapping(command = "com.pelreren.jamf.distributionserverenrollmentrequest")
public class DistributionServerEnrollmentAction extends EnrollmentAction
{
	/**
	 * The permission names are read once, when the class loads, from throwaway DistributionServer
	 * instances; updatePermission and createPermission hand them to the base class checks.
	 */
	private static Logger jamfLog = Logger.getLogger(DistributionServerEnrollmentAction.class);
	private static String CREATE_PERMISSION = new DistributionServer().getPrivilegeCreate();
	private static String UPDATE_PERMISSION = new DistributionServer().getPrivilegeUpdate();

	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		RequestContent requestContent = getRequestContent();
		ResponseContent responseContent = getResponseContent();

		// A fresh command data holder is set up front, and the enrollment response is attached to
		// it only once the record has been saved.
		responseContent.setCommandData(new ResponseCommandData());

		DistributionServerEnrollmentRequest distServerEnrollmentBean = requestContent.getCommandData().getDistributionServerEnrollment();
		DistributionServerEnrollmentResponse distServerEnrollmentOutput = new DistributionServerEnrollmentResponse();

		// The server's own HTTPS URL is returned to the enrolling server in the response.
		distServerEnrollmentOutput.setJssURL(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
		
		// A null flag counts as false, so only an explicit true selects the installer path for
		// naming the web server below.
		boolean isJSSInstallerEnrollment = distServerEnrollmentBean.isJssInstallerEnrollment() == null ? false : distServerEnrollmentBean.isJssInstallerEnrollment().booleanValue();

		// getDevice gives the record already matched to the request, if any. Otherwise a new
		// record is built from the UDID in the device information, and the create-or-update choice
		// below treats an ID of -1 as new.
		ManagementShell managementShell = getDevice();

		DistributionServer distShell;
		if (managementShell != null)
			distShell = (DistributionServer) managementShell;
		else
		{
			distShell = new DistributionServer();
			distShell.setUdid(getDeviceInformation().getUuid());
		}

		// create and set the device certificate if all up in order
		byte[] pkBytes = distServerEnrollmentBean.getClientKey().getPublicKey();

		// This conversion sits outside the try, so whatever it throws is not wrapped in
		// CertificateCreationException.
		PublicKey pk = CertificateUtils.bytesToPublicKey(pkBytes);

		try
		{
			// The client certificate subject is only the UDID; for example, a UDID of ABC-123
			// gives CN=ABC-123.
			X500Name name = new X500Name("CN=" + distShell.getUdid());
			X509Certificate deviceCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name,
			                            CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());
			
			distShell.setDeviceCertificate(deviceCertificate);

			// create the responseCertificate
			CertificateResponse cr = new CertificateResponse();
			cr.setCertificate(deviceCertificate.getEncoded());
			
			distServerEnrollmentOutput.setClientCertificate(cr);
		}
		catch (Exception e)
		{
			jamfLog.error("Unable to create device certificate for device " + distShell.getUdid(), e);
			// Any failure while building or encoding the client certificate aborts enrollment
			// before anything is saved.
			throw new CertificateCreationException(e);
		}		

		// record the enrollment date, then create and set the web server certificate
		distShell.setLastEnrolledDate(DateUtils.now());

		// The web server key carries both the public key to certify and the URI the server reports
		// for itself.
		KeyRequest webServerKey = distServerEnrollmentBean.getWebServerKey();
		pkBytes = webServerKey.getPublicKey();

		pk = CertificateUtils.bytesToPublicKey(pkBytes);

		try
		{
			String webServerCommmonName;
			if (isJSSInstallerEnrollment)
			{
				webServerCommmonName = ServerUtils.getWebServerCommonName();
				distShell.setBaseURL("https://" + webServerCommmonName);
			}
			else
			{
				URL url = new URL(webServerKey.getUri());
				webServerCommmonName = url.getHost();
				distShell.setBaseURL(webServerKey.getUri());
			}

			// The subject adds a fixed organizational unit and the institution name from the
			// activation code, in its X.500-safe form.
			X500Name name = new X500Name("CN=" + webServerCommmonName + ", OU=JAMF Distribution Server, O="
			                             + ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName());
			
			X509Certificate webServerCert = JAMFCertificateAuthority.getInstance().createCertificate(pk, name,
			                      CertificateTemplateType.WEB_SERVER_CERTIFICATE.getTemplate());

			// create the responseCertificate
			CertificateResponse cr = new CertificateResponse();
			cr.setCertificate(webServerCert.getEncoded());
			
			// The chain is filled by adding the encoded CA certificate to the list obtained from
			// the new chain bean, so the response carries the certificate plus that single issuer.
			CertificateChain chain = new CertificateChain();
			List<byte[]> byteChain = chain.getCertificate();
			byteChain.add(JAMFCertificateAuthority.getInstance().getCACertificate().getEncoded());

			cr.setChain(chain);

			distServerEnrollmentOutput.setWebServerCertificate(cr);				
			
			// The certificate is stored on the record only after every response part was built
			// without error.
			distShell.setWebServerCertificate(webServerCert);
		}
		catch (Exception e)
		{
			jamfLog.error("Unable to create device certificate for device " + distShell.getUdid(), e);
			throw new CertificateCreationException(e);
		}		
		
		// Distribution is changed only when the request states it, so a re-enrollment without the
		// flag keeps the stored setting.
		if (distServerEnrollmentBean.isDistributionEnabled() != null)
			distShell.setDistributionPoint(distServerEnrollmentBean.isDistributionEnabled());
		
		// The WebDAV credentials are all-or-nothing: all four values must be non-blank. If any is
		// blank, none are copied and any stored ones stay.
		if (StringUtils.isNotBlank(distServerEnrollmentBean.getWebDavReadUsername()) && StringUtils.isNotBlank(distServerEnrollmentBean.getWebDavReadPassword()) &&
				StringUtils.isNotBlank(distServerEnrollmentBean.getWebDavWriteUsername()) && StringUtils.isNotBlank(distServerEnrollmentBean.getWebDavWritePassword()))
		{
			distShell.setWebDavReadOnlyUsername(distServerEnrollmentBean.getWebDavReadUsername());
			distShell.setWebDavReadOnlyPassword(distServerEnrollmentBean.getWebDavReadPassword());
			distShell.setWebDavReadWriteUsername(distServerEnrollmentBean.getWebDavWriteUsername());
			distShell.setWebDavReadWritePassword(distServerEnrollmentBean.getWebDavWritePassword());
		}
		
		// A record with ID -1 is created and any other record is updated. If the matching helper
		// call returns false, CRUDOperationException is thrown, so no commands are queued and no
		// invitation use is counted.
		if (distShell.getID() == -1 && new DistributionServerHelper().create(distShell, getUser()))
		{
			getResponseContent().getCommandData().setDistributionServerEnrollment(distServerEnrollmentOutput);
		}
		else if (distShell.getID() != -1 && new DistributionServerHelper().update(distShell, getUser()))
		{
			getResponseContent().getCommandData().setDistributionServerEnrollment(distServerEnrollmentOutput);
		}
		else
		{
			throw new CRUDOperationException();
		}

		// queue the default service commands for the distribution server
		DistributionServerHelper.addServiceCommands(distShell);
		
		try
		{
			// The inventory command uses the ID the record has after saving. A database error here
			// is only logged, so the enrollment still succeeds without that command.
			DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, distShell.getID()));
		}
		catch (SQLException e)
		{
			jamfLog.error("Unable to add command " + DistributionServerCommandType.UPDATEINVENTORY + " to database during enrollment", e);
		}

		// An invitation is present only if the base verifyContent found one; each successful
		// enrollment counts one use and saves it.
		if (getInvitation() != null)
		{
			getInvitation().incrementUses();
			getInvitation().update(null);
		}
		
		// The check-in request comes last, after the record and its queued commands exist.
		distShell.requestCheckin();

		return CollectionUtils.arrayListWithObjects(new ResponseContent[]{getResponseContent()});
	}

	/**
	 * Each nested field is null-checked, in order, before it is used, and a missing bean, key,
	 * public key or empty URI rejects the request. The URI must then parse with a non-blank host,
	 * even for installer enrollments that ignore it later. Any failure here, including the host
	 * check's own exception, is rethrown with the URI in the message. The shared checks in the
	 * base class run only after this.
	 */
	public void verifyContent(boolean isSigantureValid) throws JSSCommunicationException
	{
		if ((getRequestContent().getCommandData().getDistributionServerEnrollment() == null) || (getRequestContent().getCommandData().getDistributionServerEnrollment().getWebServerKey() == null)
				|| getRequestContent().getCommandData().getDistributionServerEnrollment().getClientKey() == null || (getRequestContent().getCommandData().getDistributionServerEnrollment().getClientKey().getPublicKey() == null)
				|| (getRequestContent().getCommandData().getDistributionServerEnrollment().getWebServerKey().getPublicKey() == null) || (StringUtils.isEmpty(getRequestContent().getCommandData().getDistributionServerEnrollment().getWebServerKey().getUri())))
			throw new InvalidContentException("The Distribution Server Enrollment data could not be read");

		try
		{
			URL url = new URL(getRequestContent().getCommandData().getDistributionServerEnrollment().getWebServerKey().getUri());
			if (StringUtils.isBlank(url.getHost()))
				throw new InvalidContentException("Could not parse host name out of specified URI.");
		}
		catch (Exception e)
		{
			throw new InvalidContentException("Unable to create URL from " + getRequestContent().getCommandData().getDistributionServerEnrollment().getWebServerKey().getUri(), e);
		}

		super.verifyContent(isSigantureValid);
	}

	/**
	 * These three overrides supply the permission names and the invitation lookup that
	 * EnrollmentAction.verifyContent uses.
	 */
	@Override
	public String updatePermission()
	{
		return UPDATE_PERMISSION;
	}

	@Override
	public String createPermission()
	{
		return CREATE_PERMISSION;
	}

	@Override
	public Invitation lookupInvitation(String invitation)
	{
		return DistributionServerInvitationHelper.getByInvitation(invitation);
	}
}
