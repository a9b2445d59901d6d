/*
 * Stores and reloads software identification tags for a computer across four tables. Each tag has
 * one main row, and three child tables hold its license-linkage activation statuses, channel types
 * and customer types, each child row keyed by the generated tag id and the computer id. Writing
 * inserts the main row, reads back its generated key, then batches the child rows under that key.
 * Reading runs four queries filtered by computer id: it builds tags from the main rows into a map
 * keyed by tag id, then appends each child row's token to the tag that row names. Errors are
 * logged and swallowed, never thrown to the caller.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.softwareidentificationtagging.beans.EntityComplexType;
import com.pelreren.softwareidentificationtagging.beans.LicenseLinkageComplexType;
import com.pelreren.softwareidentificationtagging.beans.NumericVersionComplexType;
import com.pelreren.softwareidentificationtagging.beans.ProductVersionComplexType;
import com.pelreren.softwareidentificationtagging.beans.RegistrationId;
import com.pelreren.softwareidentificationtagging.beans.SoftwareIdComplexType;
import com.pelreren.softwareidentificationtagging.beans.SoftwareIdentificationTagComplexType;
import com.pelreren.softwareidentificationtagging.beans.Token;
import com.pelreren.softwareidentificationtagging.beans.UInt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SoftwareIdentificationTagHelper {
    /**
     * Shared by both public methods to record every caught exception.
     */
    private static Logger jamfLog = Logger.getLogger(SoftwareIdentificationTagHelper.class);

    /**
     * Inserts one tag and its child rows for the given computer. Any exception at any step is
     * logged with the computer id and swallowed, so the caller gets no signal that storage failed.
     */
    public static void enterTagIntoDatabase(SoftwareIdentificationTag tag, Computer computer) {
        PreparedStatement ps = null;
        try {
            // The eighteen columns are bound by position, 1 to 18, in the setters below. Adding a
            // column means extending the column list, the placeholders and the parameter numbering
            // together.
            String SQL_STRING = "INSERT INTO software_id_tags" +
                    "(computer_id, " +
                    "entitlement_required_indicator, " +
                    "product_title, " +
                    "product_version_name, " +
                    "product_version_major, " +
                    "product_version_minor, " +
                    "product_version_build, " +
                    "product_version_review, " +
                    "software_creator_name, " +
                    "software_creator_regid, " +
                    "software_licensor_name, " +
                    "software_licensor_regid, " +
                    "software_id_unique_id, " +
                    "software_id_tag_creator_regid, " +
                    "tag_creator_name, " +
                    "tag_creator_regid, " +
                    "license_linkage_channel_name, " +
                    "serial_number) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Prepared for an auto id so that the insert below can return the main row's generated
            // key.
            ps = DataSource.prepareStatementForAutoID(SQL_STRING);
            SoftwareIdentificationTagComplexType swid = tag.getTag();
            ps.setInt(1, computer.getID());
            // The boolean is stored as 1 or 0, and the reader treats only 1 as true.
            ps.setInt(2, swid.getEntitlementRequiredIndicator().isValue() ? 1 : 0);
            // Parameters 3 to 16 are read without null checks. If any of these elements is absent,
            // the NullPointerException goes to the catch block before the main row is inserted.
            ps.setString(3, swid.getProductTitle().getValue());
            ps.setString(4, swid.getProductVersion().getName().getValue());
            // Version parts are written as longs and come back through getLong into UInt wrappers.
            ps.setLong(5, swid.getProductVersion().getNumeric().getMajor().getValue());
            ps.setLong(6, swid.getProductVersion().getNumeric().getMinor().getValue());
            ps.setLong(7, swid.getProductVersion().getNumeric().getBuild().getValue());
            ps.setLong(8, swid.getProductVersion().getNumeric().getReview().getValue());
            ps.setString(9, swid.getSoftwareCreator().getName().getValue());
            ps.setString(10, swid.getSoftwareCreator().getRegid().getValue());
            ps.setString(11, swid.getSoftwareLicensor().getName().getValue());
            ps.setString(12, swid.getSoftwareLicensor().getRegid().getValue());
            ps.setString(13, swid.getSoftwareId().getUniqueId().getValue());
            ps.setString(14, swid.getSoftwareId().getTagCreatorRegid().getValue());
            ps.setString(15, swid.getTagCreator().getName().getValue());
            ps.setString(16, swid.getTagCreator().getRegid().getValue());
            // License linkage and serial number are optional. When absent they are stored as empty
            // strings, not SQL NULL, so a reload yields tokens holding "" rather than null fields.
            if (swid.getLicenseLinkage() != null && swid.getLicenseLinkage().getChannelName() != null) {
                ps.setString(17, swid.getLicenseLinkage().getChannelName().getValue());
            } else {
                ps.setString(17, "");
            }
            if (swid.getSerialNumber() != null) {
                ps.setString(18, swid.getSerialNumber().getValue());
            } else {
                ps.setString(18, "");
            }
            // Generated key of the main row; every child row below uses it as software_id_tag_id.
            int id = DataSource.executeInsertAndReturnAutoID(ps);

            // A child table is written only when its list exists and is non-empty, with one
            // batched statement per table and one row per token. For example, two activation
            // statuses produce two batched rows that share the same tag id and computer id.
            if (swid.getLicenseLinkage() != null && swid.getLicenseLinkage().getActivationStatus() != null && !swid.getLicenseLinkage().getActivationStatus().isEmpty()) {
                {
                    SQL_STRING = "INSERT INTO software_id_license_linkage_activation_statuses(software_id_tag_id, computer_id, license_linkage_activation_status) VALUES(?, ?, ?)";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, id);
                    ps.setInt(2, computer.getID());
                    // Parameters 1 and 2 stay bound across addBatch, so only parameter 3 changes
                    // from row to row.
                    for (Token status : swid.getLicenseLinkage().getActivationStatus()) {
                        ps.setString(3, status.getValue());
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
            }
            // Same pattern as the activation statuses, for channel types.
            if (swid.getLicenseLinkage() != null && swid.getLicenseLinkage().getChannelType() != null && !swid.getLicenseLinkage().getChannelType().isEmpty()) {
                {
                    SQL_STRING = "INSERT INTO software_id_license_linkage_channel_types(software_id_tag_id, computer_id, license_linkage_channel_types) VALUES(?, ?, ?)";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, id);
                    ps.setInt(2, computer.getID());
                    for (Token status : swid.getLicenseLinkage().getChannelType()) {
                        ps.setString(3, status.getValue());
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
            }
            // Same pattern again, for customer types.
            if (swid.getLicenseLinkage() != null && swid.getLicenseLinkage().getCustomerType() != null && !swid.getLicenseLinkage().getCustomerType().isEmpty()) {
                {
                    SQL_STRING = "INSERT INTO software_id_license_linkage_customer_types(software_id_tag_id, computer_id, license_linkage_customer_types) VALUES(?, ?, ?)";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, id);
                    ps.setInt(2, computer.getID());
                    for (Token status : swid.getLicenseLinkage().getCustomerType()) {
                        ps.setString(3, status.getValue());
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
            }

        } catch (Exception e) {
            // The same exception is logged twice, at error and at debug level.
            jamfLog.error("Unable to store Software Identification Tag for computer - " + computer.getID() + ".", e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Rebuilds every stored tag for a computer. Each of the four phases has its own try block, so
     * a failure in one child query leaves only those lists unfilled, and the later queries still
     * run. The result is the map's values view, whose iteration order HashMap does not define.
     */
    public static Collection<SoftwareIdentificationTag> getSoftwareIDTagsForComputer(int computerId) {
        Map<Integer, SoftwareIdentificationTag> tagsByID = new HashMap<Integer, SoftwareIdentificationTag>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM software_id_tags WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Each main-table row fills in the complex tag that getTag returns on a new tag
                // object.
                SoftwareIdentificationTag tag = new SoftwareIdentificationTag();
                SoftwareIdentificationTagComplexType complexTag = tag.getTag();

                com.pelreren.softwareidentificationtagging.beans.Boolean b = new com.pelreren.softwareidentificationtagging.beans.Boolean();
                // Only a stored 1 reads back as true, matching the writer.
                b.setValue(rs.getInt("entitlement_required_indicator") == 1);
                complexTag.setEntitlementRequiredIndicator(b);
                complexTag.setProductTitle(tokenFromString(rs.getString("product_title")));
                ProductVersionComplexType p = new ProductVersionComplexType();
                complexTag.setProductVersion(p);
                p.setName(tokenFromString(rs.getString("product_version_name")));
                NumericVersionComplexType nvct = new NumericVersionComplexType();
                p.setNumeric(nvct);
                nvct.setMajor(uIntFromLong(rs.getLong("product_version_major")));
                nvct.setMinor(uIntFromLong(rs.getLong("product_version_minor")));
                nvct.setBuild(uIntFromLong(rs.getLong("product_version_build")));
                nvct.setReview(uIntFromLong(rs.getLong("product_version_review")));
                EntityComplexType ect = new EntityComplexType();
                complexTag.setSoftwareCreator(ect);
                ect.setName(tokenFromString(rs.getString("software_creator_name")));
                ect.setRegid(regIDFromString(rs.getString("software_creator_regid")));
                ect = new EntityComplexType();
                complexTag.setSoftwareLicensor(ect);
                ect.setName(tokenFromString(rs.getString("software_licensor_name")));
                ect.setRegid(regIDFromString(rs.getString("software_licensor_regid")));
                SoftwareIdComplexType sict = new SoftwareIdComplexType();
                complexTag.setSoftwareId(sict);
                sict.setUniqueId(tokenFromString(rs.getString("software_id_unique_id")));
                sict.setTagCreatorRegid(regIDFromString(rs.getString("software_id_tag_creator_regid")));
                ect = new EntityComplexType();
                complexTag.setTagCreator(ect);
                ect.setName(tokenFromString(rs.getString("tag_creator_name")));
                ect.setRegid(regIDFromString(rs.getString("tag_creator_regid")));
                // A license linkage is always attached, even when none was stored, so the child
                // phases can append to its lists. A tag saved without linkage therefore reloads
                // with a linkage whose channel name is an empty-string token.
                LicenseLinkageComplexType llct = new LicenseLinkageComplexType();
                complexTag.setLicenseLinkage(llct);
                llct.setChannelName(tokenFromString(rs.getString("license_linkage_channel_name")));
                complexTag.setSerialNumber(tokenFromString(rs.getString("serial_number")));
                // Keyed by the table's primary key so that child rows can find their tag.
                tagsByID.put(rs.getInt("software_id_tag_id"), tag);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software id tags", t);
        } finally {
            // Closes this phase's statement and result set before the variables are reused by the
            // next query.
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String SQL_STRING = "SELECT * FROM software_id_license_linkage_activation_statuses WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // A child row whose tag id is not in the map returns null here, and the
                // dereference throws. The catch then ends this phase, so the remaining rows of
                // this table are skipped.
                SoftwareIdentificationTag tag = tagsByID.get(rs.getInt("software_id_tag_id"));
                SoftwareIdentificationTagComplexType complexTag = tag.getTag();
                // Statuses are appended in the order the query returns them; no ORDER BY is given.
                complexTag.getLicenseLinkage().getActivationStatus().add(tokenFromString(rs.getString("license_linkage_activation_status")));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software_id_license_linkage_activation_statuses", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String SQL_STRING = "SELECT * FROM software_id_license_linkage_channel_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Same lookup-and-append as for activation statuses, here for channel types.
                SoftwareIdentificationTag tag = tagsByID.get(rs.getInt("software_id_tag_id"));
                SoftwareIdentificationTagComplexType complexTag = tag.getTag();
                complexTag.getLicenseLinkage().getChannelType().add(tokenFromString(rs.getString("license_linkage_channel_types")));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software_id_license_linkage_channel_types", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String SQL_STRING = "SELECT * FROM software_id_license_linkage_customer_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Same lookup-and-append, for customer types.
                SoftwareIdentificationTag tag = tagsByID.get(rs.getInt("software_id_tag_id"));
                SoftwareIdentificationTagComplexType complexTag = tag.getTag();
                complexTag.getLicenseLinkage().getCustomerType().add(tokenFromString(rs.getString("license_linkage_customer_types")));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software_id_license_linkage_customer_types", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Empty when no main rows matched or the first query failed.
        return tagsByID.values();
    }

    /**
     * Wraps a string in a Token; a null string stays null inside the wrapper.
     */
    private static Token tokenFromString(String value) {
        Token t = new Token();
        t.setValue(value);
        return t;
    }

    /**
     * Wraps a string as a RegistrationId, the same way as the token helper.
     */
    private static RegistrationId regIDFromString(String value) {
        RegistrationId t = new RegistrationId();
        t.setValue(value);
        return t;
    }

    /**
     * Wraps a long read from the result set as a UInt.
     */
    private static UInt uIntFromLong(long value) {
        UInt uint = new UInt();
        uint.setValue(value);
        return uint;
    }
}
