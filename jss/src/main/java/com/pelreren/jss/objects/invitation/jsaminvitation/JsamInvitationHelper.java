package com.pelreren.jss.objects.invitation.jsaminvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class JsamInvitationHelper extends CRUDHelper<JsamInvitation>
{
    private static Logger jamfLog = Logger.getLogger(JsamInvitationHelper.class);

    public JsamInvitationHelper()
    {
        super(new JsamInvitation());
    }

    @Override
    protected boolean create(JsamInvitation distributionServerInvitation)
    {
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_INSERT = "INSERT INTO jsam_invitations () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            distributionServerInvitation.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Must come after setID, because update matches the row by getID(). Otherwise it would
            // target an ID the insert never produced.
            this.update(distributionServerInvitation);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            // Any failure in the insert or in ID retrieval ends here with false, and finally still
            // closes the statement.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected JsamInvitation read(int id)
    {
        JsamInvitation distributionServerInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM jsam_invitations WHERE jsam_invitation_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // The loop keeps the last matching row. When no row has this ID the result stays null.
            while (rs.next())
                distributionServerInvitation = new JsamInvitation(rs);

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            // On an exception the caller gets whatever was built before it, usually null.
            return distributionServerInvitation;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return distributionServerInvitation;
    }

    @Override
    protected boolean update(JsamInvitation invitation)
    {
        PreparedStatement ps = null;
        boolean output = false;
        try
        {
            String STATEMENT_UPDATE = "UPDATE jsam_invitations SET invitation=?, use_count=?, expiration_epoch=?"
                    + " WHERE jsam_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // The counter fills placeholders in SQL order: invitation is 1, use_count is 2,
            // expiration_epoch is 3, and the ID in the WHERE clause is 4.
            int idx = 1;
            ps.setString(idx++, invitation.getInvitation());
            ps.setInt(idx++, invitation.getUseCount());
            ps.setLong(idx++, invitation.getExpirationEpoch());
            ps.setInt(idx, invitation.getID());

            DataSource.execute(ps);
            // Becomes true only once execute returns without throwing. Any exception before that
            // leaves it false.
            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return output;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected boolean delete(JsamInvitation invitation)
    {
        boolean output = false;
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_DELETE = "DELETE FROM jsam_invitations WHERE jsam_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, invitation.getID());

            DataSource.execute(ps);
            output = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return output;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Finds an invite by its invitation string and needs no helper instance. If several rows share
     * the string, only the first returned is used. No match, or an error, gives null.
     */
    public static JsamInvitation getByInvitation(String invitation)
    {
        JsamInvitation dsi = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_ALL = "SELECT * FROM jsam_invitations WHERE invitation = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            ps.setString(1, invitation);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
                dsi = new JsamInvitation(rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return dsi;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return dsi;
    }

    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // The query yields one row with the total row count under cnt and an empty metricType.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM jsam_invitations");
    }
}
