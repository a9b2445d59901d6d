/*
 * Decides whether a legacy client request may proceed, based on client-security settings, the
 * computer the request names and a signature over its body. When certificate communication is
 * disabled, every request passes at once. Otherwise the computer is looked up by UDID or by MAC
 * addresses, and the request may also be authenticated as an account. A privileged account that
 * supplies SSH credentials passes when certificates are not required. A computer with a device
 * certificate must send a valid SHA256withRSA signature of the body, and one without a certificate
 * passes only when certificates are not required.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RemoteControllerSignatureVerifier
{
	private static Logger jamfLog = Logger.getLogger(RemoteControllerSignatureVerifier.class);

	public static boolean verifyRequest(HttpServletRequest request, HttpServletResponse response)
	{
		jamfLog.debug("Got into verify request");
		if (!ClientSecurityHelper.getJSSClientSecurity().isEnableCertificateCommunication())
		{
			jamfLog.debug("Certificate Authentication is not enabled. Returning True.");
			return true;
		}
		String mac = "";
		String altMac = "";
		String udid = "";
		if (request.getParameter("macAddress") != null)
			mac = request.getParameter("macAddress");
		if (request.getParameter("altMacAddress") != null)
			altMac = request.getParameter("altMacAddress");
		if (request.getParameter("udid") != null)
			udid = request.getParameter("udid");
		ComputerShell c;
		// The UDID takes precedence, and the MAC lookup is used only when the udid parameter is
		// absent or blank; either lookup may yield null, which rules out both certificate and
		// account paths below.
		if (StringUtils.isNotBlank(udid))
			c = ComputerHelper.getComputerByUDID(udid);
		else
			c = ComputerHelper.getComputerByMACAddress(mac, altMac);

		Account u = null;
		try
		{
			// A failed login leaves u null, which only disables the privileged-account shortcut
			// that follows.
			u = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, true);
		}
		catch (InvalidLoginParameters e)
		{
		}

		if (!ClientSecurityHelper.getJSSClientSecurity().isRequireCertificateCommunication() && u != null && c != null)
		{
			// All three conditions must hold: the account has the Add Hardware privilege, and both
			// sshUsername and sshPassword are present and non-empty.
			if (u.isLegacyPrivileged("Add Hardware"))
				if (request.getParameter("sshUsername") != null && !request.getParameter("sshUsername").equals(""))
					if (request.getParameter("sshPassword") != null && !request.getParameter("sshPassword").equals(""))
					{
						jamfLog.debug("User had add hardware privs. Returning True.");
						return true;
					}
		}

		if (c != null && c.getDeviceCertificate() != null)
		{
			jamfLog.debug("Device Certificate is not NULL");

			try
			{
				// A null result from decoding the Mdm-Signature header rejects the request before
				// the body is read.
				byte[] mdmSignature = EncodingUtils.base64Decode(request.getHeader("Mdm-Signature"));
				if (mdmSignature == null)
				{
					jamfLog.warn("Error verifying signature: No signature was present from computer ID: " + c.getID());
					return false;
				}

				// This reads the whole body; the caller in RemoteControllerXML passes a wrapper
				// built from bytes it has already read, so the action it runs afterwards is given
				// that same wrapper.
				byte[] requestBytes = IOUtils.toByteArray(request.getInputStream());
				jamfLog.debug(requestBytes.toString());

				// The signature is checked against the public key of the device certificate; any
				// exception thrown here is logged and yields false.
				boolean worked = SecurityUtils.validateSignature(mdmSignature, requestBytes, c.getDeviceCertificate()
						.getPublicKey(), SignatureAlgorithm.SHA256withRSA);
				return worked;
			}
			catch (Exception e)
			{
				jamfLog.error("Error verifying signature from computer ID " + c.getID()+": " + e.toString());
				return false;
			}
		}
		else
		{
			jamfLog.debug("No certificate for this device.");
			// Without a device certificate, the outcome depends only on whether certificate
			// communication is required.
			return !ClientSecurityHelper.getJSSClientSecurity().isRequireCertificateCommunication();
		}
	}

}
