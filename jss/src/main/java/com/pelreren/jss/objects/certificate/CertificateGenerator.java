/*
 * Builds PKCS12 identity certificates signed by the certificate authority singleton. Start with
 * newCertificate for a blank record, or with modify to copy an existing record's names, id, type
 * and decrypted password. The with methods then override those settings. generate copies the
 * settings onto the record, replaces its data with a newly signed keystore, and parses expiration
 * and common name back out of it.
 */
package com.pelreren.jss.objects.certificate;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.utils.PasswordService;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;

public class CertificateGenerator
{
	private final JAMFCertificateAuthority jamfCertificateAuthority;
	private Certificate certificate = null;
	private Certificate.KeystoreType keystoreType = Certificate.KeystoreType.UNKNOWN;
	private String password = "";
	private String displayName = "";
	private String baseFileName = "";
	private int id = -1;

	private CertificateGenerator() throws CertificateAuthorityCreationException
	{
		// getInstance can throw, so creating any generator can fail before settings are applied.
		jamfCertificateAuthority = JAMFCertificateAuthority.getInstance();
	}

	public static CertificateGenerator newCertificate() throws CertificateAuthorityCreationException
	{
		CertificateGenerator generator = new CertificateGenerator();
		generator.certificate = new Certificate();
		return generator;
	}

	public static CertificateGenerator modify( Certificate certificate ) throws CertificateAuthorityCreationException
	{
		CertificateGenerator generator = new CertificateGenerator();
		generator.certificate = certificate;
		generator.baseFileName = certificate.getBaseFileName();
		generator.displayName = certificate.getDisplayName();
		// Decrypted so that generate can pass the plain password to the authority and re-encrypt
		// it through setPassword.
		generator.password = PasswordService.decrypt( certificate.getPasswordEncrypted() );
		generator.keystoreType = certificate.getKeystoreType();
		generator.id = certificate.getCertificateId();
		return generator;
	}

	public CertificateGenerator withKeystoreType( Certificate.KeystoreType keystoreType )
	{
		this.keystoreType = keystoreType;
		return this;
	}

	public CertificateGenerator withPassword( String unencryptedPassword )
	{
		this.password = unencryptedPassword;
		return this;
	}

	public CertificateGenerator withDisplayName( String displayName )
	{
		this.displayName = displayName;
		return this;
	}

	public CertificateGenerator withBaseFileName( String baseFileName )
	{
		this.baseFileName = baseFileName;
		return this;
	}

	public CertificateGenerator withID( int id )
	{
		this.id = id;
		return this;
	}

	/**
	 * Only PKCS12 is produced; any other type clears the held certificate and returns null.
	 */
	public Certificate generate() throws GeneralSecurityException, IOException, OperatorCreationException
	{
		switch ( keystoreType )
		{
			case PKCS12:
				certificate = generatePKCS12Certificate( certificate );
				break;
			default:
				certificate = null;
				break;
		}
		return certificate;
	}

	private Certificate generatePKCS12Certificate(
			Certificate certificate
	) throws GeneralSecurityException, IOException, OperatorCreationException
	{
		certificate = generateBaseCertificate( certificate );
		String cn = "Jamf Identity - " + displayName;
		// Caps the common name at 64 characters, the X.520 upper bound for CN. The fixed prefix
		// takes 16 characters, so at most 48 characters of the display name survive.
		cn = cn.substring( 0, Math.min( cn.length(), 64 ) );
		// Rdn.escapeValue escapes characters such as commas, so a display name cannot split into
		// extra name components.
		X500Name subjectName = new X500Name( "CN=" + Rdn.escapeValue( cn ) + ", OU=Jamf Identity" );
		certificate.setCertificateData(
				jamfCertificateAuthority.generateNewSignedCertificate(
						password,
						subjectName
				)
		);

		// Setting the extension also sets keystoreType to PKCS12, which the parser relies on.
		certificate.setExtension( Certificate.KeystoreType.PKCS12.getExtension() );

		CertificateParser parser = new CertificateParser();
		// Reads expiration and common name back from the new keystore, using the password just
		// stored.
		parser.parseCertificateData( certificate );

		return certificate;
	}

	private Certificate generateBaseCertificate(
			Certificate certificate
	)
	{
		certificate.setPassword( password );
		certificate.setDisplayName( displayName );
		// A blank base file name falls back to the display name.
		if( StringUtils.isBlank( baseFileName ) )
		{
			certificate.setBaseFileName( displayName );
		}
		else
		{
			certificate.setBaseFileName( baseFileName );
		}
		// Stays -1 for generators from newCertificate unless withID is used.
		certificate.setID( id );
		return certificate;
	}
}
