/*
 * Caches the common-name restrictions for certificate templates, reading them from a database
 * table on the first request and returning that same list on later calls. The getter is
 * synchronized, so concurrent first calls cannot trigger two loads.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.security.certificateauthority.templates.CommonNameValidator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CertificateTemplateUtils
{
    private static final Logger jamfLog = Logger.getLogger(CertificateTemplateUtils.class);

    private static List<CommonNameValidator> cnValidators = null;

    /**
     * @return  list of all the CN Restrictions.
     */
    public static synchronized List<CommonNameValidator> getAllCommonNameValidators()
    {
        // The cache is null only before the first call; after that even an empty or failed load
        // leaves a list in place, and the table is not queried again.
        if (cnValidators == null) {
            refreshCommonNameValidators();
        }

        return cnValidators;
    }

    private static void refreshCommonNameValidators()
    {
        // The fresh list is assigned before the query runs, so a database error still leaves a
        // non-null, possibly partial, list.
        cnValidators = new LinkedList();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM certificate_template_common_name_restrictions";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                CertificateTemplateType type = CertificateTemplateType.getTypeForValue(rs.getInt("certificate_template_type"));
                // Rows for which getTypeForValue returns null are skipped rather than stored.
                if (type != null) {
                    cnValidators.add(new CommonNameValidator(type, rs.getString("restriction")));
                }
            }
        } catch (Exception t) {
            jamfLog.error("Unable to read certificate_template_common_name_restrictions", t);
        } finally {
            // The statement and result set are passed to closeResultSet whether or not the query
            // threw.
            DataSource.closeResultSet(ps, rs);
        }
    }
}
