/*
 * Inserts the deletion rules for the ten retention policies in one multi-row statement. Each rule
 * gives a rule type in qualifier, a position in sequence, and comma-separated key=value arguments.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class CreateRetentionPolicyRules extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger( CreateRetentionPolicies.class );

    @Override
    public boolean process() {
        boolean succeeded = true;

        PreparedStatement ps = null;

        try {

            // retention_policy_id values 1–10 are the ids CreateRetentionPolicies inserts. Several
            // rules can share a sequence number: policy 9 has three sequence-1 exclude and
            // excludeLast rules ahead of its sequence-2 age rule. That age rule uses a batch size
            // of 500 instead of the 1000 used elsewhere. In the policy 3 rule, the Java literal
            // puts two backslashes into the SQL text, and a MySQL string literal reduces them to
            // one by default. The stored argument therefore reads groupBy=computer_id\,policy_id,
            // which keeps that comma apart from the commas between pairs.
            String STATEMENT_INSERT =
                "INSERT INTO `retention_policy_rules` (`retention_policy_id`, `sequence`, `qualifier`, `arguments`) VALUES " +
                    // Application usage
                    "(1, 1, 'age', 'batchSize=1000')," +
                    // Computer usage
                    "(2, 1, 'age', 'batchSize=1000')," +
                    // Policy Logs
                    "(3, 1, 'excludeLast', 'column=log_id,table=policy_history,groupBy=computer_id\\\\,policy_id')," +
                    "(3, 2, 'age', 'batchSize=1000')," +
                    // Casper Remote
                    "(4, 1, 'age', 'batchSize=1000')," +
                    // Screen Sharing
                    "(5, 1, 'age', 'batchSize=1000')," +
                    // Imaging
                    "(6, 1, 'exclude', 'column=log_id,table=pre_stage_logs')," +
                    "(6, 2, 'age', 'batchSize=1000')," +

                    // Computer and Mobile Device Management History
                    "(7, 1, 'age', 'batchSize=1000,qualifierColumn=apns_result_status,qualifier=Acknowledged')," +

                    // JDS Management History
                    "(8, 1, 'age', 'batchSize=1000,qualifierColumn=status,qualifier=0')," +

                    // Computer Inventory Reports
                    "(9, 1, 'exclude', 'column=report_id,table=reports,excludeColumn=computer_id,excludeValue=-1')," +
                    "(9, 1, 'exclude', 'column=report_id,table=reports,excludeColumn=computer_id,excludeValue=0')," +
                    "(9, 1, 'excludeLast', 'groupBy=computer_id')," +
                    "(9, 2, 'age', 'batchSize=500')," +
                    // Mobile Device Inventory Reports
                    "(10, 1, 'exclude', 'column=report_id,table=reports,excludeColumn=mobile_device_id,excludeValue=-1')," +
                    "(10, 1, 'excludeLast', 'groupBy=mobile_device_id')," +
                    "(10, 1, 'exclude', 'column=report_id,table=reports,excludeColumn=mobile_device_id,excludeValue=0')," +
                    "(10, 2, 'age', 'batchSize=1000')" +
                ";";

            ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
            DataSource.execute( ps );

        } catch ( Exception e ) {
            succeeded = false;
            jamfLog.error( "Error creating retention policy rules", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return succeeded;
    }
}
