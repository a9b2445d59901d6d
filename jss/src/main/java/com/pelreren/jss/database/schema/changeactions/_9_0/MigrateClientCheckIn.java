/*
 * Moves client check-in settings out of management_framework_preferences into client_check_in,
 * then rewrites policy triggers for the new check-in model. process runs the steps in a fixed
 * order: it copies the startup and hook columns, derives check_in_frequency from the most common
 * policy trigger, copies monitor_usage, retags policies whose trigger appears in jamf policy task
 * commands, and then splits each policy's trigger text into flag columns. The last step reads the
 * trigger values that the retagging step wrote, so the order matters. Any failure is logged and
 * makes the result false, and the 8.64 upgrade action still runs afterwards.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.database.schema.changeactions._8_64.UpgradeTo864;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MigrateClientCheckIn extends DatabaseChangeAction {

	private static final Logger jamfLog = Logger.getLogger(MigrateClientCheckIn.class);
	
	/**
	 * Returns true only if the main steps, the monitor usage copy, the trigger split and the 8.64
	 * action all succeed. An exception in the main block skips the remaining steps but not the
	 * 8.64 action.
	 */
	@Override
	public boolean process() {
		
		boolean succeeded = true;
		PreparedStatement ps = null;
		
		try {
			// The INSERT ... SELECT adds one client_check_in row for each row in
			// management_framework_preferences, copying the twelve startup and hook columns by
			// position.
			String STATEMENT_MIGRATE = "INSERT INTO client_check_in "
										+ "(create_startup_script, startup_log, startup_policies, startup_ssh, startup_mcx, "
										+ "create_hooks, hook_log, hook_policies, hook_hide_restore, background_hooks, hook_mcx, hook_display_status) "
										+ "(SELECT create_startup_script, startup_log, startup_policies, startup_ssh, startup_mcx, "
										+ "create_hooks, hook_log, hook_policies, hook_hide_restore, background_hooks, hook_mcx, hook_display_status "
										+ "FROM management_framework_preferences)";
			
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			DataSource.execute(ps);
			
			// Find the policy trigger used most often and use it as the
			// "check for updates every" value.
			String primaryTrigger = "every15";
			// Groups policies by trigger, skipping 'none', and keeps only the largest group. If no
			// rows match, primaryTrigger keeps its 'every15' default. With a tie, the group that
			// comes back first wins.
			String STATEMENT_SELECT_PRIMARY_TASK = "SELECT count(policy_trigger) as cnt, policy_trigger FROM policies WHERE policy_trigger<>? GROUP BY policy_trigger ORDER BY cnt DESC LIMIT 1";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_PRIMARY_TASK);
			ps.setString(1, "none");
			
			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				primaryTrigger = rs.getString("policy_trigger");
			}
			DataSource.closeResultSet(ps, rs);
			
			// Maps the trigger name to minutes: every5 gives 5, every15 gives 15, every30 gives 30
			// and everyHour gives 60, and any other name, such as 'login', falls back to 30.
			// Example: ten every5 policies and four every15 policies give primaryTrigger 'every5'
			// and an interval of 5.
			int interval = 30;
			if (primaryTrigger.equals("every5")) {
				interval = 5;
			}
			else if (primaryTrigger.equals("every15")) {
				interval = 15;
			}
			else if (primaryTrigger.equals("every30")) {
				interval = 30;
			}
			else if (primaryTrigger.equals("everyHour")) {
				interval = 60;
			}
			
			// There is no WHERE clause, so every client_check_in row gets the same frequency.
			STATEMENT_MIGRATE = "UPDATE client_check_in SET check_in_frequency=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, interval);
			DataSource.execute(ps);
			
			// Migrate the monitor usage preference
			succeeded = migrateMonitorUsage();
			
			// find distinct policy triggers
			List<String> triggers = new ArrayList<String>();
			// Collects the trigger names that tasks pass to the jamf binary. For example, the
			// command '/usr/sbin/jamf policy -action every15' yields 'every15'. Commands without
			// that exact prefix are ignored.
			STATEMENT_MIGRATE = "SELECT DISTINCT(command) FROM tasks";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				String t = rs.getString("command");
				if (t.startsWith("/usr/sbin/jamf policy -action")) {
					t = t.substring("/usr/sbin/jamf policy -action".length()).trim();
					triggers.add(t);
				}
			}
			DataSource.closeResultSet(ps, rs);
			
			// For each trigger, update the policy for that trigger to the 
			// new "CLIENT_CHECKIN" flag. If there is more than one trigger,
			// put all others in a policy custom event "other" category.
			List<String> ignoreTriggers = Arrays.asList(new String[]{"login","logout","startup","any","none"});
			// With exactly one task trigger, its policies become CLIENT_CHECKIN. With none or
			// several, nothing becomes CLIENT_CHECKIN, and each non-ignored trigger moves to
			// 'other' with the old name kept in trigger_manual. Example: triggers every15 and
			// login set the every15 policies to other with trigger_manual 'every15' and leave the
			// login policies alone.
			if (triggers.size() == 1) {
				if (!ignoreTriggers.contains(triggers.get(0))) {
					STATEMENT_MIGRATE = "UPDATE policies SET policy_trigger=? WHERE policy_trigger=?";
					ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
					ps.setString(1, "CLIENT_CHECKIN");
					ps.setString(2, triggers.get(0));
					DataSource.execute(ps);
				}
			} else {
				STATEMENT_MIGRATE = "UPDATE policies SET policy_trigger=?, trigger_manual=? WHERE policy_trigger=?";
				for (String t : triggers) {
					if (!ignoreTriggers.contains(t)) {
						ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
						ps.setString(1, "other");
						ps.setString(2, t);
						ps.setString(3, t);
						DataSource.execute(ps);
					}
				}
			}
			
			// now that everything is together, we migrate policy_trigger to its own
			// set of columns rather than utilizing a single column
			succeeded &= migratePolicyTriggers();
			
		} catch (Exception e) {
			// Any exception here skips the remaining steps, including monitor usage and the
			// trigger split.
			succeeded = false;
			jamfLog.error("Error migrating client check-in preferences", e);
		}
		finally {
			DataSource.closeStatement(ps);
		}
		
		// Also run the 8.64 upgrade action.
		succeeded &= new UpgradeTo864().process();
		
		return succeeded;
	}
	
	/**
	 * Reads every policy's id and trigger into a map, then sends one batched UPDATE. The UPDATE
	 * sets policy_trigger to a type name and fills the five event flags (startup, login, logout,
	 * network state change, enrollment complete) and the checkin flag from the old trigger.
	 * Returns false if either the read or the batch fails. An empty policies table skips the
	 * update and returns true.
	 */
	private boolean migratePolicyTriggers() {
		
		Map<Integer,String> policies = new HashMap<Integer, String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String SQL_STRING;
		
		// first we grab all policy ids and triggers
		try {
			ps = DataSource.prepareStatementForExecuteQuery("SELECT policy_id, policy_trigger FROM policies");
			rs = DataSource.executeQuery(ps);
			
			while (rs.next()) {
				// Keys are policy ids, so each policy gets exactly one batch entry.
				policies.put(rs.getInt("policy_id"), rs.getString("policy_trigger"));
			}
		} catch (Throwable t) {
			jamfLog.error("Unable to select policy ids", t);
			return false;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		// now we put each policy in its new column
		if (!policies.isEmpty()) {
			try {
				SQL_STRING = "UPDATE policies" +
					" SET policy_trigger = ?," +
					" trigger_event_startup = ?," +
					" trigger_event_login = ?," +
					" trigger_event_logout = ?," +
					" trigger_event_network_state_change = ?," +
					" trigger_event_enrollment_complete = ?," +
					" trigger_event_checkin = ?" +
					" WHERE policy_id = ?";
					// One statement is prepared and reused for every policy. Each pass sets all
					// eight parameters before addBatch, so no value carries over from the previous
					// policy.
					ps = DataSource.prepareStatementForExecute(SQL_STRING);
				
				for (Integer id : policies.keySet()) {
					
					String trigger = policies.get(id);
					
					// CLIENT_CHECKIN, written by process, becomes CHECKIN with only the checkin
					// flag on.
					if (trigger.equals("CLIENT_CHECKIN")) {
						ps.setString(1, "CHECKIN");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 0);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 1);
					} else if (trigger.equals("none")) {
						ps.setString(1, "USER_INITIATED");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 0);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					} else if (trigger.equals("other")) {
						// 'other' becomes EVENT with all flags off; process has already stored its
						// custom event name in trigger_manual.
						ps.setString(1, "EVENT");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 0);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					} else if (trigger.equals("login")) {
						// Login, logout and startup each become EVENT with only their own event
						// flag on.
						ps.setString(1, "EVENT");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 1);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					} else if (trigger.equals("logout")) {
						ps.setString(1, "EVENT");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 0);
						ps.setInt(4, 1);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					} else if (trigger.equals("startup")) {
						ps.setString(1, "EVENT");
						
						// for events
						ps.setInt(2, 1);
						ps.setInt(3, 0);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					} else if (trigger.equals("any")) {
						// 'any' turns on every event flag and the checkin flag.
						ps.setString(1, "EVENT");
						
						// for events
						ps.setInt(2, 1);
						ps.setInt(3, 1);
						ps.setInt(4, 1);
						ps.setInt(5, 1);
						ps.setInt(6, 1);
						
						// for checkin
						ps.setInt(7, 1);
					}else {
						// if this policy had a custom trigger, we simply make it user-initiated,
						// since we have migrated over its triggers into a custom column
						ps.setString(1, "USER_INITIATED");
						
						// for events
						ps.setInt(2, 0);
						ps.setInt(3, 0);
						ps.setInt(4, 0);
						ps.setInt(5, 0);
						ps.setInt(6, 0);
						
						// for checkin
						ps.setInt(7, 0);
					}
					
					ps.setInt(8, id);
					ps.addBatch();
				}
				
				// All rows go in one batch; a failure in it is caught below and makes the method
				// return false.
				DataSource.executeBatch(ps);
			} catch (Throwable t) {
				jamfLog.error("Unable to migrate policy triggers", t);
				return false;
			} finally {
				DataSource.closeStatement(ps);
			}
			
			return true;
		}
		
		return true;
	}
	
	/**
	 * Copies monitor_usage from the first management_framework_preferences row into
	 * computer_inventory_collection_preferences. It updates every existing row there, or inserts
	 * one row if that table is empty. With no source row the value written is 0. If either lookup
	 * fails, nothing is written and false is returned.
	 */
	private boolean migrateMonitorUsage() {
        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean recordFound = false;
        int monitorUsage = 0;
        
        try {
			// Only whether a row exists matters here; its columns are not read.
			ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM computer_inventory_collection_preferences");
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				recordFound = true;
			}
			// Closes the first query before ps and rs are reused for the second.
			DataSource.closeResultSet(ps, rs);
			
			ps = DataSource.prepareStatementForExecuteQuery("SELECT monitor_usage FROM management_framework_preferences");
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				monitorUsage = rs.getInt(1);
			}
        } catch (Throwable t) {
        	jamfLog.error("Error looking up computer_inventory_collection_preferences", t);
        	success = false;
        } finally {
        	DataSource.closeResultSet(ps, rs);
        }
        
        if (success) {  
        	// Check for existence of the record
            if (recordFound) {
                // record exists -- update
                try {
                	ps = DataSource.prepareStatementForExecute("UPDATE computer_inventory_collection_preferences SET monitor_usage=?");
                	ps.setInt(1, monitorUsage);
                	DataSource.execute(ps);
                } catch (Throwable t) {
                	jamfLog.error("Error updating computer_inventory_collection_preferences with monitor_usage", t);
                	success = false;
                } finally {
                	DataSource.closeStatement(ps);
                }
            } else {
                // record does not exist -- insert
                try {
                	ps = DataSource.prepareStatementForExecute("INSERT INTO computer_inventory_collection_preferences (monitor_usage) VALUES (?)");
                	ps.setInt(1, monitorUsage);
                	DataSource.execute(ps);
                } catch (Throwable t) {
                	jamfLog.error("Error inserting computer_inventory_collection_preferences", t);
                	success = false;
                } finally {
                	DataSource.closeStatement(ps);
                }
            }
        }
        
        return success;
	}
}
