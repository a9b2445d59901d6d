/*
 * Rebuilds the deployment scope of six kinds of objects (eBooks, mobile device apps, iOS and OS X
 * configuration profiles, policies and restricted software) from the older per-object assignment
 * and network segment tables. Each section follows the same path: read every object's id and "all
 * devices/computers" flag into memory, close that query, then for each object query its assignment
 * rows and network segment rows, sort them into the object's target lists and call enterScope on
 * it. One pair of ps/rs variables is shared by every query, so each result set is closed before
 * the next statement is prepared. The first exception stops the whole run and makes process return
 * false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Schema change action that carries scope data forward into the objects' own scope model through
 * their enterScope method.
 */
public class MigrateDeploymentScopes extends DatabaseChangeAction
{

   private static final Logger jamfLog = Logger.getLogger(MigrateDeploymentScopes.class);

   /**
    * Returns true only when every section finishes without throwing; any exception skips the
    * remaining sections and objects.
    */
   @Override
   public boolean process()
   {
      boolean succeeded = true;
      // Shared by every query below; the finally block closes whatever pair was open when the
      // method stopped.
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
         //migrate eBook scopes
         if (tableExists("ibook_assignments"))
         {
            InitializeServerThread.updateInitializationStatus("Migrating eBook Scopes...");

            //load all ebook ids
            List<EBook> ebooks = new ArrayList();
            // Objects are read in full before any scope query runs, because the next prepare
            // reuses ps and rs and would lose the reference to this result set before it could be
            // closed.
            String STATEMENT_SELECT_OBJECT = "SELECT ibook_id, all_mobile_devices FROM ibooks";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               EBook ebook = new EBook();
               ebook.setID(rs.getInt(1));
               // Only a stored value of exactly 1 sets the flag; 0, 2 or a SQL NULL (read by
               // getInt as 0) all leave it false.
               ebook.setAllMobileDevices((rs.getInt(2) == 1));
               ebooks.add(ebook);
            }

            DataSource.closeResultSet(ps, rs);
            
            for (EBook ebook : ebooks)
            {
               String STATEMENT_SELECT_SCOPE = "SELECT * FROM ibook_assignments WHERE ibook_id=?";
               ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
               ps.setInt(1, ebook.getID());
               rs = DataSource.executeQuery(ps);

               // Each assignment row adds to at most one list: the first id column greater than
               // zero wins, in the order device, building, department, device group, then user
               // group. For example, a row with mobile_device_id 7 and building_id 3 only adds
               // device 7.
               while (rs.next())
               {
                  if (rs.getInt("mobile_device_id") > 0)
                  {
                     ebook.getMobileDeviceIDs().add(rs.getInt("mobile_device_id"));
                  } else if (rs.getInt("building_id") > 0)
                  {
                     ebook.getBuildingIDs().add(rs.getInt("building_id"));
                  } else if (rs.getInt("department_id") > 0)
                  {
                     ebook.getDepartmentIDs().add(rs.getInt("department_id"));
                  } else if (rs.getInt("mobile_device_group_id") > 0)
                  {
                     ebook.getMobileDeviceGroupIDs().add(rs.getInt("mobile_device_group_id"));
                  } else if (!rs.getString("user_group_name").equals(""))
                  {
                     LDAPObject group = new LDAPObject();
                     group.setLDAPServerID(rs.getInt("ldap_server_id"));
                     group.setName(rs.getString("user_group_name"));
                     ebook.getUserGroups().add(group);
                  }
               }

               // Closed before the network segment query reuses ps and rs.
               DataSource.closeResultSet(ps, rs);
               String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM ibook_network_segments WHERE ibook_id=?";
               ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
               ps.setInt(1, ebook.getID());
               rs = DataSource.executeQuery(ps);

               while (rs.next())
               {
                  ebook.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
               }

               DataSource.closeResultSet(ps, rs);
               // Called once per object, only after its assignment and network segment lists are
               // both filled.
               ebook.enterScope();
            }
         } 

         //migrate mobile device app scopes
         if (tableExists("mobile_device_app_assignments"))
         {
            InitializeServerThread.updateInitializationStatus("Migrating Mobile Device App Scopes...");

            List<MobileDeviceApp> apps = new ArrayList();
            String STATEMENT_SELECT_OBJECT = "SELECT mobile_device_app_id, all_mobile_devices FROM mobile_device_apps";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               MobileDeviceApp app = new MobileDeviceApp();
               app.setID(rs.getInt(1));
               // As for eBooks, only a stored 1 marks the app as scoped to all mobile devices.
               app.setAllMobileDevices((rs.getInt(2) == 1));
               apps.add(app);
            }

            DataSource.closeResultSet(ps, rs);

            for (MobileDeviceApp app : apps)
            {
               String STATEMENT_SELECT_SCOPE = "SELECT * FROM mobile_device_app_assignments WHERE mobile_device_app_id=?";
               ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
               ps.setInt(1, app.getID());
               rs = DataSource.executeQuery(ps);

               // Same first-match order as the eBook rows: device, building, department, device
               // group, then user group.
               while (rs.next())
               {
                  if (rs.getInt("mobile_device_id") > 0)
                  {
                     app.getMobileDeviceIDs().add(rs.getInt("mobile_device_id"));
                  } else if (rs.getInt("building_id") > 0)
                  {
                     app.getBuildingIDs().add(rs.getInt("building_id"));
                  } else if (rs.getInt("department_id") > 0)
                  {
                     app.getDepartmentIDs().add(rs.getInt("department_id"));
                  } else if (rs.getInt("mobile_device_group_id") > 0)
                  {
                     app.getMobileDeviceGroupIDs().add(rs.getInt("mobile_device_group_id"));
                  } else if (!rs.getString("user_group_name").equals(""))
                  {
                     LDAPObject group = new LDAPObject();
                     group.setLDAPServerID(rs.getInt("ldap_server_id"));
                     group.setName(rs.getString("user_group_name"));
                     app.getUserGroups().add(group);
                  }
               }

               DataSource.closeResultSet(ps, rs);
               String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM mobile_device_app_network_segments WHERE mobile_device_app_id=?";
               ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
               ps.setInt(1, app.getID());
               rs = DataSource.executeQuery(ps);

               while (rs.next())
               {
                  app.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
               }

               DataSource.closeResultSet(ps, rs);
               app.enterScope();
            }
         }

         //migrate iOS configuration profile scopes
         InitializeServerThread.updateInitializationStatus("Migrating iOS Configuration Profile Scopes...");
         List<IOSConfigurationProfile> profiles = new ArrayList();
         // Declared here and reassigned by the policy, OS X profile and restricted software
         // sections below.
         String STATEMENT_SELECT_OBJECT = "SELECT mobile_device_configuration_profile_id, all_iphones FROM mobile_device_configuration_profiles";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
         rs = DataSource.executeQuery(ps);

         while (rs.next())
         {
            IOSConfigurationProfile profile = new IOSConfigurationProfile();
            profile.setID(rs.getInt(1));
            // Reads the all_iphones column into the general all-mobile-devices flag.
            profile.setAllMobileDevices((rs.getInt(2) == 1));
            profiles.add(profile);
         }

         DataSource.closeResultSet(ps, rs);

         for (IOSConfigurationProfile profile : profiles)
         {
            String STATEMENT_SELECT_SCOPE = "SELECT * FROM mobile_device_configuration_profile_assignments WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               // The old profile table stores devices in iphone_id; they go into the same mobile
               // device id list the other sections use.
               if (rs.getInt("iphone_id") > 0)
               {
                  profile.getMobileDeviceIDs().add(rs.getInt("iphone_id"));
               } else if (rs.getInt("building_id") > 0)
               {
                  profile.getBuildingIDs().add(rs.getInt("building_id"));
               } else if (rs.getInt("department_id") > 0)
               {
                  profile.getDepartmentIDs().add(rs.getInt("department_id"));
               } else if (rs.getInt("mobile_device_group_id") > 0)
               {
                  profile.getMobileDeviceGroupIDs().add(rs.getInt("mobile_device_group_id"));
               } else if (!rs.getString("user_group_name").equals(""))
               {
                  LDAPObject group = new LDAPObject();
                  group.setLDAPServerID(rs.getInt("ldap_server_id"));
                  group.setName(rs.getString("user_group_name"));
                  profile.getUserGroups().add(group);
               }
            }

            DataSource.closeResultSet(ps, rs);
            String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM mobile_device_configuration_profile_network_segments WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               profile.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
            }

            DataSource.closeResultSet(ps, rs);
            profile.enterScope();
         }

         //migrate policy scopes
         InitializeServerThread.updateInitializationStatus("Migrating Policy Scopes...");
         List<Policy> policies = new ArrayList();
         // Policies are scoped to computers, so this reads all_computers instead of a mobile
         // device flag.
         STATEMENT_SELECT_OBJECT = "SELECT policy_id, all_computers FROM policies";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
         rs = DataSource.executeQuery(ps);

         while (rs.next())
         {
            Policy policy = new Policy();
            policy.setID(rs.getInt(1));

            policy.setAllComputers((rs.getInt(2) == 1));
            policies.add(policy);
         }

         DataSource.closeResultSet(ps, rs);

         for (Policy policy : policies)
         {
            String STATEMENT_SELECT_SCOPE = "SELECT * FROM policy_assignments WHERE policy_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
            ps.setInt(1, policy.getID());
            rs = DataSource.executeQuery(ps);

            // Policy rows are checked in this order: computer, username, user group, LDAP computer
            // group, static computer group, building, department; only the first match is used.
            while (rs.next())
            {
               if (rs.getInt("computer_id") > 0)
               {
                  policy.getComputerIDs().add(rs.getInt("computer_id"));
               } else if (rs.getString("username") != null && !rs.getString("username").equals(""))
               {
                  policy.getUsernames().add(new DeployableObject.Username(rs.getString("username")));
               } else if (rs.getString("user_group_name") != null && !rs.getString("user_group_name").equals(""))
               {
                  LDAPObject lo = new LDAPObject();
                  lo.setName(rs.getString("user_group_name"));
                  lo.setLDAPServerID(rs.getInt("ldap_server_id"));
                  policy.getUserGroups().add(lo);
               } else if (rs.getString("computer_group_name") != null && !rs.getString("computer_group_name").equals("") && rs.getInt("ldap_server_id") > 0)
               {
                  LDAPObject lo = new LDAPObject();
                  lo.setName(rs.getString("computer_group_name"));
                  lo.setLDAPServerID(rs.getInt("ldap_server_id"));
                  // In this branch computer_group_id is read as a string and stored as the LDAP
                  // object's id.
                  lo.setID(rs.getString("computer_group_id"));
                  policy.getComputerGroupsFromLDAP().add(lo);
               } else if (rs.getInt("computer_group_id") > 0)
               {
                  policy.getComputerGroupIDs().add(rs.getInt("computer_group_id"));
               } else if (rs.getInt("building_id") > 0)
               {
                  policy.getBuildingIDs().add(rs.getInt("building_id"));
               } else if (rs.getInt("department_id") > 0)
               {
                  policy.getDepartmentIDs().add(rs.getInt("department_id"));
               }
            }

            DataSource.closeResultSet(ps, rs);
            String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM policy_network_segments WHERE policy_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
            ps.setInt(1, policy.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               policy.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
            }

            DataSource.closeResultSet(ps, rs);
            policy.enterScope();
         }

         //migrate macos configuration profile scopes
         InitializeServerThread.updateInitializationStatus("Migrating OS X Configuration Profile Scopes...");
         List<OSXConfigurationProfile> osxProfiles = new ArrayList();
         // Same column meaning as for policies: only a stored 1 sets all computers.
         STATEMENT_SELECT_OBJECT = "SELECT os_x_configuration_profile_id, all_computers FROM os_x_configuration_profiles";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
         rs = DataSource.executeQuery(ps);

         while (rs.next())
         {
            OSXConfigurationProfile profile = new OSXConfigurationProfile();
            profile.setID(rs.getInt(1));
            profile.setAllComputers((rs.getInt(2) == 1));
            osxProfiles.add(profile);
         }

         DataSource.closeResultSet(ps, rs);

         for (OSXConfigurationProfile profile : osxProfiles)
         {
            String STATEMENT_SELECT_SCOPE = "SELECT * FROM os_x_configuration_profile_assignments WHERE os_x_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);

            // Unlike policies, OS X profile rows test building and department before groups and
            // check user groups last. There is no username branch.
            while (rs.next())
            {
               if (rs.getInt("computer_id") > 0)
               {
                  profile.getComputerIDs().add(rs.getInt("computer_id"));
               } else if (rs.getInt("building_id") > 0)
               {
                  profile.getBuildingIDs().add(rs.getInt("building_id"));
               } else if (rs.getInt("department_id") > 0)
               {
                  profile.getDepartmentIDs().add(rs.getInt("department_id"));
               } else if (rs.getString("computer_group_name") != null && !rs.getString("computer_group_name").equals("") && rs.getInt("ldap_server_id") > 0)
               {
                  LDAPObject lo = new LDAPObject();
                  lo.setName(rs.getString("computer_group_name"));
                  lo.setLDAPServerID(rs.getInt("ldap_server_id"));
                  lo.setID(rs.getString("computer_group_id"));
                  profile.getComputerGroupsFromLDAP().add(lo);
               } else if (rs.getInt("computer_group_id") > 0)
               {
                  profile.getComputerGroupIDs().add(rs.getInt("computer_group_id"));
               } else if (!rs.getString("user_group_name").equals(""))
               {
                  LDAPObject group = new LDAPObject();
                  group.setLDAPServerID(rs.getInt("ldap_server_id"));
                  group.setName(rs.getString("user_group_name"));
                  profile.getUserGroups().add(group);
               }
            }

            DataSource.closeResultSet(ps, rs);

            String STATEMENT_SELECT_NETWORK_SEGMENTS = "SELECT * FROM os_x_configuration_profile_network_segments WHERE os_x_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_NETWORK_SEGMENTS);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               profile.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
            }

            DataSource.closeResultSet(ps, rs);

            profile.enterScope();
         }

         //migrate restricted software scopes
         InitializeServerThread.updateInitializationStatus("Migrating Restricted Software Scopes...");
         List<RestrictedSoftware> restrictedSoftwareTitles = new ArrayList();
         // Only ids are read; the old table has no all-computers column in this query.
         STATEMENT_SELECT_OBJECT = "SELECT restricted_software_id FROM restricted_software";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_OBJECT);
         rs = DataSource.executeQuery(ps);

         while (rs.next())
         {
            RestrictedSoftware restrictedSoftware = new RestrictedSoftware();
            restrictedSoftware.setID(rs.getInt(1));
            // Every title is set to all computers, and the old whitelist rows below become
            // exclusions from that scope.
            restrictedSoftware.setAllComputers(true);
            restrictedSoftwareTitles.add(restrictedSoftware);
         }

         DataSource.closeResultSet(ps, rs);

         for (RestrictedSoftware restrictedSoftware : restrictedSoftwareTitles)
         {
            // Rows with blacklist_id -1 match this query for every title, so each of them is added
            // to the exclusions of all titles as well as to those of its own.
            String STATEMENT_SELECT_SCOPE = "SELECT * FROM whitelist WHERE blacklist_id=? OR blacklist_id=-1";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SCOPE);
            ps.setInt(1, restrictedSoftware.getID());
            rs = DataSource.executeQuery(ps);

            // Exclusion rows follow policy order without the user group branch: computer,
            // username, LDAP computer group, static computer group, building, department.
            while (rs.next())
            {
               if (rs.getInt("computer_id") > 0)
               {
                  restrictedSoftware.getExcludedComputerIDs().add(rs.getInt("computer_id"));
               } else if (rs.getString("username") != null && !rs.getString("username").equals(""))
               {
                  restrictedSoftware.getExcludedUsernames().add(new DeployableObject.Username(rs.getString("username")));
               } else if (rs.getString("computer_group_name") != null && !rs.getString("computer_group_name").equals("") && rs.getInt("ldap_server_id") > 0)
               {
                  LDAPObject lo = new LDAPObject();
                  lo.setName(rs.getString("computer_group_name"));
                  lo.setLDAPServerID(rs.getInt("ldap_server_id"));
                  lo.setID(rs.getString("computer_group_id"));
                  restrictedSoftware.getExcludedComputerGroupsFromLDAP().add(lo);
               } else if (rs.getInt("computer_group_id") > 0)
               {
                  restrictedSoftware.getExcludedComputerGroupIDs().add(rs.getInt("computer_group_id"));
               } else if (rs.getInt("building_id") > 0)
               {
                  restrictedSoftware.getExcludedBuildingIDs().add(rs.getInt("building_id"));
               } else if (rs.getInt("department_id") > 0)
               {
                  restrictedSoftware.getExcludedDepartmentIDs().add(rs.getInt("department_id"));
               }
            }

            DataSource.closeResultSet(ps, rs);

            restrictedSoftware.enterScope();
         }
      } catch (Exception e)
      {
         succeeded = false;
         jamfLog.error("Error migrating deployment scopes", e);
      } finally
      {
         // Closes the pair that was open when the method stopped, whether the run ended normally
         // or in the catch block.
         DataSource.closeResultSet(ps, rs);
      }

      return succeeded;
   }
}
