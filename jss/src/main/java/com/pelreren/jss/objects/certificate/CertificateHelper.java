/*
 * Stores certificates in the identity_certificates table through DataSource. Deletion is soft:
 * rows get deleted = 1, and every query here filters on deleted = 0, so removed certificates
 * vanish from reads but stay in the table. Queries build Certificate objects from result rows. The
 * CRUD overrides wrap the SQL methods, logging any SQLException and turning it into a false or
 * null result. Statements and result sets are closed in finally blocks.
 */
package com.pelreren.jss.objects.certificate;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public final class CertificateHelper extends CRUDHelper<Certificate>
{
	private final Logger jamfLog = Logger.getLogger( CertificateHelper.class );

	public CertificateHelper()
	{
		// The base class receives a blank Certificate instance.
		super( new Certificate() );
	}

	/**
	 * Returns null when no row with this id is marked as not deleted.
	 */
	public Certificate getCertificate( int id ) throws SQLException
	{
		Certificate certificate = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM identity_certificates WHERE certificate_id = ? and deleted = 0";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			ps.setInt( 1, id );
			rs = DataSource.executeQuery( ps );
			// Only the first matching row is read.
			if( rs.next() )
			{
				certificate = new Certificate( rs );
			}
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return certificate;
	}

	public List<Certificate> getCertificates() throws SQLException
	{
		List<Certificate> certificates = Lists.newArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM identity_certificates WHERE deleted = 0";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				certificates.add( new Certificate( rs ) );
			}
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return certificates;
	}

	/**
	 * The IN clause is built from all extensions of the type, so PKCS12 matches rows stored with
	 * "p12" or "pfx".
	 */
	public List<Certificate> getCertificates( Certificate.KeystoreType keystoreType ) throws SQLException
	{
		List<Certificate> certificates = Lists.newArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM identity_certificates WHERE extension IN "
				+ SQLUtils.generateInClause( Arrays.asList( keystoreType.getExtensions() ) ) + " and deleted = 0";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				certificates.add( new Certificate( rs ) );
			}
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return certificates;
	}

	/**
	 * Inserts a new row and writes the generated key back into the certificate's id, so the same
	 * object then refers to the stored row.
	 */
	private Certificate saveNewCertificate( Certificate certificate ) throws SQLException
	{
		int id;

		PreparedStatement ps = null;
		String sql =
				"INSERT INTO identity_certificates (file_name, display_name, certificate_data, "
						+ "certificate_expiration, common_name, extension, password_encrypted)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)";
		try
		{
			ps = DataSource.prepareStatementForAutoID( sql );
			ps.setString( 1, certificate.getBaseFileName() );
			ps.setString( 2, certificate.getDisplayName() );
			ps.setBytes( 3, certificate.getCertificateData() );
			ps.setLong( 4, certificate.getCertificateExpiration() );
			ps.setString( 5, certificate.getCommonName() );
			ps.setString( 6, certificate.getExtension() );
			// Only the encrypted password is persisted.
			ps.setString( 7, certificate.getPasswordEncrypted() );

			id = DataSource.executeInsertAndReturnAutoID( ps );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
		certificate.setID( id );
		return certificate;
	}

	/**
	 * Overwrites every stored column of the row matching the certificate's id; the deleted flag is
	 * left as it is.
	 */
	private Certificate saveExistingCertificate( Certificate certificate ) throws SQLException
	{
		PreparedStatement ps = null;
		String sql =
				"UPDATE identity_certificates "
						+ "SET file_name = ?, display_name = ?, certificate_data = ?, certificate_expiration = ?, "
						+ "common_name = ?, extension = ?, password_encrypted = ?"
						+ " WHERE certificate_id = ?";
		try
		{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setString( 1, certificate.getBaseFileName() );
			ps.setString( 2, certificate.getDisplayName() );
			ps.setBytes( 3, certificate.getCertificateData() );
			ps.setLong( 4, certificate.getCertificateExpiration() );
			ps.setString( 5, certificate.getCommonName() );
			ps.setString( 6, certificate.getExtension() );
			ps.setString( 7, certificate.getPasswordEncrypted() );
			ps.setInt( 8, certificate.getCertificateId() );

			DataSource.execute( ps );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
		return certificate;
	}

	@Override
	protected boolean create( Certificate object )
	{
		Certificate cert = null;
		try
		{
			cert = saveNewCertificate( object );
		}
		catch( SQLException e )
		{
			jamfLog.error( "Error saving new certificate: " + object, e );
		}
		// True exactly when the insert threw no SQLException.
		return cert != null;
	}

	@Override
	protected Certificate read( int id )
	{
		Certificate cert = null;
		try
		{
			cert = getCertificate( id );
		}
		catch( SQLException e )
		{
			jamfLog.error( "Error getting certificate with id " + id, e );
		}
		// Null both when the row is missing and when the query failed.
		return cert;
	}

	@Override
	protected boolean update( Certificate object )
	{
		try
		{
			saveExistingCertificate( object );
		}
		catch( SQLException e )
		{
			jamfLog.error( "Error saving existing: " + object, e );
			return false;
		}
		return true;
	}

	@Override
	protected boolean delete( Certificate object )
	{
		PreparedStatement ps = null;
		// The soft delete keeps the row and all its data.
		String sql = "UPDATE identity_certificates SET deleted = 1 WHERE certificate_id = ?";
		try
		{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setInt( 1, object.getID() );
			DataSource.execute( ps );
		}
		catch( SQLException e )
		{
			jamfLog.debug( "Error deleting certificate with id " + object.getID(), e );
			return false;
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
		return true;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		// No frequency metric is kept for certificates.
		return null;
	}
}
