/*
 * Assembles a JSSSummaryRequest describing the server. It covers database connection settings,
 * Java and OS system properties, server URLs, managed device counts, total database size, Tomcat
 * settings, client security, activation code and enrollment counts. buildSummaryRequestMinimal
 * gathers everything that needs no HTTP context. buildSummaryRequest starts from that and adds the
 * container info, the webapp path and four optional sections. Each optional section appears only
 * when the request carries a parameter named after the object type's ID and the account holds that
 * type's read privilege; otherwise it is null. Table sizes and row counts come from MySQL metadata
 * and are cached in instance fields, so a reused helper instance queries them once unless a result
 * came back empty.
 */
package com.pelreren.jss.frontend.landingpages;

import com.pelreren.communication.beans.JSSSummaryRequest;
import com.pelreren.communication.beans.SummaryActivationCode;
import com.pelreren.communication.beans.SummaryClientSecuritySettings;
import com.pelreren.communication.beans.SummaryEnrollmentCounts;
import com.pelreren.communication.beans.SummaryMysqlDetails;
import com.pelreren.communication.beans.SummaryTomcatSettings;
import com.pelreren.communication.beans.SummaryUserGroups;
import com.pelreren.communication.beans.SummaryUsers;
import com.pelreren.communication.beans.SummaryVppAdminAccounts;
import com.pelreren.communication.beans.SummaryVppInvitations;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroup;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.tomcat.TomcatSettings;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JSSSummaryHelper
{
    /**
     * Cache mapping each table name to its data plus index bytes. It stays null until
     * getAllTableSizes first runs. It is a TreeMap, so entries iterate in table-name order.
     */
    private Map<String, Long> tableSizeMap = null;
    /**
     * Cache mapping each table name to the TABLE_ROWS text from INFORMATION_SCHEMA. MySQL reports
     * this figure as an estimate for some storage engines.
     */
    private Map<String, String> tableRowCountMap = null;

    /**
     * The session supplies the servlet container's server info. httpRequest and user decide which
     * optional sections are built, and currentSite narrows the VPP lists. Any optional section may
     * end up null.
     */
    public JSSSummaryRequest buildSummaryRequest( HttpSession session,
                                                  HttpServletRequest httpRequest,
                                                  Account user,
                                                  Site currentSite )
    {
        JSSSummaryRequest request = buildSummaryRequestMinimal();

        request.setTomcatVersion( session.getServletContext().getServerInfo() );
        request.setWebappInstallationPath( ServerUtils.getWebAppFolderPath() );

        request.setUsers( getUsers( httpRequest, user ) );
        request.setUserGroups( getUserGroups( httpRequest, user, currentSite ) );
        request.setVppAdminAccounts( getVppAdminAccounts( httpRequest, user, currentSite ) );
        request.setVppInvitations( getVppInvitations( httpRequest, user, currentSite ) );

        return request;
    }

    /**
     * Takes no request, session or account, so it can run outside a web request. Each section is
     * read from its helper at the moment of the call.
     */
    public JSSSummaryRequest buildSummaryRequestMinimal()
    {
        JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();
        JSSSummaryRequest request = new JSSSummaryRequest();

        request.setDatabaseDriver( DataSource.getDatabaseConfigurationSettings().getDriver() );
        request.setDatabaseName( DataSource.getDatabaseConfigurationSettings().getDatabase() );
        request.setDatabasePort( DataSource.getDatabaseConfigurationSettings().getPort() );
        request.setDatabaseServer( DataSource.getDatabaseConfigurationSettings().getServer() );
        request.setDatabaseType( DataSource.getDatabaseServerTypeDisplay() );

        request.setJavaArchitecture( System.getProperty( "os.arch" ) );
        request.setJavaHome( System.getProperty( "java.home" ) );
        request.setJavaTempDirectory( System.getProperty( "java.io.tmpdir" ) );
        request.setJavaVendor( System.getProperty( "java.vendor" ) );
        request.setJavaVersion( System.getProperty( "java.version" ) );
        request.setJdbcParameters( DataSource.getDatabaseConfigurationSettings().getJdbcParameters() );

        request.setJssURIHTTP( jssServerURLHelper.getJSSServerURL().getHttp() );
        request.setJssURIHTTPS( jssServerURLHelper.getJSSServerURL().getHttps() );

        request.setManagedComputerCount( ComputerHelper.getManagedComputerCount() );
        request.setManagedMobileDeviceCount( MobileDeviceHelper.getManagedMobileDeviceCount() );
        request.setManagedPersonalCount( MobileDeviceHelper.getManagedPersonalDeviceCount() );

        request.setMaximumIdleTime( DataSource.getDatabaseConfigurationSettings().getMaxIdleMinutes() );
        request.setMaximumConnectionAge( DataSource.getDatabaseConfigurationSettings().getMaxConnectionAgeInMinutes() );
        request.setMaximumPoolSize( DataSource.getDatabaseConfigurationSettings().getMaxPoolSize() );
        request.setMinimumPoolSize( DataSource.getDatabaseConfigurationSettings().getMinPoolSize() );
        // The OS name and version are joined as "name (version)", for example "Linux (5.4.0)".
        request.setOperatingSystem( System.getProperty( "os.name" ) + " (" + System.getProperty( "os.version" ) + ")" );
        request.setUnmanagedComputerCount( ComputerHelper.getUnmanagedComputerCount() );

        request.setJssVersion( Versions.getJssVersion() );
        // This call fills the table-size cache on this instance as a side effect. A later
        // getAllTableSizes call on the same helper reuses those numbers.
        request.setDatabaseSize( calculateDatabaseSize() );

        request.setTomcatSettings( loadTomcatSettings() );
        request.setMysqlDetails( null );
        request.setClientSecuritySettings( loadClientSecuritySettings() );
        request.setActivationCode( loadActivationCode() );

        request.setMobileDeviceEnrollmentCounts( loadMobileDeviceEnrollmentCounts() );
        request.setComputerEnrollmentCounts( loadComputerEnrollmentCounts() );

        return request;
    }

    /**
     * Returns null unless three things hold: the request has a parameter named by User's object ID
     * as a decimal string, the account holds User's read privilege, and user migration has
     * happened. If the ID were 53, the request would need a "53" parameter.
     */
    private SummaryUsers getUsers( HttpServletRequest httpRequest, Account user )
    {
        SummaryUsers su = null;

        // The template instance is used only to read the type ID and the read privilege.
        User template = new User();
        boolean proceed = ( httpRequest.getParameter( Integer.toString( template.getObjectID() ) ) != null &&
                user.isPrivileged( template.getPrivilegeRead() ) );

        if ( !proceed )
        {
            return null;
        }

        if ( !UserMigrationHelper.hasUserMigrationOccurred() )
        {
            return null;
        }

        su = new SummaryUsers();
        // The count covers all users returned by UserHelper; no site filter is applied.
        su.setUserCount( UserHelper.getAllUsers().size() );

        return su;
    }

    /**
     * The migration check runs before either gate is evaluated. Static and smart groups are gated
     * separately, and either one alone is enough to build the section.
     */
    private SummaryUserGroups getUserGroups( HttpServletRequest httpRequest, Account user, Site currentSite )
    {
        SummaryUserGroups su = null;

        if ( !UserMigrationHelper.hasUserMigrationOccurred() )
        {
            return null;
        }

        StaticUserGroup staticTemplate = new StaticUserGroup();
        boolean doStatic = (
                httpRequest.getParameter( Integer.toString( staticTemplate.getObjectID() ) ) != null &&
                        user.isPrivileged( staticTemplate.getPrivilegeRead() )
        );

        SmartUserGroup smartTemplate = new SmartUserGroup();
        boolean doSmart = (
                httpRequest.getParameter( Integer.toString( smartTemplate.getObjectID() ) ) != null &&
                        user.isPrivileged( smartTemplate.getPrivilegeRead() )
        );

        // When neither kind is requested and permitted, the result is null, so the summary omits
        // the section instead of holding an empty one.
        if ( ( !doStatic ) && ( !doSmart ) )
        {
            return null;
        }

        su = new SummaryUserGroups();

        // Static groups are added before smart groups, so the combined list keeps that order.
        if ( doStatic )
        {
            List<UserGroup> staticGroups = new StaticUserGroupHelper().getStaticGroups();
            for ( UserGroup ug : staticGroups )
            {
                su.getUserGroup().add( ug.buildSummaryObject() );
            }
        }

        if ( doSmart )
        {
            List<UserGroup> smartGroups = new SmartUserGroupHelper().getSmartGroups();
            for ( UserGroup ug : smartGroups )
            {
                su.getUserGroup().add( ug.buildSummaryObject() );
            }
        }

        return su;
    }

    /**
     * Same gate as getUsers, using VPPAdminAccount's ID and read privilege, followed by a site
     * filter. After filtering, an empty list yields null.
     */
    private SummaryVppAdminAccounts getVppAdminAccounts( HttpServletRequest httpRequest, Account user, Site currentSite )
    {
        VPPAdminAccount template = new VPPAdminAccount();
        boolean proceed = ( httpRequest.getParameter( Integer.toString( template.getObjectID() ) ) != null &&
                user.isPrivileged( template.getPrivilegeRead() ) );

        if ( !proceed )
        {
            return null;
        }

        // The helper's list is copied into a new ArrayList before filtering, so the site filter
        // acts on this copy.
        List<VPPAdminAccount> adminAccounts = new ArrayList<>( VPPAdminAccountHelper.getVPPAccounts() );
        filterSite( adminAccounts, currentSite );

        if ( adminAccounts == null || adminAccounts.isEmpty() )
        {
            return null;
        }

        SummaryVppAdminAccounts svaa = new SummaryVppAdminAccounts();

        for ( VPPAdminAccount vaa : adminAccounts )
        {
            svaa.getAdminAccount().add( vaa.buildSummaryObject() );
        }

        return svaa;
    }

    /**
     * Mirrors getVppAdminAccounts for VPP invitations: parameter and privilege gate, copy, site
     * filter, then null when nothing remains.
     */
    private SummaryVppInvitations getVppInvitations( HttpServletRequest httpRequest, Account user, Site currentSite )
    {
        VPPInvitation template = new VPPInvitation();
        boolean proceed = ( httpRequest.getParameter( Integer.toString( template.getObjectID() ) ) != null &&
                user.isPrivileged( template.getPrivilegeRead() ) );

        if ( !proceed )
        {
            return null;
        }

        List<VPPInvitation> invitations = new ArrayList<>( VPPInvitationHelper.getAllInvitations() );
        filterSite( invitations, currentSite );

        if ( invitations == null || invitations.isEmpty() )
        {
            return null;
        }

        SummaryVppInvitations svi = new SummaryVppInvitations();

        for ( VPPInvitation vi : invitations )
        {
            svi.getVppInvitation().add( vi.buildSummaryObject() );
        }

        return svi;
    }

    /**
     * Only the DEP count is set for computers. The other enrollment-count fields stay at the
     * bean's defaults.
     */
    private SummaryEnrollmentCounts loadComputerEnrollmentCounts()
    {
        SummaryEnrollmentCounts sComputerCounts = new SummaryEnrollmentCounts();

        sComputerCounts.setDep( EnrollmentAssociationHelper.countComputerDEPEnrollment() );

        return sComputerCounts;
    }

    /**
     * Mobile devices get four counts. The OTA field is filled from the URL-enrollment count.
     */
    private SummaryEnrollmentCounts loadMobileDeviceEnrollmentCounts()
    {
        SummaryEnrollmentCounts sMobileDeviceCounts = new SummaryEnrollmentCounts();

        sMobileDeviceCounts.setDep( EnrollmentAssociationHelper.countMobileDeviceDEPEnrollment() );
        sMobileDeviceCounts.setInvitation( EnrollmentAssociationHelper.countMobileDeviceInvitationEnrollment() );
        sMobileDeviceCounts.setProfile( EnrollmentAssociationHelper.countMobileDeviceProfileEnrollment() );
        sMobileDeviceCounts.setOta( EnrollmentAssociationHelper.countMobileDeviceURLEnrollment() );

        return sMobileDeviceCounts;

    }

    /**
     * Copies only the activation code and institution name from the stored activation code.
     */
    private static SummaryActivationCode loadActivationCode()
    {
        SummaryActivationCode sActivationCode = new SummaryActivationCode();

        ActivationCode jssAC = ActivationCodeHelper.getActivationCode();

        sActivationCode.setActivationCode( jssAC.getActivationCode() );
        sActivationCode.setInstitutionName( jssAC.getInstitutionName() );

        return sActivationCode;
    }

    private static SummaryMysqlDetails loadMysqlDetails()
    {
        SummaryMysqlDetails mysqlDetails = new SummaryMysqlDetails();

        return mysqlDetails;
    }

    /**
     * Maps the stored client-security flags onto the summary bean. validCertificateRequired takes
     * its value from isCertificateValid.
     */
    private static SummaryClientSecuritySettings loadClientSecuritySettings()
    {
        SummaryClientSecuritySettings clientSecurity = new SummaryClientSecuritySettings();

        ClientSecurity jssCS = ClientSecurityHelper.getJSSClientSecurity();

        clientSecurity.setCertificateBasedCommunicationEnabled( jssCS.isEnableCertificateCommunication() );
        clientSecurity.setMaxClockSkew( jssCS.getMaxClockSkew() );
        clientSecurity.setPushNotificationEnabled( jssCS.isEnablePushNotifications() );
        clientSecurity.setValidCertificateRequired( jssCS.isCertificateValid() );

        return clientSecurity;
    }

    /**
     * Proxy port and scheme use their display forms. The certificate expiry is turned into display
     * text by DateUtils with a null second argument.
     */
    private static SummaryTomcatSettings loadTomcatSettings()
    {
        SummaryTomcatSettings tomcatSettings = new SummaryTomcatSettings();

        TomcatSettings jssTS = TomcatSettingsHelper.getTomcatSettings();

        tomcatSettings.setHttpConnectorThreadCount( jssTS.getHttpConnectorThreads() );
        tomcatSettings.setHttpsConnectorThreadCount( jssTS.getHttpsConnectorThreads() );
        tomcatSettings.setProxyPort( jssTS.getProxyPortDisplay() );
        tomcatSettings.setProxyScheme( jssTS.getProxySchemeDisplay() );
        tomcatSettings.setRemoteIPValveConfigured( jssTS.isRemoteIPValveConfigured() );
        tomcatSettings.setSslCertExpires( DateUtils.getDisplayDate( jssTS.getCertificateExpires(), null ) );
        tomcatSettings.setSslCertIssuer( jssTS.getCertificateIssuer() );
        tomcatSettings.setSslCertSubject( jssTS.getCertificateSubject() );

        return tomcatSettings;
    }

    /**
     * Runs the MySQL statement SHOW TABLE STATUS and stores Data_length + Index_length for each
     * table. For example, 16384 + 32768 gives 49152. Any exception is swallowed. A failure before
     * the first row leaves an empty map, which the next call retries. A failure partway through
     * leaves a partial map, which counts as cached.
     */
    public Map<String, Long> getAllTableSizes()
    {
        if ( tableSizeMap == null || tableSizeMap.isEmpty() )
        {
            tableSizeMap = new TreeMap<>();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                String sqlString;
                sqlString = "SHOW TABLE STATUS";

                ps = DataSource.prepareStatementForExecute( sqlString );

                rs = DataSource.executeQuery( ps );
                while ( rs.next() )
                {
                    Long tableSize = rs.getLong( "Data_length" ) + rs.getLong( "Index_length" );
                    tableSizeMap.put( rs.getString( "Name" ), tableSize );
                }
                rs.close();
            }
            catch ( Exception e )
            {
                // cant do much here...
            }
            finally
            {
                // Runs on success and on failure, so the statement and result set are handed back
                // to DataSource either way.
                DataSource.closeResultSet( ps, rs );
            }
        }

        return tableSizeMap;
    }

    /**
     * Lists TABLE_ROWS for every table in the configured schema. The schema name is bound as a
     * parameter from the database settings. Caching and failure handling follow getAllTableSizes:
     * an empty map is re-queried, a non-empty one is reused. A NULL TABLE_ROWS value is stored as
     * null.
     */
    public Map<String, String> getAllRowCounts()
    {
        if ( tableRowCountMap == null || tableRowCountMap.isEmpty() )
        {
            tableRowCountMap = new TreeMap<>();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                String sqlString;
                sqlString = "SELECT TABLE_NAME, TABLE_ROWS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?";

                ps = DataSource.prepareStatementForExecute( sqlString );
                ps.setString( 1, DataSource.getDatabaseConfigurationSettings().getDatabase() );

                rs = DataSource.executeQuery( ps );
                while ( rs.next() )
                {
                    tableRowCountMap.put( rs.getString( "TABLE_NAME" ), rs.getString( "TABLE_ROWS" ) );
                }
                rs.close();
            }
            catch ( Exception e )
            {
                // cant do much here...
            }
            finally
            {
                DataSource.closeResultSet( ps, rs );
            }
        }

        return tableRowCountMap;
    }

    /**
     * Sums the cached per-table sizes. For tables of 49152 and 16384 bytes, the result is 65536.
     * If the metadata query failed, the map is empty and the result is 0.
     */
    public Long calculateDatabaseSize()
    {
        Long totalDatabaseSize = 0L;

        for ( Map.Entry<String, Long> table : getAllTableSizes().entrySet() )
        {
            totalDatabaseSize += table.getValue();
        }

        return totalDatabaseSize;
    }

    /**
     * A null site means no filtering. Nothing is returned, so filterArrayList must change the
     * given list in place for the filter to have any effect.
     */
    private void filterSite( List<? extends CRUDObject> objects, Site currentSite )
    {
        if ( currentSite != null )
        {
            currentSite.filterArrayList( objects );
        }
    }
}
