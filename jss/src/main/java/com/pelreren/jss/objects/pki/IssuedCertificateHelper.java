/*
 * Reads issued certificates from the certificate_authority_issued table and turns an update of a
 * revoked certificate into a revocation call on the certificate authority. Create and delete
 * refuse with false, and no frequency metric is provided. Query failures are logged and yield
 * null, an empty list or a partial list instead of an exception.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IssuedCertificateHelper extends CRUDHelper<IssuedCertificate> {
	
	private static Logger jamfLog = Logger.getLogger(IssuedCertificateHelper.class);

	public IssuedCertificateHelper() {
		super(new IssuedCertificate());
	}
	
	@Override
	protected boolean create(IssuedCertificate object) {
		return false;
	}

	/**
	 * Returns null when no row matches the id or the query fails; the statement and result set are
	 * closed in finally on every path.
	 */
	@Override
	protected IssuedCertificate read(int id) {
		IssuedCertificate cert = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * FROM certificate_authority_issued WHERE certificate_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);

			rs = DataSource.executeQuery(ps);

			if (rs.next())
				cert = new IssuedCertificate(rs);
			
		} catch (Exception t) {
			jamfLog.error("Error selecting certificate: ", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return cert;
	}

	@Override
	protected boolean update(IssuedCertificate cert) {
		// Revocation goes through the certificate authority, not SQL; the call returns false when
		// it fails, and the error is logged.
		if (cert.isRevoked()) {
			try {
				JAMFCertificateAuthority.getInstance().revokeCertificate(cert.getID());
			} catch (CertificateAuthorityCreationException e) {
				jamfLog.error("Error revoking certificate", e);
				return false;
			}
		}
		// A certificate without the revoked flag reaches here unchanged, as does a revocation that
		// did not throw; both report success.
		return true;
	}

	@Override
	protected boolean delete(IssuedCertificate object) {
		return false;
	}
	
	/**
	 * If reading fails partway, the certificates built before the failure are still returned.
	 */
	public static List<IssuedCertificate> getIssuedCertificates() {
		List<IssuedCertificate> certs = new ArrayList<IssuedCertificate>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * FROM certificate_authority_issued ORDER BY issued_date_epoch DESC";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

			rs = DataSource.executeQuery(ps);

			while (rs.next())
				certs.add(new IssuedCertificate(rs));
			
		} catch (Exception t) {
			jamfLog.error("Error selecting certificate: ", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return certs;
	}

	/**
	 * Returns null rather than an empty list.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}

}
