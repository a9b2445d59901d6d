/*
 * Holds the single set of computer check-in settings: a check-in frequency and boolean flags for
 * startup-script options, login/logout hook options, flushing on re-enrollment and local
 * configuration profiles. Values come in from a database row through the ResultSet constructor,
 * from API name/value pairs through set_computer_checkin, or through the setters. They go out
 * through the getters and getObjectDescription. Loading and saving are handed to
 * ClientCheckInHelper, and since no id exists, read always asks it for id 0. create and delete
 * always return false, and getCopy gives a clone that can be edited without changing the
 * original's own fields.
 */
package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementing Cloneable lets Object.clone in getCopy succeed; every field declared here is a
 * primitive, so the clone shares none of them.
 */
public class ClientCheckIn extends CRUDObject implements ComputerManagementFrameworkIncrementer, Cloneable {

    private static Logger jamfLog = Logger.getLogger( ClientCheckIn.class);

    /**
     * Initialization
     */
    @Override
    protected void init() {

        //Set privileges
        privilegeCreate = "";
        // Only read and update get privilege names; create and delete get empty strings, and their
        // methods below always return false.
        privilegeRead = "Read Computer Check-In";
        privilegeUpdate = "Update Computer Check-In";
        privilegeDelete = "";


        // Set humanReadableNames
        humanReadableName = "Check-In";
        humanReadableNamePlural = "Check-In";
    }

    /**
     * Empty constructor
     */
    public ClientCheckIn() {
        // After init, a blank instance has its privilege names and labels, every flag false and a
        // frequency of 15.
        init();
    }

    /**
     * Data constructor
     *
     * @param rs The ResultSet from the database.
     * @throws SQLException Thrown if there are any issues reading from the
     *                      database.
     */
    public ClientCheckIn( final ResultSet rs )
            throws SQLException {
        // init runs first so the privilege names and labels are set before the columns are copied
        // in.
        this.init();
        // The frequency is taken as stored, without the 5/15/30/60 check that set_computer_checkin
        // applies.
        this.setCheckInFrequency( rs.getInt( "check_in_frequency" ) );
        // Each flag column gives true only when it holds exactly 1, so 0, any other number, or SQL
        // NULL (read by getInt as 0) give false; a column missing from the row throws SQLException
        // out of the constructor.
        this.setCreateStartupScript( rs.getInt( "create_startup_script" ) == 1 );
        this.setStartupLog( rs.getInt( "startup_log" ) == 1 );
        this.setStartupPolicies( rs.getInt( "startup_policies" ) == 1 );
        this.setStartupSSH( rs.getInt( "startup_ssh" ) == 1 );
        this.setStartupMCX( rs.getInt( "startup_mcx" ) == 1 );
        this.setHookLog( rs.getInt( "hook_log" ) == 1 );
        this.setHookPolicies( rs.getInt( "hook_policies" ) == 1 );
        this.setHookHideRestore( rs.getInt( "hook_hide_restore" ) == 1 );
        this.setHookMCX( rs.getInt( "hook_mcx" ) == 1 );
        this.setBackgroundHooks( rs.getInt( "background_hooks" ) == 1 );
        this.setHookDisplayStatus( rs.getInt( "hook_display_status" ) == 1 );
        this.setCreateHooks( rs.getInt( "create_hooks" ) == 1 );
        this.setFlushLocationInformationOnRemanage( rs.getInt( "flush_location_information_on_remanage" ) == 1 );
        this.setFlushManagementHistoryOnRemanage( rs.getInt( "flush_management_history_on_remanage" ) == 1 );
        this.setEnableLocalConfigurationProfiles( rs.getInt( "enable_local_configuration_profiles" ) == 1 );
    }

    /*
     * Abstract Methods
     */
    @Override
    public int getID() {
        // The 0 returned here is the same id that read passes to the helper, whose read(int) does
        // not use it and selects the whole table.
        return 0;  //no single database id
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_CLIENT_CHECKIN;
    }

    @Override
    public String getName() {
        return null;  //no names
    }

    @Override
    public void setID( int id ) { } //can't set this

    @Override
    public void setName( String name ) {
    } // no name allowed

    @Override
    public boolean create( Account user ) {
        return false;
    } // not allowed

    /**
     * Returns a new object from a new helper rather than loading values into this one, so this
     * instance is left unchanged.
     */
    @Override
    public CRUDObject read( Account user ) {

        /*
         * there is only one clientCheckin object
         */
        return new ClientCheckInHelper().read( 0, user );
    }

    @Override
    public boolean update( Account user ) {
        // Saving is left to the helper; its update(ClientCheckIn) truncates the table and inserts
        // one row, writing startup and hook sub-options as 0 whenever their parent flag is off.
        return new ClientCheckInHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user ) {
        return false;
    } // not allowed

    /**
     * Parent switch for the hook options; when false, the helper writes every hook column and
     * background_hooks as 0 whatever their own values are.
     */
    private boolean createHooks = false;
    /**
     * The default of 15 is one of the four values set_computer_checkin accepts: 5, 15, 30 and 60.
     */
    private int checkInFrequency = 15; // minutes

    public boolean isCreateHooks() {
        return this.createHooks;
    }

    public int getCheckInFrequency() {
        return this.checkInFrequency;
    }

    public void setCheckInFrequency( int checkInFrequency ) {
        this.checkInFrequency = checkInFrequency;
    }

    public void setCreateHooks( boolean createHooks ) {
        this.createHooks = createHooks;
    }

    private boolean hookLog = false;

    public boolean isHookLog() {
        return this.hookLog;
    }

    public void setHookLog( boolean hookLog ) {
        this.hookLog = hookLog;
    }

    private boolean hookPolicies = false;

    public boolean isHookPolicies() {
        return hookPolicies;
    }

    public void setHookPolicies( boolean hookPolicies ) {
        this.hookPolicies = hookPolicies;
    }

    private boolean hookHideRestore = false;

    public boolean isHookHideRestore() {
        return hookHideRestore;
    }

    public void setHookHideRestore( boolean hookHideRestore ) {
        this.hookHideRestore = hookHideRestore;
    }

    private boolean hookMCX = false;

    public boolean isHookMCX() {
        return hookMCX;
    }

    public void setHookMCX( boolean hookMCX ) {
        this.hookMCX = hookMCX;
    }

    private boolean backgroundHooks = false;

    public boolean isBackgroundHooks() {
        return backgroundHooks;
    }

    public void setBackgroundHooks( boolean backgroundHooks ) {
        this.backgroundHooks = backgroundHooks;
    }

    private boolean hookDisplayStatus = false;

    public boolean isHookDisplayStatus() {
        return hookDisplayStatus;
    }

    public void setHookDisplayStatus( boolean hookDisplayStatus ) {
        this.hookDisplayStatus = hookDisplayStatus;
    }

    /**
     * set_computer_checkin has no field names for these two flags, so only the database
     * constructor and their setters change them.
     */
    private boolean flushManagementHistoryOnRemanage = false;
    private boolean flushLocationInformationOnRemanage = false;

    /**
     * Parent switch for the startup options: startup_log, startup_policies, startup_ssh and
     * startup_mcx are written as 0 unless this is true.
     */
    private boolean createStartupScript = false;

    public boolean isCreateStartupScript() {
        return createStartupScript;
    }

    public void setCreateStartupScript( boolean createStartupScript ) {
        this.createStartupScript = createStartupScript;
    }

    private boolean startupLog = false;

    public boolean isStartupLog() {
        return this.startupLog;
    }

    public void setStartupLog( boolean startupLog ) {
        this.startupLog = startupLog;
    }

    private boolean startupPolicies = false;

    public boolean isStartupPolicies() {
        return this.startupPolicies;
    }

    public void setStartupPolicies( boolean startupPolicies ) {
        this.startupPolicies = startupPolicies;
    }

    private boolean startupSSH = false;

    public boolean isStartupSSH() {
        return this.startupSSH;
    }

    public void setStartupSSH( boolean startupSSH ) {
        this.startupSSH = startupSSH;
    }

    private boolean startupMCX = false;

    public boolean isStartupMCX() {
        return this.startupMCX;
    }

    public void setStartupMCX( boolean startupMCX ) {
        this.startupMCX = startupMCX;
    }

    public boolean isFlushManagementHistoryOnRemanage() {
        return flushManagementHistoryOnRemanage;
    }

    public void setFlushManagementHistoryOnRemanage( boolean flushManagementHistoryOnRemanage ) {
        this.flushManagementHistoryOnRemanage = flushManagementHistoryOnRemanage;
    }

    public boolean isFlushLocationInformationOnRemanage() {
        return flushLocationInformationOnRemanage;
    }

    public void setFlushLocationInformationOnRemanage( boolean flushLocationInformationOnRemanage ) {
        this.flushLocationInformationOnRemanage = flushLocationInformationOnRemanage;
    }

    /**
     * Saved and loaded like the other flags, but not written by getObjectDescription and not set
     * by set_computer_checkin.
     */
    private boolean enableLocalConfigurationProfiles = false;

    public boolean isEnableLocalConfigurationProfiles() {
        return enableLocalConfigurationProfiles;
    }

    public void setEnableLocalConfigurationProfiles( boolean enableLocalConfigurationProfiles ) {
        this.enableLocalConfigurationProfiles = enableLocalConfigurationProfiles;
    }



    @Override
    public String getObjectDescription( boolean html ) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );

        description.addAttribute( "Check-in Frequency", checkInFrequency );

        // Section breaks divide the text into frequency, hook, startup and flush groups; the
        // labels Log, Check for Policies and Enforce Managed Preferences appear in both the hook
        // and startup groups, and only the section tells them apart.
        description.addSectionBreak();
        description.addAttribute( "Login/Logout Hooks", createHooks );
        description.addAttribute( "Log", hookLog );
        description.addAttribute( "Check for Policies", hookPolicies );
        description.addAttribute( "Hide Restore", hookHideRestore );
        description.addAttribute( "Enforce Managed Preferences", hookMCX );
        description.addAttribute( "Run in Background", backgroundHooks );
        description.addAttribute( "Display Status", hookDisplayStatus );
        description.addSectionBreak();
        description.addAttribute( "Create Startup Script", createStartupScript );
        description.addAttribute( "Log", startupLog );
        description.addAttribute( "Check for Policies", startupPolicies );
        description.addAttribute( "Enable SSH", startupSSH );
        description.addAttribute( "Enforce Managed Preferences", startupMCX );
        description.addSectionBreak();
        description.addAttribute( "Flush history on re-enroll", flushManagementHistoryOnRemanage );
        description.addAttribute( "Flush location information on re-enroll", flushLocationInformationOnRemanage );
        return description.toString();
    }

    @Override
    public ClientCheckIn getCopy() {
        // Stays null if clone throws, so a caller of getCopy can receive null.
        ClientCheckIn o = null;
        try {
            o = (ClientCheckIn) clone();
        } catch( java.lang.CloneNotSupportedException cnse ) {
            jamfLog.error( "ClientCheckIn CloneNotSupportedException " + cnse, cnse );
        }
        return o;
    }

    /**
     * Applies API name/value pairs to this object in list order and returns an empty string on
     * success or a message on a problem. Boolean fields are true only for the String "true" in any
     * case, so "TRUE" gives true, while "yes", "" or null give false. Unknown names are skipped.
     * Fields are written straight into this object, so those applied before a failing field stay
     * changed; updateObject passes in a copy.
     */
    public String set_computer_checkin( List<XMLObjectPair> fields ) {
        String worked = "";
        for( XMLObjectPair field : fields ) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if( "check_in_frequency".equals( fieldName ) ) {
                    // A non-numeric value such as "abc" throws NumberFormatException, and a value
                    // that is not a String throws ClassCastException; both land in the catch
                    // below.
                    int frequency = Integer.parseInt( (String) fieldValue );
                    // Only 5, 15, 30 and 60 pass. For "10", the message is set, the frequency
                    // keeps its old value, and the check after the chain stops the loop, so later
                    // fields are not applied.
                    if( frequency != 5 && frequency != 15 && frequency != 30 && frequency != 60 ) {
                        worked = "Problem with frequency";
                    } else {
                        this.setCheckInFrequency( frequency );
                    }
                } else if( "create_startup_script".equals( fieldName ) ) {
                    this.setCreateStartupScript( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "log_startup_event".equals( fieldName ) ) {
                    this.setStartupLog( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "check_for_policies_at_startup".equals( fieldName ) ) {
                    this.setStartupPolicies( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "apply_computer_level_managed_preferences".equals( fieldName ) ) {
                    this.setStartupMCX( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "ensure_ssh_is_enabled".equals( fieldName ) ) {
                    this.setStartupSSH( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "create_login_logout_hooks".equals( fieldName ) ) {
                    this.setCreateHooks( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "log_username".equals( fieldName ) ) {
                    this.setHookLog( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "check_for_policies_at_login_logout".equals( fieldName ) ) {
                    this.setHookPolicies( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "apply_user_level_managed_preferences".equals( fieldName ) ) {
                    this.setHookMCX( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "hide_restore_partition".equals( fieldName ) ) {
                    this.setHookHideRestore( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "perform_login_actions_in_background".equals( fieldName ) ) {
                    this.setBackgroundHooks( "true".equalsIgnoreCase( (String) fieldValue ) );
                } else if( "display_status_to_user".equals( fieldName ) ) {
                    this.setHookDisplayStatus( "true".equalsIgnoreCase( (String) fieldValue ) );
                }
                if( StringUtils.isNotBlank( worked ) ) {
                    break;
                }
            } catch( Exception e ) {
                // The exception is logged, and a general message replaces any earlier one. The
                // loop is not broken here, so the next field is still applied before the blank
                // check stops the loop.
                jamfLog.error( e, e );
                worked = "Problem with client_checkin";
            }
        }
        return worked;
    }
}
