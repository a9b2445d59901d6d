/*
 * Moves certificate bytes between HTTP and Certificate objects. One method streams the stored data
 * as a file download; the other fills a Certificate from an uploaded file and reports whether its
 * extension is a known keystore type.
 */
package com.pelreren.jss.objects.certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

public class CertificateFileManager
{
	public void downloadCertificate( Certificate certificate, HttpServletResponse response
	) throws IOException
	{
		String fileName = certificate.getFullFileName();
		byte[] certData = certificate.getCertificateData();
		// reset clears any buffered content and headers, so only the certificate bytes are sent.
		response.reset();
		response.setContentType( "application/octet-stream" );
		response.setHeader( "Content-Disposition", "attachment;filename=\"" + fileName + "\"" );
		response.setContentLength( certData.length );
		OutputStream os = response.getOutputStream();
		os.write( certData );
		os.close();
	}

	public boolean createFromFile( Certificate certificate, FileItem fileItem )
	{
		String fileName = fileItem.getName();
		// For "id.pem" the base name is "id" and the extension "pem"; the base name also becomes
		// the display name, and setExtension sets the keystore type.
		String baseFileName = FilenameUtils.getBaseName( fileName );
		String extension = FilenameUtils.getExtension( fileName );
		certificate.setBaseFileName( baseFileName );
		certificate.setDisplayName( baseFileName );
		certificate.setExtension( extension );
		certificate.setCertificateData( fileItem.get() );
		
		// Only PEM files are read here, taking expiration and subject DN from the first
		// certificate; PKCS12 details are not filled in by this method.
		if( Certificate.KeystoreType.PEM.getExtension().equals( extension ) )
		{
			List<X509Certificate> certs = certificate.getX509Certificates();
			if( certs == null || certs.isEmpty() )
			{
				return false;
			}
			X509Certificate cert = certs.get( 0 );
			certificate.setCertificateExpiration( cert.getNotAfter().getTime() );
			certificate.setCommonName( cert.getSubjectX500Principal().getName() );
		}

		// Fields set above stay on the object even when false is returned, as with "id.cer", which
		// maps to UNKNOWN.
		if( Certificate.KeystoreType.from( extension ) == Certificate.KeystoreType.UNKNOWN )
		{
			return false;
		}
		return true;
	}
}
