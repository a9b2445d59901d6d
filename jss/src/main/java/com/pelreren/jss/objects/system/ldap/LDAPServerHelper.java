package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.keystores.JSSKeystore;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class LDAPServerHelper extends CRUDHelper<LDAPServer>
{
    private static Logger jamfLog = Logger.getLogger(LDAPServerHelper.class);

    public LDAPServerHelper()
    {
        super(new LDAPServer());
    }

    /**
     * These caches are shared by every helper instance and are replaced wholesale by refresh,
     * never edited in place, so a reader holds whichever set was assigned last.
     */
    private static List<LDAPServer> servers = new ArrayList<>();
    private static Map<Integer, LDAPServer> serversByID = new HashMap<>();
    /**
     * Keys are lowercased names, which makes getLDAPServerByName and nameExists case-insensitive.
     */
    private static Map<String, LDAPServer> serversByName = new HashMap<>();

    /**
     * The LEFT JOIN keeps servers that have no LPS connection settings in the result, with null
     * bind address and port.
     */
    private static final String SELECT_SQL_BASE = "SELECT ldap_servers.*, lps_cxn.lps_bind_address, lps_cxn.lps_bind_port FROM ldap_servers LEFT JOIN lps_connection_settings as lps_cxn USING(lps_connection_settings_id)";
	private static final String SELECT_BY_ID_SQL = SELECT_SQL_BASE + " where ldap_servers.ldap_server_id=?";
	private static final String SELECT_ALL_ORDER_BY_NAME_SQL = SELECT_SQL_BASE + " order by ldap_servers.display_name";

    //Guards the LDAPS keystore while certificates are installed or removed
    private final Lock lock = new ReentrantLock();

    @Override
    protected boolean create(LDAPServer server)
    {
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_INSERT = "INSERT INTO ldap_servers () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // If update fails here, create returns false, and the empty row stays behind.
            server.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update runs against the ID just set on the server, so the object passed in becomes
            // the row's source of truth for every column.
            if (!update(server))
            {
                return false;
            }
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected LDAPServer read(int id)
    {
        LDAPServer server = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_BY_ID_SQL);
            ps.setInt(1,id);
            rs = DataSource.executeQuery(ps);
            // With no matching row, server stays null and null is returned; if several rows came
            // back, the last one would win.
            while (rs.next())
            {
                server = new LDAPServer(rs);
            }

        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
            // Returns whatever was built before the failure, which is null when the first row had
            // not been read yet.
            return server;
        }
        finally
        {
            DataSource.closeResultSet(ps,rs);
        }
        return server;
    }

    @Override
    protected boolean update(LDAPServer server)
    {
        PreparedStatement ps = null;

        try
        {
            // The certificate is installed before the SQL runs. An exception here skips the UPDATE
            // and returns false. If the UPDATE itself fails, the certificate stays installed even
            // though update returns false.
            if (server.isSsl() && server.getLdapsCertificate() != null) {
                installLdapsCertificate(server.getName(), server.getLdapsCertificate());
            }

            String STATEMENT_UPDATE = "UPDATE ldap_servers SET display_name=?, "
                    + "connection_is_used_for=?, hostname=?, open_close_timeout=?, connection_timeout=?, "
                    + "is_secure=?, server_port=?, referrals=?, allow_wildcard_searches=?, max_page_size=?, enable_connection_pooling=?, lps_connection_settings_id=?, "
                    + "authentication_type=?, distinguished_username=?, password_encrypted=?, "
                    + "user_object_map_to_all_class_values=?, user_object_class_values=?, user_object_search_base=?, user_object_all_subtrees=?, "
                    + "user_object_map_id_to=?,  user_object_map_username_to=?,  user_object_map_uuid_to=?, user_object_uuid_bindable=?, "
                    + "user_object_map_email_to=?, user_object_append_to_email=?, user_object_map_real_name_to=?, "
                    + "user_object_map_department_to=?, user_object_map_position_to=?, user_object_map_phone_to=?, user_object_map_room_to=?, user_object_map_building_to=?, "
                    + "user_group_object_map_to_all_class_values=?, user_group_object_class_values=?, user_group_object_search_base=?, "
                    + "user_group_object_all_subtrees=?,user_group_object_map_id_to=?, user_group_object_map_group_name_to=?, "
                    + "user_group_object_map_uuid_to=?, user_group_object_uuid_bindable=?, "
                    + "user_group_lookup_object_map_to_all_class_values=?, user_group_lookup_object_class_values=?, user_group_lookup_object_search_base=?, "
                    + "user_group_lookup_object_all_subtrees=?,user_group_lookup_object_map_group_id_to=?, user_group_lookup_object_map_username_to=?,"
                    + "user_group_membership_stored_in=?, user_group_membership_map_group_to_field_in_user=?, user_group_membership_map_group_to_field_in_user_use_dn=?, "
                    + "user_group_membership_map_group_to_field_in_user_rcrsv_lkups=?,"
                    + "user_group_membership_append_to_username=?, user_group_membership_map_user_to_field_in_group=?, "
                    + "user_group_membership_map_user_to_field_in_group_use_dn=?, "
                    + "computer_object_map_to_all_class_values=?, computer_object_class_values=?, computer_object_search_base=?, computer_object_all_subtrees=?, "
                    + "computer_object_map_computer_name_to=?, computer_object_map_mac_address_to=?, "
                    + "computer_group_object_map_to_all_class_values=?, computer_group_object_class_values=?, computer_group_object_search_base=?, "
                    + "computer_group_object_all_subtrees=?,computer_group_object_map_name_to=?, "
                    + "computer_group_membership_stored_in=?, computer_group_membership_map_group_to_field_in_computer=?, "
                    + "computer_group_membership_map_group_to_field_in_computer_use_dn=?, "
                    + "computer_group_membership_map_computer_to_field_in_group=?, "
                    + "computer_group_membership_map_computer_to_field_in_group_use_dn=?, "
                    + "server_type = ?, "
                    + "is_mapping_in_return_attr = ? "
                    + "WHERE ldap_server_id=?";

            // i tracks the placeholder position, so the setter calls must follow the column order
            // in STATEMENT_UPDATE exactly; adding a column means adding its setter at the matching
            // position.
            int i = 1;
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(i++, server.getName());
            ps.setString(i++, server.getConnectionIsUsedFor());
            ps.setString(i++, server.getHostname());
            ps.setInt(i++, server.getConnectionOpenTimeout());
            ps.setInt(i++, server.getConnectionTimeout());
            // Boolean settings are written as 1 or 0 integers; every is... getter below follows
            // the same convention.
            ps.setInt(i++, server.isSsl()?1:0);
            ps.setInt(i++, server.getPort());
            ps.setString(i++, server.getReferrals());
            ps.setInt(i++, server.isAllowWildcardSearches()?1:0);
            ps.setInt(i++, server.getMaxPageSize());
            ps.setInt(i++, server.isPooling()?1:0);
            ps.setInt(i++, server.getLpsConnectionSettingsId());
            ps.setString(i++, server.getAuthenticationType());
            ps.setString(i++, server.getDistinguishedUsername());
            // Only the encrypted form of the password reaches the database.
            ps.setString(i++, PasswordService.encrypt(server.getPassword()));
            //user object
            ps.setInt(i++, server.getUserObject().isMapToAllObjectClassValues()?1:0);
            ps.setString(i++, server.getUserObject().getObjectClassValues());
            ps.setString(i++, server.getUserObject().getSearchBase());
            ps.setInt(i++, server.getUserObject().isAllSubtrees()?1:0);
            ps.setString(i++, server.getUserObject().getMapIDTo());
            ps.setString(i++, server.getUserObject().getMapNameTo());
            ps.setString(i++, server.getUserObject().getMapUUIDTo());
            ps.setInt(i++, server.getUserObject().isBindableUUID()?1:0);
            ps.setString(i++, server.getUserObject().getMapEmailTo());
            ps.setString(i++, server.getUserObject().getAppendToEmail());
            ps.setString(i++, server.getUserObject().getMapFullNameTo());
            ps.setString(i++, server.getUserObject().getMapDepartmentTo());
            ps.setString(i++, server.getUserObject().getMapPositionTo());
            ps.setString(i++, server.getUserObject().getMapPhoneTo());
            ps.setString(i++, server.getUserObject().getMapRoomTo());
            ps.setString(i++, server.getUserObject().getMapBuildingTo());
            //user group object
            ps.setInt(i++, server.getUserGroupObject().isMapToAllObjectClassValues()?1:0);
            ps.setString(i++, server.getUserGroupObject().getObjectClassValues());
            ps.setString(i++, server.getUserGroupObject().getSearchBase());
            ps.setInt(i++, server.getUserGroupObject().isAllSubtrees()?1:0);
            ps.setString(i++, server.getUserGroupObject().getMapIDTo());
            ps.setString(i++, server.getUserGroupObject().getMapNameTo());
            ps.setString(i++, server.getUserGroupObject().getMapUUIDTo());
            ps.setInt(i++, server.getUserGroupObject().isBindableUUID()?1:0);
            //user group lookup
            ps.setInt(i++, server.getUserGroupLookupObject().isMapToAllObjectClassValues()?1:0);
            ps.setString(i++, server.getUserGroupLookupObject().getObjectClassValues());
            ps.setString(i++, server.getUserGroupLookupObject().getSearchBase());
            ps.setInt(i++, server.getUserGroupLookupObject().isAllSubtrees()?1:0);
            // The lookup's group-ID and username mappings come from getters on the server itself
            // rather than from the lookup object, unlike the other lookup fields.
            ps.setString(i++, server.getUserGroupLookupObjectMapGroupIDTo());
            ps.setString(i++, server.getUserGroupLookupObjectMapUsernameTo());
            //user group membership
            ps.setInt(i++, server.getUserGroupMemembershipIsStoredIn());
            ps.setString(i++, server.getUserGroupMemembershipMapGroupMembershipToFieldInUser());
            ps.setInt(i++, server.isUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN()?1:0);
            ps.setInt(i++, server.isUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups() ? 1 : 0);
            ps.setString(i++, server.getUserGroupMemembershipLookupAppendToUsername());
            ps.setString(i++, server.getUserGroupMemembershipMapUserMembershipToFieldInGroup());
            ps.setInt(i++, server.isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN()?1:0);
            //computer object
            ps.setInt(i++, server.getComputerObject().isMapToAllObjectClassValues()?1:0);
            ps.setString(i++, server.getComputerObject().getObjectClassValues());
            ps.setString(i++, server.getComputerObject().getSearchBase());
            ps.setInt(i++, server.getComputerObject().isAllSubtrees()?1:0);
            ps.setString(i++, server.getComputerObject().getMapNameTo());
            ps.setString(i++, server.getComputerObject().getMapMACAddressTo());
            //computer group object
            ps.setInt(i++, server.getComputerGroupObject().isMapToAllObjectClassValues()?1:0);
            ps.setString(i++, server.getComputerGroupObject().getObjectClassValues());
            ps.setString(i++, server.getComputerGroupObject().getSearchBase());
            ps.setInt(i++, server.getComputerGroupObject().isAllSubtrees()?1:0);
            ps.setString(i++, server.getComputerGroupObject().getMapNameTo());
            //computer group membership
            ps.setInt(i++, server.getComputerGroupMembershipIsStoredIn());
            ps.setString(i++, server.getComputerGroupMemembershipMapGroupMembershipToFieldInComputer());
            ps.setInt(i++, server.isComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN()?1:0);
            ps.setString(i++, server.getComputerGroupMemembershipMapComputerMembershipToFieldInGroup());
            ps.setInt(i++, server.isComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN()?1:0);
            //server type + mapping info in return attr
            ps.setString(i++, server.getServerType());
            ps.setInt(i++, server.isMappingIncludedInReturnAttr() ? 1 : 0);
            // This call uses i without incrementing it because the ID fills the last placeholder,
            // the one in the WHERE clause.
            ps.setInt(i, server.getID());

            DataSource.execute(ps);
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(LDAPServer server)
    {
        // This call runs before the try block, so the LPS settings are removed, and the in-memory
        // ID is reset, even when the row delete below fails.
        deleteAssociatedLpsConnection(server);

        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM ldap_servers WHERE ldap_server_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());

            DataSource.execute(ps);

            // The certificate is removed only after the row delete succeeds. The alias is the
            // server's current name, matching the alias update installed it under.
            removeLdapsCertificate(server.getName());
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    public void refresh()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // Filling fresh collections and swapping them in at the end means readers never see a
            // half-built cache; if the query throws, the previous caches stay in place.
            List<LDAPServer> serversTmp = new ArrayList<>();
            Map<Integer, LDAPServer> serversByIDTmp = new HashMap<>();
            Map<String, LDAPServer> serversByNameTmp = new HashMap<>();

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_ALL_ORDER_BY_NAME_SQL);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                LDAPServer server = new LDAPServer(rs);

                serversTmp.add(server);
                serversByIDTmp.put(server.getID(), server);
                // When two names differ only in case, both appear in the list, but the name map
                // keeps the one read later in display_name order.
                serversByNameTmp.put(server.getName().toLowerCase(), server);
            }

            LDAPServerHelper.servers = serversTmp;
            LDAPServerHelper.serversByID = serversByIDTmp;
            LDAPServerHelper.serversByName = serversByNameTmp;
            // The superclass refresh runs only after the new caches are published.
            super.refresh();
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
            return;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public static List<LDAPServer> getLDAPServers()
    {
        return servers;
    }

    public static boolean haveLDAPServersConfigured()
    {
        return !servers.isEmpty();
    }

    /**
     * Returns true only when some server is used for "users" and its authentication type is
     * anything other than "none"; servers for other purposes are ignored.
     */
    public static boolean haveAuthenticatedLDAPServerConfigured()
    {
        for(LDAPServer server: servers)
        {
            if (server.getConnectionIsUsedFor().equals("users"))
            {
                if (!server.getAuthenticationType().equals("none"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, LDAPServer> getLDAPServersByName()
    {
        return serversByName;
    }

    public static LDAPServer getLDAPServerByID(int id)
    {
        return serversByID.get(id);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a null id is also looked
     * up as -1. That yields null unless a cached server has ID -1.
     */
    public static LDAPServer getLDAPServerByID(String stringID)
    {
        int id = -1;

        try
        {
            id = Integer.parseInt(stringID);
        }
        catch(NumberFormatException e)
        {
            // an unparsable id is looked up as -1
        }

        return serversByID.get(id);
    }

    /**
     * Lowercases the argument to match the cache keys; a null name throws NullPointerException.
     */
    public static LDAPServer getLDAPServerByName(String name)
    {
        return getLDAPServersByName().get(name.toLowerCase());
    }

    /**
     * Reports a conflict only when another server, one with a different ID, holds the name
     * case-insensitively. Saving a server under its own unchanged name passes. Example: renaming
     * server 5 to "Corp" while server 7 is named "corp" returns true.
     */
    public static boolean nameExists(LDAPServer server)
    {
        LDAPServer existing = LDAPServerHelper.getLDAPServerByName(server.getName());
        return existing != null && existing.getID() != server.getID();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Yields one count per distinct authentication_type, e.g. three rows for "none" and two
        // for another type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,authentication_type AS metricType FROM ldap_servers GROUP BY authentication_type");
    }

   

    /**
     * Like haveAuthenticatedLDAPServerConfigured, but any server used for "users" counts, whatever
     * its authentication type.
     */
    public static boolean haveLDAPServersForUser(){

	for (LDAPServer server : getLDAPServers()){
	    if (server.getConnectionIsUsedFor().equals("users")){
		return true;
	    }
	}
	return false;

    }
    
    /**
     * Accepts exactly these four codes, matched case-sensitively, so "AD" returns false; a null
     * type throws NullPointerException.
     */
    public static boolean serverTypeExists(String type)	{
        if (type.equals("ad"))return true;
        if (type.equals("od"))return true;
        if (type.equals("ed"))return true;
        if (type.equals("cust"))return true;
        return false;
    }
    
    /**
     * Resetting the ID to LPS_UNASSIGNED_ID keeps the in-memory server from pointing at settings
     * that were just removed.
     */
    protected void deleteAssociatedLpsConnection(LDAPServer server)
    {
        if (server.getLpsConnectionSettingsId() != LDAPServer.LPS_UNASSIGNED_ID)
        {
            getLpsServerSettingsHelper().removeLpsConnectionSettings(server.getLpsConnectionSettingsId());
            server.setLpsConnectionSettingsId(LDAPServer.LPS_UNASSIGNED_ID);
        }
    }
    
    /**
     * Resolved through SpringBridge on every call; being protected, it can be overridden to supply
     * a different helper.
     */
    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }

    /**
     * Creates the LDAPS keystore on first use. It adds a keystore record, builds an empty Java
     * KeyStore in the LDAPS type's format, serializes it with that record's password and saves the
     * bytes, then installs the certificate. The lock keeps concurrent calls on this helper
     * instance from creating the keystore twice or interleaving with removals.
     */
    private void installLdapsCertificate(String alias, X509Certificate certificate) throws GeneralSecurityException, IOException {
        lock.lock();
        try {
            JSSKeystoreHelper keystoreHelper = JSSKeystoreHelper.getInstance();
            JSSKeystore jssKeystore = keystoreHelper.getKeystoreForType(KeystoreType.LDAPS);
            if (jssKeystore == null) {
                JSSKeystore emptyKeystore = keystoreHelper.create(KeystoreType.LDAPS);
                KeyStore javaKeystore = KeyStore.getInstance(KeystoreType.LDAPS.getFormat());
                // A Java KeyStore must be loaded before it can be stored; loading with null input
                // and password initializes it empty.
                javaKeystore.load(null, null);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                javaKeystore.store(byteStream, emptyKeystore.getPassword().toCharArray());
                emptyKeystore.setKeystoreBytes(byteStream.toByteArray());
                keystoreHelper.create(emptyKeystore);
                // The keystore is fetched again because installCertificate needs the ID of the
                // persisted keystore record.
                jssKeystore = keystoreHelper.getKeystoreForType(KeystoreType.LDAPS);
            }
            keystoreHelper.installCertificate(alias, certificate, jssKeystore.getID());
        } finally {
            lock.unlock();
        }
    }

    private void removeLdapsCertificate(String certificateAlias) throws GeneralSecurityException, IOException {
        lock.lock();
        try{
            JSSKeystoreHelper jssKeystoreHelper = JSSKeystoreHelper.getInstance();
            JSSKeystore jssKeystore = jssKeystoreHelper.getKeystoreForType(KeystoreType.LDAPS);
            // Without an LDAPS keystore there is no certificate to remove, so the server delete
            // continues without error.
            if (jssKeystore == null) {
                return;
            }
            jssKeystoreHelper.removeCertificate(certificateAlias, jssKeystore.getID());
        } finally {
            lock.unlock();
        }
    }

}
