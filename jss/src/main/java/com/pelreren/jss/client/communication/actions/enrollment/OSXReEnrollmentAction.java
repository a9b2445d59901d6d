/*
 * Handles Mac re-enrollment, reusing the Mac enrollment flow but binding it to the re-enrollment
 * request and response beans and issuing a new client certificate. Its own request and response
 * fields hide the parent's, so the parent's getters and setters are overridden to read and write
 * the re-enrollment slots of the command data instead. setDeviceCert picks the issuer: when the
 * PKI settings proxy to an external SCEP CA it needs a CSR, otherwise it signs the public key with
 * the built-in certificate authority. Either way the new certificate goes onto the computer shell
 * and, encoded, into the response.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.OSXEnrollmentRequest;
import com.pelreren.communication.beans.OSXEnrollmentResponse;
import com.pelreren.communication.beans.OSXReEnrollmentRequest;
import com.pelreren.communication.beans.OSXReEnrollmentResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computer.PendingCertificateHelper;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.scep.client.ExternalCaCertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.JSSCertificateRequest;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

@ActionMapping(command = "com.pelreren.jamf.osxreenrollmentrequest")
public class OSXReEnrollmentAction extends OSXEnrollmentAction
{
	private static final Logger jamfLog = Logger.getLogger(OSXReEnrollmentAction.class);

	private OSXReEnrollmentRequest request = null;
	private OSXReEnrollmentResponse response = null;

	@Override
	protected OSXReEnrollmentRequest getRequest()
	{
		if (request == null)
		{
			request = getRequestContent().getCommandData().getOsxReEnrollment();
		}

		return request;
	}

	@Override
	public void setRequest(OSXEnrollmentRequest request)
	{
		try
		{
			// An object of another type leaves the field as it was, and that held value is what
			// gets written to the command data below.
			this.request = OSXReEnrollmentRequest.class.cast(request);
		}
		catch (ClassCastException e)
		{
			// not my type
		}

		getRequestContent().getCommandData().setOsxReEnrollment(this.request);
	}

	@Override
	protected OSXReEnrollmentResponse getResponse()
	{
		if (response == null)
		{
			response = new OSXReEnrollmentResponse();
		}

		return response;
	}

	@Override
	public void setResponse(OSXEnrollmentResponse response)
	{
		try
		{
			this.response = OSXReEnrollmentResponse.class.cast(response);
		}
		catch (ClassCastException e)
		{
			// not my type
		}

		getResponseContent().getCommandData().setOsxReEnrollment(this.response);
	}

	@Override
	protected void setDeviceCert(PublicKey pk, PKCS10CertificationRequest csr, ComputerShell computerShell) throws CertificateCreationException
	{
		X509Certificate deviceCertificate = null;

		// The PKI settings decide the issuer; when none are read, the built-in authority path is
		// taken as long as a public key was sent.
		PKI pki = new PKIHelper().read(0, null);
		if (pki != null && pki.isProxyExternalScep())
		{
			if (csr != null)
			{
				JSSCertificateRequest certReq = getCertRequest();
				try
				{
					ExternalCaCertificateIssuer ext = new ExternalCaCertificateIssuer(pki);
					deviceCertificate = ext.createCertificate(null, null, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate(), csr, certReq);
					// An ID of -1 marks a computer not yet stored, so only existing computers get
					// the pending-certificate helper call and the dirty MDM certificate flag, both
					// before the shell takes the new certificate.
					if (computerShell.getID() != -1)
					{
						// existing device
						PendingCertificateHelper.saveOffCertificateForComputer(computerShell.getID());
						computerShell.setMdmCertDirty(true);
					}

					computerShell.setDeviceCertificate(deviceCertificate);

					CertificateResponse cr = new CertificateResponse();
					cr.setCertificate(deviceCertificate.getEncoded());
					getResponse().setClientCertificate(cr);
				}
				catch (Exception e)
				{
					jamfLog.error("", e);
					throw new CertificateCreationException(e);
				}
			}
			else
			{
				// Without a CSR nothing is issued and no exception is thrown; this method sets no
				// client certificate on the response.
				jamfLog.error("No CSR!");
			}
		}
		else if (pk != null)
		{
			try
			{
				X500Name name = createNameForDevice(computerShell);
				deviceCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());
				if (computerShell.getID() != -1)
				{
					// existing device
					PendingCertificateHelper.saveOffCertificateForComputer(computerShell.getID());
					computerShell.setMdmCertDirty(true);
				}

				computerShell.setDeviceCertificate(deviceCertificate);

				CertificateResponse cr = new CertificateResponse();
				cr.setCertificate(deviceCertificate.getEncoded());
				getResponse().setClientCertificate(cr);
			}
			catch (Exception e)
			{
				jamfLog.error("Unable to create device certificate for device " + computerShell.getUdid(), e);
				throw new CertificateCreationException(e);
			}
		}
		else
		{
			// As with a missing CSR, a missing key only logs; no certificate is set and the caller
			// sees no error.
			jamfLog.error("No Public Key!");
		}
	}
}
