package com.pelreren.jss.patch.security;

import com.google.common.collect.Lists;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class PatchSecurity {

	/**
	 * The comma is backslash-escaped because the comparison uses IETFUtils.valueToString, which
	 * escapes commas in attribute values.
	 */
	public static final String JAMF_RDN_O_VALUE = "Example Vendor\\, Inc.";
	public static final String JAMF_RDN_C_VALUE = "US";
	
	/**
	 * Revocation checking is on unless the PATCH_CERT_CRL_OVERRIDE knob says otherwise.
	 */
	public static final boolean CERT_REVOCATION = true;

	private static Logger jamfLog = Logger.getLogger(PatchSecurity.class);

	/**
	 * Loads the java cacerts keystore
	 *  
	 * @return
	 * @throws PatchSecurityException with the exception code UNKNOWN if there was an issue loading the java keystore
	 */
	private static KeyStore loadJavaKeystore() throws PatchSecurityException {
		KeyStore keyStore = SecurityUtils.loadJavaCacertsKeystore();
		
		if (keyStore == null) {
			jamfLog.error("There was a problem loading the java keystore...consult the logs above");
			throw new PatchSecurityException(PatchSecurityError.UNKNOWN);
		}
		return keyStore;
	}

	/**
	 * Checks to make sure that the signed message has a root CA existing in the java
	 * keystore and that the message has the appropriate encoded RDNs for an O and C and
	 * the values match the expected ones
	 * @param rawData
	 * 
	 * @return
	 * @throws PatchSecurityException
	 */
	public static boolean checkForTrustedCert(byte[] rawData) throws PatchSecurityException {	
		boolean isCertRevo = Knobs.getBooleanValue(SettingsKeys.PATCH_CERT_CRL_OVERRIDE, CERT_REVOCATION);

		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", SecurityUtils.getBouncyCastleProvider());
			InputStream is = new ByteArrayInputStream(rawData);
			
			CertPath certPath = certificateFactory.generateCertPath(is, "PKCS7");
			jamfLog.debug(certPath);
			
			// Throw PatchSecurityError.NOT_SIGNED if there are no certificates in the cert chain
			if (certPath.getCertificates().isEmpty()) {
				throw new PatchSecurityException(PatchSecurityError.NOT_SIGNED);
			}

			CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX", SecurityUtils.getBouncyCastleProvider());
			/*
			 * Scenario 1: CRLs were found, add a collection CertStore with the list of CRLs and enable revocation
			 * Scenario 2: no CRLs were found, set revocation to false and just use the CA certs
			 * 			   for cert path validation
			 */
			PKIXParameters parameters = new PKIXParameters(loadJavaKeystore());
			
			if (isCertRevo) {
				// Checks to see if any CRL's exist on any of the certificates in the chain
				List<X509CRLObject> crlsFromCertPath = getCRLSFromCertPath(certPath, certificateFactory);
				// Revocation is enabled only when at least one CRL was obtained. If every
				// distribution point is unreachable, the chain is still validated, just without
				// revocation.
				if (!crlsFromCertPath.isEmpty()) {
					parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlsFromCertPath)));
					parameters.setRevocationEnabled(true);
				} else {
					parameters.setRevocationEnabled(false);
				}
				
			} else {
				parameters.setRevocationEnabled(false);
			}
			// A failed validation throws CertPathValidatorException, which is mapped to
			// CHAIN_INVALID below.
			PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, parameters);
			jamfLog.debug("Certificate Path Validated Successfully. Root Cert is: " + validatorResult.getTrustAnchor().getTrustedCert().getSubjectX500Principal());

			/*
			 * Iterate through each certificate in the entire cert chain to see if any of the subjects match the expected
			 * O and C values.  If not, throw an exception.
			 */
			boolean verifiedRdn = false;
			// Only one certificate anywhere in the chain needs the expected O and C. The first
			// match ends the search.
			for (Certificate certificate : certPath.getCertificates()) {
				if (verifyRDNsOnCert(certificate)) {	
					verifiedRdn = true;
					break;
				}
			}
			
			if (verifiedRdn==false) {
				jamfLog.error("The certificate chain did not contain an instance of an O: of " + JAMF_RDN_O_VALUE + " and a C: of " + JAMF_RDN_C_VALUE);
				throw new PatchSecurityException(PatchSecurityError.ORGANIZATION_INVALID);
			}

			// Success always returns true; every failure is reported by exception, never by false.
			return true;
		} catch (NoSuchAlgorithmException|InvalidAlgorithmParameterException e) {
			jamfLog.error(e.getMessage(), e);
			throw new PatchSecurityException(PatchSecurityError.UNKNOWN);
		} catch (CertPathValidatorException e) {
			jamfLog.error("Validation failed on certificate number " + e.getIndex() + ", details: " + e.getMessage());
			throw new PatchSecurityException(PatchSecurityError.CHAIN_INVALID);
		} catch (KeyStoreException e) {
			jamfLog.error("The keystore could not be instantiated", e);
			throw new PatchSecurityException(PatchSecurityError.UNKNOWN);
		} catch (CertificateException e) {
			jamfLog.error(e.getMessage(), e);
			throw new PatchSecurityException(PatchSecurityError.CHAIN_ERROR);
		}


	}

	/**
	 * Collects the CRLs named in the CRL distribution points of each certificate
	 * in the path, using cached CRLs where they are still valid
	 * 
	 * @param certPath
	 * @param certificateFactory 
	 * @return
	 */
	static List<X509CRLObject> getCRLSFromCertPath(CertPath certPath, CertificateFactory certificateFactory) {
		List<X509CRLObject> x509CRLs = Lists.newArrayList();
		
		List<? extends Certificate> certificates = certPath.getCertificates();
	
		
		// A runtime error on one certificate drops that certificate's remaining URIs but not the
		// other certificates. The same URI on several certificates adds the same CRL more than
		// once.
		for (Certificate certificate : certificates) {
			try {
				List<URI> crluri = getCRLURI(certificate);
				for (URI uri : crluri) {
					
					// A still-valid cached CRL avoids a network download.
					X509CRLObject cacheCrl = CRLCache.getInstance().retrieveCachedCRL(uri.toString());
					if (cacheCrl != null) {
						x509CRLs.add(cacheCrl);
					} else {
						X509CRLObject crlFromURI = getCRLFromURI(uri, certificateFactory);
						// Failed downloads are not cached, so they are retried on the next call.
						if (crlFromURI!=null) {
							CRLCache.getInstance().addToCache(uri.toString(), crlFromURI);
							x509CRLs.add(crlFromURI);
						}
					}
				}
			} catch (RuntimeException e) {
				jamfLog.error("Error processing CRL data from certificate information", e);
			}
		}
		
		return x509CRLs;
	}

	/**
	 * Returns a list of CRL URI accessible from a specific certificate
	 * 
	 * @param certificate
	 * @return
	 */
	static List<URI> getCRLURI(Certificate certificate) {
		List<URI> uris = Lists.newArrayList();

		try {
			// getExtensionValue returns the DER OCTET STRING wrapper; fromExtensionValue unwraps
			// it before parsing.
			byte[] extensionValue = ((X509Certificate)certificate).getExtensionValue(X509Extension.cRLDistributionPoints.toString());
			if (extensionValue!=null) {
				DistributionPoint[] distros = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue)).getDistributionPoints();
				
				// Multiple possible CRL distributions on a single certificate
				for (DistributionPoint distributionPoint : distros) {
					// Only fullName distribution points are handled. Any other form fails this
					// cast, and the caller's RuntimeException handler skips the certificate.
					GeneralNames distroName = (GeneralNames) distributionPoint.getDistributionPoint().getName();
					
					// Add every name identified on the distribution point as a URI
					for (int i = 0; i < distroName.getNames().length; i++) {
						// Every general name is converted, not only URIs. A name that is not valid
						// URI syntax stops the loop, but URIs collected so far are still returned.
						URI uri = new URI(distroName.getNames()[i].getName().toString());
						if (uri!=null) {
							uris.add(uri);
						}
					}
				}
			} 
		} catch (IOException|URISyntaxException e) {
			jamfLog.debug("CRL URL Error occurred: ", e);
		}
		
		return uris;
	}

	/**
	 * Attempts to access a CRL data at Uri location, returns null and logs
	 * at debug if the CRL cannot be loaded and/or parsed
	 * 
	 * @param uri
	 * @param certificateFactory
	 * @return
	 */
	static X509CRLObject getCRLFromURI(URI uri, CertificateFactory certificateFactory) {
		
		ByteArrayInputStream inputStream = null;
		try {
			
			// The flag marks the string as already escaped, so it is not escaped again.
			org.apache.commons.httpclient.URI apacheUri = new org.apache.commons.httpclient.URI(uri.toString(), true);
			byte[] data = PatchSecurityDownload.uriDownloadThroughProxy(apacheUri);

			if (data==null) {
				return null;
			}
			
			inputStream = new ByteArrayInputStream(data);
			// The cast relies on the factory coming from the Bouncy Castle provider, as created in
			// checkForTrustedCert.
			X509CRLObject crl = (X509CRLObject) certificateFactory.generateCRL(inputStream);
			
			return crl;
			
		} catch (IOException| CRLException e) {
			jamfLog.debug("A CRL could not be downloaded ", e);
			return null;
		} finally {
			// closeQuietly accepts the null left when the download fails.
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Verify that the subject of the certificate passed in has the expected O and C values
	 * 
	 * @param certificate
	 * @return
	 * @throws PatchSecurityException
	 */
	static boolean verifyRDNsOnCert(Certificate certificate) throws PatchSecurityException {

		// The knobs are read on every call, so an override must use the escaped form that
		// valueToString produces.
		String organizationValue = Knobs.getValue(SettingsKeys.PATCH_CERT_O_OVERRIDE, JAMF_RDN_O_VALUE);
		String countryValue = Knobs.getValue(SettingsKeys.PATCH_CERT_C_OVERRIDE, JAMF_RDN_C_VALUE);
		
		boolean isOrgVerified = false;	

		// The RFC 1779 string is re-parsed so Bouncy Castle can look up RDNs by attribute type.
		X500Name x500name = new X500Name(((X509Certificate)certificate).getSubjectX500Principal().getName(X500Principal.RFC1779));

		RDN[] organizations = x500name.getRDNs(BCStyle.O);
		RDN[] countries = x500name.getRDNs(BCStyle.C);
		// Only the first O and the first C RDN are compared; any later ones are ignored.
		RDN organization = organizations.length > 0 ? organizations[0] : null;
		RDN country = countries.length > 0 ? countries[0] : null;

		if (organization != null && country != null)
		{
			// The comparison is exact and case-sensitive.
			if(IETFUtils.valueToString(organization.getFirst().getValue()).equals(organizationValue) && IETFUtils.valueToString(country.getFirst().getValue()).equals(countryValue))	// if we have a proper O, and C, we are good.
			{
				isOrgVerified = true;
				jamfLog.debug("Organization has been verified to " + organizationValue + " and Country to " + countryValue);
			}
		}
		
		return isOrgVerified;
	}
}
