package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.SecurityUtils;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Subclasses supply makeNew to turn an enrollment_profiles row into their concrete profile type.
 */
public abstract class EnrollmentProfileHelper<T extends EnrollmentProfile> extends CRUDHelper<T> {

    private static Logger jamfLog = Logger.getLogger(EnrollmentProfileHelper.class);

    /**
     * Null means nothing has been loaded yet, and every collection getter calls refresh on seeing
     * null.
     */
    private volatile List<T> enrollmentProfiles = null;
    /**
     * Keyed by invitation, name and id; if two rows share a key, the row read later replaces the
     * earlier one in the map.
     */
    private Map<String, T> enrollmentProfilesByInvitation = null;
    private Map<String, T> enrollmentProfilesByName = null;
    private Map<Integer, T> enrollmentProfilesByID = null;

    public EnrollmentProfileHelper(T template) {
        super(template);
    }

    @Override
    protected boolean create(T profile) {
        PreparedStatement ps = null;
        try {
            // The row is inserted with column defaults only to obtain the generated id; update
            // then fills in all the columns. Exceptions are logged here, not passed to the caller.
            final String STATEMENT_INSERT = "INSERT INTO enrollment_profiles () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            profile.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // 128 random bits from a secure generator, written in decimal, so the value lies
            // between 0 and 2^128-1 and has at most 39 digits. getEnrollmentProfileByInvitation
            // uses it as a lookup key.
            profile.setInvitation(new BigInteger(128, SecurityUtils.getSecureRandom()).toString());
            profile.setUuid(UUID.randomUUID().toString().toUpperCase());
            // Writes the new invitation and uuid together with the other fields and the purchasing
            // information.
            update(profile);
        } catch (Exception t) {
            jamfLog.error("Error creating profile: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Called while the cursor is on a row; read and refresh read building_id and department_id
     * from that same row afterwards.
     */
    public abstract T makeNew(ResultSet rs) throws SQLException;

    @Override
    protected T read(int id) {
        T profile = null;
        // These stay 0 when no row matches.
        int buildingId = 0;
        int departmentId = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM enrollment_profiles WHERE enrollment_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If no row matches, profile stays null and the method returns null without the
            // follow-up lookups; if several rows matched, the last would win.
            while (rs.next()) {
                profile = makeNew(rs);
                buildingId = rs.getInt("building_id");
                departmentId = rs.getInt("department_id");
            }
        } catch (Exception t) {
            jamfLog.error("Error reading profile: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (profile != null) {
            // The ids come from the row; JDBC getInt yields 0 for a SQL NULL column, which is then
            // passed to the helper as is.
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            profile.getLocation().setBuilding(buildingHelper.getBuildingByID(buildingId));
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            profile.getLocation().setDepartment(departmentHelper.getDepartmentByID(departmentId));

            try {
                // Reuses ps and rs, which the finally block above has already closed.
                final String SQL_STRING = "SELECT * FROM purchasing_information WHERE enrollment_profile_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, profile.getID());
                rs = DataSource.executeQuery(ps);

                // Each purchasing row replaces the previous one, so the last row read is kept.
                while (rs.next()) {
                    profile.setPurchasing(new PurchasingInformation(rs));
                }
            } catch (Exception t) {
                jamfLog.error("Error reading purchasing info for profile: ", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            // Assignments are found by the profile's id together with the object type code "27",
            // and each resolved attachment is appended to the profile's list.
            AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(profile.getID(), "27");
            for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                profile.getAttachments().add(fileAttachment);
            }
        }
        return profile;
    }

    @Override
    public boolean update(T profile) {
        PreparedStatement ps = null;
        try {
            // Parameters 1 to 17 follow the SET columns in order, and the id is parameter 18 for
            // the WHERE clause; a changed column list must renumber them.
            final String SQL_STRING = "UPDATE enrollment_profiles SET display_name=?, description=?, invitation=?, uuid=?, " +
                    "target_ios=?, username=?, realname=?, phone=?, email=?, position=?, department_id=?, building_id=?, " +
                    "room=?, enroll_into_site_id=?, keep_existing_site_membership=?, checkout_when_removed=?, use_ipcu=? WHERE enrollment_profile_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, profile.getName());
            ps.setString(2, profile.getDescription());
            ps.setString(3, profile.getInvitation());
            ps.setString(4, profile.getUuid());
            ps.setString(5, profile.getTargetiOS());

            ps.setString(6, profile.getLocation().getUsername());
            ps.setString(7, profile.getLocation().getRealname());
            ps.setString(8, profile.getLocation().getPhone());
            ps.setString(9, profile.getLocation().getEmail());
            ps.setString(10, profile.getLocation().getPosition());

            // Both department and building must be non-null here; otherwise the exception is
            // logged before execute and the row is left unchanged.
            ps.setInt(11, profile.getLocation().getDepartment().getID());
            ps.setInt(12, profile.getLocation().getBuilding().getID());
            ps.setString(13, profile.getLocation().getRoom());

            ps.setInt(14, profile.getEnrollIntoSiteID());
            // Booleans are stored as 1 or 0.
            ps.setInt(15, (profile.isKeepExistingSiteMembership() ? 1 : 0));
            ps.setInt(16, (profile.isCheckOutWhenRemoved() ? 1 : 0));
            ps.setInt(17, (profile.isUseIPCU() ? 1 : 0));

            ps.setInt(18, profile.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating profile: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Runs outside the try, so the purchasing information is written even when the profile
        // update failed.
        PurchasingInformationHelper.enterPurchasingInformation(profile.getPurchasing(), profile);
        return true;
    }

    @Override
    protected boolean delete(T profile) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM enrollment_profiles WHERE enrollment_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, profile.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting profile: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        // Runs after the delete attempt whatever its outcome.
        EnrollmentAssociationHelper.disassociateEnrollmentObject(profile);
        return true;
    }

    @Override
    public void refresh() {
        // The new data is built in locals so that callers keep seeing the previous complete set
        // until the fields are assigned at the end.
        List<T> enrollmentProfilesTmp = new ArrayList<T>();
        Map<String, T> enrollmentProfilesByInvitationTmp = new HashMap<String, T>();
        Map<String, T> enrollmentProfilesByNameTmp = new HashMap<String, T>();
        Map<Integer, T> enrollmentProfilesByIDTmp = new HashMap<Integer, T>();

        // Holds each profile's building id (first) and department id (second), because they are
        // needed after the result set has been closed.
        Map<EnrollmentProfile, Pair<Integer, Integer>> locations = new HashMap<EnrollmentProfile, Pair<Integer, Integer>>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The list comes out sorted by display name.
            final String SQL_STRING = "SELECT * FROM enrollment_profiles ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                T profile = makeNew(rs);
                enrollmentProfilesTmp.add(profile);
                enrollmentProfilesByNameTmp.put(profile.getName(), profile);
                enrollmentProfilesByInvitationTmp.put(profile.getInvitation(), profile);
                enrollmentProfilesByIDTmp.put(profile.getID(), profile);
                locations.put(profile, new Pair<Integer, Integer>(rs.getInt("building_id"), rs.getInt("department_id")));
            }
        } catch (Exception t) {
            jamfLog.error("Error reading profile: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Each profile needs one more purchasing query and one more attachment lookup, so the
        // number of queries grows with the number of profiles.
        for (EnrollmentProfile profile : enrollmentProfilesTmp) {
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            profile.getLocation().setBuilding(buildingHelper.getBuildingByID(locations.get(profile).getFirst()));

            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            profile.getLocation().setDepartment(departmentHelper.getDepartmentByID(locations.get(profile).getSecond()));

            try {
                final String SQL_STRING = "SELECT * FROM purchasing_information WHERE enrollment_profile_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, profile.getID());
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    profile.setPurchasing(new PurchasingInformation(rs));
                }
            } catch (Exception t) {
                jamfLog.error("Error reading purchasing info for profile: ", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(profile.getID(), "27");
            for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                profile.getAttachments().add(fileAttachment);
            }
        }

        // Assigning the list last still matters: the getters test only
        // enrollmentProfiles for null. A non-null list therefore implies the maps were set in the
        // same refresh.
        enrollmentProfilesByInvitation = enrollmentProfilesByInvitationTmp;
        enrollmentProfilesByName = enrollmentProfilesByNameTmp;
        enrollmentProfilesByID = enrollmentProfilesByIDTmp;
        enrollmentProfiles = enrollmentProfilesTmp;
        // Called only after all the fields hold the new data.
        super.refresh();
    }

    /**
     * If the main query fails, the list is empty rather than null, so later calls do not retry
     * until refresh is called again.
     */
    public List<T> getEnrollmentProfiles() {
        if (enrollmentProfiles == null) refresh();
        return enrollmentProfiles;
    }

    public Map<Integer, T> getEnrollmentProfilesByID() {
        if (enrollmentProfiles == null) refresh();
        return enrollmentProfilesByID;
    }

    public Map<String, T> getEnrollmentProfilesByName() {
        if (enrollmentProfiles == null) refresh();
        return enrollmentProfilesByName;
    }

    public Map<String, T> getEnrollmentProfilesByInvitation() {
        if (enrollmentProfiles == null) refresh();
        return enrollmentProfilesByInvitation;
    }

    /**
     * An exact, case-sensitive match on the display name; an unknown name returns null.
     */
    public T getEnrollmentProfileByName(String name) {
        return getEnrollmentProfilesByName().get(name);
    }

    /**
     * Matches the decimal invitation string set in create.
     */
    public T getEnrollmentProfileByInvitation(String invitation) {
        return getEnrollmentProfilesByInvitation().get(invitation);
    }

    public T getEnrollmentProfileByID(int id) {
        return getEnrollmentProfilesByID().get(id);
    }

    /**
     * For example, "12" looks up id 12, while "abc" or null falls back to -1, which returns null
     * unless some profile has id -1.
     */
    public T getEnrollmentProfileByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException t) {
            // unparsable ids fall back to -1
        }
        return getEnrollmentProfilesByID().get(id);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts profiles for each target_ios value, giving the count as cnt and the value as
        // metricType.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,target_ios AS metricType FROM enrollment_profiles GROUP BY target_ios");
    }
}
