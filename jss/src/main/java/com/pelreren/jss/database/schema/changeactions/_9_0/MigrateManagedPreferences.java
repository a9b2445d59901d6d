/*
 * Rebuilds the old MCX profiles as ManagedPreferenceProfile objects and saves them. It first loads
 * every row of mcx_profiles into a profile. Then, for each profile, it reads the scope
 * assignments, network segments and distinct setting IDs, turns the setting rows into
 * ManagedPreferenceSetting objects through batchSelect, and saves the profile before entering its
 * scope. An error on one profile is logged and the loop moves on, so process returns false only
 * when an error escapes that per-profile handler, such as in the initial profile query. A manual
 * setting is wrapped in a plist document and parsed; if parsing fails, the failure is only logged.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceDomain;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfileHelper;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceSetting;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateManagedPreferences extends DatabaseChangeAction{

    private static Logger jamfLog = Logger.getLogger(MigrateManagedPreferences.class);

    @Override
    public boolean process(){

        boolean succeeded = true;

        PreparedStatement ps = null;

        ResultSet rs = null;

        // Reports progress to the server start-up status before the long-running migration.
        InitializeServerThread.updateInitializationStatus("Migrating Managed Preferences...");

        try{
            // All profiles are read, and the result set closed, before any per-profile query,
            // because ps and rs are reused for every later query.
            List<ManagedPreferenceProfile> profiles = new ArrayList<ManagedPreferenceProfile>();
            String STATEMENT_SELECT_OBJECT="SELECT * FROM mcx_profiles";
            ps = DataSource.prepareStatementForExecuteQuery(
                    STATEMENT_SELECT_OBJECT);
            rs = DataSource.executeQuery(ps);
            while(rs.next()){
                ManagedPreferenceProfile profile = new ManagedPreferenceProfile();
                profile.setID(rs.getInt("mcx_profile_id"));
                profile.setName(rs.getString("display_name"));
                // A stored integer counts as true only when it equals 1; any other value is false.
                profile.setAllComputers(rs.getInt("all_computers")==1);
                profile.setEnabled(rs.getInt("enabled")==1);
                profiles.add(profile);
            }

            DataSource.closeResultSet(ps, rs);

            for(ManagedPreferenceProfile profile:profiles){
                // A failure inside this block is logged and the loop moves to the next profile. If
                // the failure happens after creation, the profile stays saved without its scope
                // having been entered.
                try{
                    String STATEMENT_SELECT_SCOPE="SELECT * FROM mcx_profile_assignments WHERE mcx_profile_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(
                            STATEMENT_SELECT_SCOPE);
                    ps.setInt(1, profile.getID());
                    rs = DataSource.executeQuery(ps);
                    while(rs.next()){
                        // Each assignment row goes to exactly one scope list, tested in this
                        // order: computer, building, department, LDAP computer group, local
                        // computer group, user group. For example, a row with computer_id 0,
                        // building_id 0, department_id 5 and a computer group name is added only
                        // to the department IDs. Rows that match none of the tests are dropped.
                        if(rs.getInt("computer_id")>0){
                            profile.getComputerIDs().add(rs.getInt("computer_id"));
                        }else if(rs.getInt("building_id")>0){
                            profile.getBuildingIDs().add(rs.getInt("building_id"));
                        }else if(rs.getInt("department_id")>0){
                            profile.getDepartmentIDs().add(rs.getInt("department_id"));
                        }else if(rs.getString("computer_group_name")!=null&&!rs.getString("computer_group_name").equals("")&&rs.getInt("ldap_server_id")>0){
                            LDAPObject lo = new LDAPObject();
                            lo.setName(rs.getString("computer_group_name"));
                            lo.setLDAPServerID(rs.getInt("ldap_server_id"));
                            lo.setID(rs.getString("computer_group_id"));
                            profile.getComputerGroupsFromLDAP().add(lo);
                        }else if(rs.getInt("computer_group_id")>0){
                            profile.getComputerGroupIDs().add(rs.getInt("computer_group_id"));
                        }else if(rs.getString("user_group_name")!=null&&!rs.getString("user_group_name").equals("")){
                            //handle this with getUserGroups
                            LDAPObject group = new LDAPObject();
                            // User groups are matched by name alone; ldap_server_id is copied as
                            // read, even when it is 0.
                            group.setLDAPServerID(rs.getInt("ldap_server_id"));
                            group.setName(rs.getString("user_group_name"));
                            profile.getUserGroups().add(group);
                        }
                    }

                    DataSource.closeResultSet(ps, rs);

                    String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM mcx_profile_network_segments WHERE mcx_profile_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
                    ps.setInt(1, profile.getID());
                    rs = DataSource.executeQuery(ps);
                    while(rs.next()){
                        profile.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
                    }
                    DataSource.closeResultSet(ps, rs);

                    //grab settings assignments to grab a list of the ids used. from these, we can build Setting objects
                    List<Integer> settingIDs = new ArrayList<Integer>();
                    // DISTINCT keeps each setting only once, even when it is assigned to the
                    // profile several times.
                    String STATEMENT_SELECT_IDS = "SELECT DISTINCT(mcx_setting_id) FROM mcx_settings_assignments WHERE mcx_profile_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_IDS);
                    ps.setInt(1, profile.getID());
                    rs = DataSource.executeQuery(ps);
                    while(rs.next()){
                        settingIDs.add(rs.getInt(1));
                    }
                    DataSource.closeResultSet(ps, rs);

                    //add settings from ids
                    List<ManagedPreferenceSetting> settings = DataSource.batchSelect("SELECT * FROM mcx_settings WHERE mcx_setting_id IN %batch%", settingIDs, new DataSource.BatchSelector<ManagedPreferenceSetting>(){

                        @Override
                        public ManagedPreferenceSetting process(ResultSet rs) throws SQLException{
                            ManagedPreferenceSetting setting = null;

                            //template migration, grab template from domain
                            ManagedPreferenceDomain templateDomain = ManagedPreferenceProfileHelper.getMCXManifestByDomain(rs.getString("application_domain"));
                            if(templateDomain != null){
                                setting = templateDomain.getSetting(rs.getString("key_name"));
                                if(setting != null){
                                    setting.clearValues();
                                }
                            }

                            //placeholder for manual entries and for settings if the template cannot be found
                            if(setting == null){
                                setting = new ManagedPreferenceSetting();
                                setting.setKeyType(rs.getString("key_type"));
                                setting.setKey(rs.getString("key_name"));
                                setting.setDomain(rs.getString("application_domain"));
                            }

                            //old key state is stored as string. store as keyword
                            setting.setApplySettingTo(rs.getString("apply_setting_to"));

                            // Only "manual" rows carry raw plist XML in key_value; for any other
                            // type, the value string is stored directly.
                            if(rs.getString("key_type").equals("manual")){
                                //manual placeholder found

                                if(setting.getKeyType().equals("")||setting.getKeyType().equals("manual")){//array or dictionary placeholder has no data
                                    if(rs.getString("key_value").trim().startsWith("<array>")){
                                        setting.setKeyType("array");
                                    }else if(rs.getString("key_value").trim().startsWith("<dict>")){
                                        setting.setKeyType("dictionary");
                                    }
                                }

                                //wrap the key_value in a full plist so it can be parsed
                                StringBuffer sb = new StringBuffer();
                                // The wrapper nests the value as root dict, then domain, then key,
                                // then a dict holding state and value. That is the path read back
                                // after parsing.
                                sb.append("<plist version=\"1.0\">\n");
                                sb.append("<dict>\n");
                                sb.append("\t<key>" + setting.getDomain() + "</key>\n");
                                sb.append("\t<dict>\n");
                                sb.append("\t\t<key>" + setting.getKey() + "</key>\n");
                                sb.append("\t\t<dict>\n");
                                sb.append("\t\t\t<key>state</key>\n");
                                // The state is written in its MCX form, derived from the
                                // apply_setting_to value set just above.
                                sb.append("\t\t\t<string>" + setting.getApplySettingToMCX() + "</string>\n");
                                sb.append("\t\t\t<key>value</key>\n");
                                // key_value is inserted as it stands, so it must already be
                                // well-formed plist XML for the parse to succeed.
                                sb.append("\t\t\t" + rs.getString("key_value") + "\n");	//note, the manual setting uses the key_value.
                                sb.append("\t\t</dict>\n");
                                sb.append("\t</dict>\n");
                                sb.append("</dict>\n");
                                sb.append("</plist>\n");

                                //some global cleaning
                                String fullXML = sb.toString();
                                // Empty integer and real elements are filled with 0 so they parse
                                // as zero; for example, <integer></integer> becomes
                                // <integer>0</integer>.
                                fullXML = fullXML.replaceAll("<integer></integer>", "<integer>0</integer>");
                                fullXML = fullXML.replaceAll("<real></real>", "<real>0</real>");

                                ByteArrayInputStream in = new ByteArrayInputStream(fullXML.getBytes(EncodingUtils.DEFAULT_CHARSET));
                                try{
                                    // An exception from parsing, from the domain or key lookup, or
                                    // from the cast below lands in the catch.
                                    final Plist plist = JAXBPlistParser.load(in);
                                    jamfLog.debug("Migrating manual PLIST: " + plist.getDict());
                                    final Dict domainDict = plist.getDict().getDict(setting.getDomain());
                                    final Dict keyDict = domainDict.getDict(setting.getKey());
                                    final Object value = keyDict.get("value");
                                    //the value is parsed as an array or as a dictionary, depending on the key type
                                    if(setting.getKeyType().equals("array")){
                                        ManagedPreferenceProfile.parseArray(setting, (Array) value);
                                    }else{
                                        ManagedPreferenceProfile.parseDict(setting, (Dict) value);
                                    }
                                }catch(Exception e){
                                    // Logs the row's display_name. The setting is still returned
                                    // and added to the profile, only without the parsed values.
                                    jamfLog.error("[MCX_MIGRATION] - " + "MCX Setting " + rs.getString("display_name") + " was invalid and could not be imported.");
                                    jamfLog.debug("[MCX_MIGRATION] - " + "Raw MCX Setting: " + sb.toString());
                                    jamfLog.debug("[MCX_MIGRATION] - " + "Exception: ", e);
                                }
                            }else{
                                setting.setValue(rs.getString("key_value"));
                            }
                            return setting;
                        }
                    });

                    // Every setting, including any whose manual plist failed to parse, is attached
                    // before the profile is saved.
                    profile.getSettings().addAll(settings);


                    //finally save the new profile

                    profile.create(null);

                    // The scope is entered only after the profile has been created, so it runs
                    // against a saved profile.
                    profile.enterScope();

                }catch(Exception e){
                    jamfLog.error("[MCX_MIGRATION] - " + "MCX Profile " + profile.getName() + " encountered an error and could not be imported.", e);
                }
            }



        }catch(Exception e){
            succeeded = false;
            jamfLog.error("Error migrating managed preferences", e);
        }finally{
            DataSource.closeResultSet(ps, rs);
        }
        return succeeded;
    }
}
