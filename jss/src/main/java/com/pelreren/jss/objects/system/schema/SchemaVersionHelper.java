package com.pelreren.jss.objects.system.schema;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Database access methods for reading and writing SchemaVersion objects to the
 * DB.
 *
 */
public class SchemaVersionHelper extends CRUDHelper<SchemaVersion> {

    private static Logger jamfLog = Logger.getLogger(SchemaVersionHelper.class);

    public SchemaVersionHelper() {
        super(new SchemaVersion());
    }

    @Override
    protected boolean create(SchemaVersion schemaVersion) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_INSERT = "INSERT INTO db_schema_information () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID must be set before update runs, because update's WHERE clause matches on it.
            schemaVersion.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Create reports success only when both the insert and the update succeed.
            if (!this.update(schemaVersion)) {
                return false;
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean update(SchemaVersion schemaVersion) {
        PreparedStatement ps = null;

	    // Set.toString gives e.g. "[a, b]"; removing the brackets and all whitespace leaves "a,b",
	    // the form the SchemaVersion constructor splits on commas. Whitespace inside an action
	    // name is removed too, and an empty set becomes an empty string.
	    String actions = schemaVersion.getProcessedActions().toString().replaceAll("\\[|\\]|\\s", "");

        try {
            final String STATEMENT_UPDATE = "UPDATE db_schema_information SET version=?, processed_action_list=?, version_change_date_epoch=? WHERE db_schema_information_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, schemaVersion.getVersion());
            ps.setString(2, (actions != null ? actions : ""));
            // The change time is always the moment of the update, in epoch milliseconds; the
            // object's own date is not written.
            ps.setLong(3, new GregorianCalendar().getTimeInMillis());
            ps.setInt(4, schemaVersion.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;

        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(SchemaVersion schemaVersion) {
	    PreparedStatement ps = null;

	    try {
		    String SQL_STRING = "DELETE FROM db_schema_information WHERE db_schema_information_id=?";
		    ps = DataSource.prepareStatementForExecute(SQL_STRING);
		    ps.setInt(1, schemaVersion.getID());
		    DataSource.execute(ps);
	    } catch (Exception t) {
		    jamfLog.error(t, t);
		    return false;
	    } finally {
		    DataSource.closeStatement(ps);
	    }
	    return true;
    }

    @Override
    protected SchemaVersion read(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        SchemaVersion schemaVersion = null;

        try {   // read by ID, ignore error if one occurs
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM db_schema_information WHERE db_schema_information_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If several rows matched, the last one read wins; if none matched, the result stays
            // null.
            while (rs.next()) {
                schemaVersion = new SchemaVersion(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return schemaVersion;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return schemaVersion;
    }

    public static SchemaVersion getLastUpdate() {
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    SchemaVersion schemaVersionObj = null;

	    try {   // read the newest entry, ignore error if one occurs
		    final String STATEMENT_SELECT_BY_ID = "SELECT * FROM db_schema_information WHERE db_schema_information_id=(SELECT MAX(db_schema_information_id) FROM db_schema_information)";
		    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
		    rs = DataSource.executeQuery(ps);

		    while (rs.next()) {
			    schemaVersionObj = new SchemaVersion(rs);
		    }
		    DataSource.closeResultSet(ps, rs);
	    } catch (Exception e) {
		    jamfLog.error(e, e);
		    return schemaVersionObj;
	    } finally {
		    DataSource.closeResultSet(ps, rs);
	    }
	    return schemaVersionObj;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
