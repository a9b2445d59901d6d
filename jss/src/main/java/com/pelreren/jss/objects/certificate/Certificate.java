/*
 * Holds one identity certificate record: file name parts, display and common names, raw keystore
 * or PEM bytes, expiration in epoch milliseconds, and a password kept in both encrypted and plain
 * form. The extension decides the KeystoreType, and that type decides how the stored bytes are
 * opened. PKCS12 and JKS bytes load into a java.security.KeyStore with the decrypted password,
 * while PEM bytes are parsed by CertificateUtils. Persistence goes through CertificateHelper and
 * upload handling through CertificateFileManager, each created fresh per call. Use setExtension so
 * that extension and keystoreType stay in step.
 */
package com.pelreren.jss.objects.certificate;

import com.google.common.base.Optional;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagementframework.ConfiguratorEnrollment;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Represents a Jamf Identity Certificate object
 */
public class Certificate extends CRUDObject
{
	private static Logger jamfLog = Logger.getLogger( Certificate.class );
	private int certificateId;
	private String commonName;
	private String displayName;
	private String baseFileName;
	private String extension;
	private byte[] certificateData;
	/**
	 * Milliseconds since the epoch, taken from a certificate's notAfter date; a new instance
	 * starts at 0.
	 */
	private long certificateExpiration;
	/**
	 * Derived from extension, with no setter of its own; setExtension and the ResultSet
	 * constructor recompute it.
	 */
	private KeystoreType keystoreType;
	/**
	 * The encrypted form is what gets persisted; password holds the plain text, filled by
	 * decrypting on load or by setPassword.
	 */
	private String passwordEncrypted;
	private String password;

	/**
	 * Maps file extensions to keystore formats; the first extension listed for each constant is
	 * its canonical one.
	 */
	public enum KeystoreType
	{
		PKCS12("p12", "pfx"),
		JKS( "jks"),
		PEM("pem"),
		UNKNOWN("");

		private final String[] extensions;
		/**
		 * Enum static fields initialize after every constant is constructed, so values() is
		 * complete when this map is built.
		 */
		private static Map<String, KeystoreType> lookupMap = buildLookupMap();

		KeystoreType(String... extensions)
		{
			this.extensions = extensions;
		}

		/**
		 * Canonical extension: PKCS12 gives "p12", and UNKNOWN gives the empty string.
		 */
		public String getExtension() 
		{
			return extensions[0]; 
		}

		public String[] getExtensions()
		{
			// Returns a copy so callers cannot alter the constant's stored extensions.
			return Arrays.copyOf(extensions, extensions.length);
		}
		
		public KeyStore getKeyStore() throws KeyStoreException
		{
			// The constant name doubles as the KeyStore type string, such as "PKCS12". PEM and
			// UNKNOWN have no KeyStore form and yield null, which callers use to choose another
			// path.
			if(this == PKCS12 || this == JKS)
			{
				return KeyStore.getInstance( this.name() );
			}
			return null;
		}

		/**
		 * Exact, case-sensitive lookup: "pfx" gives PKCS12, "P12" or null gives UNKNOWN, and ""
		 * reaches UNKNOWN through its own entry.
		 */
		public static KeystoreType from(String extension) 
		{ 
			if( lookupMap.containsKey( extension ) )
				return lookupMap.get( extension ); 
			else
				return UNKNOWN;
		}

		private static Map<String, KeystoreType> buildLookupMap() 
		{
	        Map<String, KeystoreType> map = new HashMap<String, KeystoreType>();
	        for (KeystoreType kt : values())
	        {
	        	for( String extension : kt.getExtensions() )
	        	{
	        		// Extensions are distinct across constants, so no entry overwrites another.
	        		map.put(extension, kt);
	        	}
	        }
	        return map;
	    }
	}

	/**
	 * Defaults describe an unsaved record: id -1, and empty strings and data, so a new object's
	 * getters return no nulls.
	 */
	public Certificate()
	{
		init();
		certificateId = -1;
		commonName = "";
		displayName = "";
		baseFileName = "";
		extension = "";
		certificateData = new byte[0];
		certificateExpiration = 0;
		keystoreType = KeystoreType.UNKNOWN;
		passwordEncrypted = "";
		password = "";
	}

	/**
	 * Builds from the row the caller's cursor is on. The plain password is decrypted at once, and
	 * keystoreType is derived from the stored extension.
	 */
	protected Certificate( ResultSet rs ) throws SQLException
	{
		init();
		certificateId = rs.getInt( "certificate_id" );
		commonName = rs.getString( "common_name" );
		displayName = rs.getString( "display_name" );
		baseFileName = rs.getString( "file_name" );
		extension = rs.getString( "extension" );
		certificateData = rs.getBytes( "certificate_data" );
		certificateExpiration = rs.getLong( "certificate_expiration" );
		passwordEncrypted = rs.getString( "password_encrypted" );
		password = PasswordService.decrypt( passwordEncrypted );
		keystoreType = KeystoreType.from( extension );
	}

	public int getCertificateId()
	{
		return certificateId;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getBaseFileName()
	{
		return baseFileName;
	}

	public String getExtension()
	{
		return extension;
	}

	/**
	 * Joins base name and extension, then strips dots from both ends. For example, "id" and "p12"
	 * give "id.p12", while "id" with an empty extension gives "id" rather than "id.".
	 */
	public String getFullFileName()
	{
		return StringUtils.strip( baseFileName + "." + extension, "." );
	}

	public byte[] getCertificateData()
	{
		return certificateData;
	}

	public long getCertificateExpiration()
	{
		return certificateExpiration;
	}

	/**
	 * Renders the epoch-millisecond expiration through DateUtils; an unset 0 renders as the epoch
	 * itself.
	 */
	public String getExpirationDate()
	{
		Date d = new Date( certificateExpiration );
		return DateUtils.getDisplayDate( d, null );
	}

	public KeystoreType getKeystoreType()
	{
		return keystoreType;
	}

	public String getPasswordEncrypted()
	{
		return passwordEncrypted;
	}

	public void setCertificateId(int certificateId)
	{
		this.certificateId = certificateId;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setBaseFileName(String baseFileName)
	{
		this.baseFileName = baseFileName;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
		// Keeps keystoreType in step with the new extension.
		this.keystoreType = KeystoreType.from( extension );
	}

	public void setCertificateData( byte[] certificateData )
	{
		this.certificateData = certificateData;
	}

	public void setCertificateExpiration( long certificateExpiration )
	{
		this.certificateExpiration = certificateExpiration;
	}

	/**
	 * Stores both forms so the encrypted one can be persisted and the plain one read back without
	 * decrypting.
	 */
	public void setPassword( String passwordUnencrypted )
	{
		this.passwordEncrypted = PasswordService.encrypt( passwordUnencrypted );
		this.password = passwordUnencrypted;
	}

	public String getPassword()
	{
		return password;
	}

	@Override
	protected void init()
	{
		// Privileges for this type are inherited from a ConfiguratorEnrollment instance; the names
		// set the type's human-readable labels.
		setInheritPrivilegesFromObject( new ConfiguratorEnrollment() );
		humanReadableName = "Certificate";
		humanReadableNamePlural = "Certificates";
	}

	@Override
	public int getID()
	{
		return certificateId;
	}

	/**
	 * The generic name is the display name, not the common name or the file name.
	 */
	@Override
	public String getName()
	{
		return this.displayName;
	}

	@Override
	public void setID( int id )
	{
		certificateId = id;
	}

	@Override
	public void setName( String name )
	{
		this.displayName = name;
	}

	@Override
	public boolean create( Account user )
	{
		// Each CRUD call makes a new CertificateHelper and hands it this object and the acting
		// account.
		return new CertificateHelper().create( this, user );
	}

	@Override
	public CRUDObject read( Account user )
	{
		// Reads a separate object by this id through the helper instead of refreshing this one.
		return new CertificateHelper().read( getID(), user );
	}

	@Override
	public boolean update( Account user )
	{
		return new CertificateHelper().update( this, user );
	}

	@Override
	public boolean delete( Account user )
	{
		return new CertificateHelper().delete( this, user );
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_IDENTITY_CERTIFICATES;
	}

	@Override
	public String getObjectDescription( boolean html )
	{
		return "";
	}

	@Override
	public boolean isUploadAllowed()
	{
		return true;
	}

	@Override
	public boolean initFromFile( FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation )
	{
		// Fills this object from the uploaded file; the upload statistics are not used.
		return new CertificateFileManager().createFromFile( this, fileItem );
	}

	/**
	 * Loads the keystore with the decrypted password and returns the DER bytes of the certificate
	 * under the last alias enumerated. The result is absent for PEM and UNKNOWN, which have no
	 * KeyStore, and is an empty array when the keystore has no aliases.
	 */
	public Optional<byte[]> getDerFormattedCertificate() throws GeneralSecurityException, IOException
	{
		KeyStore keystore = keystoreType.getKeyStore();
		if( keystore == null )
		{
			return Optional.absent();
		}
		keystore.load( new ByteArrayInputStream( certificateData ), PasswordService.decrypt( passwordEncrypted ).toCharArray() );
		Enumeration<String> aliases = keystore.aliases();
		X509Certificate c = null;
		while( aliases.hasMoreElements() )
		{
			c = ( X509Certificate ) keystore.getCertificate( aliases.nextElement() );
		}
		if( c != null )
		{
			return Optional.of( c.getEncoded() );
		}
		return Optional.of( new byte[0] );
	}

	/**
	 * Collects the certificate of every alias. A load failure is logged and whatever was gathered
	 * so far is returned, possibly an empty list. It is only reached for PKCS12, so getKeyStore is
	 * non-null here.
	 */
	private List<X509Certificate> getX509CertificatesFromKeystore()
	{
		List<X509Certificate> result = new ArrayList<>();
		try
		{
			KeyStore keystore = keystoreType.getKeyStore();
			keystore.load( new ByteArrayInputStream( certificateData ), PasswordService.decrypt( passwordEncrypted ).toCharArray() );
			Enumeration<String> aliases = keystore.aliases();
			X509Certificate c = null;
			while( aliases.hasMoreElements() )
			{
				c = ( X509Certificate ) keystore.getCertificate( aliases.nextElement() );
				result.add( c );
			}
		}
		catch( IOException e )
		{
			jamfLog.error( "Error loading certificates from keystore", e );
		}
		catch( GeneralSecurityException e )
		{
			jamfLog.error( "Error loading certificates from keystore", e );
		}
		return result;
	}

	/**
	 * PKCS12 data is read through a KeyStore and PEM data through CertificateUtils; JKS and
	 * UNKNOWN give an empty list.
	 */
	public List<X509Certificate> getX509Certificates()
	{
		List<X509Certificate> result = new ArrayList<>();
		switch ( keystoreType )
		{
			case PKCS12:
				result = getX509CertificatesFromKeystore();
				break;
			case PEM:
				result = CertificateUtils.createCertificates( getCertificateData() );
				break;
			default:
				break;
		}
		return result;
	}
	
	/**
	 * Returns a KeyStore for any type. PKCS12 and JKS load the stored bytes, and if loading fails
	 * the error is logged but the unloaded instance is still returned. A null from getKeyStore
	 * leads to the in-memory branch below.
	 */
	public KeyStore getKeystore()
	{
		KeyStore keystore = null;
		try
		{
			keystore = keystoreType.getKeyStore();
		}
		catch( KeyStoreException e )
		{
			jamfLog.error( e, e );
			return null;
		}
		
		if( keystore != null )
		{
			try
			{
				keystore.load( new ByteArrayInputStream( certificateData ), PasswordService.decrypt( passwordEncrypted ).toCharArray() );
			}
			catch( GeneralSecurityException e )
			{
				jamfLog.error( e, e );
			}
			catch( IOException e )
			{
				jamfLog.error( e, e );
			}
		}
		else
		{
			try
			{
				// PEM and UNKNOWN data are wrapped in a new JKS; load(null, null) initializes the
				// empty store, which must happen before entries can be set.
				keystore = KeyStore.getInstance( "JKS" );
				keystore.load( null, null );
				for( X509Certificate cert : getX509Certificates() )
				{
					// Each certificate becomes a trusted entry aliased by its decimal serial
					// number, so certificates with equal serials replace one another. UNKNOWN adds
					// nothing and yields an empty keystore.
					keystore.setCertificateEntry( cert.getSerialNumber().toString(), cert);
				}
			}
			catch( Exception e )
			{
				jamfLog.error( e, e );
			}
		}
		return keystore;
	}
}
