/*
 * Enrolls a Jsam device. verifyContent runs the shared permission checks and then also demands a
 * valid invitation, so user credentials alone never suffice here. processContent issues a client
 * certificate named after the request's UDID, chooses a display name, stores the reported
 * hostname, creates or updates the record, and counts one use against the invitation. The response
 * carries only the client certificate.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.JSAMEnrollmentRequest;
import com.pelreren.communication.beans.JSAMEnrollmentResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.invitation.jsaminvitation.JsamInvitationHelper;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

@ActionMapping(command = "com.pelreren.jamf.jsamenrollmentrequest")
public class JSAMEnrollmentAction extends EnrollmentAction
{
	private static Logger jamfLog = Logger.getLogger(JSAMEnrollmentAction.class);
	private static String CREATE_PERMISSION = new Jsam().getPrivilegeCreate();
	private static String UPDATE_PERMISSION = new Jsam().getPrivilegeUpdate();

	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		JSAMEnrollmentRequest jsamEnrollmentRequest = getRequestContent().getCommandData().getJsamEnrollment();
		JSAMEnrollmentResponse jsamEnrollmentResponse = new JSAMEnrollmentResponse();
		
		String deviceUdid = getDeviceInformation().getUuid();			
		
		PublicKey pk = CertificateUtils.bytesToPublicKey(jsamEnrollmentRequest.getPublicKey());
		// A record matched by getDevice is reused; otherwise a new Jsam is built, and the ID check
		// below decides between create and update.
		Jsam jsam = getDevice() == null ? new Jsam() : (Jsam)getDevice();
		
		// create and set the device certificate if all up in order
		try
		{
			// The subject uses the UDID from the device information, not a UDID already stored on
			// the record.
			X500Name name = new X500Name("CN=" + deviceUdid);
			X509Certificate deviceCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name,
			                            CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());
			
			jsam.setDeviceCertificate(deviceCertificate);

			// create the responseCertificate
			CertificateResponse cr = new CertificateResponse();
			cr.setCertificate(deviceCertificate.getEncoded());
			
			jsamEnrollmentResponse.setClientCertificate(cr);
		}
		catch (Exception e)
		{
			jamfLog.error("Unable to create device certificate for device " + deviceUdid, e);
			// A failure aborts before the record is saved or the invitation is used.
			throw new CertificateCreationException(e);
		}
		
		// set the name and hostname
		jsam.setName(calculateDisplayName(jsam.getHostname(), jsam.getName(), jsamEnrollmentRequest.getJsamHostname()));
		// The name is computed from the old hostname before it is overwritten here. Swapping these
		// two lines would compare the name against the new hostname and keep it as a custom name.
		jsam.setHostname(jsamEnrollmentRequest.getJsamHostname());
		
		// Only a new record receives the UDID; an existing record keeps its stored one.
		if (jsam.getID() == -1)
		{
			jsam.setUdid(deviceUdid);
			jsam.create(getUser());
		}
		else
		{
			jsam.update(getUser());
		}
		
		// getInvitation is non-null here, because verifyContent throws unless a valid invitation
		// was found.
		getInvitation().incrementUses();
		getInvitation().update(null);
		
		return wrappedEnrollmentResponse(jsamEnrollmentResponse);
	}
	
	/**
	 * Keeps a custom name, meaning a non-blank name that differs from the old hostname; otherwise
	 * the incoming hostname is used. With old hostname a and incoming hostname b: a name of a
	 * gives b, a name of Lab gives Lab, and a blank name gives b.
	 */
	protected String calculateDisplayName(String originalHostname, String originalDisplayName, String incomingHostname)
	{
		if (!StringUtils.isBlank(originalDisplayName) && !originalDisplayName.equals(originalHostname))
			return originalDisplayName;
		return incomingHostname;
	}
	
	private List<ResponseContent> wrappedEnrollmentResponse(JSAMEnrollmentResponse jsamEnrollmentResponse)
	{
		// The command data is replaced with a fresh holder that carries only the enrollment
		// response.
		getResponseContent().setCommandData(new ResponseCommandData());
		getResponseContent().getCommandData().setJsamEnrollment(jsamEnrollmentResponse);
		
		return Collections.singletonList(getResponseContent());
	}
	
	@Override
	public void verifyContent(boolean isSigantureValid) throws JSSCommunicationException
	{
		super.verifyContent(isSigantureValid);
		
		// Unlike the base checks, a user holding create or update permission is still rejected
		// without a valid invitation.
		if (getInvitation() != null && getInvitation().isValid())
			return;
		
		throw new AuthenticationException("Unable to enroll without a valid invitation.");	
	}

	@Override
	public Invitation lookupInvitation(String invitation)
	{
		return JsamInvitationHelper.getByInvitation(invitation);
	}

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
}
