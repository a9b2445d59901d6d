/*
 * Models a computer enrollment invitation: a code with an expiry, a use count and
 * management-account settings, held in memory and persisted through ComputerInvitationHelper.
 * Instances come from a database row, from createInvite (which generates the code and stores it at
 * once), or are filled field by field from API XML pairs through set_computer_invitation and
 * set_site, which return the first error text or an empty string. Validity is derived from
 * expirationEpoch and useCount, where a use count of -1 marks an invalidated invitation and
 * Long.MAX_VALUE an unlimited lifetime. getInvitationStatus likewise derives the reported status
 * from these values rather than returning the stored one as is, and a static comparator orders
 * invitations newest status update first.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cloneable is implemented so that getCopy can call Object.clone, which makes a shallow copy of
 * every field.
 */
public class ComputerInvitation extends Invitation implements Cloneable
{
    /**
     * Written to only at debug level, when an expiration value is parsed and when a site is looked
     * up by ID.
     */
    private static Logger jamfLog = Logger.getLogger(ComputerInvitation.class);

    /**
     * Loaded from the require_login column; nothing else in this class reads it.
     */
    private boolean loginRequired;
    // general invitation credentials
    private String username;
    /**
     * Holds plain text in memory; the row constructor fills it by passing the password_encrypted
     * column through PasswordService.decrypt.
     */
    private String password;

    // account settings
    private boolean createAccountIfDoesNotExist;
    private boolean hideAccount;
    private boolean lockDownSsh;

    // actual invite
    private ComputerInvitationType computerInvitationType;
    /**
     * Stored status. Callers that go through getInvitationStatus may see a different, derived
     * value, while equals and hashCode compare this raw field.
     */
    private ComputerInvitationStatus invitationStatus;
    private String invitationUser;
    private long lastStatusUpdateEpoch;
    /**
     * -1 means no site to enroll into. The short createInvite overload passes -1, and set_site
     * writes -1 for the ID "-1" or the names "None" and "No Site Assigned".
     */
    private int enrollIntoSiteID = -1;
    private boolean keepExistingSiteMembership = false;
    /**
     * The email fields default to empty strings and are not read from the database row, so a
     * loaded invitation starts with them blank.
     */
    private String sender = "";
    private String replyTo = "";
    private String subject = "";
    private String message = "";
    /**
     * Final and handed out by getRecipients as the live list, so callers fill it directly; a
     * getCopy result shares this same list.
     */
    private final List<String> recipients = new ArrayList<String>();

    public ComputerInvitation()
    {
        // init must run in every constructor, because it sets the inherited privilege names, the
        // site-aware flag and the display names.
        init();
    }

    public ComputerInvitation(ResultSet rs) throws SQLException
    {
        // Chaining to the no-argument constructor runs init before the columns are copied in.
        this();

        setInvitationId(rs.getInt("computer_invitation_id"));
        setInvitation(rs.getString("invitation"));
        // Integer flag columns become booleans by comparing with 1, so any other stored value,
        // including 0 or 2, reads as false.
        setMultipleUsesAllowed(rs.getInt("multiple_uses_allowed") == 1);
        setUseCount(rs.getInt("use_count"));
        setExpirationEpoch(rs.getLong("expiration_epoch"));

        setUsername(rs.getString("username"));
        setPassword(PasswordService.decrypt(rs.getString("password_encrypted")));

        setCreateAccountIfDoesNotExist(rs.getInt("create_account_if_does_not_exist") == 1);
        setHideAccount(rs.getInt("hide_account") == 1);
        setLockDownSsh(rs.getInt("lock_down_ssh") == 1);

        // The type is stored as an int and the status as a string, so each is mapped through its
        // own lookup on the enum.
        setComputerInvitationType(ComputerInvitationType.typeForValue(rs.getInt("computer_invitation_type")));
        setInvitationStatus(ComputerInvitationStatus.typeForValue(rs.getString("invitation_status")));
        setInvitationUser(rs.getString("invitation_user"));
        setLastStatusUpdateEpoch(rs.getLong("last_status_update_epoch"));

        setEnrollIntoSiteID(rs.getInt("enroll_into_site_id"));
        setKeepExistingSiteMembership(rs.getInt("keep_existing_site_membership") == 1);

        setLoginRequired(rs.getInt("require_login") == 1);
    }

    @Override
    public boolean isValid()
    {
        boolean expired = hasExpired();
        boolean hasUsesLeft = hasUsesLeft();
        // Both checks are evaluated before combining. For example, an unexpired single-use
        // invitation with a use count of 1 is invalid, because hasUsesLeft is false.
        return !expired && hasUsesLeft;
    }

    @Override
    public boolean hasExpired()
    {
        // Compares milliseconds since the epoch. An expiration of Long.MAX_VALUE can never be
        // below the current time, so such an invitation never expires.
        return getExpirationEpoch() < System.currentTimeMillis();
    }

    @Override
    public boolean hasUsesLeft()
    {
        // -1 always means no uses left, even when multiple uses are allowed. Otherwise a multi-use
        // invitation always has uses left, and a single-use one only while its count is 0. For
        // example, single-use with count 0 gives true; with count 1 it gives false.
        return getUseCount() != -1 && (multipleUsesAllowed ||
                getUseCount() == 0);
    }

    public boolean hasValidCredentials()
    {
         return getUsername() != null && getPassword() != null && !getUsername().equals("") && !getPassword().equals("");
    }

    @Override
    public void invalidate()
    {
        // The -1 marker alone makes hasUsesLeft false; update then persists it, passing a null
        // account just as createInvite does with create.
        setUseCount(-1);
        update(null);
    }

    @Override
    protected void init()
    {
        // These fields are inherited and are set here rather than in a field initializer, so every
        // constructor gets them through init.
        privilegeCreate = "Create Computer Enrollment Invitations";
        privilegeRead = "Read Computer Enrollment Invitations";
        privilegeUpdate = "Update Computer Enrollment Invitations";
        privilegeDelete = "Delete Computer Enrollment Invitations";

        siteAware = true;

        humanReadableName = "Computer Enrollment Invitation";
        humanReadableNamePlural = "Computer Enrollment Invitations";
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_COMPUTER_INVITATION;
    }

    @Override
    public String getName()
    {
        // The name is the invited user, so setName is left empty, and the name only changes
        // through setInvitationUser.
        return invitationUser;
    }

    @Override
    public void setName(String name)
    {}

    @Override
    public boolean create(Account user)
    {
        // Each CRUD call makes a new ComputerInvitationHelper and delegates to it, so this class
        // keeps no helper state between calls.
        return new ComputerInvitationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Reads by this object's ID and returns the helper's result instead of updating this
        // instance.
        return new ComputerInvitationHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ComputerInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ComputerInvitationHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Describes the object by ID, name (the invited user) and site; the html flag selects the
        // writer's output form.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Site", getSite());
        return description.toString();
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean isCreateAccountIfDoesNotExist()
    {
        return createAccountIfDoesNotExist;
    }

    public void setCreateAccountIfDoesNotExist(boolean createAccountIfDoesNotExist)
    {
        this.createAccountIfDoesNotExist = createAccountIfDoesNotExist;
    }

    public boolean isHideAccount()
    {
        return hideAccount;
    }

    public void setHideAccount(boolean hideAccount)
    {
        this.hideAccount = hideAccount;
    }

    public boolean isLockDownSsh()
    {
        return lockDownSsh;
    }

    public void setLockDownSsh(boolean lockDownSsh)
    {
        this.lockDownSsh = lockDownSsh;
    }

    public ComputerInvitationType getComputerInvitationType()
    {
        return computerInvitationType;
    }

    public void setComputerInvitationType(ComputerInvitationType computerInvitationType)
    {
        this.computerInvitationType = computerInvitationType;
    }

    public ComputerInvitationStatus getInvitationStatus()
    {
        // The order sets priority: expiry wins over everything, then a multi-use invitation
        // reports MULTIPLEUSES unless its stored status is EMAILFAILED. For example, an expired
        // multi-use invite reports INVITATIONEXPIRED, while an unexpired one whose email failed
        // still reports EMAILFAILED.
        if (getExpirationEpoch() < System.currentTimeMillis())
            return ComputerInvitationStatus.INVITATIONEXPIRED;
        // If this is email, and invitation emailing fails, status should show failure
        else if (isMultipleUsesAllowed() && invitationStatus != ComputerInvitationStatus.EMAILFAILED)
            return ComputerInvitationStatus.MULTIPLEUSES;
        // Only an unexpired single-use invitation, or a multi-use one with EMAILFAILED, reaches
        // the stored value unchanged.
        return invitationStatus;
    }

    public void setInvitationStatus(ComputerInvitationStatus invitationStatus)
    {
        this.invitationStatus = invitationStatus;
    }

    public String getInvitationUser()
    {
        return invitationUser;
    }

    public void setInvitationUser(String invitationUser)
    {
        this.invitationUser = invitationUser;
    }

    public long getLastStatusUpdateEpoch()
    {
        return lastStatusUpdateEpoch;
    }

    public GregorianCalendar getLastStatusUpdateDate()
    {
        // Converts the stored millisecond epoch through DateUtils; the epoch itself stays the
        // stored form.
        return DateUtils.getGCFromEpoch(lastStatusUpdateEpoch);
    }

    public void setLastStatusUpdateEpoch(long lastStatusUpdateEpoch)
    {
        this.lastStatusUpdateEpoch = lastStatusUpdateEpoch;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public List<String> getRecipients()
    {
        // Returns the list itself, not a copy, so additions by the caller change this invitation.
        return recipients;
    }

    public int getEnrollIntoSiteID()
    {
        return enrollIntoSiteID;
    }

    public void setEnrollIntoSiteID(int enrollIntoSiteID)
    {
        this.enrollIntoSiteID = enrollIntoSiteID;
    }

    public boolean isKeepExistingSiteMembership()
    {
        return keepExistingSiteMembership;
    }

    public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership)
    {
        this.keepExistingSiteMembership = keepExistingSiteMembership;
    }

    @Override
    public String toString()
    {
        // Shows only the ID and the invitation code, not the credentials.
        return "ComputerInvitation: id=" + getID() + ", " + "invitation=" + getInvitation();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComputerInvitation other = (ComputerInvitation) obj;
        // Fourteen fields take part here, the same ones hashCode mixes. The site, login, email and
        // recipient fields are left out, so two invitations that differ only in those are equal.
        if (invitationId != other.invitationId)
            return false;
        if (computerInvitationType != other.computerInvitationType)
            return false;
        if (createAccountIfDoesNotExist != other.createAccountIfDoesNotExist)
            return false;
        if (expirationEpoch != other.expirationEpoch)
            return false;
        if (hideAccount != other.hideAccount)
            return false;
        if (invitation == null)
        {
            if (other.invitation != null)
                return false;
        } else if (!invitation.equals(other.invitation))
            return false;
        // Compares the raw stored status, not the derived one from getInvitationStatus, so expiry
        // does not affect equality.
        if (invitationStatus != other.invitationStatus)
            return false;
        if (invitationUser == null)
        {
            if (other.invitationUser != null)
                return false;
        } else if (!invitationUser.equals(other.invitationUser))
            return false;
        if (lastStatusUpdateEpoch != other.lastStatusUpdateEpoch)
            return false;
        if (lockDownSsh != other.lockDownSsh)
            return false;
        if (multipleUsesAllowed != other.multipleUsesAllowed)
            return false;
        if (password == null)
        {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (useCount != other.useCount)
            return false;
        if (username == null)
        {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Each field is mixed in as result = 31 * result + fieldHash, over the same fields equals
        // compares, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + invitationId;
        result = prime * result + ((computerInvitationType == null) ? 0 : computerInvitationType.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (createAccountIfDoesNotExist ? 1231 : 1237);
        // Folds the 64-bit epoch into an int by XORing its high half into its low half, as
        // Long.hashCode does.
        result = prime * result + (int) (expirationEpoch ^ (expirationEpoch >>> 32));
        result = prime * result + (hideAccount ? 1231 : 1237);
        result = prime * result + ((invitation == null) ? 0 : invitation.hashCode());
        result = prime * result + ((invitationStatus == null) ? 0 : invitationStatus.hashCode());
        result = prime * result + ((invitationUser == null) ? 0 : invitationUser.hashCode());
        result = prime * result + (int) (lastStatusUpdateEpoch ^ (lastStatusUpdateEpoch >>> 32));
        result = prime * result + (lockDownSsh ? 1231 : 1237);
        result = prime * result + (multipleUsesAllowed ? 1231 : 1237);
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + useCount;
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public void incrementUses()
    {
        // Only changes the count in memory; a caller must call update to store it. Incrementing a
        // count of -1 would take it back to 0.
        useCount++;
    }

    public static ComputerInvitation createInvite(final long inviteLifetime, final boolean allowMultipleUses, final String username,
            final String password, final boolean createAccountIfDoesNotExist, final boolean hideAccount, final boolean lockDownSSH, ComputerInvitationType inviteType, String invitedUser)
    {
        // Convenience overload with no site: the site ID is -1 and existing membership is not
        // kept.
        return createInvite(inviteLifetime, allowMultipleUses, username, password, createAccountIfDoesNotExist,
                            hideAccount, lockDownSSH, inviteType, invitedUser, -1, false);
    }

    public static ComputerInvitation createInvite(final long inviteLifetime, final boolean allowMultipleUses, final String username,
            final String password, final boolean createAccountIfDoesNotExist, final boolean hideAccount, final boolean lockDownSSH, final ComputerInvitationType inviteType, String invitedUser,
            int siteID, boolean keepExistingSiteMembership)
    {
        ComputerInvitation invite = new ComputerInvitation();

        // A fresh invitation code and an expiry computed from the lifetime come from helpers in
        // the Invitation class.
        invite.setInvitation(generateInvitationString());
        invite.setExpirationEpoch(lifetimeToEpoch(inviteLifetime));
        invite.setMultipleUsesAllowed(allowMultipleUses);

        invite.setUsername(username);
        invite.setPassword(password);

        invite.setCreateAccountIfDoesNotExist(createAccountIfDoesNotExist);
        invite.setHideAccount(hideAccount);
        invite.setLockDownSsh(lockDownSSH);

        invite.setComputerInvitationType(inviteType);
        invite.setInvitationUser(invitedUser);

        invite.setEnrollIntoSiteID(siteID);
        invite.setKeepExistingSiteMembership(keepExistingSiteMembership);

        // The stored status starts as MULTIPLEUSES or NONE to match the multiple-uses flag, which
        // agrees with what getInvitationStatus derives for an unexpired invite.
        if (allowMultipleUses)
            invite.setInvitationStatus(ComputerInvitationStatus.MULTIPLEUSES);
        else
            invite.setInvitationStatus(ComputerInvitationStatus.NONE);

        // The invitation is stored before it is returned, with a null account; the boolean result
        // of create is not checked, so the returned object is the same either way.
        invite.create(null);
        return invite;
    }

    public String toXML()
    {
        // Builds the XML by string concatenation from the ID, expiry epoch, multiple-uses flag and
        // invitation code only; credentials and account settings are not included.
        String output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invite><id>" + getID() + "</id>" + "<expiration_epoch>" + expirationEpoch + "</expiration_epoch><multiple_uses_allowed>"
                + multipleUsesAllowed + "</multiple_uses_allowed><invitation>" + invitation + "</invitation></invite>";

        return output;

    }

    public boolean isLoginRequired()
    {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired)
    {
        this.loginRequired = loginRequired;
    }

    @Override
    public ComputerInvitation getCopy()
    {
        ComputerInvitation o = null;
        try
        {
            // Object.clone copies every field shallowly, so the copy shares the recipients list
            // with this object.
            o = (ComputerInvitation) this.clone();
        } catch (CloneNotSupportedException e)
        {
            // clone supported, no need to catch
        }
        // null is returned only if clone throws, which Cloneable on this class prevents.
        return o;

    }

    /*
     * Intended to be used when creating computer invitations through api
     * Returns an error message describing the first problem found, or an empty string on success
     */
    public String set_computer_invitation(List<XMLObjectPair> fields)
    {
        // Each field is applied in list order and later fields overwrite earlier ones. The first
        // non-blank message ends processing, with any fields before it already applied to this
        // object.
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // These branches, and the last_status ones further down, accept the field and
                // change nothing, so an API caller cannot set the ID, the code or the status
                // update time. Field names matched by no branch are skipped in the same way.
                if ("id".equals(fieldName))
                {
                } else if ("invitation".equals(fieldName))
                {
                } else if ("invitation_status".equals(fieldName))
                    setInvitationStatus(ComputerInvitationStatus.typeForValue((String) fieldValue));
                else if ("invitation_type".equals(fieldName))
                    setComputerInvitationType(ComputerInvitationType.typeForName((String) fieldValue));
                else if ("expiration_date".equals(fieldName) || "lifetime".equals(fieldName))
                {
                    /*
                     * Expect expiration to be one of
                     *   blank or unlimited
                     *   seconds until expiration (-1 for unlimited)
                     *   a date in the format yyyy-MM-dd HH:mm:ss
                     */
                    String s = (String) fieldValue;
                    // The numeric branch reads seconds, not milliseconds. For example, "3600" sets
                    // the expiry to now plus 3,600,000 ms, while "-1", "unlimited" (in any case)
                    // or a blank value sets Long.MAX_VALUE.
                    jamfLog.debug("Set expiration_date: " + s);
                    if (StringUtils.isBlank(s))
                    {
                        setExpirationEpoch(Long.MAX_VALUE);
                    } else if ("unlimited".equalsIgnoreCase(s))
                        setExpirationEpoch(Long.MAX_VALUE);
                    else if (NumberUtils.isNumber(s))
                    {
                        // A value that is not a plain int makes parseInt throw, which the outer
                        // catch turns into the generic computer_invitations message.
                        int lifetime = Integer.parseInt(s);
                        if (lifetime == -1)
                            setExpirationEpoch(Long.MAX_VALUE);
                        else
                            setExpirationEpoch(lifetime * 1000L + System.currentTimeMillis());
                    } else
                    {
                        // The pattern has no zone, so the text is read in the JVM's default time
                        // zone.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = new Date();
                        try
                        {
                            d = dateFormat.parse(s);
                        } catch (Exception e)
                        {
                            // On a parse failure d keeps the current time, so the expiry is still
                            // set to now before the message makes the loop return.
                            worked = "Unable to parse date, format expected is yyyy-MM-dd HH:mm:ss";
                        }
                        setExpirationEpoch(d);
                    }
                } else if ("expiration_date_epoch".equals(fieldName))
                {
                    try
                    {
                        // The epoch is taken as given, in whatever unit the caller sends, and
                        // stored directly.
                        setExpirationEpoch(Long.parseLong((String) fieldValue));
                    } catch (Exception e)
                    {
                        worked = "Problem with expiration_date_epoch";
                    }
                } else if ("expiration_date_utc".equals(fieldName))
                {
                    String s = (String) fieldValue;
                    if (StringUtils.isBlank(s))
                        setExpirationEpoch(Long.MAX_VALUE);
                    else
                    {
                        // The Z pattern expects an RFC 822 offset such as +0000 after the
                        // milliseconds. A failed parse behaves like the plain date branch, setting
                        // the expiry to now and then returning the message.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
                        Date d = new Date();
                        try
                        {
                            d = dateFormat.parse(s);
                        } catch (Exception e)
                        {
                            worked = "Unable to parse expiration_date_utc, format expected is yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                        setExpirationEpoch(d);
                    }
                } else if ("last_status_update".equals(fieldName) || "last_action_status".equals(fieldName))
                {
                } else if ("last_status_update_epoch".equals(fieldName) || "last_action_status_date_epoch".equals(fieldName))
                {
                } else if ("last_status_update_utc".equals(fieldName) || "last_action_status_date_utc".equals(fieldName))
                {
                } else if ("ssh_username".equals(fieldName) || "username".equals(fieldName) || "sshUsername".equals(fieldName))
                {
                    // Three alternative field names map to the same setter; if more than one is
                    // sent, the last one wins.
                    setUsername((String) fieldValue);
                } else if ("ssh_password".equals(fieldName) || "password".equals(fieldName) || "sshPassword".equals(fieldName))
                {
                    setPassword((String) fieldValue);
                } else if ("ssh_password_method".equals(fieldName))
                {
                    // String.valueOf lets the method ID arrive as a string or as a number before
                    // it is converted to an Integer.
                    Integer methodID = Integer.valueOf(String.valueOf(fieldValue));
                    Enrollment.ManagementAccountPasswordType method = Enrollment.ManagementAccountPasswordType.fromValue(methodID);
                    
                    // A generated password replaces any password set by an earlier field, and a
                    // later password field would in turn replace it.
                    setPassword(method.generate(null)); // could provide params if needed
                } else if ("multiple_uses_allowed".equals(fieldName) || "allowMultipleUses".equals(fieldName))
                    setMultipleUsesAllowed("true".equals(fieldValue));
                else if ("times_used".equals(fieldName))
                {
                    try
                    {
                        // A use count of -1 sent here marks the invitation as used up, just as
                        // invalidate does.
                        setUseCount(Integer.parseInt((String) fieldValue));
                    } catch (Exception e)
                    {
                        worked = "Problem with use count";
                    }
                } else if ("create_account_if_does_not_exist".equals(fieldName) || "createAccount".equals(fieldName))
                    setCreateAccountIfDoesNotExist("true".equals(fieldValue));
                else if ("hide_account".equals(fieldName) || "hideAccount".equals(fieldName))
                    setHideAccount("true".equals(fieldValue));
                else if ("lock_down_ssh".equals(fieldName) || "secureSSH".equals(fieldName))
                    setLockDownSsh("true".equals(fieldValue));
                else if ("invited_user_uuid".equals(fieldName))
                    setInvitationUser((String) fieldValue);
                else if ("enroll_into_site".equals(fieldName))
                {
                    // The nested site list is handed to set_site, and its message, or an empty
                    // string, replaces worked.
                    worked = set_site((List<XMLObjectPair>) fieldValue);
                } else if ("keep_existing_site_membership".equals(fieldName))
                {
                    setKeepExistingSiteMembership("true".equals(fieldValue));
                }
                else if ("site".equals(fieldName))     // scope
                {
                    // The scope site is set through APIScopeSiteUtils, separately from the
                    // enroll-into site handled by set_site.
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);                    
                }

                // This check runs after each field, so a message left by the catch below is
                // returned after the next field unless that field assigns worked again; on the
                // last field it falls through to the return after the loop.
                if (StringUtils.isNotBlank(worked))
                {
                    return worked;
                }
            } catch (Exception e)
            {
                // Casts of fieldValue, parse errors and lookup failures all land here with one
                // generic message.
                worked = "Problem with computer_invitations";
            }
        }
        return worked;
    }

    public String set_site(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // ID and name lookups both set the same site ID, so when both are present the
                // later field wins, except for an ID of "-1".
                if ("id".equals(fieldName))
                {
                    // "-1" clears the site and returns at once, so any fields after it in the list
                    // are not read.
                    if ("-1".equals(fieldValue))
                    {
                        setEnrollIntoSiteID(-1);
                        return worked;
                    }
                    else
                    {
                        Site s;
                        // The ID is passed to the lookup as a string; a null result becomes the
                        // site ID message and stops the loop.
                        s = SiteHelper.getSiteByID((String) fieldValue);
                        jamfLog.debug("enrollintosite:" + s);
                        if (s == null)
                            worked = "Problem with site ID";
                        else
                        {
                            setEnrollIntoSiteID(s.getID());
                        }
                    }
                } else if ("name".equals(fieldName))
                {
                    // These two names, compared without case, clear the site instead of being
                    // looked up.
                    if ("None".equalsIgnoreCase((String) fieldValue) || "No Site Assigned".equalsIgnoreCase((String) fieldValue))
                        setEnrollIntoSiteID(-1);
                    else
                    {
                        Site s;
                        s = SiteHelper.getSiteByName((String) fieldValue);
                        if (s == null)
                            worked = "Problem with site name";
                        else
                        {
                            setEnrollIntoSiteID(s.getID());
                        }
                    }
                }
                if (StringUtils.isNotBlank(worked))
                {
                    return worked;
                }
            } catch (Exception e)
            {
                // As in set_computer_invitation, the message is recorded here and returned at the
                // next field's check or after the loop.
                worked = "Problem with site";
            }
        }
        return worked;
    }

    public static Comparator<CRUDObject> getComparator()
    {
        // Returns the one shared instance, which holds no state and so can be reused.
        return compartor;
    }

    /*
     * Compare for use in the array list to enable invites to be sorted in the output
     */
    private static Comparator<CRUDObject> compartor = new Comparator<CRUDObject>()
    {
        @Override
        public int compare(CRUDObject o1, CRUDObject o2)
        {
            // Subtracting o1 from o2 gives a descending order, newest status update first. For
            // example, epochs 200 and 100 give a diff of -100 and return -1, so the one with 200
            // sorts first. A pair that is not both ComputerInvitation compares as equal.
            if (o1 instanceof ComputerInvitation && o2 instanceof ComputerInvitation)
            {
                // The long difference is reduced to its sign instead of being cast to int, so
                // epochs far apart cannot wrap into the wrong sign.
                long diff = ((ComputerInvitation) o2).getLastStatusUpdateEpoch() - ((ComputerInvitation) o1).getLastStatusUpdateEpoch();
                if (diff > 0)
                    return 1;
                else if (diff < 0)
                    return -1;
                else
                    return 0;
            } else
                return 0;
        }
    };
}
