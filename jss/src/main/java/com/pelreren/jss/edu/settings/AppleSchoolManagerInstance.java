/*
 * Represents one configured school-manager connection as a persisted CRUD object: a display name,
 * the id of a linked device enrollment program instance, an update schedule and a rule for
 * matching roster entries to users. It is built either empty or from a database row. Its create,
 * read, update and delete calls hand off to the AppleSchoolManagerInstanceHelper singleton.
 * Privileges are inherited from the education feature settings, and site membership follows the
 * linked enrollment instance. Equality, hashing and copying cover the id, name, enrollment id and
 * schedule, while the roster matcher is left out of equality and shared by the copy.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.SiteDelegate;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.roster.RosterColumn;
import com.pelreren.jss.objects.users.roster.RosterSearchOperator;
import com.pelreren.jss.objects.users.roster.RosterUserMatcher;
import com.pelreren.jss.objects.users.roster.UserColumn;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AppleSchoolManagerInstance extends CRUDObject {
    /**
     * Starts at -1 for an instance built empty, as does the enrollment id below; read looks up by
     * this value.
     */
    private int id = -1;
    private String displayName = "";
    private int deviceEnrollmentProgramInstanceId = -1;
    private ASMUpdateInterval updateInterval = new ASMUpdateInterval();
    private RosterUserMatcher rosterUserMatcher = new RosterUserMatcher();

    public AppleSchoolManagerInstance() {
        this.init();
    }

    /**
     * Reads one row; JDBC getInt returns 0 for SQL NULL, so a null interval_type becomes NEVER
     * (code 0), and null numeric matcher fields become 0.
     */
    public AppleSchoolManagerInstance(ResultSet rs) throws SQLException {
        this.init();
        this.id = rs.getInt("instance_id");
        this.displayName = rs.getString("display_name");
        this.deviceEnrollmentProgramInstanceId = rs.getInt("device_enrollment_program_instance_id");
        this.updateInterval.setIntervalType(ASMUpdateInterval.ASMUpdateIntervalType.fromValue(rs.getInt("interval_type")));
        this.updateInterval.setIntervalOffset(rs.getInt("interval_offset"));
        // Only the time of day and zone are stored. The date is today in the stored zone, and
        // interval_time counts milliseconds since midnight, so 30600000 gives 08:30 and the date
        // part moves with each load.
        this.updateInterval.setUpdateTime(DateTime.now(DateTimeZone.forID(rs.getString("interval_time_zone"))).withMillisOfDay(rs.getInt("interval_time")));
        String operation = rs.getString("matcher_operation");
        String rosterColumn = rs.getString("matcher_roster_column");
        String userColumn = rs.getString("matcher_user_column");
        int userExtensionAttributeId = rs.getInt("matcher_user_extension_attribute_id");
        boolean rosterRight = rs.getBoolean("matcher_roster_right");
        // The matcher is filled only when the operation and both column names are present;
        // otherwise it keeps its default state. A name that matches no enum constant makes valueOf
        // throw IllegalArgumentException.
        if (!StringUtils.anyEmpty(new String[]{operation, rosterColumn, userColumn})) {
            this.rosterUserMatcher.setOperation(RosterSearchOperator.valueOf(operation));
            this.rosterUserMatcher.setRosterColumn(RosterColumn.valueOf(rosterColumn));
            this.rosterUserMatcher.setUserColumn(UserColumn.valueOf(userColumn));
            this.rosterUserMatcher.setRosterRight(rosterRight);
            this.rosterUserMatcher.setUserExtensionAttributeId(userExtensionAttributeId);
        }

    }

    /**
     * Called by both constructors. Creating and deleting require the same privilege, and the
     * object is set to inherit privileges from a new EduFeatureSettings.
     */
    protected void init() {
        this.setInheritPrivilegesFromObject(new EduFeatureSettings());
        this.privilegeCreate = "Update Education Settings";
        this.privilegeDelete = "Update Education Settings";
        this.humanReadableName = "Apple School Manager Instance";
        this.humanReadableNamePlural = "Apple School Manager Instances";
    }

    public int getID() {
        return this.id;
    }

    public String getName() {
        return this.displayName;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public int getDeviceEnrollmentProgramInstanceId() {
        return this.deviceEnrollmentProgramInstanceId;
    }

    public void setDeviceEnrollmentProgramInstanceId(int deviceEnrollmentProgramInstanceId) {
        this.deviceEnrollmentProgramInstanceId = deviceEnrollmentProgramInstanceId;
    }

    public ASMUpdateInterval getUpdateInterval() {
        return this.updateInterval;
    }

    public void setUpdateInterval(ASMUpdateInterval updateInterval) {
        this.updateInterval = updateInterval;
    }

    public boolean create(Account user) {
        return AppleSchoolManagerInstanceHelper.getInstance().create(this, user);
    }

    /**
     * Only this instance's id reaches the helper; none of its other fields affect what is read.
     */
    public CRUDObject read(Account user) {
        return AppleSchoolManagerInstanceHelper.getInstance().read(this.getID(), user);
    }

    public boolean update(Account user) {
        return AppleSchoolManagerInstanceHelper.getInstance().update(this, user);
    }

    public boolean delete(Account user) {
        return AppleSchoolManagerInstanceHelper.getInstance().delete(this, user);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_ASM_INSTANCE;
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Display Name", this.displayName, false);
        // The "DEP Token" attribute shows the linked enrollment instance id, not a token value.
        description.addAttribute("DEP Token", this.getDeviceEnrollmentProgramInstanceId());
        return description.toString();
    }

    /**
     * Moves the stored instant into the given zone before building the calendar, so its fields
     * show that zone's local time; returns null when no update time is set.
     */
    public GregorianCalendar getAsmSyncTimeCalendar(DateTimeZone timeZone) {
        return this.updateInterval.getUpdateTime() != null ? this.updateInterval.getUpdateTime().withZone(timeZone).toGregorianCalendar() : null;
    }

    /**
     * The roster matcher is not compared, so two instances that differ only in matching rules are
     * equal; super.equals must also agree.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                AppleSchoolManagerInstance that = (AppleSchoolManagerInstance)o;
                if (this.id != that.id) {
                    return false;
                } else if (this.deviceEnrollmentProgramInstanceId != that.deviceEnrollmentProgramInstanceId) {
                    return false;
                } else {
                    if (this.displayName != null) {
                        if (!this.displayName.equals(that.displayName)) {
                            return false;
                        }
                    } else if (that.displayName != null) {
                        return false;
                    }

                    return this.updateInterval != null ? this.updateInterval.equals(that.updateInterval) : that.updateInterval == null;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The interval is deep-copied, but the roster matcher object is shared, so changing its
     * settings through the copy also changes the original.
     */
    public AppleSchoolManagerInstance getCopy() {
        AppleSchoolManagerInstance copy = new AppleSchoolManagerInstance();
        copy.setID(this.getID());
        copy.setName(this.getName());
        copy.setDeviceEnrollmentProgramInstanceId(this.getDeviceEnrollmentProgramInstanceId());
        copy.setUpdateInterval(this.getUpdateInterval().getCopy());
        copy.setRosterUserMatcher(this.getRosterUserMatcher());
        return copy;
    }

    /**
     * Uses the fields equals compares plus super.hashCode, and leaves out the roster matcher to
     * stay consistent with equals.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.id;
        result = 31 * result + (this.displayName != null ? this.displayName.hashCode() : 0);
        result = 31 * result + this.deviceEnrollmentProgramInstanceId;
        result = 31 * result + (this.updateInterval != null ? this.updateInterval.hashCode() : 0);
        return result;
    }

    public RosterUserMatcher getRosterUserMatcher() {
        return this.rosterUserMatcher;
    }

    public void setRosterUserMatcher(RosterUserMatcher rosterUserMatcher) {
        this.rosterUserMatcher = rosterUserMatcher;
    }

    /**
     * Site membership is derived from the linked enrollment instance's id and object type, not
     * from this instance's own id.
     */
    public SiteDelegate getSiteDelegate() {
        return new SiteDelegate(this.deviceEnrollmentProgramInstanceId, ObjectConstants.TYPE_DEVICE_ENROLLMENT_PROGRAM_INSTANCE, this.siteAware);
    }
}
