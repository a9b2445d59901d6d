/*
 * Stores PreStage objects in a relational database and loads them back. Each prestage is spread
 * over a main pre_stages row and child tables for computer names, MAC addresses or serial numbers,
 * and network segments, and it is also linked to autorun data and file attachments. Creating a
 * prestage inserts an empty row to obtain an ID and then hands off to update, which rewrites the
 * main row and replaces the child rows by deleting and reinserting them, keeping the used flag of
 * names that were already handed out. Reading loads the main row and then lookupAssets fills the
 * child collections; getPreStages and getPreStageById do the same for all prestages or for one,
 * and can add logs. getNextComputerName gives an imaging computer a name, either by taking the
 * next unused listed name under a table write lock or by building one from the computer's serial
 * number or MAC address.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PreStageHelper extends CRUDHelper<PreStage> {

    private static final Logger jamfLog = Logger.getLogger(PreStageHelper.class);

    /**
     * The CRUDHelper base receives a fresh PreStage instance through this constructor.
     */
    public PreStageHelper() {
        super(new PreStage());
    }

    @Override
    protected boolean create(PreStage prestage) {

        // Declared outside the try so the finally block can close it even when the insert throws.
        PreparedStatement ps = null;

        try {

            String STATEMENT_INSERT = "INSERT INTO pre_stages () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set on the object before update runs, because every UPDATE and every
            // child insert in update is keyed on prestage.getID().
            prestage.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // The result of update is not checked and update logs its own errors, so create
            // returns false only when the insert or the ID retrieval throws.
            update(prestage);

        } catch (Exception e) {
            jamfLog.error("Error creating PreStage: ", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected PreStage read(int id) {

        // Stays null when no row matches or the query fails; lookupAssets does nothing for null,
        // and null is then returned.
        PreStage prestage = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String SQL_STRING = "SELECT * FROM pre_stages WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // Only the first matching row is turned into a PreStage.
            if (rs.next()) {
                prestage = new PreStage(rs);
            }

        } catch (Exception t) {
            jamfLog.error("Error loading PreStage", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Runs after the main statement is closed, so the child tables are read through their own
        // statements.
        lookupAssets(prestage);

        return prestage;
    }

    /**
     * Each stage below has its own try block, so a stage that fails is logged and the later stages
     * still run; the method returns true in every case.
     */
    @Override
    protected boolean update(PreStage prestage) {

        PreparedStatement ps = null;

        ResultSet rs = null;

        try {

            /*
             * Save the PreStage
             */
            String updateString = "UPDATE pre_stages SET "
                    + "display_name=?, "//1
                    + "activation_date_epoch=?, "//2
                    + "expiration_date_epoch=?, "//3
                    + "enabled=?, "//4
                    + "assign_names_using=?, "//5
                    + "limit_scope_by=?, "//6
                    + "prefix_mac_address_with=?, "//7
                    + "suffix_mac_address_with=?, "//8
                    + "limit_run_count=?, "//9
                    + "store_autorun_data=?, "//10
                    + "default_department=?, " //11
                    + "default_building=?, "//12
                    + "applecare_id=?, "//13
                    + "po_number=?, "//14
                    + "vendor=?, "//15
                    + "leased=?, "//16
                    + "purchased=?, "//17
                    + "lease_date_epoch=?, "//18
                    + "po_date_epoch=?, "//19
                    + "warranty_date_epoch=?, "//20
                    + "purchase_price=?, "//21
                    + "life_expectancy=?, "//22
                    + "purchasing_account=?, "//23
                    + "purchasing_contact=?, "//24
                    + "run_automatically=?, " //25
                    + "keep_existing_site_membership=? " //26
                    + "WHERE pre_stage_id=?";//27

            // The parameter indexes below must match the numbered placeholders in the statement;
            // adding a column means renumbering from that point on, including the WHERE id at 27.
            ps = DataSource.prepareStatementForExecute(updateString);

            ps.setString(1, prestage.getName());
            // Dates are stored as epoch milliseconds taken from each Calendar's getTimeInMillis.
            ps.setLong(2, prestage.getActivationDate().getTimeInMillis());
            ps.setLong(3, prestage.getExpirationDate().getTimeInMillis());
            // Booleans are stored as the integers 1 or 0, here and at parameters 10, 16, 17, 25
            // and 26.
            ps.setInt(4, (prestage.isEnabled() ? 1 : 0));
            ps.setString(5, prestage.getAssignNamesUsing());
            ps.setString(6, prestage.getManageScopeUsing());
            ps.setString(7, prestage.getComputerNamePrefix());
            ps.setString(8, prestage.getComputerNameSuffix());
            ps.setInt(9, prestage.getLimitToCount());
            ps.setInt(10, (prestage.isStoreAutorunData() ? 1 : 0));

            // Department and building are stored by ID only, so both getters must return non-null
            // objects here.
            ps.setInt(11, prestage.getDepartment().getID());
            ps.setInt(12, prestage.getBuilding().getID());
            // Parameters 13 to 24 come from the purchasing information object; its three date
            // fields must also be non-null Calendars.
            ps.setString(13, prestage.getPurchasingInformation().getAppleCareID());
            ps.setString(14, prestage.getPurchasingInformation().getPoNumber());
            ps.setString(15, prestage.getPurchasingInformation().getVendor());
            ps.setInt(16, (prestage.getPurchasingInformation().isLeased() ? 1 : 0));
            ps.setInt(17, (prestage.getPurchasingInformation().isPurchased() ? 1 : 0));
            ps.setLong(18, prestage.getPurchasingInformation().getLeaseDate().getTimeInMillis());
            ps.setLong(19, prestage.getPurchasingInformation().getPoDate().getTimeInMillis());
            ps.setLong(20, prestage.getPurchasingInformation().getWarrantyDate().getTimeInMillis());
            ps.setString(21, prestage.getPurchasingInformation().getPurchasePrice());
            ps.setInt(22, prestage.getPurchasingInformation().getLifeExpectancy());
            ps.setString(23, prestage.getPurchasingInformation().getPurchasingAccount());
            ps.setString(24, prestage.getPurchasingInformation().getPurchasingContact());
            ps.setInt(25, (prestage.isRunAutomaticallyDurningInitialImaging() ? 1 : 0));
            ps.setInt(26, (prestage.isKeepExistingSiteMembership() ? 1 : 0));

            //Set the id for the WHERE clause
            ps.setInt(27, prestage.getID());

            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("Error updating autorun data", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        /*
         * Save the computer names list
         */
        Set<String> usedComputerNames = new HashSet<String>();
        // Captures the names already marked used before deleteAssets clears them, so the
        // reinserted list does not offer those names to getNextComputerName again.
        try {

            String SQL_STRING = "SELECT computer_name FROM pre_stage_computer_names WHERE pre_stage_id = ? AND used = 1 ORDER BY computer_name";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                usedComputerNames.add(rs.getString("computer_name"));
            }

        } catch (Exception t) {
            jamfLog.error("Error reading pre_stage_computer_names: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        //Remove the old assets and write them anew
        deleteAssets(prestage);

        // deleteAssets has just cleared the names, MAC addresses, serial numbers and network
        // segments for this ID, so each batch below writes the complete current list instead of
        // appending to old rows.
        try {

            String SQL_STRING = "INSERT INTO pre_stage_computer_names (pre_stage_id, computer_name, used) "
                    + " VALUES(?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (String name : prestage.getComputerNames()) {
                ps.setInt(1, prestage.getID());
                ps.setString(2, name);
                // Suppose the table held "LAB-01" as used and "LAB-02" as unused, and the new list
                // is LAB-01 and LAB-03. Then LAB-01 is written as used and LAB-03 as unused, and
                // LAB-02 is gone.
                if (usedComputerNames.contains(name)) {
                    ps.setInt(3, 1);
                } else {
                    ps.setInt(3, 0);
                }
                ps.addBatch();
            }
            // An empty name list produces an empty batch, which leaves this prestage with no name
            // rows.
            DataSource.executeBatch(ps);

        } catch (Exception t) {
            jamfLog.error("Error inserting pre_stage_computer_names: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        /*
         * Save MAC Addresses or Serial Numbers
         */
        if (prestage.getManageScopeUsing().equals("MAC Addresses")) {
            // Only one of the two scope tables is written, chosen by the exact string from
            // getManageScopeUsing. Any other value writes neither table, and deleteAssets has
            // already cleared both.
            try {

                String SQL_STRING = "INSERT INTO pre_stage_mac_addresses (pre_stage_id, mac_address) "
                        + " VALUES(?, ?)";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                for (String name : prestage.getMacAddressesSerialNumbers()) {
                    ps.setInt(1, prestage.getID());
                    // MAC addresses pass through StringUtils.formatMACAddress before they are
                    // stored, and lookupAssets formats them again when reading; serial numbers are
                    // stored exactly as given.
                    ps.setString(2, StringUtils.formatMACAddress(name));
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);

            } catch (Exception t) {
                jamfLog.error("Error inserting pre_stage_mac_addresses: ", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        } else if (prestage.getManageScopeUsing().equals("Serial Numbers")) {
            try {
                String SQL_STRING = "INSERT INTO pre_stage_serial_numbers (pre_stage_id, serial_number) "
                        + " VALUES(?, ?)";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                for (String name : prestage.getMacAddressesSerialNumbers()) {
                    ps.setInt(1, prestage.getID());
                    ps.setString(2, name);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception t) {
                jamfLog.error("Error inserting pre_stage_serial_numbers: ", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        //Post the network segments
        try {

            // Segments are stored by ID only; lookupAssets resolves each ID back into a
            // NetworkSegment object.
            String SQL_STRING = "INSERT INTO pre_stage_network_segments (pre_stage_id, network_segment_id) "
                    + " VALUES(?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (NetworkSegment ns : prestage.getNetworkSegments()) {
                ps.setInt(1, prestage.getID());
                ps.setInt(2, ns.getID());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);

        } catch (Exception t) {
            jamfLog.error("Error inserting pre_stage_network_segments: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        /*
         * Save the attachments
         */
        FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
        // How an attachment is handled depends on its ID: an ID of -1 marks a fresh upload, which
        // is first created and then assigned to this prestage.
        for (FileAttachment attachment : prestage.getAttachments()) {

            //New Upload - upload to new prestage
            if (attachment.getID() == -1) {
                fileAttachmentHelper.create(attachment, null);
                fileAttachmentHelper.assignAttachmentToObject(attachment, prestage);
            } //Copy from autorun to prestage
            else if (prestage.getAutorunData().getID() == -1 && attachment.getID() > 0) {
                //So we don't overwrite the autorun file
                attachment.setID(-1);
                //Create a new prestage attachment (copy of the old autorun attachment)
                fileAttachmentHelper.create(attachment, null);
                // This branch runs when the autorun data is still unsaved (ID -1) and the
                // attachment already has a positive ID. Resetting the attachment ID to -1 makes
                // create produce a new record rather than working on the existing one, and that
                // copy is then assigned to the prestage.
                fileAttachmentHelper.assignAttachmentToObject(attachment, prestage);
            }

            //Unassign attachments the user deleted
            if (attachment.isDeleted()) {
                // The deleted check runs after the branches above, so an attachment can be created
                // and unassigned in the same pass; an attachment with a positive ID whose autorun
                // data is already saved is touched only here.
                fileAttachmentHelper.unassignAttachmentToObject(attachment, prestage);
            }

        }

        // The autorun data is linked to the prestage ID before it is saved, which matters for a
        // new prestage whose ID create has only just assigned. An autorun ID of -1 selects create;
        // any other ID selects update.
        prestage.getAutorunData().setPreStageID(prestage.getID());
        if (prestage.getAutorunData().getID() == -1) {
            new AutoRunDataHelper().create(prestage.getAutorunData());
        } else {
            new AutoRunDataHelper().update(prestage.getAutorunData());
        }

        return true;
    }

    /**
     * Appends to the collections the given prestage already holds rather than replacing them, and
     * does nothing for null. Each child table is queried separately, so a failure in one is logged
     * and the rest are still loaded.
     */
    private static void lookupAssets(PreStage prestage) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        if (prestage != null) {
            int id = prestage.getID();

            //Lookup prestage names
            try {
                // All names are loaded in sorted order, both used and unused, because the used
                // flag is only consulted by update and getNextComputerName.
                String SQL_STRING = "SELECT * FROM pre_stage_computer_names WHERE pre_stage_id = ? ORDER BY computer_name";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    prestage.getComputerNames().add(rs.getString("computer_name"));
                }
            } catch (Exception t) {
                jamfLog.error("Error reading pre_stage_computer_names", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
            // As in update, the scope string decides which table is read, and both tables feed the
            // same getMacAddressesSerialNumbers collection.
            if (prestage.getManageScopeUsing().equals("MAC Addresses")) {
                try {
                    String SQL_STRING = "SELECT * FROM pre_stage_mac_addresses WHERE pre_stage_id = ?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, id);
                    rs = DataSource.executeQuery(ps);

                    while (rs.next()) {
                        prestage.getMacAddressesSerialNumbers().add(StringUtils.formatMACAddress(rs.getString("mac_address")));
                    }
                } catch (Exception t) {
                    jamfLog.error("Error reading pre_stage_mac_addresses:", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            } else if (prestage.getManageScopeUsing().equals("Serial Numbers")) {
                try {
                    String SQL_STRING = "SELECT * FROM pre_stage_serial_numbers WHERE pre_stage_id = ?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, id);
                    rs = DataSource.executeQuery(ps);

                    while (rs.next()) {
                        prestage.getMacAddressesSerialNumbers().add(rs.getString("serial_number"));
                    }
                } catch (Exception t) {
                    jamfLog.error("Error reading pre_stage_serial_numbers:", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            ///Read in network segments
            try {

                String SQL_STRING = "SELECT * FROM pre_stage_network_segments WHERE pre_stage_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    // A stored segment ID that no longer resolves to a segment is skipped.
                    NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(rs.getInt("network_segment_id"));
                    if (ns != null) {
                        prestage.getNetworkSegments().add(ns);
                    }
                }

            } catch (Exception t) {
                jamfLog.error("Error reading pre_stage_network_segments:", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            //Retrieve the autorun information
            prestage.setAutorunData(new AutoRunDataHelper().lookupForPreStage(id));

            //Get attachments
            AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(prestage.getID(), "9");
            // Assignments are looked up by this prestage's ID together with a fixed object-type
            // string, and each one is resolved to its FileAttachment.
            for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                prestage.getAttachments().add(fileAttachment);
            }

        }

    }

    /**
     * Deletes only the main pre_stages row and then the linked autorun data; the name, address,
     * serial and segment rows are not removed by this method. Returns true even if the DELETE
     * fails.
     */
    @Override
    protected boolean delete(PreStage prestage) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String SQL_STRING = "DELETE FROM pre_stages WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());

            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("Error loading PreStage", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        //Delete the autorun data of this prestage
        new AutoRunDataHelper().delete(prestage.getAutorunData());

        return true;
    }

    /**
     * All four deletes share one try block, so if one fails the deletes after it are skipped and
     * only the error is logged. Attachments and autorun data are not touched here.
     */
    private void deleteAssets(PreStage prestage) {

        PreparedStatement ps = null;

        try {

            //Remove any previous pre_stage_computer_names
            String SQL_STRING = "DELETE FROM pre_stage_computer_names WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());
            DataSource.execute(ps);

            //Remove any previous pre_stage_mac_addresses
            SQL_STRING = "DELETE FROM pre_stage_mac_addresses WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());
            DataSource.execute(ps);

            //Remove any previous pre_stage_serial_numbers
            SQL_STRING = "DELETE FROM pre_stage_serial_numbers WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());
            DataSource.execute(ps);

            //Remove any previous data from pre_stage_network_segments
            SQL_STRING = "DELETE FROM pre_stage_network_segments WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestage.getID());
            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("Error loading PreStage Assets: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }

    }

    /**
     * Reads every prestage row first and closes that result set, then runs lookupAssets and a log
     * query for each prestage in turn. If reading the rows fails partway, the prestages read so
     * far are still returned.
     */
    public static List<PreStage> getPreStages() {

        List<PreStage> prestages = new ArrayList<PreStage>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String SQL_STRING = "SELECT * FROM pre_stages";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                prestages.add(new PreStage(rs));
            }

        } catch (Exception t) {
            jamfLog.error("Error loading PreStage", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (PreStage p : prestages) {
            lookupAssets(p);
            p.getPreStageLogs().addAll(PreStageLogHelper.getLogsForPreStage(p.getID()));
        }

        return prestages;
    }

    /**
     * Get the next computer name for a Pre Stage initial imaging process. This takes a name from
     * the computer names list that has not been used yet and marks that name as used. If the
     * prestage is configured to use the serial number or the MAC address of the given computer,
     * the name is built from the prefix, that value and the suffix.
     *
     * @param p the prestage configuration
     * @param c the computer for which the computer name is required
     * @return The computer name.
     */
    public static String getNextComputerName(PreStage p, ComputerShell c) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection conn = null;
        // The early assignment is overwritten just below by the fallback text.
        String name = "";

        jamfLog.debug("Computer before:" + c);

        // This text is returned in list mode when no unused name exists or the lookup fails.
        name = "Cannot Find New Name";

        // The mode is chosen by exact string match: "List of Names", "Serial Numbers", and any
        // other value falls through to naming by MAC address.
        if (p.getAssignNamesUsing().equals("List of Names")) {
            // The write lock is held across both the SELECT and the UPDATE so that two computers
            // imaging at the same time cannot receive the same name; both statements run on the
            // locking connection.
            try {
                //Lock the table to prevent a race condition that could duplicate names
                conn = DataSource.lockTable("pre_stage_computer_names", DataSource.MySQLLockType.WRITE);

                jamfLog.debug("locked");

                //get the computer name
                String sqlString = "SELECT computer_name FROM pre_stage_computer_names WHERE pre_stage_id=? and used=0 ORDER BY computer_name LIMIT 1";
                ps = conn.prepareStatement(sqlString);

                ps.setInt(1, p.getID());
                rs = ps.executeQuery();

                // ORDER BY with LIMIT 1 picks the first unused name in string order. For example,
                // with "LAB-2" and "LAB-10" still unused, "LAB-10" is chosen.
                if (rs.next()) {
                    //Get the next name in the sequence
                    name = rs.getString("computer_name");
                }

                jamfLog.debug("name:" + name + ":");

                //Update that it's been used

                sqlString = "UPDATE pre_stage_computer_names SET used=1 WHERE computer_name=? AND pre_stage_id =?";
                // The used flag is set by name and prestage ID, so a name listed twice has both
                // rows marked at once.
                ps = conn.prepareStatement(sqlString);

                ps.setString(1, name);
                ps.setInt(2, p.getID());

                ps.execute();

            } catch (Exception e) {
                jamfLog.error("Error retrieving next computer name.", e);
            } finally {
                try {
                    // Unlocking sits in finally so the table is released even when the query or
                    // the update throws.
                    DataSource.unlockTables(conn);
                } catch (Exception e) {
                    jamfLog.error("Error unlocking name sequence table.", e);
                }

                try {
                    // Any exception raised while closing, for instance from a statement that was
                    // never created, is swallowed.
                    ps.close();
                    rs.close();
                } catch (Exception e) {
                }

            }
        } else if (p.getAssignNamesUsing().equals("Serial Numbers")) {
            String o = c.getSerialNumber();
            // Serial mode returns at once without touching the database. For example, prefix
            // "LAB-", serial "C02X1" and an empty suffix give "LAB-C02X1".
            return p.getComputerNamePrefix() + o + p.getComputerNameSuffix();
        } else {
            //Strip separators from the MAC address
            String o = c.getMacAddress();
            String m = "";
            // Only '.' and ':' are removed, and letter case is kept. For example,
            // "00:1a:2b:3c:4d:5e" becomes "001a2b3c4d5e", so prefix "M-" and suffix "-X" give
            // "M-001a2b3c4d5e-X"; other separators such as '-' are left in place.
            for (int i = 0; i < o.length(); i++) {
                if (o.charAt(i) != '.' && o.charAt(i) != ':') {
                    m = m + o.charAt(i);
                }
            }
            return p.getComputerNamePrefix() + m + p.getComputerNameSuffix();
        }
        // Reached only in list mode; the other two modes return earlier.
        return name;

    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts all pre_stages rows under one empty metric type, so the distribution holds a
        // single bucket with the total.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' as metricType FROM pre_stages");
    }

    public static PreStage getPreStageById(int prestageID, boolean fetchAssets, boolean fetchLogs) {

        // IDs of zero or below return null without running a query.
        if (prestageID <= 0) {
            return null;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        PreStage prestage = null;

        try {

            String SQL_STRING = "SELECT * FROM pre_stages WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestageID);
            rs = DataSource.executeQuery(ps);

            // If more than one row matched, the last one would be kept, whereas read keeps the
            // first.
            while (rs.next()) {
                prestage = new PreStage(rs);
            }

        } catch (Exception t) {
            jamfLog.error("Error loading PreStage", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // lookupAssets already tolerates null, so no null check is needed here, unlike the log
        // fetch below.
        if (fetchAssets) {
            lookupAssets(prestage);
        }

        if (fetchLogs && prestage != null) {
            prestage.getPreStageLogs().addAll(PreStageLogHelper.getLogsForPreStage(prestage.getID()));
        }

        return prestage;

    }

}
