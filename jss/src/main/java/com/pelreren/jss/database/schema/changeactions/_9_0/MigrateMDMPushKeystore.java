/*
 * Copies the MDM push notification keystore from mobile_device_management_framework_preferences
 * into push_notification_keystores with one INSERT ... SELECT. Each copied row is tagged with the
 * MDM keystore type. Rows with a NULL keystore are skipped, so nothing is inserted when no
 * keystore was stored. An SQL error makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateMDMPushKeystore extends DatabaseChangeAction{

    private static Logger jamfLog = Logger.getLogger(MigrateMDMPushKeystore.class);

    @Override
    public boolean process(){
        
        boolean succeeded = true;
        
        PreparedStatement ps = null;
        
        try{
            String STATEMENT_MIGRATE = "INSERT INTO push_notification_keystores " +
                                                  "(keystore_password_encrypted," +
                                                  "keystore, keystore_type) (SELECT " +
                                                  "push_notification_certificate_keystore_password_encrypted, " +
                                                  "push_notification_certificate_keystore," +
                                                  "? FROM mobile_device_management_framework_preferences WHERE " +
                                                  "push_notification_certificate_keystore IS NOT NULL)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_MIGRATE);
            // The type is bound as the only parameter. It appears as a constant in the SELECT
            // list, so every copied row gets the same type value.
            ps.setInt(1, PushNotificationKeystore.PushNotificationKeystoreType.MDM.getValue());
            DataSource.executeInsertAndReturnAutoID(ps);
        }catch(Exception e){
            succeeded = false;
            jamfLog.error("Error migrating push notification keystore", e);

        }finally{
            DataSource.closeStatement(ps);
        }
        return succeeded;
    }
}
