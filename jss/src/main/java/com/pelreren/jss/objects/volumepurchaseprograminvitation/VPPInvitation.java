/*
 * Represents a VPP invitation and loads it either from a database row or from API field lists
 * parsed from XML. Create, read, update and delete go through a new VPPInvitationHelper each time.
 * The summary counts the invitation's usages. The VPP admin account is kept as an ID plus a cached
 * object that is loaded on demand and cleared whenever the ID stops matching it. Site membership
 * comes from that admin account, and scope targets are one static list that every instance shares.
 * API input flows from set_vpp_invitation to set_general to set_vpp_account, and each returns an
 * error string that is empty on success.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.communication.beans.SummaryVppInvitation;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.site.SiteDelegate;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPPInvitation extends DeployableObject implements Cloneable {

    /**
     * Stays -1 until a row or setID assigns it; getID and setID read and write this field.
     */
    private int inviteID = -1;
    /**
     * -1 means no account. Setting it to -1 also drops the cached account.
     */
    private int vppAdminAccountID = -1;
    /**
     * Cache filled by getVppAdminAccount, and only while the ID is positive.
     */
    private VPPAdminAccount vppAdminAccount = null;
    private String message = defaultMessage;
    private InvitationMethod method = InvitationMethod.MDM;
    private String name = "";
    private boolean loginRequired;
    private boolean autoRegisterManagedUsersToVPP = true;
    private String subject = "";
    private String sendFrom = "";
    private String sendFromDisplay = "";
    private static final String defaultMessage = "Click the link to register with VPP.\n\n\t%@\n";
    /**
     * Static, so every instance returns the same list. It is rebuilt by the static initializer and
     * by refreshTargets.
     */
    private static List<ScopeTargets> targets;

    /**
     * init runs first so the privilege names and labels are set before the row's columns are
     * copied in. An unknown method number leaves method null, because getById returns null for
     * missing keys.
     */
    public VPPInvitation(ResultSet rs) throws SQLException {
        init();
        setInviteID(rs.getInt("invite_id"));
        setVppAdminAccountID(rs.getInt("vpp_admin_account_id"));
        setMessage(rs.getString("message"));
        setName(rs.getString("name"));
        setMethod(InvitationMethod.getById(rs.getInt("method")));
        setSubject(rs.getString("subject"));
        setSendFrom(rs.getString("send_from"));
        setSendFromDisplay(rs.getString("send_from_display"));
        // Only the value 1 maps to true. For example, require_login 0 or 2 both give false. The
        // same rule applies to auto_register_managed_users below.
        setLoginRequired(rs.getInt("require_login") == 1 ? true : false);
        setAutoRegisterManagedUsersToVPP(rs.getInt("auto_register_managed_users") == 1 ? true : false);
    }

    public VPPInvitation() {
        init();
    }

    @Override
    protected void init() {
        // Both constructors call this before anything else, so every instance carries these
        // privilege names and labels.
        privilegeCreate = "Create VPP Invitations";
        privilegeRead = "Read VPP Invitations";
        privilegeUpdate = "Update VPP Invitations";
        privilegeDelete = "Delete VPP Invitations";
        siteAware = true;
        humanReadableName = "VPP Invitation";
        humanReadableNamePlural = "VPP Invitations";
    }

    @Override
    public int getID() {
        return getInviteID();
    }

    @Override
    public void setID(int id) {
        setInviteID(id);
    }

    @Override
    public boolean create(Account user) {
        return new VPPInvitationHelper().create(this, user);
    }

    @Override
    public VPPInvitation read(Account user) {
        return new VPPInvitationHelper().read(getInviteID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new VPPInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new VPPInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_VPP_INVITATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Building the summary queries this invitation's usages, so each description call
        // re-counts totals.
        SummaryVppInvitation summary = buildSummaryObject();
        return getObjectDescription(summary, html);
    }

    /**
     * Describes the given summary object. This method is static so
     * it can be called without instantiating this class.
     */
    public static String getObjectDescription(SummaryVppInvitation summary, boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", summary.getId());
        description.addAttribute("Name", summary.getName(), false);
        description.addAttribute("Site", summary.getSite(), true);
        description.addAttribute("Scope", summary.getScope(), false);
        description.addAttribute("Method", summary.getMethod(), false);
        description.addAttribute("Total", summary.getTotal());
        description.addAttribute("Accepted", summary.getAccepted());
        return description.toString();
    }

    /**
     * Builds the summary object for this invitation, including
     * the counts of total and accepted invitations.
     */
    public SummaryVppInvitation buildSummaryObject() {

        SummaryVppInvitation summary = new SummaryVppInvitation();

        summary.setId(getID());
        summary.setName(getName());
        summary.setSite(getSite().getName());

        summary.setScope(getScopeDescription());
        summary.setMethod(getMethod().getDescription());

        int accepted = 0;
        int total = 0;

        // Associated usages count toward both totals. Valid usages that are not associated count
        // only toward total, and the rest are skipped. For example, one associated, one valid
        // unassociated and one invalid usage give total 2 and accepted 1.
        List<VPPInvitationUsage> usages = VPPInvitationUsageHelper.getInvitationsForInvitation(this);
        for (VPPInvitationUsage viu : usages) {
            if (viu.getLastAction().isAssociated()) {
                accepted++;
                total++;
            } else if (viu.isValid()) {
                total++;
            }
        }

        summary.setTotal(total);
        summary.setAccepted(accepted);

        return summary;
    }

    public int getInviteID() {
        return inviteID;
    }

    public void setInviteID(int inviteID) {
        this.inviteID = inviteID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getVppAdminAccountID() {
        return vppAdminAccountID;
    }

    public VPPAdminAccount getVppAdminAccount() {

        // The lookup runs only while the cache is empty and the ID is above zero. A lookup that
        // returns null leaves the cache empty, so the next call queries again.
        if (vppAdminAccount == null && getVppAdminAccountID() > 0) {
            vppAdminAccount = lazyLoadVppAdminAccount(getVppAdminAccountID());
        }

        return vppAdminAccount;

    }

    /**
     * Protected, so a subclass can replace where the account comes from.
     */
    protected VPPAdminAccount lazyLoadVppAdminAccount(int id) {
        return VPPAdminAccountHelper.getVppAdminAccount(id);
    }

    public void setVppAdminAccountID(int vppAdminAccountID) {
        this.vppAdminAccountID = vppAdminAccountID;

        // The cache survives only while it matches the ID. For example, with account 5 cached,
        // setVppAdminAccountID(7) drops it and the next get loads 7, while setVppAdminAccountID(5)
        // keeps it.
        if (vppAdminAccountID == -1 || (vppAdminAccount != null && vppAdminAccount.getID() != vppAdminAccountID)) {
            vppAdminAccount = null;
        }

    }

    public void setVppAdminAccount(VPPAdminAccount vppAdminAccount) {
        this.vppAdminAccount = vppAdminAccount;
        // The object is stored before the ID, so the ID equals the cached account's ID and the
        // check in setVppAdminAccountID keeps the cache. Passing null sets the ID to -1.
        this.setVppAdminAccountID(vppAdminAccount == null ? -1 : this.vppAdminAccount.getID());
    }

    public VPPInvitation.InvitationMethod getMethod() {
        return method;
    }

    public void setMethod(VPPInvitation.InvitationMethod method) {
        this.method = method;
    }

    @Override
    public VPPInvitation getCopy() {
        VPPInvitation o = null;
        try {
            // Returns null if clone throws, so callers receive null instead of an exception.
            o = (VPPInvitation) this.clone();
        } catch (CloneNotSupportedException e) {
            //should never happen
        }
        return o;
    }

    @Override
    public String getDeploymentTable() {
        return "vpp_invitation_deployment";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSendFrom() {
        return sendFrom;
    }

    public void setSendFrom(String sendFrom) {
        this.sendFrom = sendFrom;
    }

    public String getSendFromDisplay() {
        return sendFromDisplay;
    }

    public void setSendFromDisplay(String sendFromDisplay) {
        this.sendFromDisplay = sendFromDisplay;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public boolean isAutoRegisterManagedUsersToVPP() {
        return autoRegisterManagedUsersToVPP;
    }

    public void setAutoRegisterManagedUsersToVPP(boolean autoRegisterManagedUsersToVPP) {
        this.autoRegisterManagedUsersToVPP = autoRegisterManagedUsersToVPP;
    }

    public enum InvitationMethod {
        MDM(0, "Prompt users to accept/make available in Self Service"),
        EMAIL(1, "Send emails"),
        SELF_SERVICE(2, "Make available in Self Service only"),
        AUTO_REGISTER(3, "Automatically register only users with Managed Apple IDs and skip invitation");

        private int id;
        private String description;
        /**
         * Both maps are filled once from every constant. A key that is not present returns null
         * instead of throwing.
         */
        private static final Map<Integer, InvitationMethod> lookup = new HashMap<Integer, InvitationMethod>();
        private static final Map<String, InvitationMethod> descriptionLookup = new HashMap<String, InvitationMethod>();

        static {
            // Enum constants are built before this block runs, so each id and description is
            // already set when it is put into the maps.
            for (InvitationMethod s : EnumSet.allOf(InvitationMethod.class)) {
                lookup.put(s.getId(), s);
                descriptionLookup.put(s.getDescription(), s);
            }
        }

        InvitationMethod(int id, String description) {
            this.id = id;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public static InvitationMethod getById(int id) {
            return lookup.get(id);
        }

        public static InvitationMethod getByDescription(String description) {
            return descriptionLookup.get(description);
        }

        public boolean isInvitationMethodAvailable(VPPInvitation invitation) {
            switch (this) {
                case EMAIL:
                    return SMTPServerHelper.isSMTPServerConfigured();
                case MDM:
                    return PushNotificationKeystoreHelper.getMdmKeystore() != null;
                case SELF_SERVICE:
                    // Available if any one of four conditions holds: a self-service type other
                    // than None, web clip access, an iOS self-service app in the catalog, or self
                    // service set to install automatically.
                    return MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().getSelfServiceType() != MobileDeviceSelfService.MobileDeviceSelfServiceType.None || MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowWebclipAccess() || MobileDeviceAppHelper.appCatalogContainsiOSSelfService() || SelfServiceHelper.getSelfService().isInstallAutomatically();
                case AUTO_REGISTER:
                    // Unavailable when the invitation has no VPP admin account, since
                    // getVppAdminAccount returns null for an ID of -1 or 0.
                    VPPAdminAccount account = invitation.getVppAdminAccount();
                    return account != null && account.isAutoRegisterManagedUsersToVPP();
                default:
                    return false;

            }
        }

        public static boolean isAnyInvitationMethodAvailable(VPPInvitation invitation) {
            // Returns true at the first available method; AUTO_REGISTER is checked last, so an
            // account-less invitation only reaches its account check when no other method is
            // available.
            for (InvitationMethod im : InvitationMethod.values()) {
                // values() follows declaration order: MDM, EMAIL, SELF_SERVICE, AUTO_REGISTER.
                if (im.isInvitationMethodAvailable(invitation))
                    return true;
            }
            return false;
        }
    }

    @Override
    public SiteDelegate getSiteDelegate() {
        // Site membership is resolved through the admin account's ID and type, not through this
        // invitation's own ID.
        return new SiteDelegate(vppAdminAccountID, ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT, siteAware);
    }

    @Override
    public SiteDependencies getSiteDependencies() {
        SiteDependencies sd = new SiteDependencies();

        final VPPInvitation vppInvitation = this;
        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRefresh, new SiteDependency() {
            @Override
            public void processDependency(User user, Sites sites) {
                // A null or empty site list leaves the targets as they are.
                if (sites != null && sites.size() > 0) {
                    vppInvitation.filterTargetsBySite(sites);
                }
            }
        });

        return sd;
    }

    @Override
    public List<ScopeTargets> getTargets() {
        return targets;
    }

    @Override
    public void refreshTargets() {
        refreshTargetsStatic();
    }

    private static void refreshTargetsStatic() {
        // Builds the three user-based target types and publishes them as an unmodifiable list,
        // replacing the shared list for all instances.
        List<ScopeTargets> tmpList = new ArrayList<ScopeTargets>();

        tmpList.add(ScopeTargets.Users);
        tmpList.add(ScopeTargets.UserGroups);
        tmpList.add(ScopeTargets.LDAPUserGroups);

        targets = Collections.unmodifiableList(tmpList);
    }

    static {
        // Runs at class load, so getTargets returns a list even before any refreshTargets call.
        refreshTargetsStatic();
    }

    /**
     * One instance per invitation; set_vpp_invitation and set_general both use it for scope
     * fields.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    /**
     * Only "general" and "scope" entries are handled, and any other entry is skipped. The loop
     * stops at the first non-blank result, so later sections are not applied after an error.
     */
    public String set_vpp_invitation(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("general".equals(fieldName)) {
                worked = set_general((List<XMLObjectPair>) fieldValue);
            } else if ("scope".equals(fieldName)) {
                worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Applies the general fields in list order and stops at the first error. An "id" entry is read
     * but has no effect, and names that are not listed are skipped.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                //ignore
            } else if ("name".equals(fieldName)) {
                this.setName((String) fieldValue);
            } else if ("vpp_account".equals(fieldName)) {
                worked = this.set_vpp_account((List<XMLObjectPair>) fieldValue);
            } else if ("sender_name".equals(fieldName)) {
                this.setSendFrom((String) fieldValue);
            } else if ("sender_email_address".equals(fieldName)) {
                this.setSendFromDisplay((String) fieldValue);
            } else if ("subject".equals(fieldName)) {
                this.setSubject((String) fieldValue);
            } else if ("message".equals(fieldName)) {
                String s = (String) fieldValue;
                if (StringUtils.isNotBlank(s)) {
                    try {
                        // Only non-blank messages are URL-decoded and trimmed. For example,
                        // "Hello%20there+" decodes to "Hello there " and is stored as "Hello
                        // there". Blank values are stored unchanged.
                        s = URLDecoder.decode(s, "UTF-8").trim();
                    } catch (UnsupportedEncodingException e) {
                        worked = "Problem with email message";
                    }
                }
                // If decoding failed, the earlier message is kept.
                if (StringUtils.isBlank(worked))
                    this.setMessage(s);
            } else if ("require_login".equals(fieldName)) {
                // Exact, case-sensitive match, so "TRUE" gives false. The auto-register flag below
                // ignores case.
                this.setLoginRequired("true".equals(fieldValue));
            } else if ("distribution_method".equals(fieldName)) {
                // Matches the full description text, not the constant name. For example, "Send
                // emails" gives EMAIL, while "EMAIL" gives null and an error.
                VPPInvitation.InvitationMethod im = InvitationMethod.getByDescription((String) fieldValue);
                if (im == null) {
                    worked = "Invalid distribution method";
                } else {
                    this.setMethod(im);
                }
            } else if ("scope".equals(fieldName)) {
                worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
            } else if ("auto_register_managed_users".equals(fieldName)) {
                boolean fieldValueBoolean = "true".equalsIgnoreCase((String) fieldValue);
                // True is accepted only when the admin account is already set and allows
                // auto-registration. A vpp_account entry therefore has to come earlier in the list
                // for its account to be checked here. False is always accepted.
                if (fieldValueBoolean && (this.getVppAdminAccount() == null || !this.getVppAdminAccount().isAutoRegisterManagedUsersToVPP()))
                    worked = "Problem setting auto_register_managed_users to true, not enabled on VPP admin account";
                else
                    this.setAutoRegisterManagedUsersToVPP(fieldValueBoolean);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }

        // Runs after the loop, even after a break, and replaces any earlier error. Because the
        // flag defaults to true, this triggers only when the flag was set false explicitly or came
        // false from a row.
        if (!this.isAutoRegisterManagedUsersToVPP() && this.getMethod().equals(InvitationMethod.AUTO_REGISTER)) {
            worked = "Cannot have auto register set to false when setting distribution method to auto register";
        }

        return worked;
    }

    /**
     * Reads only the "id" entry; if it appears more than once, the last one wins.
     */
    public String set_vpp_account(List<XMLObjectPair> fields) {
        String worked = "";
        String id = "";
        VPPAdminAccount account = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                id = (String) fieldValue;
            }
        }//end for
        if (StringUtils.isBlank(id)) {
            worked = "ID for VPP Account must be specified";
        } else {
            try {
                // A non-numeric id throws NumberFormatException, which is ignored. The account
                // stays null, so it gets the same message as a missing id.
                account = VPPAdminAccountHelper.getVppAdminAccount(Integer.valueOf(id));
            } catch (NumberFormatException e) {
            }
            if (account == null) {
                worked = "ID for VPP Account must be specified";
            } else {
                // Both calls store the same ID, since setVppAdminAccount derives the ID from the
                // account. The cached account then stays consistent with it.
                this.setVppAdminAccountID(account.getID());
                this.setVppAdminAccount(account);
            }
        }
        return worked;
    }
}
