/*
 * Converts text-valued options on every ldap_servers row into 1/0 flag columns. Each pair names
 * the new flag column first and the old text column second. For each pair, two UPDATEs run: one
 * sets 1 where the old text holds the "true" keyword, and one sets 0 where it holds the "false"
 * keyword. Rows holding any other text keep whatever the flag column already had. Two final
 * updates derive computer_group_membership_stored_in from which mapping field is filled in. An SQL
 * error stops the remaining updates and returns false; earlier updates are not undone here.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateLDAPServers extends DatabaseChangeAction{
    private static final Logger jamfLog = Logger.getLogger(MigrateActivationCode.class);

    @Override
    public boolean process(){

        boolean succeeded = true;

        PreparedStatement ps = null;

        try{
            //migrate bools
            List<Pair<String, String>> anyAllTables = new ArrayList<Pair<String, String>>();
            // In each of these columns "all" maps to 1 and "any" maps to 0. For example, a row
            // with users_any_all = 'all' gets user_object_map_to_all_class_values = 1.
            anyAllTables.add(new Pair<String, String>("user_object_map_to_all_class_values", "users_any_all"));
            anyAllTables.add(new Pair<String, String>("user_group_object_map_to_all_class_values", "user_groups_any_all"));
            anyAllTables.add(new Pair<String, String>("computer_object_map_to_all_class_values", "computers_any_all"));
            anyAllTables.add(new Pair<String, String>("user_group_lookup_object_map_to_all_class_values", "lookup_object_any_all"));
            anyAllTables.add(new Pair<String, String>("computer_group_object_map_to_all_class_values", "computer_groups_any_all"));

            for(Pair<String, String> update : anyAllTables){

                // Column names are concatenated into the SQL because JDBC parameters can bind only
                // values; the names come from the fixed lists above.
                String STATEMENT_MIGRATE = "UPDATE ldap_servers SET " + update.getFirst() + "=? WHERE " + update.getSecond() + "=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                //true
                ps.setInt(1, 1);
                ps.setString(2, "all");
                DataSource.execute(ps);

                // The statement is prepared afresh for the 0 case rather than rebinding the one
                // just executed.
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                //false
                ps.setInt(1, 0);
                ps.setString(2, "any");
                DataSource.execute(ps);

            }

            List<Pair<String, String>> subtreeTables = new ArrayList<Pair<String,String>>();
            // In these columns "All Subtrees" maps to 1 and "First Level Only" maps to 0, the same
            // way as the loop above.
            subtreeTables.add(new Pair<String, String>("user_object_all_subtrees", "users_search_in"));
            subtreeTables.add(new Pair<String, String>("user_group_object_all_subtrees", "user_groups_search_in"));
            subtreeTables.add(new Pair<String, String>("computer_object_all_subtrees", "computers_search_in"));
            subtreeTables.add(new Pair<String, String>("computer_group_object_all_subtrees", "computer_groups_search_in"));
            subtreeTables.add(new Pair<String, String>("user_group_lookup_object_all_subtrees", "lookup_object_search_in"));

            for(Pair<String, String> update : subtreeTables){

                String STATEMENT_MIGRATE = "UPDATE ldap_servers SET " + update.getFirst() + "=? WHERE " + update.getSecond() + "=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                //true
                ps.setInt(1, 1);
                ps.setString(2, "All Subtrees");
                DataSource.execute(ps);

                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                //false
                ps.setInt(1, 0);
                ps.setString(2, "First Level Only");
                DataSource.execute(ps);

            }
            //2 more dependent migrations
            String STATEMENT_MIGRATE = "UPDATE ldap_servers SET computer_group_membership_stored_in=? WHERE computer_group_membership_map_group_to_field_in_computer<>?";
            // Rows whose map_group_to_field_in_computer holds a non-empty value get 0.
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

            ps.setInt(1, 0);

            ps.setString(2, "");
            DataSource.execute(ps);

            // Runs after the previous update, so a row with both mapping fields non-empty ends
            // with 1.
            STATEMENT_MIGRATE = "UPDATE ldap_servers SET computer_group_membership_stored_in=? WHERE computer_group_membership_map_computer_to_field_in_group<>?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

            //true (1 is group)
            ps.setInt(1, 1);

            // In SQL a NULL field fails the <> comparison, so rows with NULL or empty values in
            // both mapping columns are left unchanged by both updates.
            ps.setString(2, "");
            DataSource.execute(ps);

        }catch(Exception e){
            succeeded = false;
            jamfLog.error("Error migrating LDAP servers", e);
        }finally{
            DataSource.closeStatement(ps);
        }
        return succeeded;
    }


}
