/*
 * Enrolls the Self Service app on an iOS device by issuing a client certificate for the public key
 * it sends. The certificate is signed by the built-in certificate authority with a subject built
 * from the device UDID, stored on the device under the iOS Self Service certificate type and
 * returned encoded in the response. The device's last enrolled date is set before issuing, and an
 * invitation, if one was found, has its use count raised and is updated afterwards. Invitations
 * are looked up for the current device, and create and update permission names are supplied to the
 * superclass.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceiOSEnrollmentRequest;
import com.pelreren.communication.beans.SelfServiceiOSEnrollmentResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.invitation.applicationinvitation.MobileDeviceAppInvitationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

@ActionMapping(command = "com.pelreren.jamf.selfserviceiosenrollmentrequest")
public class SelfServiceiOSEnrollmentAction extends EnrollmentAction
{

	private final static Logger jamfLog = Logger.getLogger(SelfServiceiOSEnrollmentAction.class);

	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		RequestContent requestContent = getRequestContent();
		ResponseContent responseContent = getResponseContent();

		// Fresh command data is attached first so the response bean can be set on it once the
		// certificate exists.
		responseContent.setCommandData(new ResponseCommandData());

		SelfServiceiOSEnrollmentRequest request = requestContent.getCommandData().getSelfServiceiOSEnrollment();
		SelfServiceiOSEnrollmentResponse response = new SelfServiceiOSEnrollmentResponse();

		MobileDeviceShell deviceShell = null;
		if (getDevice() != null)
		{
			deviceShell = (MobileDeviceShell) getDevice();
		}
		byte[] pkBytes = request.getPublicKey();
		PublicKey pk = CertificateUtils.bytesToPublicKey(pkBytes);

		getDevice().setLastEnrolledDate(Long.valueOf(DateUtils.now()));

		try
		{
			// Example: a device with UDID X gets the subject CN=X,OU=Self Service iOS.
			X500Name name = new X500Name("CN=" + getDevice().getUDID() + ",OU=Self Service iOS");

			X509Certificate applicationCertificate = null;
			applicationCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());
			deviceShell.setCertificate(ManagementShell.CertificateType.IOS_SELF_SERVICE, applicationCertificate);

			CertificateResponse cr = new CertificateResponse();
			cr.setCertificate(applicationCertificate.getEncoded());
			response.setClientCertificate(cr);
		}
		catch (Exception e)
		{
			// Any failure, from building the name to encoding the certificate, ends the request
			// with CertificateCreationException, and the invitation below is then left unchanged.
			jamfLog.error("Unable to create Self Service iOS application certificate for device " + deviceShell.getUdid(), e);
			throw new CertificateCreationException(e);
		}		

		responseContent.getCommandData().setSelfServiceiOSEnrollment(response);

		if (getInvitation() != null)
		{
			// The use count rises only after the certificate was issued, and the invitation is
			// then updated with the new count.
			getInvitation().incrementUses();
			getInvitation().update(null);
		}

		return CollectionUtils.linkedListWithObjects(responseContent);
	}

	@Override
	public String updatePermission()
	{
		return MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate();
	}

	@Override
	public String createPermission()
	{
		// Returns a fixed permission name rather than one taken from a mobile device object as
		// updatePermission does.
		return "NoPermissionEver";
	}

	@Override
	public Invitation lookupInvitation(String invitation)
	{
		// The lookup is scoped to the current device's ID.
		return MobileDeviceAppInvitationHelper.getByInvitation(invitation, getDevice().getID());
	}
}
