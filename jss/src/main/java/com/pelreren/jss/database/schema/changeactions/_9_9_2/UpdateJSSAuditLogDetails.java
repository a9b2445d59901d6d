/*
 * Backfills the object type, object id, child object and class-name columns of jss_audit by
 * parsing the XML stored in audit_what. It loads every row into memory, then reads the root
 * element name of each row as a fully qualified class name. One auditor name is special-cased;
 * every other class is instantiated reflectively to get its object type id. FileVault 2 key audits
 * also take their ids from child elements. All loaded rows, including those that failed to parse,
 * are written back in one batch, and the method returns true on every path.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.audit.JSSAudit;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@VersionChange(version = "9.92", order = VersionActionOrder.AFTER_HELPERS)
public class UpdateJSSAuditLogDetails extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(UpdateJSSAuditLogDetails.class);

    @Override
    public boolean process() {

        jamfLog.info("Updating details on JSS Audit table...");

        ArrayList<JSSAudit> audits = new ArrayList<JSSAudit>();

        // Look-up all of the table entries and store in memory
        PreparedStatement ps = null;
        ResultSet rs = null;
        ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM jss_audit");
        try {
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                audits.add(resultSetJSSAudit(rs));
            }
        } catch (SQLException e) {
            // A failed select is only logged, and the method carries on with whatever rows were
            // read, possibly none.
            jamfLog.error("Error selecting students for classroom.", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Parse all of the audits to find parent/child relationships
        for (JSSAudit audit : audits) {

            // The stored audit_what text is parsed as a document with this XML declaration placed
            // in front of it.
            String rawData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+audit.getWhat();

            // Try to load the audit_what field type;
            try {
                //Read XML
                SAXBuilder builder = new SAXBuilder();
                // Do not resolve external entities or DTDs
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                //Parse XML
                Document doc = builder.build(new ByteArrayInputStream(rawData.getBytes()));
                //Get root element
                Element root = doc.getRootElement();
                // The root element's name is treated as a class name, either for the special case
                // below or for Class.forName.
                String classString = root.getName();

                // This auditor is handled before the reflective lookup. Its deviceID child becomes
                // the child object id, the primary fields keep their loaded values, and continue
                // skips the switch.
                if (classString.equals("com.pelreren.jss.objects.mobiledevice.MobileDevice.ActivationCodeBypassAuditor")) {
                    audit.setChildObjectTypeID(ObjectConstants.TYPE_MOBILE_DEVICE);
                    audit.setChildObjectID(Integer.parseInt(root.getChild("deviceID").getValue()));
                    audit.setAuditWhatClassName("ActivationCodeBypassAuditor");
                    continue;
                }

                //Look for corresponding audit class
                Class objectClass = Class.forName(classString);

                //Instantiate the Object Class
                CRUDObject object = (CRUDObject) objectClass.newInstance();
                audit.setPrimaryObjectTypeID(object.getObjectID());
                audit.setAuditWhatClassName(object.getClass().getSimpleName());

                switch (audit.getPrimaryObjectTypeID()) {
                    // These types need no ids beyond the type and class name already set.
                    case ObjectConstants.TYPE_DISK_ENCRYPTION:
                    case ObjectConstants.TYPE_JSS_METRICS:
                        break;
                    // Example: a root holding fileVault2Id 7 and computerId 3 gives primary id 7,
                    // child type computer and child id 3. Both child elements must exist and hold
                    // integers, or the catch below skips this audit.
                    case ObjectConstants.TYPE_FILE_VAULT_2_COMPUTER_KEY:
                        // Get the fileVault2Id as the primary object
                        Element element = root.getChild("fileVault2Id");
                        audit.setPrimaryObjectID(Integer.parseInt(element.getValue()));
                        // Get the computerId as the child object
                        element = root.getChild("computerId");
                        audit.setChildObjectTypeID(ObjectConstants.TYPE_COMPUTER);
                        audit.setChildObjectID(Integer.parseInt(element.getValue()));
                        break;
                    case ObjectConstants.TYPE_PUSH_NOTIFICATION_KEYSTORE:
                        audit.setPrimaryObjectTypeID(object.getObjectID());
                        break;
                    // Other types keep the newly set type and class name, while their ids and
                    // child fields keep their loaded values.
                    default:
                        jamfLog.warn("AUDIT: Unhandled Object Type ID: " + object.getClass().getName());
                }

            } catch (Exception e) {
                jamfLog.error("Error parsing audit data: "+e.toString());
                continue;
            }
        }

        // Update the database with the new information
        try {
            String STATEMENT_UPDATE = "UPDATE jss_audit SET primary_object_type=?, primary_object_id=?, " +
                    "child_object_type=?, child_object_id=?, audit_what_class_name=? WHERE jss_audit_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Every loaded audit is written, not only the ones that parsed, so unparsed rows are
            // rewritten with their loaded values.
            for (JSSAudit audit : audits) {
                ps.setInt(1, audit.getPrimaryObjectTypeID());
                ps.setInt(2, audit.getPrimaryObjectID());
                ps.setInt(3, audit.getChildObjectTypeID());
                ps.setInt(4, audit.getChildObjectID());
                ps.setString(5, audit.getAuditWhatClassName());
                ps.setInt(6, audit.getAuditID());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error("Error updating jss_audit data: "+e.toString());
            // A failed batch also returns true, so process reports success even when no rows were
            // updated.
            return true;
        } finally {
            // This closes the update statement; the select's result set was already closed after
            // the read.
            DataSource.closeResultSet(ps, rs);
        }

        return true;
    }

    /**
     * Copies every jss_audit column into a JSSAudit so that fields the parse loop does not touch
     * are written back with their loaded values.
     */
    private JSSAudit resultSetJSSAudit(ResultSet rs) throws SQLException {
        JSSAudit jssAudit = new JSSAudit();
        jssAudit.setID(rs.getInt("jss_audit_id"));
        jssAudit.setWho(rs.getString("audit_who"));
        jssAudit.setWhen(rs.getLong("audit_when"));
        jssAudit.setWhat(rs.getString("audit_what"));
        jssAudit.setAuditWhatClassName(rs.getString("audit_what_class_name"));
        jssAudit.setWhere(rs.getString("audit_where"));
        jssAudit.setPrimaryObjectTypeID(rs.getInt("primary_object_type"));
        jssAudit.setPrimaryObjectID(rs.getInt("primary_object_id"));
        jssAudit.setChildObjectTypeID(rs.getInt("child_object_type"));
        jssAudit.setChildObjectID(rs.getInt("child_object_id"));
        return jssAudit;
    }
}
