/*
 * Registers two retention policies, each with an age of three months. One covers jss_access_logs
 * and the other covers object_history. Each policy is built from a RetentionPolicy, one
 * RetentionPolicyTable that names the key column and the epoch date column, and one "age" rule
 * with a batchSize of 1000. The finished policy is then passed to addNewRetentionPolicy on a new
 * RetentionPolicyHelper. The two policies differ only in name, qualifier, table name and key
 * column.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenerateCMAccessLogFlushing extends DatabaseChangeAction {

    protected final Logger jamfLog = Logger.getLogger(this.getClass());

    @Override
    public boolean process() {
        RetentionPolicy rp = new RetentionPolicy();
        List<RetentionPolicyTable> tables = new ArrayList<>();
        List<RetentionPolicyRuleDescriptor> rules = new LinkedList<>();
        
        rp.setName("JSS Access Logs");
        rp.setAge(3);
        rp.setAgeUnit(DateUtils.SQLInterval.MONTH);
        rp.setQualifier("accessLogs");
        rp.setTables(tables);
        rp.setRules(rules);

        RetentionPolicyTable table = new RetentionPolicyTable();
        table.setName("jss_access_logs");
        table.setKeyColumnName("jss_access_log_id");
        table.setDateColumnName("timestamp_epoch");
        table.setParentTableID(0);
        table.setQualifierColumnName("");

        tables.add(table);

        Map<String, Object> arguments = new HashMap<>();
        // Rule arguments are given as a name-to-value map; only batchSize is set here, and it is
        // set to the Integer 1000.
        arguments.put("batchSize", 1000);

        RetentionPolicyRuleDescriptor rule = new RetentionPolicyRuleDescriptor("age", arguments);
        rules.add(rule);

        // now that the policy is built add it to the system
        RetentionPolicyHelper helper = new RetentionPolicyHelper();
        // Registration happens only after the table and the rule have been added to the lists set
        // on the policy.
        helper.addNewRetentionPolicy(rp);

        // Add CM Automation History
        rp = new RetentionPolicy();
        // Every object for the second policy is created new instead of being changed, so nothing
        // already passed to addNewRetentionPolicy for the first policy is altered afterwards.
        tables = new ArrayList<>();
        rules = new LinkedList<>();
        

        rp.setName("Change Management Logs");
        rp.setAge(3);
        rp.setAgeUnit(DateUtils.SQLInterval.MONTH);
        rp.setQualifier("changeManagementLogs");
        rp.setTables(tables);
        rp.setRules(rules);

        table = new RetentionPolicyTable();
        table.setName("object_history");
        table.setKeyColumnName("object_history_id");
        table.setDateColumnName("timestamp_epoch");
        table.setParentTableID(0);
        table.setQualifierColumnName("");

        tables.add(table);

        arguments = new HashMap<>();
        arguments.put("batchSize", 1000);

        rule = new RetentionPolicyRuleDescriptor("age", arguments);
        rules.add(rule);

        // now that the policy is built add it to the system
        helper = new RetentionPolicyHelper();
        helper.addNewRetentionPolicy(rp);
        

        // The result does not depend on the two registrations; only an exception thrown from
        // addNewRetentionPolicy keeps this method from returning.
        return true;
    }

}
