/*
 * Moves saved search and smart group criteria between the 'Model' and 'Model Identifier' fields,
 * depending on whether each criterion value is a known model code or a known model name. Six
 * passes each read the matching rows into a list, close the query, and then update the rows one at
 * a time. The two smart group passes in each direction also collect the ids of groups whose rows
 * changed. Those groups are then loaded, given the same swap in memory, and their membership is
 * recalculated. Any exception ends the run with false.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Swaps the "Model" and "Model Identifier" search fields in saved searches and
 * smart group criteria: criteria holding a model code become "Model Identifier",
 * criteria holding a model name become "Model". Memberships of the affected
 * smart computer and mobile device groups are then recalculated.
 */
@VersionChange(version = "9.4", haltStartup = false, order = VersionActionOrder.AFTER_HELPERS)
public class UpdateModelInfo extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(UpdateModelInfo.class);

    @Override
    public boolean process() {
        // Stays true unless an exception reaches the outer catch; a group that cannot be found
        // during recalculation is only logged and does not change it.
        boolean succeeded = true;

        // Shared by every pass and reassigned each time, so the finally block closes only the
        // statement and result set these variables last held.
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Code-to-name lookup for both platforms; because of putAll, a mobile device code
            // equal to a computer code replaces that entry's name.
            Map<String, String> modelNamesByCode = ComputerHelper.getModelNamesByCode();
            modelNamesByCode.putAll(MobileDeviceHelper.getModelNamesByCode());

            // Reverse map used to recognise criteria that hold a model name; if two codes share a
            // name the later one wins, which is harmless because only the keys are tested.
            Map<String, String> modelCodesByName = new HashMap();

            for (String code : modelNamesByCode.keySet()) {
                String name = modelNamesByCode.get(code);
                jamfLog.debug(name + "=" + code);
                modelCodesByName.put(name, code);
            }

            // Sets, so a group with several changed criteria is recalculated only once; saved
            // searches collect no ids and are never recalculated here.
            Set<String> smartComputerGroupIds = new HashSet();
            Set<String> smartMobileDeviceGroupIds = new HashSet();

            // Pass one of six, for 'Model' criteria in saved searches; all rows are read into a
            // list and the result set is closed before any update runs.
            String SELECT_MODELS = "SELECT saved_search_criteria_id, criteria, search_field FROM saved_search_criteria WHERE search_field = 'Model'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            List<Triple<String, String, String>> models = new ArrayList<Triple<String, String, String>>(); //[(id,criteria,search_field)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("saved_search_criteria_id"), rs.getString("criteria"), rs.getString("search_field")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                // getSecond is the criterion value, which must exactly equal a known code key to
                // move, so a free-text or partial value stays on 'Model'.
                if (modelNamesByCode.containsKey(modelInDatabase.getSecond())) {
                    String UPDATE_MODEL = "UPDATE saved_search_criteria SET search_field='Model Identifier' WHERE saved_search_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    DataSource.execute(ps);

                    DataSource.closeResultSet(ps, rs);
                }
            }

            // Same as above for smart computer groups, except that the third value kept is the
            // owning group id instead of the search field.
            SELECT_MODELS = "SELECT smart_computer_group_criteria_id, criteria, search_field, computer_group_id FROM smart_computer_group_criteria WHERE search_field = 'Model'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            models = new ArrayList<Triple<String, String, String>>(); //[(id,criteria,computer_group_id)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("smart_computer_group_criteria_id"), rs.getString("criteria"), rs.getString("computer_group_id")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                if (modelNamesByCode.containsKey(modelInDatabase.getSecond())) {
                    String UPDATE_MODEL = "UPDATE smart_computer_group_criteria SET search_field='Model Identifier' WHERE smart_computer_group_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    int updates = DataSource.execute(ps);
                    // Only groups whose row was actually changed are queued, so zero affected rows
                    // leaves the set unchanged.
                    if (updates > 0) {
                        smartComputerGroupIds.add(modelInDatabase.getThird());
                    }
                    DataSource.closeResultSet(ps, rs);
                }
            }

            // Same again for smart mobile device groups, keeping the mobile device group id as the
            // third value.
            SELECT_MODELS = "SELECT smart_mobile_device_group_criteria_id, criteria, search_field, mobile_device_group_id FROM smart_mobile_device_group_criteria WHERE search_field = 'Model'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            models = new ArrayList<Triple<String, String, String>>(); // [(id, criteria, mobile_device_group_id)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("smart_mobile_device_group_criteria_id"), rs.getString("criteria"), rs.getString("mobile_device_group_id")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                if (modelNamesByCode.containsKey(modelInDatabase.getSecond())) {

                    String UPDATE_MODEL = "UPDATE smart_mobile_device_group_criteria SET search_field='Model Identifier' WHERE smart_mobile_device_group_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    int updates = DataSource.execute(ps);
                    if (updates > 0) {
                        smartMobileDeviceGroupIds.add(modelInDatabase.getThird());
                    }

                    DataSource.closeResultSet(ps, rs);
                }
            }


            // Reverse direction: 'Model Identifier' criteria holding a model name go back to
            // 'Model'. This runs after the first three passes, so it also sees rows they just
            // moved, but it moves them back only if their value is also a known name.
            SELECT_MODELS = "SELECT saved_search_criteria_id, criteria, search_field FROM saved_search_criteria WHERE search_field = 'Model Identifier'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            models = new ArrayList<Triple<String, String, String>>(); //[(id,criteria,search_field)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("saved_search_criteria_id"), rs.getString("criteria"), rs.getString("search_field")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                if (modelCodesByName.containsKey(modelInDatabase.getSecond())) {
                    String UPDATE_MODEL = "UPDATE saved_search_criteria SET search_field='Model' WHERE saved_search_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    DataSource.execute(ps);

                    DataSource.closeResultSet(ps, rs);
                }
            }

            // Reverse pass for smart computer groups; changed rows add their group id to the same
            // set the forward pass filled.
            SELECT_MODELS = "SELECT smart_computer_group_criteria_id, criteria, search_field, computer_group_id FROM smart_computer_group_criteria WHERE search_field = 'Model Identifier'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            models = new ArrayList<Triple<String, String, String>>(); //[(id,criteria,computer_group_id)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("smart_computer_group_criteria_id"), rs.getString("criteria"), rs.getString("computer_group_id")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                if (modelCodesByName.containsKey(modelInDatabase.getSecond())) {
                    String UPDATE_MODEL = "UPDATE smart_computer_group_criteria SET search_field='Model' WHERE smart_computer_group_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    int updates = DataSource.execute(ps);

                    if (updates > 0) {
                        smartComputerGroupIds.add(modelInDatabase.getThird());
                    }

                    DataSource.closeResultSet(ps, rs);
                }
            }

            // Reverse pass for smart mobile device groups, feeding the mobile device group id set.
            SELECT_MODELS = "SELECT smart_mobile_device_group_criteria_id, criteria, search_field, mobile_device_group_id FROM smart_mobile_device_group_criteria WHERE search_field = 'Model Identifier'";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);

            models = new ArrayList<Triple<String, String, String>>(); // [(id, criteria, mobile_device_group_id)]

            while (rs.next()) {
                models.add(new Triple(rs.getString("smart_mobile_device_group_criteria_id"), rs.getString("criteria"), rs.getString("mobile_device_group_id")));
            }

            DataSource.closeResultSet(ps, rs);

            for (Triple<String, String, String> modelInDatabase : models) {
                if (modelCodesByName.containsKey(modelInDatabase.getSecond())) {

                    String UPDATE_MODEL = "UPDATE smart_mobile_device_group_criteria SET search_field='Model' WHERE smart_mobile_device_group_criteria_id=?";

                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelInDatabase.getFirst());
                    int updates = DataSource.execute(ps);
                    if (updates > 0) {
                        smartMobileDeviceGroupIds.add(modelInDatabase.getThird());
                    }

                    DataSource.closeResultSet(ps, rs);
                }
            }

            // Recalculation starts only after all six passes, so each group is handled once with
            // both directions already applied.
            for (String id : smartComputerGroupIds) {
                try {
                    // If this lookup yields null, the first getCriteria call throws
                    // NullPointerException, which is caught below so the remaining groups are
                    // still processed.
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);

                    // Only 'Model' criteria holding a code and 'Model Identifier' criteria holding
                    // a name are flipped, so criteria already on the right field stay put.
                    for (int i = 0; i < cg.getCriteria().size(); i++) {
                        ReconField rf = cg.getCriteria().get(i);

                        if ("Model".equals(rf.getName()) && modelNamesByCode.containsKey(rf.getCriteria())) {
                            // A fresh computer field named 'Model Identifier' takes the old
                            // criterion's value, and/or setting and search type, and replaces it
                            // at the same index so the criteria order is kept.
                            ReconField replacement = ReconField.getComputerInstance("Model Identifier");

                            replacement.setCriteria(rf.getCriteria());
                            replacement.setAndOr(rf.getAndOr());
                            replacement.setSearchType(rf.getSearchType());

                            cg.getCriteria().set(i, replacement);

                        } else if ("Model Identifier".equals(rf.getName()) && modelCodesByName.containsKey(rf.getCriteria())) {

                            // Mirror case: a name stored under 'Model Identifier' is rebuilt as a
                            // 'Model' field with the same copied settings.
                            ReconField replacement = ReconField.getComputerInstance("Model");

                            replacement.setCriteria(rf.getCriteria());
                            replacement.setAndOr(rf.getAndOr());
                            replacement.setSearchType(rf.getSearchType());

                            cg.getCriteria().set(i, replacement);
                        }
                    }
                    // Runs with the in-memory criteria as swapped above.
                    cg.recalculateMembership();
                    jamfLog.debug("computer memberships");
                }
                catch (NullPointerException e) {
                    jamfLog.debug("Computer group id: " + id + " not found");
                }
            }

            for (String id : smartMobileDeviceGroupIds) {
                try {
                    // Same lookup-and-swap as for computer groups; a missing group again ends in
                    // the NullPointerException handler.
                    MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);

                    for (int i = 0; i < mdg.getCriteria().size(); i++) {
                        ReconField rf = mdg.getCriteria().get(i);

                        if ("Model".equals(rf.getName()) && modelNamesByCode.containsKey(rf.getCriteria())) {
                            // Uses the mobile device variant of ReconField but otherwise follows
                            // the computer group swap rule exactly.
                            ReconField replacement = ReconField.getMobileDeviceInstance("Model Identifier");

                            replacement.setCriteria(rf.getCriteria());
                            replacement.setAndOr(rf.getAndOr());
                            replacement.setSearchType(rf.getSearchType());

                            mdg.getCriteria().set(i, replacement);

                        } else if ("Model Identifier".equals(rf.getName()) && modelCodesByName.containsKey(rf.getCriteria())) {
                            ReconField replacement = ReconField.getMobileDeviceInstance("Model");

                            replacement.setCriteria(rf.getCriteria());
                            replacement.setAndOr(rf.getAndOr());
                            replacement.setSearchType(rf.getSearchType());

                            mdg.getCriteria().set(i, replacement);
                        }
                    }
                    mdg.recalculateMembership();
                    jamfLog.debug("md memberships");
                }
                catch (NullPointerException e) {
                    jamfLog.debug("Mobile device group id: " + id + " not found");
                }
            }

        }
        catch (Exception e) {
            // Any exception from a query, an update or a helper call stops the remaining passes
            // and recalculations; updates already executed are not undone here.
            succeeded = false;
            jamfLog.error("Error migrating model identifiers", e);
        }
        finally {
            // Runs on success and on failure, closing whatever statement and result set the shared
            // variables last held.
            DataSource.closeResultSet(ps, rs);
        }

        return succeeded;
    }
}
