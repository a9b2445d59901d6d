package com.pelreren.jss.security.certificateauthority;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.SigningCertificateException;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.security.certificateauthority.templates.JAMFCertificateTemplate;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificateHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.exceptions.CertificateAlreadyExistsException;
import com.pelreren.jss.utils.exceptions.CertificateRemoveException;
import com.pelreren.jss.utils.exceptions.InvalidIssuerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class JAMFCertificateAuthority extends X509CertificateIssuer
{
	private static final Logger jamfLog = Logger.getLogger(JAMFCertificateAuthority.class);

	private static JAMFCertificateAuthority INSTANCE = null;

	private KeyPair caKeyPair;
	private X509Certificate caCertificate;
	private X500Name issuerName;

	private int keysize = 2048;


	private JAMFCertificateAuthority() throws CertificateAuthorityCreationException
	{
		CertificateAuthorityCreationException error = null;
		Connection c = null;
		try
		{
			/*
			 * Load the built-in authority from the database if it is present, or create it in memory and store it if not.
			 */
			c = DataSource.lockTable("certificate_authority_settings", DataSource.MySQLLockType.WRITE);
			// The table stays write-locked from the count through the insert, so two callers
			// cannot both see zero rows and each insert a separate authority.
			if (isRecordPresent(c))
			{
				loadFromDatabase(c);
			}
			else
			{
				initializeNewCertificateAuthority();
				// insertIntoDatabase logs its own failures and does not rethrow them, so this
				// constructor can succeed with an authority that exists only in memory. The next
				// start then finds no row and generates a new key pair.
				insertIntoDatabase(c);
			}

		}
		catch (Exception t)
		{
			error = new CertificateAuthorityCreationException(t);
		}
		finally
		{
			try
			{
				if (c != null)
				{
					DataSource.unlockTables(c);
				}
			}
			catch (SQLException e)
			{
				jamfLog.error("Unable to unlock certificate_autority_settings!", e);
			}
		}

		if (error != null)
		{
			throw error;
		}
	}

	/**
	 * The method is synchronized, so only one caller can build the authority at a time. INSTANCE
	 * stays null when the requirements are missing or construction throws, so the next call tries
	 * again.
	 */
	public static synchronized JAMFCertificateAuthority getInstance() throws CertificateAuthorityCreationException
	{
		if (INSTANCE == null)
		{
			// Reaching the constructor does not prove the authority can be built: a failing count
			// query makes isRecordPresent() report true, so the constructor still runs and any
			// load failure is thrown from there.
			if (isRecordPresent() || requirementsPresent())
			{
				// INSTANCE is assigned before the signing certificates are checked, so a failure
				// in that check never leaves the authority unset.
				INSTANCE = new JAMFCertificateAuthority();

				/*
				 * Make sure all the signing certificates are present. We should be able to generate ones if they
				 * don't exist at this point. Any failure here is only logged.
				 */
				try
				{
					verifySigningCertificate();
				}
				catch (Exception e)
				{
					jamfLog.error("Error verifying signing certificates", e);
				}
			}
			else
			{
				jamfLog.warn("The built-in certificate authority could not be built at this time. The JSS is missing required information to create it.");
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Returns null when the authority cannot be built or its creation fails; the failure is only
	 * logged.
	 */
	public static X509Certificate getInternalCaCert()
	{
		X509Certificate internalCaCert = null;
	  	try
		{
			JAMFCertificateAuthority internalCa = JAMFCertificateAuthority.getInstance();
			if (internalCa != null)
			{
				internalCaCert = internalCa.getCACertificate();
			}
		}
		catch (CertificateAuthorityCreationException e)
		{
			jamfLog.error("", e);
		}
		return internalCaCert;
	}

	public static PublicKey getInternalCAPublicKey()
	{
		X509Certificate x509 = getInternalCaCert();
		if (x509 != null)
		{
			return x509.getPublicKey();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Check that all of the information required to generate the CA is present before attempting to generate the CA.
	 *
	 * @return If all of the data is available. If it isn't it is logged as a warning.
	 */
	private static boolean requirementsPresent()
	{
		boolean worked = true;

		JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();

		if (ActivationCodeHelper.getActivationCode() == null
				|| StringUtils.isBlank(ActivationCodeHelper.getActivationCode().getInstitutionName()))
		{
			jamfLog.warn("Institution name is not populated");
			worked = false;
		}

		if (jssServerURLHelper.getJSSServerURL() == null
				|| StringUtils.isBlank(jssServerURLHelper.getJSSServerURL().getHttps()))
		{
			jamfLog.warn("JSS URL is not populated");
			worked = false;
		}

		return worked;
	}


	/**
	 * Returns whether a record of this certificate authority is present in the database.
	 *
	 * @param c
	 * 		the connection used for DB access
	 * @return whether there is a record in the database
	 * @throws SQLException
	 * 		if the count could not be read
	 * @throws CertificateAuthorityCreationException
	 * 		if more than one record is present
	 */
	private boolean isRecordPresent(Connection c) throws SQLException, CertificateAuthorityCreationException
	{
		boolean isRecordPresent = true;
		SQLException exception = null;
		int caCount = -1;

		/*
		 * Get the count of certificates.
		 */
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement("SELECT COUNT(*) FROM certificate_authority_settings");
			rs = ps.executeQuery();

			if (rs.next())
			{
				// Stays -1 when the query returns no row or throws. The check below treats -1 as
				// "present", and any SQL error is rethrown after the duplicate check.
				caCount = rs.getInt("COUNT(*)");
			}
		}
		catch (SQLException e)
		{
			exception = e;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs, false);
		}

		/*
		 * Determine if the record is present. If multiple records are present, log a serious error and
		 * throw an exception.
		 */
		if (caCount == 0)
		{
			isRecordPresent = false;
		}
		else if (caCount > 1)
		{
			// More than one row is fatal because loadFromDatabase reads only the first row, so the
			// choice of authority would be arbitrary.
			jamfLog.fatal("MULTIPLE CERTIFICATE AUTHORITIES DETECTED");
			throw new CertificateAuthorityCreationException();
		}

		/*
		 * Rethrow the exception if one was thrown while getting the count.
		 */
		if (exception != null)
		{
			throw exception;
		}

		return isRecordPresent;
	}


	private static boolean isRecordPresent() throws CertificateAuthorityCreationException
	{
		boolean isRecordPresent = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		SQLException exception = null;

		int caCount = -1;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM certificate_authority_settings");
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				caCount = rs.getInt("COUNT(*)");
			}
		}
		catch (SQLException e)
		{
			exception = e;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		if (caCount == 0)
		{
			isRecordPresent = false;
		}
		else if (caCount > 1)
		{
			jamfLog.fatal("MULTIPLE CERTIFICATE AUTHORITIES DETECTED");
			throw new CertificateAuthorityCreationException();
		}

		if (exception != null)
		{
			jamfLog.error("Unable to get count of certificate authorities", exception);
			// A failed count is treated as "present" so that a database error is never read as an
			// empty table; an empty-table answer could lead to a second authority being created.
			isRecordPresent = true;
		}

		return isRecordPresent;
	}

	/**
	 * Load the certificate authority from the database using the given connection.
	 */
	private void loadFromDatabase(Connection c) throws CertificateAuthorityCreationException, SQLException
	{
		jamfLog.debug("The CA is being loaded from the database");

		byte[] keystoreBlob = null;
		String keystorePassword;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(
					"SELECT keysize, keystore_blob, keystore_password_encrypted FROM certificate_authority_settings");
			rs = ps.executeQuery();
			if (rs.next())
			{
				keystoreBlob = rs.getBytes("keystore_blob");
				// Column values are read only while the cursor is on the row; keystorePassword is
				// assigned here, and on the else path the method throws, so it is always set
				// before the keystore is opened.
				keystorePassword = PasswordService.decrypt(rs.getString("keystore_password_encrypted"));
				keysize = rs.getInt("keysize");
			}
			else
			{
				/**
				 * The method was called on an empty table that that means we're in a very bad place.
				 */
				jamfLog.error("The method loadFromDatabase was called with no records in certificate_authority_settings");
				throw new CertificateAuthorityCreationException();
			}
		}
		catch (SQLException e) //redundant to declare this, but just listing the checked exception here mostly for clarity
		{
			throw e;
		}
		finally
		{
			// The trailing false is passed here and in the other calls that use the caller's
			// connection, presumably so the locked connection stays open until the constructor
			// unlocks the tables.
			DataSource.closeResultSet(ps, rs, false);
		}

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(keystoreBlob);
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(bais, keystorePassword.toCharArray());
			// The alias "JAMF" must match the alias that getKeyStoreBlob writes, or the
			// certificate and key lookups return null.
			X509Certificate rootCertificate = (X509Certificate) keystore.getCertificate("JAMF");
			Key privateKey = keystore.getKey("JAMF", keystorePassword.toCharArray());

			KeyPair kp = new KeyPair(rootCertificate.getPublicKey(), (PrivateKey) privateKey);

			this.caCertificate = rootCertificate;
			this.caKeyPair = kp;

			/*
			 * Make sure that the issuer name that we choose for the built-in certificate authority matches exactly
			 * with the issuer name of the CA certificate.
			 */
			this.issuerName = new X500Name(this.caCertificate.getIssuerX500Principal().getName());

		}
		catch (Exception e)
		{
			jamfLog.error("Error create internal certificate authority!", e);
			throw new CertificateAuthorityCreationException(e);
		}
	}

	/**
	 * Generates a certificate authority keypair and certificate.
	 */
	private void initializeNewCertificateAuthority() throws CertificateAuthorityCreationException
	{
		try
		{
			jamfLog.debug("A new CA is being created in memory");

			// getCommonNameString assumes an activation code exists. That is guaranteed only when
			// the requirementsPresent() check passed; on the path where a failed count is read as
			// "present", the activation code may be missing.
			this.issuerName = new X500Name(getCommonNameString());

			/*
			 * Generate a keypair for the certificate authority.
			 */
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA",
					SecurityUtils.getBouncyCastleProvider());

			// On this path keysize still holds its field default of 2048, because nothing has been
			// loaded from the database.
			keyPairGenerator.initialize(getKeySize());

			caKeyPair = keyPairGenerator.generateKeyPair();

			/*
			 * Generate the certificate for the certificate authority.
			 */
			this.caCertificate = createCertificate(caKeyPair.getPublic(), getIssuerName(),
					CertificateTemplateType.CA_CERTIFICATE.getTemplate());
		}
		catch (NoSuchAlgorithmException e)
		{
			jamfLog.error("Error initializing certificate authority");
			jamfLog.error("Exception", e);
			throw new CertificateAuthorityCreationException(e);
		}
		catch (CertificateException e)
		{
			jamfLog.error("Error initializing certificate authority");
			jamfLog.error("Exception", e);
			throw new CertificateAuthorityCreationException(e);
		}
	}

	/**
	 * Generate a random password to encrypt the keystore, add the certificate and key to the keystore, and then store
	 * everything in the database.
	 *
	 * @param c
	 * 		A connection with a lock on the certificate authority settings table
	 */
	private void insertIntoDatabase(Connection c) throws CertificateAuthorityCreationException
	{
		//Insert it into the database with encrypted values

		jamfLog.info("The CA is being saved to the database.");

		// A new random password is generated for every insert. Only its encrypted form is stored,
		// beside the keystore it protects.
		String keystorePassword = SecurityUtils.generateRandomString(128);

		String sqlCommand = "INSERT INTO certificate_authority_settings(subject_name, keysize, keystore_blob,  keystore_password_encrypted) VALUES(?, ?, ?, ?)";

		PreparedStatement ps = null;
		try
		{
			ps = c.prepareStatement(sqlCommand);
			ps.setString(1, getIssuerName().toString());
			ps.setInt(2, getKeySize());
			ps.setBytes(3, getKeyStoreBlob(keystorePassword));
			ps.setString(4, PasswordService.encrypt(keystorePassword));
			ps.execute();

		}
		catch (Exception e)
		{
			jamfLog.error("Error insert certificate authority into the database", e);
		}
		finally
		{
			DataSource.closeStatement(ps, false);
		}
	}


	/**
	 * Return a byte array representation of the keystore as a PKCS12
	 *
	 * @param keystorePassword
	 * 		The password used to populate the keystore and encrypt it upon serialization
	 * @return The byte array
	 */
	private byte[] getKeyStoreBlob(String keystorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// A load with null arguments creates an empty PKCS12 keystore, which is required before
		// any entry can be added.
		keystore.load(null, null);

		keystore.setKeyEntry("JAMF", getCAKeyPair().getPrivate(), keystorePassword.toCharArray(), new Certificate[]{getCACertificate()});
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		keystore.store(baos, keystorePassword.toCharArray());

		return baos.toByteArray();
	}

	@Override
	public SignatureAlgorithm getSignatureAlgorithm()
	{
		return SignatureAlgorithm.SHA256withRSA;
	}

	@Override
    public BigInteger generateSerialNumber(JAMFCertificateTemplate template)
    {

		BigInteger serialNumber = null;

		while (serialNumber == null)
		{
			// A 32-bit positive value is used. The issued-list column is written with longValue(),
			// which holds this range exactly, so the uniqueness lookup compares like with like.
			serialNumber = new BigInteger(32, SecurityUtils.getSecureRandom());

			/*
			 * Try but don't fail very hard if we can't get this done. If we can't ensure uniqueness log and move
			 * forward.
			 */
			try
			{
				// The loop repeats only when a collision is confirmed. If the lookup throws, the
				// random value is kept without a uniqueness check.
				if(doesSerialNumberExistInJamfIssuedList(serialNumber))
				{
					serialNumber = null;
				}
			}
			catch (Exception t)
			{
				jamfLog.error("Unable to verify the uniqueness of a certificate serial number", t);
			}
		}

		return serialNumber;
    }
	
	public boolean doesSerialNumberExistInJamfIssuedList(BigInteger serialNumber) throws SQLException
	{

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT serial_number FROM certificate_authority_issued WHERE serial_number = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			// longValue() keeps only the low 64 bits, so serials wider than 64 bits can collide
			// with each other in this lookup.
			ps.setLong(1, serialNumber.longValue());
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				return true;
			}
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return false;
	}

	@Override
	public X509Certificate getCACertificate()
	{
		return caCertificate;
	}

	@Override
	public KeyPair getCAKeyPair()
	{
		return caKeyPair;
	}

	@Override
	public X500Name getIssuerName()
	{
		return issuerName;
	}

	private String getCommonNameString()
	{
		//Use the X.500-safe form of the institution name
		String cleanSubject = ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName();
		// trim() removes a trailing space when the safe name is empty, which gives "CN=JSS
		// Built-in Certificate Authority".
		cleanSubject = "CN=" + (cleanSubject + " JSS Built-in Certificate Authority").trim();

		return cleanSubject;
	}

	private int getKeySize()
	{
		return keysize;
	}


    @Override
    public void certificateCreated(X509Certificate certificate)
    {
		addCertificateToJamfIssuedList(certificate);
    }


	/*
	 * Methods to manage the list of certificates isued by the JSS.
	 */	
	
	/*
	 * Add a certificate to the list of certificates in the jamf issued list.
	 */
	private void addCertificateToJamfIssuedList(X509Certificate certificate)
	{
		String SQL_STRING = "INSERT INTO certificate_authority_issued(serial_number, subject_name, is_revoked, issued_date_epoch, not_after_date_epoch) VALUES(?,?,?,?,?)";
		
		PreparedStatement ps = null;
		try{
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setLong(1, certificate.getSerialNumber().longValue());
			ps.setString(2, certificate.getSubjectX500Principal().getName());
			ps.setInt(3, 0);
			// The issue time is the insert time in epoch milliseconds, not the certificate's
			// notBefore date.
			ps.setLong(4, System.currentTimeMillis());
			ps.setLong(5, certificate.getNotAfter().getTime());

			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			jamfLog.error("Error adding certificate to list of issued", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	public void addJamfIssuedCertificateToJamfIssuedList(X509Certificate certificate)
	{
		try
		{
			// Certificates from another issuer, or whose serial is already listed, are rejected
			// with unchecked exceptions. Only SQL errors are caught and logged.
			if (this.isIssuer(certificate) == false)
			{
				throw new InvalidIssuerException(String.format("Certificate %s not issued by JSS",
						certificate.getSerialNumber()));
			}


			if (doesSerialNumberExistInJamfIssuedList(certificate.getSerialNumber()))
			{
				throw new CertificateAlreadyExistsException(String.format("Certificate %s already exists on JAMF issued list",
						certificate.getSerialNumber()));
			}

			addCertificateToJamfIssuedList(certificate);
		}
		catch (SQLException e)
		{
			jamfLog.error("Error adding certificate to list of issued", e);
		}
	}

	/*
	 * Remove a certificate from the list of certificates in the jamf issued list.
	 */
	public void removeCertificateFromJamfIssuedList(BigInteger serialNumber)
	{
		String SQL_STRING = "DELETE FROM certificate_authority_issued WHERE serial_number = ?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setLong(1, serialNumber.longValue());

			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			// Unlike the other write methods, a removal failure is rethrown rather than logged, so
			// callers can tell the row was not deleted.
			throw new CertificateRemoveException("Error removing certificate from list of issued", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}	
	
	public void revokeCertificate(BigInteger serialNumber)
	{
		String SQL_STRING = "UPDATE certificate_authority_issued SET is_revoked = ?, revoked_date_epoch = ? WHERE serial_number = ?";
		
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, 1);
			ps.setLong(2, System.currentTimeMillis());
			ps.setLong(3, serialNumber.longValue());

			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			jamfLog.error("Error revoking certificate", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		// The CRL is regenerated even when the update failed or matched no rows.
		CRLUtility.createNewCRL();
	}

	public void revokeCertificate(int certificateId)
	{
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "UPDATE certificate_authority_issued SET is_revoked=?, revoked_date_epoch=? WHERE certificate_id=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, 1);
			ps.setLong(2, DateUtils.now());
			ps.setInt(3, certificateId);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error revoking certificate: ", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		CRLUtility.createNewCRL();
	}
	
	public boolean isCertificateRevoked(X509Certificate certificate)
	{
		boolean isRevoked = false;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Matching is by subject name, not serial number, so any revoked certificate with the
			// same subject marks this one as revoked as well. Query errors return false.
			String SQL_STRING = "SELECT * FROM certificate_authority_issued WHERE is_revoked = ? AND subject_name = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);	
			ps.setInt(1, 1);
			ps.setString(2, certificate.getSubjectX500Principal().getName());

			rs = DataSource.executeQuery(ps);
			
			isRevoked = rs.next();
		}
		catch (Exception t)
		{
			jamfLog.error("Unable to determine if certificate is revoked", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
				
		return isRevoked;
	}

	/**
	 * Create the ASN.1 extensions for the JAMF Certificate Authority. In addition to the template's extensions,
	 * provide an extension for the CDP and the authority key identifier.
	 *
	 * @return The JAMFCertificateExtensions
	 */
	@Override
	public List<JAMFCertificateExtension> getCertificateExtensions(JAMFCertificateTemplate template)
	{
		// The template's own list is extended in place, so it must be a mutable list.
		List<JAMFCertificateExtension> extensions = template.getCertificateExtensions();

		/**
		 * Set the CRL Distribution Point
		 */
		JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();
		DistributionPointName fullDPName = new DistributionPointName(DistributionPointName.FULL_NAME, new GeneralName(GeneralName.uniformResourceIdentifier, jssServerURLHelper.getJSSServerURL().getHttps() + "/CA/JAMFCRLServlet"));

		// When an HTTP URL is configured it replaces the HTTPS one, so the distribution point
		// holds a single URL, never both.
		if (StringUtils.isNotBlank(jssServerURLHelper.getJSSServerURL().getHttp()))
		{
			fullDPName = new DistributionPointName(DistributionPointName.FULL_NAME, new GeneralName(GeneralName.uniformResourceIdentifier, jssServerURLHelper.getJSSServerURL().getHttp() + "/CA/JAMFCRLServlet"));
		}

		DistributionPoint fullDP = new DistributionPoint(fullDPName, null, null);

		JAMFCertificateExtension crl = new JAMFCertificateExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {fullDP}));
		extensions.add(crl);

		/**
		 * Set the Authority key identifier
		 * This is an extension to identify which key that was used to sign the certificate. Compared with the subject
		 * key identifier.
		 */
		try
		{
			// The identifier is derived from the authority's public key, so it matches the subject
			// key identifier of the authority certificate.
			JAMFCertificateExtension authority = new JAMFCertificateExtension(X509Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(getCAKeyPair().getPublic()));
			extensions.add(authority);
		}
		catch (NoSuchAlgorithmException e)
		{
			jamfLog.error("Unable to add Authority Key Identifier", e);
		}

		return extensions;
	}


	private static void verifySigningCertificate() throws CertificateAuthorityCreationException
	{
		/*
		 * Verify that all the signing certificates exist, and create them if they do not.
		 */
		for (PKIActionType type : PKIActionType.values())
		{
			boolean worked;
			try
			{
				// A lookup that throws is treated like a missing certificate, so a new one is
				// generated.
				worked = PublicKeyInfrastructureHelper.getSigningCertificateForType(type) != null;
			}
			catch (Exception e)
			{
				worked = false;
			}

			if (worked == false)
			{
				// Other checked failures are logged per type, so one failing type does not stop
				// the rest. Unchecked ones reach getInstance, which only logs them.
				try
				{
					SigningCertificateHelper.createSigningCertificateForType(type);
				}
				catch (SQLException e)
				{
					jamfLog.error("Unable to create signing certificate for type " + type, e);
				}
				catch (SigningCertificateException e)
				{
					jamfLog.error("Unable to create signing certificate for type " + type, e);
				}
				catch (KeystoreDecryptionException e)
				{
					jamfLog.error("Unable to create signing certificate for type " + type, e);
				}
				catch (KeyStoreException e)
				{
					jamfLog.error("Unable to create signing certificate for type " + type, e);
				}
			}
		}
	}


	public byte[] createBackup(String password) throws GeneralSecurityException, IOException
	{
			// The backup holds the root key and certificate under alias "JAMF", protected by the
			// caller's password.
			return keystoreToByteArray(KeyStore.getInstance("PKCS12"), new Certificate[]{ caCertificate }, caKeyPair.getPrivate(), password);
	}


    public byte[] generateNewSignedCertificate(String password, X500Name subjectName) throws GeneralSecurityException, IOException
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // This key size is fixed at 2048, independent of the authority's configured keysize.
        kpg.initialize(2048, SecurityUtils.getSecureRandom());
        KeyPair kp = kpg.generateKeyPair();

        JAMFCertificateTemplate template = CertificateTemplateType.SUPERVISION_IDENTITY_CERTIFICATE.getTemplate();

        X509Certificate cert = createCertificate(kp.getPublic(), subjectName, template);

        KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");



        // The chain is ordered leaf first, then the authority certificate, as PKCS12 key entries
        // require.
        return keystoreToByteArray(keyStore, new Certificate[]{ cert, getCACertificate() }, kp.getPrivate(), password);
    }

	private byte[] keystoreToByteArray(KeyStore keystore, Certificate[] certificateChain, PrivateKey pk, String password) throws GeneralSecurityException, IOException
	{
		// Load must run before setKeyEntry. A null stream creates an empty store, and the password
		// is not used in that case.
		keystore.load(null, password.toCharArray());

		keystore.setKeyEntry("JAMF", pk, password.toCharArray(), certificateChain);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		keystore.store(baos, password.toCharArray());

		return baos.toByteArray();
	}
}
