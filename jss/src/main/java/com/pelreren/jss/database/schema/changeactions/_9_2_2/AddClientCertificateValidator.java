/*
 * Adds one common name restriction for the client certificate template type, stored as a regular
 * expression. process returns true once the INSERT runs, and returns false after logging the SQL
 * text on any Throwable.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.22")
public class AddClientCertificateValidator extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger(AddClientCertificateValidator.class);

	@Override
	public boolean process()
	{
		boolean output = false;

		String SQL_STRING = "INSERT INTO certificate_template_common_name_restrictions(certificate_template_type, restriction) VALUES(?,?);";
		PreparedStatement ps = null;

		try {
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, CertificateTemplateType.CLIENT_CERTIFICATE.getValue());
			// The pattern accepts only names made of one or more hex digits or hyphens, for
			// example 3F2A-9C.
			ps.setString(2, "^([a-fA-F0-9-])+$");
			DataSource.execute(ps);
			output = true;
		} catch (Throwable t) {
			jamfLog.error(SQL_STRING, t);
		} finally {

			DataSource.closeStatement(ps);
		}

		return output;
	}
}
