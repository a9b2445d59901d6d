/*
 * Holds one restricted-software rule: the process name to watch for, whether the match must be
 * exact, and the actions on a match, which are a message to the user, a notice to admins, killing
 * the process and deleting the executable. Database rows are mapped in by the ResultSet
 * constructor. Each CRUD call is handed to a new RestrictedSoftwareHelper together with the acting
 * account. set_restricted_software and set_general apply API field pairs in order and stop at the
 * first non-blank error text. The scope target list is static, so every instance shares it; it is
 * built at class load and rebuilt by refreshTargets.
 */
package com.pelreren.jss.objects.restrictedsoftware;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RestrictedSoftware extends DeployableObject implements ComputerManagementFrameworkIncrementer, Cloneable {

    private static Logger jamfLog = Logger.getLogger(RestrictedSoftware.class);

    private static final String DEPLOYMENT_TABLE = "restricted_software_deployment";

    /**
     * Starts at -1 until setID is called by the row constructor or by the helper.
     */
    private int id = -1;
    private String name = "";
    private String process = "";
    /**
     * Defaults to true, which matches set_general, where only an explicit "false" turns exact
     * matching off.
     */
    private boolean matchExactProcess = true;
    private String displayMessageToUser = "";
    private boolean sendNotificationToAdmins = false;
    private boolean killProcess = false;
    private boolean deleteExecutable = false;

    /**
     * Sets privilege names, site awareness and display names; both constructors run it before any
     * field is set.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Restricted Software";
        privilegeRead = "Read Restricted Software";
        privilegeUpdate = "Update Restricted Software";
        privilegeDelete = "Delete Restricted Software";
        siteAware = true;
        humanReadableName = "Restricted Software";
        humanReadableNamePlural = "Restricted Software";
    }

    //constructor for new RestrictedSoftware objects
    public RestrictedSoftware() {
        init();
    }

    //constructor to be used when reading RestrictedSoftware objects from the database
    public RestrictedSoftware(ResultSet rs) throws SQLException {
        init();
        setID(rs.getInt("restricted_software_id"));
        setName(rs.getString("display_name"));
        setProcess(rs.getString("process_name"));
        // Flag columns are stored as ints, and only the value 1 reads as true, so 0 and 2 both
        // give false.
        setMatchExactProcess(rs.getInt("match_exact_process_name") == 1);
        setSendNotificationToAdmins(rs.getInt("send_notification") == 1);
        setKillProcess(rs.getInt("kill_process") == 1);
        setDeleteExecutable(rs.getInt("delete_executable") == 1);
        setDisplayMessageToUser(rs.getString("display_message"));
    }

    @Override
    public boolean create(Account user) {
        // No helper is kept on the object; each call builds a fresh one and passes this object
        // with the account.
        return (new RestrictedSoftwareHelper()).create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return (new RestrictedSoftwareHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return (new RestrictedSoftwareHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return (new RestrictedSoftwareHelper()).delete(this, user);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_RESTRICTED_SOFTWARE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public boolean isMatchExactProcess() {
        return matchExactProcess;
    }

    public void setMatchExactProcess(boolean matchExactProcess) {
        this.matchExactProcess = matchExactProcess;
    }

    public String getDisplayMessageToUser() {
        return displayMessageToUser;
    }

    public void setDisplayMessageToUser(String displayMessageToUser) {
        this.displayMessageToUser = displayMessageToUser;
    }

    public boolean isSendNotificationToAdmins() {
        return sendNotificationToAdmins;
    }

    public void setSendNotificationToAdmins(boolean sendNotificationToAdmins) {
        this.sendNotificationToAdmins = sendNotificationToAdmins;
    }

    public boolean isKillProcess() {
        return killProcess;
    }

    public void setKillProcess(boolean killProcess) {
        this.killProcess = killProcess;
    }

    public boolean isDeleteExecutable() {
        return deleteExecutable;
    }

    public void setDeleteExecutable(boolean deleteExecutable) {
        this.deleteExecutable = deleteExecutable;
    }

    /**
     * Builds the description in a fixed field order, with the site taken from the inherited
     * getSite.
     */
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", getSite());
        description.addAttribute("Process", process, false);
        description.addAttribute("Match exactly", matchExactProcess);
        description.addAttribute("Display Message", displayMessageToUser,
            false);
        description.addAttribute("Send Notifications", sendNotificationToAdmins);
        description.addAttribute("Kill Process", killProcess);
        description.addAttribute("Delete Executable", deleteExecutable);
        return description.toString();

    }

    /**
     * Returns the result of clone(), cast to RestrictedSoftware. Only if clone throws
     * CloneNotSupportedException is the exception swallowed and null returned.
     */
    public RestrictedSoftware getCopy() {
        RestrictedSoftware o = null;
        try {
            o = (RestrictedSoftware) clone();
        } catch (CloneNotSupportedException e) {
            ; // safe - we support clone
        }
        return o;

    }
    /**
     * Each instance holds its own helper, which set_restricted_software uses for scope and
     * set_general uses for site.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    /**
     * Walks the top-level API pairs in order, passing "general" and "scope" values on as lists of
     * pairs and skipping any other name. A blank result means the field was applied, and the first
     * non-blank message stops the loop.
     */
    public String set_restricted_software(List<XMLObjectPair> fields) {

        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("general".equals(fieldName)) {
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                } else if ("scope".equals(fieldName)) {
                    worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with restricted_software";
            }
        }
        return worked;
    }

    /**
     * The id is ignored, and names and text fields are cast straight to String. Flag fields
     * compare strings exactly: send_notification, kill_process and delete_executable are true only
     * for "true", while match_process_name is true unless the value is "false". So "yes" turns
     * exact matching on and killing off. A site field hands over to the site helper, whose message
     * can end the loop.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            jamfLog.debug("fieldName:" + fieldName);
            try {
                if ("id".equals(fieldName)) {
                    // the id is ignored
                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("process_name".equals(fieldName)) {
                    this.setProcess((String) fieldValue);
                } else if ("send_notification".equals(fieldName)) {
                    this.setSendNotificationToAdmins("true".equals(fieldValue));
                } else if ("match_process_name".equals(fieldName)) {
                    this.setMatchExactProcess("false".equals(fieldValue) == false);
                } else if ("kill_process".equals(fieldName)) {
                    this.setKillProcess("true".equals(fieldValue));
                } else if ("delete_executable".equals(fieldName)) {
                    this.setDeleteExecutable("true".equals(fieldValue));
                } else if ("display_message".equals(fieldName)) {
                    this.setDisplayMessageToUser((String) fieldValue);
                } else if ("site".equals(fieldName)) {
                    worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    @Override
    public String getDeploymentTable() {
        return DEPLOYMENT_TABLE;
    }

    /**
     * Shared by all instances, so refreshing from any one of them changes what every instance
     * returns.
     */
    private static List<ScopeTargets> targets;

    static {
        // Filled at class load, so getTargets already has a list before any object is created.
        refreshTargetsStatic();
    }

    @Override
    public List<ScopeTargets> getTargets() {
        return targets;
    }

    @Override
    public void refreshTargets() {
        refreshTargetsStatic();
    }

    /**
     * Builds the five allowed target kinds in a fixed order and wraps them in an unmodifiable
     * list, so callers cannot add to or remove from the shared list.
     */
    private static void refreshTargetsStatic() {
        List<ScopeTargets> tmpList = new ArrayList<ScopeTargets>();
        tmpList.add(ScopeTargets.Computers);
        tmpList.add(ScopeTargets.Buildings);
        tmpList.add(ScopeTargets.Departments);
        tmpList.add(ScopeTargets.ComputerGroups);
        tmpList.add(ScopeTargets.LDAPUsernames);
        targets = Collections.unmodifiableList(tmpList);
    }
}
