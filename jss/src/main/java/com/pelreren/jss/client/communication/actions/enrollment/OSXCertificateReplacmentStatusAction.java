/*
 * Decides whether to keep a newly issued Mac client certificate or roll back to the previous one,
 * after the client reports whether it replaced its certificates. Signature checking is done here
 * rather than required up front: doSigStuff records whether the message verifies against the
 * current device certificate or, failing that, the previous one. Those two flags drive both
 * verifyContent and processContent, so doSigStuff has to run first; otherwise both stay false and
 * verifyContent throws. verifyContent rejects any combination that is neither a rollback nor a
 * keep, and processContent applies the chosen change and returns a status response with no fields
 * set.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.OSXCertificateReplacmentStatusResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.security.SigningCertificateException;
import com.pelreren.jss.objects.computer.PendingCertificateHelper;
import com.pelreren.jss.security.JAMFCommunicationSignature;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.osxcertificatereplacementstatusrequest")
public class OSXCertificateReplacmentStatusAction extends ClientCommunicationAction
{

	private final static Logger jamfLog = Logger.getLogger(OSXCertificateReplacmentStatusAction.class);

	/**
	 * Set by doSigStuff: true only when a device certificate exists, is within its validity dates
	 * and verifies the message bytes.
	 */
	private boolean signatureValid = false;
	/**
	 * Set by doSigStuff only when signatureValid is false, so the two flags are never both true.
	 */
	private boolean signedByPreviousCert = false;

	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		OSXCertificateReplacmentStatusResponse resp = new OSXCertificateReplacmentStatusResponse();

		boolean certReplaced = getRequestContent().getCommandData().getOsxCertificateReplacementStatus().isClientCertificatesReplaced();
		// Roll back when the message was signed with the previous certificate and the client says
		// it has not replaced its certificates; keep when the new certificate verified and the
		// client reports replacement. Because the flags exclude each other, at most one of these
		// holds.
		boolean shouldRollback = (signedByPreviousCert && !certReplaced);
		boolean shouldKeep = (signatureValid && certReplaced);
		int computerId = getDevice().getID();

		if (shouldRollback)
		{
			// rollback to previous certificate on the computer
			PendingCertificateHelper.rollbackToPreviousCertificateForComputer(computerId);
		}
		else if (shouldKeep)
		{
			// Sign with new certificate, the new certificate has taken effect
			PendingCertificateHelper.removePreviousCertificateForComputer(computerId);
		}

		return prepareResponse(resp);
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		return false;
	}

	@Override
	public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
	{
		boolean certReplaced = getRequestContent().getCommandData().getOsxCertificateReplacementStatus().isClientCertificatesReplaced();
		boolean shouldRollback = (signedByPreviousCert && !certReplaced);
		boolean shouldKeep = (signatureValid && certReplaced);
		boolean hasPreviousCert = PendingCertificateHelper.computerHasPreviousCertificate(getDevice().getID());

		// Example: the new certificate verifies (signatureValid true, signedByPreviousCert false)
		// but certReplaced is false, so neither shouldKeep nor shouldRollback holds and the
		// message is rejected; a rollback is also rejected when no previous certificate is stored.
		boolean error = ((!shouldRollback && !shouldKeep) || (shouldRollback && !hasPreviousCert));

		if (error)
		{
			jamfLog.error("Invalid certificate replacement status message. signatureValid: " + signatureValid + ", certReplaced: " + certReplaced + ", signedByPreviousCert: " + signedByPreviousCert + ", hasPreviousCert: " + hasPreviousCert);
			throw new SigningCertificateException("");
		}
	}

	private List<ResponseContent> prepareResponse(OSXCertificateReplacmentStatusResponse response)
	{
		ResponseContent content = getResponseContent();

		content.setCommandType(CommandType.COM_PELREREN_JAMF_OSXCERTIFICATEREPLACEMENTSTATUSRESPONSE);
		content.setCommandData(new ResponseCommandData());
		content.getCommandData().setOsxCertificateReplacementStatus(response);

		return CollectionUtils.arrayListWithObjects(content);
	}

	@Override
	public void doSigStuff(byte[] messageBytes, JAMFCommunicationSignature signature)
	{
		// Each check narrows the result: a missing certificate, one expired or not yet valid, or a
		// failed signature all leave signatureValid false.
		X509Certificate deviceCert = getDevice().getDeviceCertificate();

		signatureValid = deviceCert != null;
		if (signatureValid)
		{
			try
			{
				deviceCert.checkValidity();
			}
			catch (CertificateException e)
			{
				signatureValid = false;
			}
		}

		if (signatureValid)
		{
			signatureValid = signature.verify(deviceCert, messageBytes);
		}

		if (!signatureValid)
		{
			// (client didn't get my certificate/isn't using my certificate)
			// see if (s)he signed it with the previous certificate
			X509Certificate previousDeviceCert = CertificateUtils.byteToCert(PendingCertificateHelper.getPreviousCertificateForComputer(getDevice().getID()));

			// The previous certificate goes through the same three checks (null, validity dates,
			// signature) before signedByPreviousCert can end up true.
			signedByPreviousCert = (previousDeviceCert != null);

			if (signedByPreviousCert)
			{
				try
				{
					previousDeviceCert.checkValidity();
				}
				catch (CertificateException e)
				{
					signedByPreviousCert = false;
				}
			}

			if (signedByPreviousCert)
			{
				signedByPreviousCert = signature.verify(previousDeviceCert, messageBytes);
			}
		}
	}
}
