/*
 * Loads and saves the single row of check-in settings in the client_check_in table and keeps a
 * static cached copy. refresh reads the table into that cache, and getClientCheckIn hands the
 * cache out, returning null until refresh has run once. update replaces the table's contents with
 * one row built from the given object, and create and delete always return false.
 */
package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ClientCheckInHelper extends CRUDHelper<ClientCheckIn> {

    private static Logger jamfLog = Logger.getLogger( ClientCheckInHelper.class );

    public ClientCheckInHelper() {
        super( new ClientCheckIn() );
    }

    /**
     * Shared by all helper instances; written by refresh and read by getClientCheckIn, which
     * ClientCheckInResource uses.
     */
    private static ClientCheckIn clientCheckIn = null;

    @Override
    protected boolean create( ClientCheckIn object ) {
        return false;
    }

    @Override
    protected ClientCheckIn read( final int id ) {
        // Starts as a default object with frequency 15 and every flag false, which is what comes
        // back if the table is empty or the query fails before a row is read.
        ClientCheckIn cci = new ClientCheckIn();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The id argument is not used and the whole table is read; if it holds several rows,
            // each one replaces the previous, so the last row returned wins.
            String STATEMENT_SELECT = "SELECT * FROM client_check_in";

            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT );
            rs = DataSource.executeQuery( ps );

            while( rs.next() ) {
                cci = new ClientCheckIn( rs );
            }

            DataSource.closeResultSet( ps, rs );
        } catch( Exception e ) {
            // Errors are logged, not thrown, so a caller cannot tell a failed read from an empty
            // table.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet( ps, rs );
        }
        return cci;
    }

    @Override
    protected boolean update( ClientCheckIn cci ) {

        PreparedStatement ps = null;
        boolean output = false;

        try {
            // Emptying the table first means the insert below leaves exactly one row.
            String STATEMENT_TRUNCATE = "TRUNCATE client_check_in";
            ps = DataSource.prepareStatementForExecute( STATEMENT_TRUNCATE );
            DataSource.execute( ps );

            String STATEMENT_INSERT = "INSERT INTO client_check_in("
                    + "create_startup_script, "
                    + "startup_log, "
                    + "startup_policies, "
                    + "startup_ssh, "
                    + "startup_mcx, "
                    + "create_hooks, "
                    + "hook_log, "
                    + "hook_policies, "
                    + "hook_hide_restore, "
                    + "background_hooks, "
                    + "hook_mcx, "
                    + "hook_display_status, "
                    + "check_in_frequency, "
                    + "enable_local_configuration_profiles, "
                    + "flush_location_information_on_remanage, "
                    + "flush_management_history_on_remanage)"
                    + "VALUES("
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?, "
                    + "?)";

            // Positions 1 to 16 follow the column list in STATEMENT_INSERT, so a new column needs
            // both a name there and a matching setInt here.
            ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
            ps.setInt( 1, cci.isCreateStartupScript() ? 1 : 0 );
            // Startup sub-options are written as 1 only when createStartupScript is also true:
            // with createStartupScript false and startupLog true, startup_log is written as 0, and
            // a later read gives startupLog false.
            ps.setInt( 2, cci.isCreateStartupScript() && cci.isStartupLog() ? 1 : 0 );
            ps.setInt( 3, cci.isCreateStartupScript() && cci.isStartupPolicies() ? 1 : 0 );
            ps.setInt( 4, cci.isCreateStartupScript() && cci.isStartupSSH() ? 1 : 0 );
            ps.setInt( 5, cci.isCreateStartupScript() && cci.isStartupMCX() ? 1 : 0 );
            ps.setInt( 6, cci.isCreateHooks() ? 1 : 0 );
            // Hook sub-options follow the same rule under createHooks.
            ps.setInt( 7, cci.isCreateHooks() && cci.isHookLog() ? 1 : 0 );
            ps.setInt( 8, cci.isCreateHooks() && cci.isHookPolicies() ? 1 : 0 );
            ps.setInt( 9, cci.isCreateHooks() && cci.isHookHideRestore() ? 1 : 0 );
            ps.setInt( 10, cci.isCreateHooks() && cci.isBackgroundHooks() ? 1 : 0 );
            ps.setInt( 11, cci.isCreateHooks() && cci.isHookMCX() ? 1 : 0 );
            ps.setInt( 12, cci.isCreateHooks() && cci.isHookDisplayStatus() ? 1 : 0 );
            // The frequency is written as held, with no range check here.
            ps.setInt( 13, cci.getCheckInFrequency() );
            ps.setInt( 14, cci.isEnableLocalConfigurationProfiles() ? 1 : 0 );
            ps.setInt( 15, cci.isFlushLocationInformationOnRemanage() ? 1 : 0 );
            ps.setInt( 16, cci.isFlushManagementHistoryOnRemanage() ? 1 : 0 );

            DataSource.execute( ps );

            // Reached only when both the truncate and the insert ran without an exception.
            output = true;
        } catch( Exception e ) {
            jamfLog.error( e, e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return output;
    }

    @Override
    protected boolean delete( ClientCheckIn object ) {
        return false;
    }

    /*
     * Reads ClientCheckin from the database and caches it
     */
    @Override
    public void refresh() {
        // The cache is replaced with the result of a read through a new helper; that read always
        // returns an object, so the cache is not null after this. The base refresh runs
        // afterwards.
        clientCheckIn = new ClientCheckInHelper().read( 0 );
        super.refresh();
    }

    /*
     * Returns the cached ClientCheckin Object.
     */
    public static synchronized ClientCheckIn getClientCheckIn() {
        // Hands out the shared cached instance itself, not a copy.
        return clientCheckIn;
    }

    /*
    * used for dashboard metrics
    */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // no frequency distribution for this object
        return null;
    }
}
