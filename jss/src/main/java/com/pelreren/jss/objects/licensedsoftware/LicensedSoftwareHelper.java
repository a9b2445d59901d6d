/*
 * Stores licensed software entries in a relational database and keeps three static caches of them:
 * a list ordered by display name, a map by ID and a map by lowercased name. read and refresh load
 * the main row, then lookupDetails fills in licenses, file system definitions, SWID definitions,
 * activation statuses, computer IDs and the usage count. update rewrites the child rows and then
 * recomputes which computers match, using SQL built from either file system definitions or
 * software ID tags. It removes computers already claimed by entries that supersede this one, then
 * writes only the difference to the usage tables. Competition is worked out against the cached
 * list, so refresh must fill the caches before read or update can find competitors, and before
 * delete runs. XML templates are unmarshalled through JAXB into new or existing entries.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedApplication;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedFont;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.LicensedSoftwareSWIDDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.LicensedSoftwareSWIDDefinitionHelper;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatus;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatusHelper;
import com.pelreren.jss.objects.licensedsoftware.xml.FileDefinition;
import com.pelreren.jss.objects.licensedsoftware.xml.LicensedSoftwareObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * CRUD helper whose caches and lookups are static, so every instance of the helper shares the same
 * cached entries.
 */
public class LicensedSoftwareHelper
        extends CRUDHelper<LicensedSoftware> {

    private static Logger jamfLog = Logger.getLogger(LicensedSoftwareHelper.class);

    public LicensedSoftwareHelper() {
        super(new LicensedSoftware());
    }
    /**
     * Null until the first refresh. refresh replaces it as a whole, and delete removes entries
     * from it.
     */
    private static List<LicensedSoftware> licensedSoftware = null;
    /**
     * Same objects as the list, keyed by ID. update puts the saved entry here through refresh(ls)
     * without a full reload.
     */
    private static Map<Integer, LicensedSoftware> licensedSoftwareByID = null;
    /**
     * Keys are lowercased display names, so name lookups ignore case. Only refresh and delete
     * change this map, so a rename made by update stays under its old key until the next full
     * refresh.
     */
    private static Map<String, LicensedSoftware> licensedSoftwareByName = null;

    @Override
    protected boolean create(LicensedSoftware ls) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_INSERT = "INSERT INTO licensed_software ()"
                    + " VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID has to be set before update runs, because update's WHERE clause and every
            // child row it writes are keyed on it.
            ls.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(ls)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected LicensedSoftware read(int id) {
        LicensedSoftware ls = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM licensed_software"
                    + " WHERE licensed_software_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                ls = new LicensedSoftware(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error reading licensed software object", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if (ls != null) {
            // populateCompetition compares against the cached list; before the first refresh that
            // list is null and no competition is set.
            LicensedSoftwareHelper.lookupDetails(ls);
            LicensedSoftwareHelper.populateCompetition(ls);
        }

        return ls;
    }

    /**
     * Fills one entry's child data with a chain of queries on the same ID. Licenses and computer
     * IDs are cleared and replaced, while file definitions, SWID definitions and statuses are
     * added to whatever the object already holds. Membership and count reads have their own try
     * blocks, so a failure in either is logged without stopping the other.
     */
    private static void lookupDetails(LicensedSoftware ls) {
        if (ls != null) {
            int id = ls.getID();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                //get licenses
                ls.getSoftwareLicenses().clear();
                // Passing true also loads purchasing information and attachments for each license.
                ls.getSoftwareLicenses().addAll(readLicenses(ls, true));

                //get file system definitions
                final String STATEMENT_SELECT = "SELECT * FROM licensed_software_definitions"
                        + " WHERE licensed_software_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    // object_type holds the strings that update writes ("app", "font", "plugin");
                    // the matching enum value builds the concrete definition from the current row.
                    ls.addLicensedSoftwareDefinition(FileSystemObject.LicensedSoftwareDefinitionType.fromString(rs.getString("object_type")).getLicensedSoftwareObject(rs));
                }
                // Each pair is closed before ps and rs are reassigned. The finally block only sees
                // the last pair, so without these calls earlier statements would stay open.
                DataSource.closeResultSet(ps, rs);

                //get swid definitions
                String SQL_STRING = "SELECT * FROM licensed_software_swid_definition WHERE licensed_software_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    ls.getSwidDefs().add(new LicensedSoftwareSWIDDefinition(rs.getString("software_id_unique_id"), rs.getString("software_creator_regid"), rs.getInt("licensed_software_swid_definition_id"), ls.getID()));
                }
                // Called only after every SWID definition row has been added, so it sees the whole
                // set.
                ls.setSwidCreatorRegID();
                DataSource.closeResultSet(ps, rs);

                //get swid activation statuses
                SQL_STRING = "SELECT * FROM licensed_software_activation_status WHERE licensed_software_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    SWIDActivationStatus sas = new SWIDActivationStatus(rs.getString("activation_status"), ls.getID(), rs.getInt("licensed_software_activation_status_id"));
                    ls.getSwidActivationStatuses().add(sas);
                }
                DataSource.closeResultSet(ps, rs);

                //get computer membership
                try {
                    SQL_STRING = "SELECT computer_id FROM licensed_software_usage WHERE licensed_software_id = ?";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, ls.getID());
                    rs = DataSource.executeQuery(ps);

                    List<Integer> idsFromDB = new LinkedList<Integer>();
                    while (rs.next()) {
                        int comptuerID = rs.getInt("computer_id");
                        idsFromDB.add(comptuerID);
                    }

                    ls.getComputerIDs().clear();
                    ls.getComputerIDs().addAll(idsFromDB);
                } catch (Exception t) {
                    jamfLog.error(SQL_STRING, t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }

                //get computer membership counts
                try {
                    SQL_STRING = "SELECT usage_count FROM licensed_software_usage_counts WHERE licensed_software_id = ?";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, ls.getID());
                    rs = DataSource.executeQuery(ps);
                    // Only the first row is read. With no count row, matches keeps its previous
                    // value.
                    if (rs.next()) {
                        int usageCount = rs.getInt("usage_count");
                        ls.setMatches(usageCount);
                    }
                } catch (Exception t) {
                    jamfLog.error(SQL_STRING, t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }

            } catch (Exception t) {
                jamfLog.error("Error reading licensed software object", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }
    }

    @Override
    protected boolean update(LicensedSoftware ls) {
        boolean output = true;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE = "UPDATE licensed_software SET"
                    + " display_name=?, send_notification=?, remove_titles=?, publisher=?,"
                    + " platform=?, notes=?, identification_method=?, exclude_mac_app_store_apps=?"
                    + " WHERE licensed_software_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, ls.getName());
            // Boolean flags are stored as 0 or 1 integers, and the same holds for the other flag
            // columns below.
            ps.setInt(2, ls.isSendNotification() ? 1 : 0);
            ps.setInt(3, ls.isRemoveTitlesFromReports() ? 1 : 0);
            ps.setString(4, ls.getPublisher());
            ps.setString(5, ls.getPlatform());
            ps.setString(6, ls.getNotes());
            ps.setInt(7, ls.getIdentificationMethod());
            ps.setInt(8, ls.isExcludeMacAppStoreApps() ? 1 : 0);
            ps.setInt(9, ls.getID());
            DataSource.execute(ps);

            // Definitions are replaced rather than merged: every stored row is deleted, so any
            // definition missing from the in-memory lists disappears.
            final String STATEMENT_DELETE = "DELETE FROM licensed_software_definitions"
                    + " WHERE licensed_software_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, ls.getID());
            DataSource.execute(ps);

            final String STATEMENT_INSERT = "INSERT INTO licensed_software_definitions"
                    + " (licensed_software_id, object_type, object_name, object_version, object_version_compare_type)"
                    + " VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

            // Parameters 1 and 2 stay bound across addBatch calls, so only name, version and
            // compare type change per row. For two applications, two rows share the same ID and
            // "app".
            ps.setInt(1, ls.getID());
            ps.setString(2, "app");
            for (LicensedSoftwareDefinition definition : ls.getApplications()) {
                ps.setString(3, definition.getName());
                ps.setString(4, definition.getVersion());
                ps.setString(5, definition.getCompareType().toString());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

            // A fresh statement is prepared for each type so the fixed object_type value can
            // change.
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, ls.getID());
            ps.setString(2, "font");
            for (LicensedSoftwareDefinition definition : ls.getFonts()) {
                ps.setString(3, definition.getName());
                ps.setString(4, definition.getVersion());
                ps.setString(5, definition.getCompareType().toString());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, ls.getID());
            ps.setString(2, "plugin");
            for (LicensedSoftwareDefinition definition : ls.getPlugins()) {
                ps.setString(3, definition.getName());
                ps.setString(4, definition.getVersion());
                ps.setString(5, definition.getCompareType().toString());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

            //save licenses
            for (LicensedSoftwareLicense lsl : readLicenses(ls, false)) {
                if (!ls.getSoftwareLicenses().contains(lsl)) {
                    new LicensedSoftwareLicenseHelper().delete(lsl);
                }
            }

            for (LicensedSoftwareLicense license : ls.getSoftwareLicenses()) {
                license.setParentID(ls.getID());
                // An ID of -1 marks a license never saved, so it is created; any other ID is
                // updated in place.
                if (license.getID() == -1) {
                    new LicensedSoftwareLicenseHelper().create(license);
                } else {
                    new LicensedSoftwareLicenseHelper().update(license);
                }
            }

            //delete existing swid records before saving new ones
            deleteSWIDDefinitionsAndStatues(ls.getID());


            //save swid defs
            for (LicensedSoftwareSWIDDefinition lssd : ls.getSwidDefs()) {
                // Every definition takes the parent's creator regid, so all rows for one entry
                // share it.
                lssd.setCreatorRegID(ls.getSwidCreatorRegID());
                lssd.setLicensedSoftwareID(ls.getID());
                // These rows must exist before recalculateMembership runs: the SWID membership
                // query reads definitions from the table, not from memory.
                LicensedSoftwareSWIDDefinitionHelper.create(lssd);
            }

            //save swid activation statuses
            for (SWIDActivationStatus sas : ls.getSwidActivationStatuses()) {
                sas.setLicensedSoftwareID(ls.getID());
                SWIDActivationStatusHelper.create(sas);

            }

            // Snapshot of what this entry superseded before competition is recomputed, used
            // further down to find entries that dropped out.
            List<LicensedSoftware> iUseToSupersede = new LinkedList<LicensedSoftware>();
            iUseToSupersede.addAll(ls.getiSupersede());

            //recalculate competition every time we save
            jamfLog.debug("Looking for competitors...");
            // Membership before recalculation, kept so updateComptuerMembership writes only the
            // changed computer IDs.
            Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
            SiteHelper.updateSiteForObject(ls, new Site[]{ls.getSite()});
            // Competition is recomputed before membership because recalculateMembership removes
            // computers held by entries in getSupersededBy.
            LicensedSoftwareHelper.populateCompetition(ls);
            recalculateMembership(ls);
            updateComptuerMembership(ls, oldMembership);
            // Puts this entry in the by-ID cache and pushes its computer IDs down the supersede
            // chain.
            refresh(ls);

            //get latest list of superseded licensed software

            List<LicensedSoftware> iSupersede = new LinkedList<LicensedSoftware>();
            iSupersede.addAll(ls.getiSupersede());

            //Update List of superseded licensed software
            for (LicensedSoftware subs : iSupersede) {
                oldMembership = new HashSet<Integer>(subs.getComputerIDs());
                recalculateMembership(subs);
                updateComptuerMembership(subs, oldMembership);
            }

            //get a list of superseded licensed software that have been removed
            List<LicensedSoftware> dropouts = new LinkedList<LicensedSoftware>();
            for (LicensedSoftware possibleDropout : iUseToSupersede) {
                if (!iSupersede.contains(possibleDropout)) {
                    dropouts.add(possibleDropout);
                }
            }

            for (LicensedSoftware dropout : dropouts) {
                oldMembership = new HashSet<Integer>(dropout.getComputerIDs());
                recalculateMembership(dropout);
                updateComptuerMembership(dropout, oldMembership);
            }
        } catch (Exception e) {
            output = false;
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected boolean delete(LicensedSoftware ls) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM licensed_software WHERE licensed_software_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, ls.getID());
            DataSource.execute(ps);
            deleteSWIDDefinitionsAndStatues(ls.getID());
            deleteLicenseSoftwareMembership(ls);
            deleteLicensedSoftwareUsage(ls);
            deleteLicensedSoftwareDef(ls);

            licensedSoftware.remove(ls);
            licensedSoftwareByID.remove(ls.getID());
            // Lowercased to match the keys refresh writes.
            licensedSoftwareByName.remove(ls.getName().toLowerCase());

            ls.getComputerIDs().clear();

            for (LicensedSoftware subs : ls.getiSupersede()) {
                Set<Integer> oldMembership = new HashSet<Integer>(subs.getComputerIDs());
                // Removed before recalculation; otherwise removeParentIDs would still subtract the
                // deleted entry's computers.
                subs.getSupersededBy().remove(ls);
                recalculateMembership(subs);
                updateComptuerMembership(subs, oldMembership);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }


        return true;
    }

    /**
     * Compares old and current membership as sets and does nothing when they match: no writes, no
     * site update and no group recalculation. Otherwise it deletes dropped computer rows, inserts
     * new ones, replaces the count row, updates matches and the site link, and recalculates
     * dependent groups. Example: old {1,2,3} and current [2,3,4] give remove [1], add [4] and a
     * count of 3.
     */
    public void updateComptuerMembership(final LicensedSoftware ls, final Set<Integer> oldMembership) {
        List<Integer> currentMembership = new ArrayList<Integer>(ls.getComputerIDs());
        // containsAll in both directions ignores order and duplicates. For example, current [2,2]
        // against old {2} counts as unchanged.
        if (oldMembership == null || !oldMembership.containsAll(currentMembership) || !currentMembership.containsAll(oldMembership)) {
            List<Integer> devicesToRemove = new LinkedList<Integer>();
            List<Integer> devicesToAdd = new LinkedList<Integer>();

            for (Integer oldID : oldMembership) {
                if (!currentMembership.contains(oldID)) {
                    devicesToRemove.add(oldID);
                }
            }

            for (Integer currentID : currentMembership) {
                if (!oldMembership.contains(currentID)) {
                    devicesToAdd.add(currentID);
                }
            }

            PreparedStatement ps = null;
            String STATEMENT_DELETE = "";

            // DataSource fills the %batch% marker from devicesToRemove. The callback binds only
            // parameter 1, the licensed software ID.
            DataSource.batchExecute("DELETE FROM licensed_software_usage WHERE licensed_software_id = ? AND computer_id IN %batch%",
                    devicesToRemove, new DataSource.BatchExecutor() {
                        @Override
                        public void prepare(PreparedStatement ps) throws SQLException {
                            ps.setInt(1, ls.getID());
                        }
                    });
            String STATEMENT_UPDATE = "";
            try {
                // The licensed software ID is bound once; each added computer becomes its own
                // batched row.
                STATEMENT_UPDATE = "INSERT INTO licensed_software_usage(licensed_software_id, computer_id) VALUES(?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setInt(1, ls.getID());
                for (Integer computerID : devicesToAdd) {
                    ps.setInt(2, computerID);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception t) {
                jamfLog.error(STATEMENT_UPDATE, t);
            } finally {
                DataSource.closeStatement(ps);
            }

            //update 2nd database table
            try {
                // The count table is deleted and then inserted, so it holds one row per entry,
                // which is the row lookupDetails reads with a single rs.next.
                STATEMENT_DELETE = "DELETE FROM licensed_software_usage_counts WHERE licensed_software_id = ?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, ls.getID());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error(STATEMENT_DELETE, t);
            } finally {
                DataSource.closeStatement(ps);
            }

            try {
                STATEMENT_UPDATE = "INSERT INTO licensed_software_usage_counts(licensed_software_id, usage_count) VALUES(?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setInt(1, ls.getID());
                ps.setInt(2, currentMembership.size());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error(STATEMENT_UPDATE, t);
            } finally {
                DataSource.closeStatement(ps);
            }

            // Matches and the stored count both come from the current list size, so they agree
            // after each change.
            ls.setMatches(currentMembership.size());
            SiteHelper.updateSiteForObject(ls, new Site[]{ls.getSite()});
            // Groups whose criteria name this licensed software depend on its computer list, so
            // they are recalculated only when that list changes.
            for (ComputerGroup cg : ComputerGroupHelper.getGroupsWithLicensedSoftwareCriteria(ls)) {
                cg.recalculateMembership();
            }
        }
    }

    /**
     * Removes every usage row for the entry. Errors are logged and swallowed so delete can go on
     * with its remaining steps.
     */
    private void deleteLicenseSoftwareMembership(final LicensedSoftware ls) {
        String STATEMENT_DELETE = "";
        PreparedStatement ps = null;
        try {
            STATEMENT_DELETE = "DELETE FROM licensed_software_usage WHERE licensed_software_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, ls.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(STATEMENT_DELETE, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes the entry's count row. Errors are only logged, as in the other delete helpers.
     */
    private void deleteLicensedSoftwareUsage(final LicensedSoftware ls) {
        String STATEMENT_DELETE = "";
        PreparedStatement ps = null;
        try {
            //delete usage in database table 2
            STATEMENT_DELETE = "DELETE FROM licensed_software_usage_counts WHERE licensed_software_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, ls.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(STATEMENT_DELETE, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes all file system definition rows for the entry, logging any failure instead of
     * throwing it.
     */
    private void deleteLicensedSoftwareDef(final LicensedSoftware ls) {
        String STATEMENT_DELETE = "";
        PreparedStatement ps = null;
        try {
            //delete file system definitions
            STATEMENT_DELETE = "DELETE FROM licensed_software_definitions WHERE licensed_software_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, ls.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(STATEMENT_DELETE, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Static so update and delete can both call it with just an ID. The two deletes run in
     * separate try blocks, so a failure in the first still lets the second run.
     */
    private static void deleteSWIDDefinitionsAndStatues(int id) {
        PreparedStatement ps = null;
        try {
            //delete swid definitions
            String SQL_STRING = "DELETE FROM licensed_software_swid_definition WHERE licensed_software_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Unable to delete from licensed_software_swid_definition for licensed software object " + id, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            //delete swid activation statuses
            String SQL_STRING = "DELETE FROM licensed_software_activation_status WHERE licensed_software_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("Unable to delete from licensed_software_swid_definition for licensed software object " + id, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public void refresh() {
        List<LicensedSoftware> licensedSoftwareTmp = new ArrayList<LicensedSoftware>();
        Map<Integer, LicensedSoftware> licensedSoftwareByIDTmp = new HashMap<Integer, LicensedSoftware>();
        Map<String, LicensedSoftware> licensedSoftwareByNameTmp = new HashMap<String, LicensedSoftware>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM licensed_software ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                LicensedSoftware b = new LicensedSoftware(rs);
                licensedSoftwareTmp.add(b);
                licensedSoftwareByIDTmp.put(b.getID(), b);
                // Rows arrive ordered by display_name, and two names that differ only in case
                // share a key, so the later row wins in the name map.
                licensedSoftwareByNameTmp.put(b.getName().toLowerCase(), b);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (LicensedSoftware licensedSoftware : licensedSoftwareTmp) {
            LicensedSoftwareHelper.lookupDetails(licensedSoftware);
        }

        LicensedSoftwareHelper.licensedSoftware = licensedSoftwareTmp;
        licensedSoftwareByID = licensedSoftwareByIDTmp;
        licensedSoftwareByName = licensedSoftwareByNameTmp;
        super.refresh();
    }

    /**
     * Update the local maps after figuring out superseded competitors.
     *
     * @param ls type LicensedSoftware
     */
    private static void refresh(LicensedSoftware ls) {
        // Putting the entry in place lets an entry just made by create be found by ID without a
        // full refresh.
        LicensedSoftwareHelper.getLicensedSoftwareByID().put(ls.getID(), ls);
        updateSupersedeCounts(ls);
    }

    /**
     * Recursive update of superseded item.
     *
     * @param ls type LicensedSoftware
     */
    private static void updateSupersedeCounts(final LicensedSoftware ls) {
        // For each entry this one supersedes, finds the object with this entry's ID in that
        // entry's supersededBy and gives it this entry's computer list, so that reference matches;
        // then it repeats one level further down the chain.
        for (LicensedSoftware nextSupersedes : ls.getiSupersede()) {
            for (LicensedSoftware nextSupersededBy : nextSupersedes.getSupersededBy()) {
                if (ls.getID() == nextSupersededBy.getID()) {
                    nextSupersededBy.setComputerIDs(ls.getComputerIDs());
                    break;
                }
            }
            updateSupersedeCounts(nextSupersedes);
        }
    }

    public static List<LicensedSoftware> getLicensedSoftware() {
        // Null before the first refresh.
        return licensedSoftware;
    }

    private static Map<Integer, LicensedSoftware> getLicensedSoftwareByID() {
        return licensedSoftwareByID;
    }

    private static Map<String, LicensedSoftware> getLicensedSoftwareByName() {
        return licensedSoftwareByName;
    }

    /**
     * Returns null for an ID that is not cached.
     */
    public static LicensedSoftware getLicensedSoftwareByID(int id) {
        return LicensedSoftwareHelper.getLicensedSoftwareByID().get(id);
    }

    public static LicensedSoftware getLicensedSoftwareByID(String StringID) {
        int id = -1;
        try {
            // Null or non-numeric input throws NumberFormatException, which leaves id at -1, so
            // the lookup normally finds nothing.
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }

        return LicensedSoftwareHelper.getLicensedSoftwareByID().get(id);
    }

    public static LicensedSoftware getLicensedSoftwareByName(String name) {
        // Lowercased to match the keys refresh stores.
        return LicensedSoftwareHelper.getLicensedSoftwareByName().get(name.toLowerCase());
    }

    /**
     * With details false, only the rows are read. update uses this to compare stored licenses with
     * the in-memory ones without loading purchasing data or attachments.
     */
    public static List<LicensedSoftwareLicense> readLicenses(LicensedSoftware ls, boolean details) {
        List<LicensedSoftwareLicense> output = new LinkedList<LicensedSoftwareLicense>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM software_licenses"
                    + " WHERE licensed_software_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, ls.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.add(new LicensedSoftwareLicense(rs));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if (details) {
            for (LicensedSoftwareLicense lsl : output) {
                LicensedSoftwareLicenseHelper.lookupPurchasingInformation(lsl);
                LicensedSoftwareLicenseHelper.lookupAttachments(lsl);
            }
        }

        return output;
    }

    /**
     * Case-insensitive and ignores the entry itself. Example: with "Office" cached under ID 5, an
     * unsaved entry named "OFFICE" with ID -1 gives true, while entry 5 itself gives false.
     */
    public static boolean nameExists(LicensedSoftware ls) {
        LicensedSoftware existing = getLicensedSoftwareByName(ls.getName());
        return existing != null && existing.getID() != ls.getID();
    }

    /**
     * These labels are the same platform strings createLicensedSoftwareFromTemplate maps template
     * values onto.
     */
    public static InputField.SelectOptions getPlatformAsSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption("Any");
        options.addOption("Mac");
        options.addOption("Windows");
        options.addOption("Linux");
        options.addOption("Other");

        return options;
    }

    public static InputField.SelectOptions getIdentifyingObjectChoices(){
        InputField.SelectOptions options = new InputField.SelectOptions();
        
        // The option values are the identification_method codes described in
        // recalculateMembership, which update stores.
        options.addOption(1, "Software ID Tags");
        options.addOption(0, "Applications, Fonts, and Plug-ins");
        
        return options;
    }
    
    /**
     * Chooses the membership query by identification method. An unknown method is logged and
     * leaves an empty list, so the entry then holds no computers. Computers held by superseding
     * entries are then removed, and the result replaces the entry's list in place.
     */
    private void recalculateMembership(LicensedSoftware ls) {
        List<Integer> computerIDs = new LinkedList<Integer>();
        // 1 = software ID tags, 0 = applications, fonts and plug-ins
        if (ls.getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_SWID_TAGS) {
            computerIDs = calcualteSWIDMemberships(ls);

        } else if (ls.getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_FILE_SYSTEM_OBJECTS) {
            computerIDs = calcualteFileSystemMembership(ls);
        } else {
            jamfLog.error("Unknown licensed software identification method - " + ls.getIdentificationMethod());
        }

        removeParentIDs(ls, computerIDs);

        ls.getComputerIDs().clear();
        ls.getComputerIDs().addAll(computerIDs);
    }

    /**
     * For each superseding entry, removes each of its computer IDs from the candidate list once if
     * present. The queries use DISTINCT, so one removal is enough. Example: candidates [1,2,3],
     * with X holding [2] and Y holding [3,9], leave [1].
     */
    private void removeParentIDs(LicensedSoftware ls, List<Integer> potentialComputerIDs) {
        for (LicensedSoftware supers : ls.getSupersededBy()) {
            List<Integer> superComputerIDs = new ArrayList<Integer>(supers.getComputerIDs());
            for (Integer i : superComputerIDs) {
                // Removing by index after indexOf takes out one occurrence at a known position.
                int index = potentialComputerIDs.indexOf(i);
                if (index != -1) {
                    potentialComputerIDs.remove(index);
                }
            }
        }
    }

    /**
     * Builds one inner JOIN requiring a row in tableName from the computer's last report with the
     * definition's name. Parameters are appended in the same order as the ? marks. A blank version
     * adds no version test. IS compares the version for equality; any other type uses LIKE with
     * the version's wildcard characters escaped and wrapped in %, so it matches as a substring.
     */
    private static String generateFSQueryJoin(final LicensedSoftwareDefinition d, final String tableName, final String nameColumn, final String versionColumn, final String alias, final boolean excludeMacAppStore, final List<String> parameters) {
        String SQL_QUERY = " JOIN " + tableName + " AS " + alias + " ON " + alias + ".report_id = cd.last_report_id AND " + alias + "." + nameColumn + " = ?";
        parameters.add(d.getName());

        if (StringUtils.isNotBlank(d.getVersion())) {
            SQL_QUERY += " AND " + alias + "." + versionColumn + ((d.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS) ? " = " : " LIKE ")  + "?";
            if (d.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS) {
                parameters.add(d.getVersion());
            } else {
                parameters.add("%" + EncodingUtils.encodeSqlLikeWildcards(d.getVersion()) + "%");
            }
        }

        if (excludeMacAppStore) {
            SQL_QUERY += " AND " + alias + ".mac_app_store = ?";
            // Bound as the string "0" because the caller binds every parameter with setString.
            parameters.add("0");
        }

        return SQL_QUERY;
    }

    /**
     * This method builds a SQL query to populate file system objects used for a
     * licensed software definition.
     *
     * @param ls type LicensedSoftware
     * @return type String
     */
    private static String getSQLStringForFSObjects(LicensedSoftware ls, List<String> parameters) {
        final List<LicensedSoftwareDefinition> fonts = ls.getFonts();
        final List<LicensedSoftwareDefinition> plugins = ls.getPlugins();
        final List<LicensedSoftwareDefinition> apps = ls.getApplications();

        // Each definition adds its own JOIN with an alias unique within the query, so a computer
        // must match every definition at once. Example: one font and two applications give aliases
        // f0, a0 and a1, three name parameters, plus one more for each non-blank version.
        String SQL_QUERY = "SELECT DISTINCT cd.computer_id FROM computers_denormalized AS cd";
        for (int i = 0; i < fonts.size(); i++) {
            LicensedSoftwareDefinition font = fonts.get(i);
            String alias = "f" + i;
            SQL_QUERY += generateFSQueryJoin(font, "fonts", "font_name", "font_version", alias, false, parameters);
        }
        for (int i = 0; i < plugins.size(); i++) {
            LicensedSoftwareDefinition plugin = plugins.get(i);
            String alias = "p" + i;
            SQL_QUERY += generateFSQueryJoin(plugin, "plugins", "plugin_name", "plugin_version", alias, false, parameters);
        }
        for (int i = 0; i < apps.size(); i++) {
            LicensedSoftwareDefinition app = apps.get(i);
            String alias = "a" + i;
            SQL_QUERY += generateFSQueryJoin(app, "applications", "application_name", "application_version", alias, ls.isExcludeMacAppStoreApps(), parameters);
        }

        // A site ID of -1 means no site and adds no filter. The WHERE on so.site_id drops
        // computers with no site_objects row, even though the join is a LEFT JOIN.
        if (ls.getSite().getID() != -1) {
            SQL_QUERY += " LEFT JOIN site_objects so ON cd.computer_id = so.object_id AND so.object_type = 1";
            SQL_QUERY += " WHERE so.site_id = " + ls.getSite().getID();
        }

        // A blank platform or "any" in any case adds no platform filter, and the platform's
        // parameter is appended last, after the join parameters.
        if (StringUtils.isNotBlank(ls.getPlatform()) && !ls.getPlatform().equalsIgnoreCase("any")) {
            SQL_QUERY += " AND cd.platform = ?";
            parameters.add(ls.getPlatform());
        }

        return SQL_QUERY;
    }

    private List<Integer> calcualteFileSystemMembership(LicensedSoftware ls) {
        List<Integer> output = new LinkedList<Integer>();

        final List<LicensedSoftwareDefinition> fonts = ls.getFonts();
        final List<LicensedSoftwareDefinition> plugins = ls.getPlugins();
        final List<LicensedSoftwareDefinition> apps = ls.getApplications();

        // With no definitions of any kind no query runs, so a file-system entry with no
        // definitions matches no computers.
        if (!fonts.isEmpty() || !plugins.isEmpty() || !apps.isEmpty()) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            String SQL_QUERY = "";
            try {
                List<String> parameters = new ArrayList<String>();
                SQL_QUERY = getSQLStringForFSObjects(ls, parameters);

                ps = DataSource.prepareStatementForExecuteQuery(SQL_QUERY);

                // JDBC parameters are 1-based, so list index i binds marker i + 1.
                for (int i = 0; i < parameters.size(); i++) {
                    ps.setString(i + 1, parameters.get(i));
                }

                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    output.add(rs.getInt("cd.computer_id"));
                }
            } catch (Exception t) {
                jamfLog.error(SQL_QUERY, t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }
        return output;
    }

    /**
     * The only bound parameter is the entry ID, and definitions are read from the table.
     * Activation statuses, though, come from the in-memory object through the generated SQL.
     */
    private List<Integer> calcualteSWIDMemberships(LicensedSoftware ls) {
        List<Integer> output = new LinkedList<Integer>();
        String sqlString = LicensedSoftwareHelper.getSQLStringForSWID(ls);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setInt(1, ls.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                output.add(rs.getInt("sit.computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error(sqlString, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    // Escapes a value placed inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled first and single quotes second. For example, O'Neil\x becomes
        // O''Neil\\x.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    /**
     * Joins stored SWID definitions to reported tags on unique ID and creator regid, and
     * left-joins activation statuses so tags without a status still appear. The status filter
     * depends on the in-memory statuses: an empty list adds none; only the null status gives AND
     * (status IS NULL); the null status plus others gives AND (IS NULL OR IN (...)); other
     * statuses alone give AND IN (...).
     */
    public static String getSQLStringForSWID(LicensedSoftware ls) {

        String SQL_STATEMENT = "SELECT DISTINCT sit.computer_id FROM licensed_software_swid_definition lssd "
                + "JOIN software_id_tags sit on lssd.software_id_unique_id = sit.software_id_unique_id AND lssd.software_creator_regid = sit.software_creator_regid "
                + "LEFT JOIN software_id_license_linkage_activation_statuses sillas ON sit.software_id_tag_id = sillas.software_id_tag_id ";

        if (ls.getSite().getID() != -1) {
            // Inner join, so with a site set only computers linked to that site are returned; the
            // site ID is an int appended directly.
            SQL_STATEMENT += "JOIN site_objects so ON sit.computer_id = so.object_id AND so.object_type = 1 AND so.site_id = " + ls.getSite().getID() + " ";
        }

        SQL_STATEMENT += "WHERE lssd.licensed_software_id = ?";

        String inString = "";

        List<SWIDActivationStatus> copyList = new ArrayList<SWIDActivationStatus>();

        for (SWIDActivationStatus statusCheck : ls.getSwidActivationStatuses()) {
            // Entries equal to a status built from null are the "no status" marker and are left
            // out of the IN list.
            if (!statusCheck.equals(new SWIDActivationStatus(null))) {
                copyList.add(statusCheck);
            }
        }

        // Quoted, escaped statuses are joined by commas with none after the last. Example:
        // statuses A and B give 'A','B'.
        for (int i = 0; i < copyList.size(); i++) {
            if (i == copyList.size() - 1) {
                inString = inString + "'" + escapeSqlLiteral(copyList.get(i).getStatus()) + "'";
            } else {
                inString = inString + "'" + escapeSqlLiteral(copyList.get(i).getStatus()) + "',";
            }
        }

        if (ls.getSwidActivationStatuses().contains(new SWIDActivationStatus(null))) {
            // Opens a parenthesis that one of the two later branches closes, so that the OR stays
            // inside the AND.
            SQL_STATEMENT += " AND (sillas.license_linkage_activation_status IS NULL";
        }

        if (!ls.getSwidActivationStatuses().contains(new SWIDActivationStatus(null)) && !ls.getSwidActivationStatuses().isEmpty()) {
            SQL_STATEMENT += " AND sillas.license_linkage_activation_status IN (" + inString + ")";
        }

        // size() counts the null marker, so more than one entry means at least one real status
        // follows the IS NULL test.
        if (ls.getSwidActivationStatuses().contains(new SWIDActivationStatus(null)) && ls.getSwidActivationStatuses().size() > 1) {
            SQL_STATEMENT += " OR sillas.license_linkage_activation_status IN (" + inString + "))";
        }

        if (ls.getSwidActivationStatuses().contains(new SWIDActivationStatus(null)) && ls.getSwidActivationStatuses().size() == 1) {
            SQL_STATEMENT += ")";
        }

        return SQL_STATEMENT;
    }

    /**
     * Distinct creator regids across all reported software ID tags, in database order.
     */
    public static List<String> getAllRegIDs() {
        List<String> output = new LinkedList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT DISTINCT(software_id_tag_creator_regid) FROM software_id_tags";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.add(rs.getString(1));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software_id_tag_creator_regid", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Distinct unique IDs across all reported software ID tags, in database order.
     */
    public static List<String> getAllUniqueIDs() {
        List<String> output = new LinkedList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT DISTINCT(software_id_unique_id) FROM software_id_tags";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.add(rs.getString(1));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up software_id_unique_id", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Calls calculateCompetition against every cached entry, which includes the entry itself if
     * cached. With no cache yet, nothing happens.
     */
    protected static void populateCompetition(LicensedSoftware ls) {
        if (getLicensedSoftware() != null) {
            for (LicensedSoftware outer : getLicensedSoftware()) {
                if (ls.calculateCompetition(outer)) {
                    jamfLog.debug("Found competition between " + ls.getName() + " and " + outer.getName());
                }
            }
        }
    }

    /**
     * Builds a new unsaved entry from the template and returns it.
     */
    public static LicensedSoftware createLicensedSoftwareFromTemplate(InputStream stream) throws JAXBException {
        LicensedSoftware ls = new LicensedSoftware();
        createLicensedSoftwareFromTemplate(stream, ls);
        return ls;
    }

    /**
     * Fills an entry from an XML template. The presence of a SWID definitions block decides the
     * identification method and which branch runs. The SWID branch clears and replaces definitions
     * and statuses; the file branch appends applications, fonts and plug-ins to the existing
     * lists.
     */
    public static void createLicensedSoftwareFromTemplate(InputStream stream, LicensedSoftware ls) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(LicensedSoftwareObject.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        LicensedSoftwareObject lst = (LicensedSoftwareObject) jaxbUnmarshaller.unmarshal(stream);

        ls.setName(lst.getDisplayName());
        ls.setIdentificationMethod((lst.getSwidDefinitions() != null) ? LicensedSoftware.IDENTIFY_USING_SWID_TAGS : LicensedSoftware.IDENTIFY_USING_FILE_SYSTEM_OBJECTS);
        ls.setPublisher(lst.getPublisher());
        
        // Platform matching ignores case and is normalized to one of the select option labels; any
        // other value becomes "Other".
        if (lst.getPlatform().equalsIgnoreCase("Any")) {
            ls.setPlatform("Any");
        } else if (lst.getPlatform().equalsIgnoreCase("Linux")) {
            ls.setPlatform("Linux");
        } else if (lst.getPlatform().equalsIgnoreCase("Mac")) {
            ls.setPlatform("Mac");
        } else if (lst.getPlatform().equalsIgnoreCase("Windows")) {
            ls.setPlatform("Windows");
        } else {
            ls.setPlatform("Other");
        }

        if (lst.getSwidDefinitions() != null) {
            ls.setSwidCreatorRegID(lst.getSwidDefinitions().getCreatorRegID());
            ls.getSwidDefs().clear();
            for (String tag : lst.getSwidDefinitions().getSoftwareIDTag()) {
                LicensedSoftwareSWIDDefinition swidDef = new LicensedSoftwareSWIDDefinition();
                swidDef.setCreatorRegID(ls.getSwidCreatorRegID());
                swidDef.setUniqueID(tag);
                ls.getSwidDefs().add(swidDef);
            }

            ls.getSwidActivationStatuses().clear();
            for (String status : lst.getSwidDefinitions().getSoftwareIDTagStatus()) {
                ls.getSwidActivationStatuses().add(new SWIDActivationStatus(status));
            }

        } else {
            for (FileDefinition fd : lst.getSoftwareDefinitions().getApplications().getApplication()) {
                LicensedSoftwareDefinition lsd = new LicensedApplication();
                lsd.setName(fd.getName());
                // A missing version becomes an empty string, which generateFSQueryJoin treats as
                // "any version".
                lsd.setVersion((fd.getVersion() == null) ? "" : fd.getVersion());
                // Only "is", in any case, gives exact comparison; every other compare value
                // becomes LIKE.
                if (fd.getCompare().equalsIgnoreCase("is")) {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS);
                } else {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE);
                }
                ls.getApplications().add(lsd);
            }
            for (FileDefinition fd : lst.getSoftwareDefinitions().getFonts().getFont()) {
                LicensedSoftwareDefinition lsd = new LicensedFont();
                lsd.setName(fd.getName());
                lsd.setVersion((fd.getVersion() == null) ? "" : fd.getVersion());
                if (fd.getCompare().equalsIgnoreCase("is")) {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS);
                } else {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE);
                }
                ls.getFonts().add(lsd);
            }
            for (FileDefinition fd : lst.getSoftwareDefinitions().getPlugins().getPlugin()) {
                LicensedSoftwareDefinition lsd = new LicensedPlugin();
                lsd.setName(fd.getName());
                lsd.setVersion((fd.getVersion() == null) ? "" : fd.getVersion());
                if (fd.getCompare().equalsIgnoreCase("is")) {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS);
                } else {
                    lsd.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE);
                }
                ls.getPlugins().add(lsd);
            }
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {

        // Yields a single row: the total count of licensed software with an empty metric type.
        return this.buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM licensed_software");
    }
}
