/*
 * Version 9.6 upgrade step that rewrites the common-name restriction pattern for
 * client-certificate templates, replacing rows that still hold the old pattern with the new one.
 * The WHERE clause matches both the template type and the exact old value, so rows holding any
 * other restriction are left as they are.
 */
package com.pelreren.jss.database.schema.changeactions._9_6;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.6")
public class UpdateClientCertificateValidator extends DatabaseVersionAction {
	private static final Logger jamfLog = Logger.getLogger(UpdateClientCertificateValidator.class);
	
	String restriction_Value = "^([a-fA-FI0-9-])+$";
	String oldRestrictionValue = "^([a-fA-F0-9-])+$";
	
	@Override
	public boolean process() {
		boolean output = false;
		String SQL_STRING = "UPDATE certificate_template_common_name_restrictions set restriction=? where certificate_template_type=? and restriction=?;";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setString(1, restriction_Value);
			ps.setInt(2, CertificateTemplateType.CLIENT_CERTIFICATE.getValue());
			ps.setString(3, oldRestrictionValue);
			DataSource.execute(ps);
			// Set only after execute returns, so any exception leaves the result false.
			output = true;
		} catch (Throwable t) {
			jamfLog.error(SQL_STRING, t);
		} finally {
			DataSource.closeStatement(ps);
		}		
		return output;
	}

}
