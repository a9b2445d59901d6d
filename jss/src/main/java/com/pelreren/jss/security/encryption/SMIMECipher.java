/*
 * Decrypts CMS enveloped data that arrives inside a MIME message.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.exceptions.security.CryptographicException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Encryption Cipher for decrypting S/MIME messages (ie, messages with email-style transport headers)
 */
public class SMIMECipher extends CMSCipher {
	/**
	 * Parses the message headers with the shared default mail session, then hands the decoded
	 * message body to CMSCipher, which reads the enveloped header. The no-argument constructor is
	 * used because the raw stream is not itself CMS data.
	 */
	public SMIMECipher(InputStream is) throws CryptographicException, IOException {
		super();
		try {
			Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
			MimeMessage msg = new MimeMessage(session, is);
			this.setInputStream(msg.getInputStream());
		} catch (MessagingException e) {
			throw new CryptographicException(e);
		}
	}

	@Override
	public OutputStream encrypt(OutputStream os) throws CryptographicException {
		throw new UnsupportedOperationException("SMIME Cipher only supports decryption at this point");
	}

	@Override
	public InputStream decrypt(PrivateKey pk) throws CryptographicException {
		// The decrypted content is itself a MIME body part with its own headers. Parsing it and
		// returning its input stream strips those headers and undoes its transfer encoding.
		try {
			InputStream decryptedStream = super.decrypt(pk);
			MimeBodyPart part = new MimeBodyPart(decryptedStream);
			return part.getInputStream();
		} catch (MessagingException e) {
			throw new CryptographicException(e);
		} catch (IOException e) {
			throw new CryptographicException(e);
		}
	}
}
