/*
 * Encrypts and decrypts data as CMS enveloped data through Bouncy Castle streaming classes, keyed
 * to one recipient certificate. Setting a certificate builds a generator with a key-transport
 * recipient for it, which encrypt then opens over the caller's output stream with the chosen
 * content algorithm. Setting an input stream parses the enveloped header and keeps an iterator
 * over its recipients. Decrypt walks that iterator with the private key until one recipient yields
 * the content stream.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.exceptions.security.CryptographicException;
import com.pelreren.jss.exceptions.security.IllegalCipherOperation;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;

public class CMSCipher extends JAMFCipher {
	private static final Logger jamfLog = Logger.getLogger(CMSCipher.class);

	/**
	 * Built only by setCertificate, so only an instance given a certificate can encrypt.
	 */
	private CMSEnvelopedDataStreamGenerator generator;
	private ASN1ObjectIdentifier cmsAlgorithm;
	/**
	 * Shared across decrypt calls, so recipients consumed by one call are not tried again by a
	 * later one.
	 */
	private Iterator<RecipientInformation> iterator;

	/**
	 * Sets the content algorithm the one-argument encrypt uses unless setCmsAlgorithm changes it.
	 */
	private void init() {
		cmsAlgorithm = CMSAlgorithm.AES256_CBC;
	}

	public CMSCipher(X509Certificate deviceCert) throws CryptographicException {
		super();
		init();
		setCertificate(deviceCert);
	}

	public CMSCipher(InputStream inputStream) throws CryptographicException, IOException {
		super();
		init();
		setInputStream(inputStream);
	}

	/**
	 * Skips init, so cmsAlgorithm stays null; subclasses that only decrypt, such as SMIMECipher,
	 * supply the stream themselves through setInputStream.
	 */
	protected CMSCipher() throws CryptographicException, IOException {
		super();
	}

	@Override
	protected void setInputStream(InputStream inputStream) throws CryptographicException {
		try {
			super.setInputStream(inputStream);
			// The parser reads from the stored stream, so super.setInputStream must run first.
			// Only the header and recipient list are parsed here; the encrypted content is left
			// for decrypt to read.
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(getInputStream());
			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection<RecipientInformation> c = recipients.getRecipients();
			iterator = c.iterator();
		} catch (IOException e) {
			jamfLog.error("Unable to create CMS Cipher", e);
			throw new CryptographicException(e);
		} catch (CMSException e) {
			jamfLog.error("Unable to create CMS Cipher", e);
			throw new CryptographicException(e);
		}
	}

	@Override
	protected void setCertificate(X509Certificate certificate) throws CryptographicException {
		try {
			super.setCertificate(certificate);
			generator = new CMSEnvelopedDataStreamGenerator();
			// The recipient info is built from the certificate's encoded form, hence the
			// CertificateEncodingException.
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(SecurityUtils.getBouncyCastleProvider()));
		} catch (CertificateEncodingException e) {
			jamfLog.error("Unable to create CMS Cipher", e);
			throw new CryptographicException(e);
		}
	}

	@Override
	public OutputStream encrypt(OutputStream bytes) throws CryptographicException {
		return encrypt(bytes, getCmsAlgorithm());
	}

	/**
	 * Returns a stream into which the caller writes plaintext; closing it lets the generator
	 * finish the enveloped structure on the underlying stream.
	 */
	public OutputStream encrypt(OutputStream bytes, ASN1ObjectIdentifier cmsAlgorithm) throws CryptographicException {
		if (getCertificate() == null) {
			throw new IllegalCipherOperation("Unable to encrypt data without a public key (certificate)");
		}

		try {
			OutputEncryptor oe = new JceCMSContentEncryptorBuilder(cmsAlgorithm).setProvider(SecurityUtils.getBouncyCastleProvider()).build();
			OutputStream os = generator.open(bytes, oe);
			return os;
		} catch (CMSException e) {
			jamfLog.error("Unable to encrypt data", e);
			throw new CryptographicException(e);
		} catch (IOException e) {
			jamfLog.error("Unable to encrypt data", e);
			throw new CryptographicException(e);
		}
	}

	@Override
	public InputStream decrypt(PrivateKey pk) throws CryptographicException {
		if (getInputStream() == null) {
			throw new IllegalCipherOperation("Unable to decrypt data without an input stream");
		}

		InputStream contentStream = null;
		RecipientInformation recipient = null;
		// Tries each remaining recipient with the same key, and a recipient that cannot be opened
		// is only logged at debug before the loop moves on. For example, with three recipients
		// where only the second matches the key, the first fails, the second returns content, and
		// the third is never read.
		while (iterator.hasNext() && contentStream == null) {
			try {
				recipient = iterator.next();
				CMSTypedStream recData = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(pk).setProvider(SecurityUtils.getBouncyCastleProvider()));
				contentStream = recData.getContentStream();
			} catch (CMSException e) {
				jamfLog.debug("Unable to get content stream from CMS data with recipient " + recipient, e);
			} catch (IOException e) {
				jamfLog.debug("Unable to get content stream from CMS data with recipient " + recipient, e);
			}
		}
		// Reached when no recipient could be opened, including when an earlier call already
		// exhausted the iterator.
		if (contentStream == null) {
			jamfLog.error("Unable to decrypt data");
			throw new CryptographicException("Unable to decrypt CMS data");
		}
		return contentStream;
	}

	public ASN1ObjectIdentifier getCmsAlgorithm() {
		return cmsAlgorithm;
	}

	/**
	 * Affects only later calls to the one-argument encrypt.
	 */
	public void setCmsAlgorithm(ASN1ObjectIdentifier cmsAlgorithm) {
		this.cmsAlgorithm = cmsAlgorithm;
	}
}
