/*
 * Reads expiration and common name out of a Certificate's stored PKCS12 data, writes them back
 * onto that Certificate, and reports success as a boolean.
 */
package com.pelreren.jss.objects.certificate;

import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CertificateParser
{
	private final Logger jamfLog = Logger.getLogger( CertificateParser.class );

	/**
	 * @return true if success, false if failure. If no parsing need to occur, returns true
	 */
	public boolean parseCertificateData( Certificate certificate )
	{
		// UNKNOWN counts as nothing to parse and succeeds; JKS and PEM fall to the default case
		// and report false.
		switch ( certificate.getKeystoreType() )
		{
			case PKCS12:
				return parsePKCS12Certificate( certificate );
			case UNKNOWN:
				return true;
			default:
				return false;
		}
	}

	private boolean parsePKCS12Certificate( Certificate certificate )
	{
		boolean success = false;
		// A blank encrypted password or empty data fails without any attempt to open the keystore.
		if( StringUtils.isNotBlank( certificate.getPasswordEncrypted() ) &&
				certificate.getCertificateData().length > 0 )
		{
			char[] password = PasswordService.decrypt( certificate.getPasswordEncrypted() ).toCharArray();
			try
			{
				// Requests the Bouncy Castle provider by name; if it is not registered,
				// getInstance throws NoSuchProviderException, which the GeneralSecurityException
				// handler logs.
				KeyStore ks = KeyStore.getInstance( "PKCS12", "BC" );
				ks.load( new ByteArrayInputStream( certificate.getCertificateData() ), password );
				Enumeration<String> aliases = ks.aliases();
				// Only the first alias is used; with no aliases nothing changes, yet success is
				// still true.
				if( aliases.hasMoreElements() )
				{
					String alias = aliases.nextElement();
					X509Certificate cert = ( X509Certificate ) ks.getCertificate( alias );
					certificate.setCertificateExpiration( cert.getNotAfter().getTime() );
					String cn = CertificateUtils.getCertificateSubject( cert );
					// The subject value goes through Rdn.unescapeValue, undoing RDN escapes such
					// as those the generator adds.
					certificate.setCommonName( ( String ) Rdn.unescapeValue( cn ) );
				}
				success = true;
			}
			catch( GeneralSecurityException e )
			{
				jamfLog.error( "Error parsing certificate.", e );
			}
			catch( IOException e )
			{
				jamfLog.error( "Error parsing certificate.", e );
			}
		}
		return success;
	}
}
