/*
 * Acts as a certificate issuer that forwards client certificate requests to an outside CA over
 * SCEP rather than signing them locally. The constructor configures a ScepClient from the PKI
 * settings and a locally stored signing identity, and createCertificate with a CSR delegates
 * enrollment to that client and records an audit entry. Most inherited issuer methods return null
 * here, so only the CA certificate lookup and the CSR-based creation do work.
 */
package com.pelreren.jss.security.certificateauthority.scep.client;

import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.objects.audit.JSSAudit;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.security.certificateauthority.templates.JAMFCertificateTemplate;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.DateUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class ExternalCaCertificateIssuer extends X509CertificateIssuer {

	private static final Logger jamfLog = Logger.getLogger(ExternalCaCertificateIssuer.class);

	/**
	 * Holds the server address, profile, subject, challenge, identity and expected CA chain set up
	 * by the constructor. ScepMessageCreator also reaches it to sign replies with its identity.
	 */
	private ScepClient scepClient = null;
	private PKI pki = null;

	public ExternalCaCertificateIssuer(PKI pki) {
		this.pki = pki;

		scepClient = new ScepClient();
		scepClient.setServerUrl(pki.getScepURL());
		scepClient.setProfile(pki.getScepName());
		scepClient.setSubject(pki.getScepSubject());

		try {

			// Loads the signing identity and CA chain used to authenticate to the outside server.
			// If this throws, the error is logged and the client keeps a null identity, key pair
			// and chain.
			SigningCertificate signing = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.OSXMDM);
			scepClient.setIdentityCert(signing.getSigningCertificate());
			scepClient.setKeyPair(signing.getKeyPair());
			scepClient.setExpectedCaIdentityChain(signing.getAllCACertificates());

		} catch (Exception e) {

			jamfLog.error("Could not load cert and keypair needed for SCEP proxy", e);

		}

		String challenge = "";

        // A fixed placeholder challenge makes the real value come from an event notification call;
        // any other stored value is used as the challenge directly.
        if (pki.getScepChallenge().equals("$MSSCEPCHALLENGE"))
        {
            // Microsoft SCEP: the actual challenge is obtained through the
            // Microsoft SCEP challenge notification
            challenge = JAMFEventNotificationCenter.getInstance().notifyForMSScepChallenge(MicrosoftSCEPChallengeConfiguration.lookupForManagementFrameworkSettings());
        } else
            challenge = pki.getScepChallenge();

        scepClient.setChallenge(challenge);
	}


	/**
	 * This method and the overrides below it, except getCACertificate, return null.
	 */
	@Override
	public SignatureAlgorithm getSignatureAlgorithm() {
		return null;
	}

	@Override
	public BigInteger generateSerialNumber(JAMFCertificateTemplate template) {
		return null;
	}

	/**
	 * Contacts the SCEP server on each call through the client, so the result is null if that
	 * request fails.
	 */
	@Override
	public X509Certificate getCACertificate() {
		X509Certificate cert = (X509Certificate) scepClient.getCaCert();
		return cert;
	}

	@Override
	public KeyPair getCAKeyPair() {
		return null;
	}

	@Override
	public X500Name getIssuerName() {
		return null;
	}

	@Override
	public X509Certificate createCertificate(PublicKey publicKey, X500Name subjectName, JAMFCertificateTemplate template) throws CertificateException {
		return null;
	}



	/**
	 * Only this CSR-based overload actually issues certificates. The three-argument override
	 * returns null.
	 */
	public X509Certificate createCertificate(PublicKey publicKey, X500Name subjectName, JAMFCertificateTemplate template, PKCS10CertificationRequest csr, JSSCertificateRequest request) throws CertificateException {
		// Any template type other than client certificate is logged and gets null back.
		if (template.getCertificateTemplateType() != CertificateTemplateType.CLIENT_CERTIFICATE) {
			jamfLog.error("unsupported certificate template " + template);
			return null;
		}

		X509Certificate result = null;

		try {

			result = (X509Certificate) scepClient.requestCertificate(csr);
			// Reached only when enrollment returned a certificate, so the audit entry is written
			// only for certificates that were received.
			certificateCreated(result, request);

		} catch (Exception e) {
			// Any failure, from enrollment or from writing the audit entry, is logged and ends
			// with a null result.
			jamfLog.error("", e);
		}

		return result;
	}

	public ScepClient getScepClient() {
		return scepClient;
	}

	/**
	 * The audit entry records the requestor, the current time, the certificate's subject name and
	 * the request origin.
	 */
	private void certificateCreated(X509Certificate certificate, JSSCertificateRequest request) {
		String who = request.getRequestor();
		long when = DateUtils.now();
		String what = "Certificate " + certificate.getSubjectX500Principal().getName() + " received from external CA";
		String where = request.getOrigin();
		new JSSAudit(who, when, what, where).create(null);
	}
}
