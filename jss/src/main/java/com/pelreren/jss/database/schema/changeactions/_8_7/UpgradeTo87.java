/*
 * Grants classroom privileges to every user and group that already holds the matching smart mobile
 * device group privilege. A map pairs each of the four source privilege names (create, read,
 * update, delete) with its classroom counterpart. The map drives one batched INSERT ... SELECT for
 * user_roles and another for user_group_roles. Any failure is logged and makes process return
 * false.
 */
package com.pelreren.jss.database.schema.changeactions._8_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroup;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpgradeTo87 extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(UpgradeTo87.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;

        PreparedStatement ps = null;

        Classroom cr = new Classroom();
        SmartMobileDeviceGroup smdg = new SmartMobileDeviceGroup();

        // The key is the existing smart group privilege and the value is the classroom privilege
        // to insert. HashMap iteration order is unspecified, but each batched insert is
        // independent, so order does not matter.
        Map<String, String> privs = new HashMap<String, String>();
        privs.put(smdg.getPrivilegeCreate(), cr.getPrivilegeCreate());
        privs.put(smdg.getPrivilegeRead(), cr.getPrivilegeRead());
        privs.put(smdg.getPrivilegeUpdate(), cr.getPrivilegeUpdate());
        privs.put(smdg.getPrivilegeDelete(), cr.getPrivilegeDelete());

        try {

            // There is no DISTINCT here, so each existing row with the source privilege produces
            // exactly one new row carrying the classroom privilege.
            String sql = "INSERT INTO user_roles (user_id, privilege) SELECT user_id, ? FROM user_roles "
                    + "WHERE privilege=?";
            ps = DataSource.prepareStatementForExecute(sql);
            for (String priv : privs.keySet()) {
                ps.setString(1, privs.get(priv));
                ps.setString(2, priv);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
            // The first statement is closed before ps is reassigned; the finally block closes only
            // the second.
            DataSource.closeStatement(ps);

            sql = "INSERT INTO user_group_roles (group_id, privilege) SELECT group_id, ? FROM user_group_roles "
                    + "WHERE privilege=?";
            ps = DataSource.prepareStatementForExecute(sql);
            for (String priv : privs.keySet()) {
                ps.setString(1, privs.get(priv));
                ps.setString(2, priv);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);

        } catch (Throwable t) {
            jamfLog.error("Database changes to 8.7", t);
            succeeded = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }
}
