/*
 * Base class for certificate templates. Subclasses supply the validity window, the extensions and
 * the type, and this class checks a request's subject and key against the validators for that
 * type. It also holds one shared instance of each concrete template, and the
 * CertificateTemplateType constants point to these instances. validate gathers its validators
 * through getCertificateValidators, which adds the common-name validators filtered by type and
 * then the ones returned by the getSpecificCertificateValidators hook.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import com.pelreren.jss.security.certificateauthority.JAMFCertificateExtension;
import com.pelreren.jss.utils.CertificateTemplateUtils;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

public abstract class JAMFCertificateTemplate {
		
	private static final Logger jamfLog = Logger.getLogger(JAMFCertificateTemplate.class);
	protected static final JAMFCACertificate CA_CERTIFICATE = new JAMFCACertificate();
	protected static final JAMFClientCertificate CLIENT_CERTIFICATE = new JAMFClientCertificate();
	protected static final JAMFSigningCertificate SIGNING_CERTIFICATE = new JAMFSigningCertificate();
	protected static final JAMFWebServerCertificate WEB_SERVER_CERTIFICATE = new JAMFWebServerCertificate();
	protected static final JAMFSupervisionIdentityCertificate SUPERVISION_IDENTITY_CERTIFICATE = new JAMFSupervisionIdentityCertificate();
	protected static final AppleEducationIdentityCertificate EDUCATION_IDENTITY_CERTIFICATE = new AppleEducationIdentityCertificate();
	protected static final JAMFSSOIdentityCertificate SSO_CERTIFICATE = new JAMFSSOIdentityCertificate();

	public abstract Date getNotBefore();
	public abstract Date getNotAfter();
	public abstract List<JAMFCertificateExtension> getCertificateExtensions();
	public abstract CertificateTemplateType getCertificateTemplateType();
	
	/** 
	 * Validate the certificate request against the template.
	 * @param publicKey {@link PublicKey}.
	 * @param subjectName {@link X500Name}.
	 * @throws @link {@link CertificateException} if the reuqest is invalid. 
	 */
	public void validate(PublicKey publicKey, X500Name subjectName) throws CertificateException {
		// A request passes if any single validator accepts it; when there are no validators, every
		// request is accepted.
		List<CertificateValidator> validators = getCertificateValidators();
		if(validators == null || validators.isEmpty()) {
			return ;
		}
		boolean isValid = false;
		for(CertificateValidator validator: validators) {
			if(validator.isValid(subjectName, publicKey)) {
				isValid = true;
				break;
			}
		}
		// Every validator is logged before the exception is thrown, so the log shows each rule the
		// subject failed.
		if(!isValid) {
			jamfLog.warn("Unable to validate certificate request (" + subjectName + ") with the following validators:" );
			for(CertificateValidator validator: validators) {
				jamfLog.warn("\t" + validator);
			}
			throw new CertificateException("Invalid common name (" + subjectName + ") for certificate type: " + getCertificateTemplateType());
		}
	}
	
	/**
	 * Retrieve the list of {@link CertificateValidator}(s) for this template.
	 * @return
	 */
	private List<CertificateValidator> getCertificateValidators() {
		// Common-name validators come first and template-specific ones after. Because the loop in
		// validate stops at the first match, this order decides which validators actually run.
		LinkedList<CertificateValidator> validators = new LinkedList<CertificateValidator>();
		
		//Generic common name validators.
		for(CertificateValidator validator: CertificateTemplateUtils.getAllCommonNameValidators()) {
			// The == comparison is sound because enum constants are singletons; only validators
			// for this template's type are kept.
			if(validator.getType() == getCertificateTemplateType()){
				validators.add(validator);
			}
		}
		
		//Specific Certificate Validators.
		validators.addAll(getSpecificCertificateValidators());
		return validators;
	}

	/**
	 * Retrieve specific certificate validators for this template.
	 * @return
	 */
	protected List<CertificateValidator> getSpecificCertificateValidators() {
		// Default of no extra validators; subclasses override this to add checks beyond the common
		// name.
		return new LinkedList<CertificateValidator>();
	}
	
	
}
