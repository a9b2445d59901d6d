/*
 * Reads and writes developer_certificate_identity rows for DeveloperCertificateIdentity objects
 * through DataSource prepared statements. Creation takes two steps: an empty row is inserted to
 * obtain the generated key, the key is stored on the object, and update then fills in the identity
 * bytes, the encrypted password and the file name. The query and write methods catch and log their
 * own exceptions, so failure shows as a false or null result, or only in the log for clear. Each
 * of them closes its statement, and its result set where it has one, in finally. Static methods
 * look up one row by id, delete all rows, and count rows for metrics.
 */
package com.pelreren.jss.objects.computermanagementframework.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class DeveloperCertificateIdentityHelper extends CRUDHelper<DeveloperCertificateIdentity>
{

    private final static Logger jamfLog = Logger.getLogger(DeveloperCertificateIdentityHelper.class);

    public DeveloperCertificateIdentityHelper(DeveloperCertificateIdentity object)
    {
        super(object);
    }

    public DeveloperCertificateIdentityHelper()
    {
        super(new DeveloperCertificateIdentity());
    }

    @Override
    protected DeveloperCertificateIdentity read(int id)
    {
        // Stays null when no row matches or the query throws.
        DeveloperCertificateIdentity dci = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * from developer_certificate_identity where developer_certificate_identity_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // If several rows match, each one overwrites the previous object and the last row
            // wins.
            while (rs.next())
            {
                dci = new DeveloperCertificateIdentity(rs);
            }

            return dci;
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return dci;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean create(DeveloperCertificateIdentity dci)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_INSERT = "INSERT INTO developer_certificate_identity () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The id must be set before update runs, because update's WHERE clause matches on it;
            // otherwise it would target whatever id the object held before.
            dci.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // A failed update makes create report failure as well.
            if (!update(dci))
            {
                return false;
            }

        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean update(DeveloperCertificateIdentity dci)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
            String SQL_STRING = "UPDATE developer_certificate_identity set identity=?, keystore_password=?, certificate_filename=? WHERE developer_certificate_identity_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setBytes(1, dci.getIdentityKeystore());
            // Encrypted on write and decrypted by the result-set constructor on read, so callers
            // deal only with the form passed to setKeystorePassword.
            ps.setString(2, PasswordService.encrypt(dci.getKeystorePassword()));
            ps.setString(3, dci.getFilename());
            ps.setInt(4, dci.getID());

            // Success means the statement ran without an exception; no row count is checked, so an
            // id that matches nothing still gives true.
            DataSource.execute(ps);

            output = true;
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    protected boolean delete(DeveloperCertificateIdentity dci)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM developer_certificate_identity WHERE developer_certificate_identity_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

            // As in update, an id with no matching row still lets the method return true.
            ps.setInt(1, dci.getID());

            DataSource.execute(ps);

            output = true;
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * Unlike read, this static lookup needs no helper instance and takes only the first matching
     * row; it returns null when nothing matches or an error occurs.
     */
    public static DeveloperCertificateIdentity getDeveloperCertByID(int id)
    {
        String sql = "SELECT * FROM developer_certificate_identity WHERE developer_certificate_identity_id=?";
        DeveloperCertificateIdentity dci = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                dci = new DeveloperCertificateIdentity(rs);
            }
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return dci;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return dci;
    }

    public static void clear()
    {
        PreparedStatement ps = null;

        try
        {
            // Has no WHERE clause, so every stored identity is removed.
            String STATEMENT_DELETE = "DELETE FROM developer_certificate_identity";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

            DataSource.execute(ps);

        } catch (Exception e)
        {
            jamfLog.error("The JSS encountered an error clearing developer_certificate_identity", e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Produces one count of all rows under an empty metric type label.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM developer_certificate_identity");
    }
    
}
