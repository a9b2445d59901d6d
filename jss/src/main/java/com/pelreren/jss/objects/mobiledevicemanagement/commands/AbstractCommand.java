package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Abstract MDM Command.
 */
public abstract class AbstractCommand extends CRUDObject
{


    /**
     * The ID.
     */
    private int id = -1;

    /**
     * The ID of the target to which this command was sent, could be a computer or a device.
     */
    private int deviceId = -1;

    /**
     * The MDMCapable type, which can be computer, iPhone, etc.
     */
    private MDMCapableType mdmType;

    /**
     * The requested MDM command.
     */
    private MDMCommand mdmCommand;

    /**
     * A UUID for the command.
     */
    private String uuid = "";

    /**
     * The profile id in cases when this command changes an installed profile.
     */
    private int profileID = -1;
    /**
     * The UDID of the profile changed by this command.
     */
    private String profileUDID = "";

    /**
     * The resulting status of the last delivery attempt.
     */
    private String apnsResultStatus = "";

    /**
     * A code with an optional domain describing an error.
     */
    private int errorCode = -1;
    /**
     * The domain and both descriptions default to empty and their setters also fall back to empty
     * for an empty argument, so a command with no error reports blank text rather than null.
     */
    private String errorDomain = "";
    private String errorLocalizedDescription = "";
    private String errorEnglishDescription = "";

    /**
     * The time the command was first sent.
     */
    private GregorianCalendar dateSent = DateUtils.getGCFromEpoch(0L);
    /**
     * The time the command was completed.
     */
    private GregorianCalendar dateCompleted = DateUtils.getGCFromEpoch(0L);

    /**
     * The time the last push notification was sent.
     */
    private GregorianCalendar lastPushNotificationSent = new GregorianCalendar();


    /**
     * The time the command is valid after.
     */
    private GregorianCalendar commandValidAfter = new GregorianCalendar();

    /**
     * No-arg constructor.
     */
    protected AbstractCommand()
    {
        // Runs init before any field is set, so a subclass override sets its privilege names and
        // display names before the command type or UUID exist.
        init();
    }

    /**
     * Constructor to create a new command of the given type with a fresh UUID.
     *
     * @param mdmCommand The command to be sent.
     * @param mdmType    The type of the target.
     */
    protected AbstractCommand(MDMCommand mdmCommand, MDMCapableType mdmType)
    {
        // Chains to the no-arg constructor so init still runs; the type is set before the command
        // so both are ready before the UUID is generated.
        this();
        this.mdmType = mdmType;
        setCommand(mdmCommand);
        // set uuid
        uuid = UUID.randomUUID()
                   .toString();
    }


    /**
     * Instantiate a command using the data from a ResultSet.
     *
     * @param rs The result set containing the data.
     * @throws SQLException If an error occurs.
     */
    public AbstractCommand(ResultSet rs) throws SQLException
    {
        // Reads a row of mobile_device_management_commands; this constructor does not call init,
        // so privilege and display names are left as the superclass sets them.
        setId(rs.getInt("mobile_device_management_command_id"));

        // A row names its target through one of four id columns; a value of zero or less means the
        // column is unused for this row.
        int mdId = rs.getInt("device_id");
        int compId = rs.getInt("computer_id");
        int mdUserId = rs.getInt("mobile_user_pushtoken_id");
        int computerUserId = rs.getInt("computer_user_pushtoken_id");

        // The first positive id wins, checked device, computer, computer user, then mobile user;
        // if none is positive, deviceId stays -1 and mdmType stays null.
        if (mdId > 0)
        {
            setDeviceId(mdId);
            setMdmType(MDMCapableType.iPhone);
        } else if (compId > 0)
        {
            setDeviceId(compId);
            setMdmType(MDMCapableType.Computer);
        } else if (computerUserId > 0)
        {
            setDeviceId(computerUserId);
            setMdmType(MDMCapableType.User);
        } else if (mdUserId > 0)
        {
            setDeviceId(mdUserId);
            setMdmType(MDMCapableType.iPhoneUser);

        }
        // The stored command name is turned back into the enum, so the text must match one of the
        // MDMCommand names.
        setCommand(rs.getString("command"));
        setUuid(rs.getString("uuid"));
        setApnsResultStatus(rs.getString("apns_result_status"));
        setErrorCode(rs.getInt("error_code"));
        setErrorDomain(rs.getString("error_domain"));
        setErrorLocalizedDescription(rs.getString("error_localized_description"));
        setErrorEnglishDescription(rs.getString("error_english_description"));
        // Each date column holds epoch milliseconds; a stored 0 gives the same epoch-zero calendar
        // that the field defaults to.
        setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
        setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
        setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
        setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
    }

    @Override
    protected void init()
    {
        // Empty privilege names on every operation; subclasses override init to add display names.
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        // The name of a command is its command type's name, so getName and setName go through the
        // MDMCommand enum rather than a separate field.
        return getCommandName();
    }

    @Override
    public void setName(String name)
    {
        // Parses the name into the enum; the name must match an MDMCommand definition.
        setCommand(name);

    }

    @Override
    public int getObjectID()
    {
        // Fixed object type number for generic commands; subclasses may return their own, as
        // AvailableOsUpdatesCommand returns 172.
        return ObjectConstants.TYPE_MOBILE_DEVICE_MANAGEMENT_COMMAND;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getUuid()
    {
        return uuid;
    }


    public void setMdmType(MDMCapableType mdmType)
    {
        this.mdmType = mdmType;
    }

    public MDMCapableType getMdmType()
    {
        return mdmType;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Command", getName(), false);
        desc.addAttribute("Command ID", getId());
        // Only computer and iPhone targets get a target id line; user and other types show just
        // the command and its id.
        if (mdmType == MDMCapableType.Computer)
        {
            desc.addAttribute("Computer ID", getDeviceId());
        } else if (mdmType == MDMCapableType.iPhone)
        {
            desc.addAttribute("Device ID", getDeviceId());
        }

        return desc.toString();
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setDeviceId(int mobileDeviceId)
    {
        this.deviceId = mobileDeviceId;
    }

    /**
     * Setter for the command parsing the string to the enum.
     *
     * @param command The command, must match one of the enum definitions.
     */
    public void setCommand(String command)
    {
        this.mdmCommand = MDMCommand.fromString(command);
    }

    /**
     * Getter for the command as an enum.
     *
     * @return The command.
     */
    public MDMCommand getCommand()
    {
        return mdmCommand;
    }

    /**
     * Getter for the command name.
     *
     * @return The command name.
     */
    public String getCommandName()
    {
        // Throws a NullPointerException if no command has been set, as after the no-arg
        // constructor alone.
        return mdmCommand.getCommandName();
    }

    /**
     * Sets the command with an enum.
     *
     * @param mdmCommand Command as enum.
     */
    public void setCommand(MDMCommand mdmCommand)
    {
        this.mdmCommand = mdmCommand;
    }

    /**
     * Gets the profile id.
     *
     * @return The profile id.
     */
    public int getProfileID()
    {
        return profileID;
    }

    /**
     * Sets the profile id.
     *
     * @param profileID The profile id.
     */
    public void setProfileID(int profileID)
    {
        this.profileID = profileID;
    }

    /**
     * Gets the UDID of the profile changed by this command.
     *
     * @return The UDID of the profile changed by this command.
     */
    public String getProfileUDID()
    {
        return profileUDID;
    }

    /**
     * Sets the UDID of the profile changed by this command.
     *
     * @param profileUDID The UDID of the profile changed by this command.
     */
    public void setProfileUDID(String profileUDID)
    {
        this.profileUDID = profileUDID;
    }

    /**
     * Gets the APNS status.
     *
     * @return The APNS status.
     */
    public String getApnsResultStatus()
    {
        return apnsResultStatus;
    }

    /**
     * Sets the APNS status.
     *
     * @param apnsResultStatus The APNS status.
     */
    public void setApnsResultStatus(String apnsResultStatus)
    {
        this.apnsResultStatus = apnsResultStatus;
    }

    /**
     * Gets the error code.
     *
     * @return The error code.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Sets the error code.
     *
     * @param errorCode The error code.
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Gets the error domain.
     *
     * @return The error domain.
     */
    public String getErrorDomain()
    {
        return errorDomain;
    }

    /**
     * Sets the error domain.
     *
     * @param errorDomain The error domain.
     */
    public void setErrorDomain(String errorDomain)
    {
        this.errorDomain = StringUtils.ifEmpty(errorDomain, "");
    }

    /**
     * Gets the localized error description.
     *
     * @return The localized error description.
     */
    public String getErrorLocalizedDescription()
    {
        return errorLocalizedDescription;
    }

    /**
     * Sets the localized error description.
     *
     * @param errorLocalizedDescription The localized error description.
     */
    public void setErrorLocalizedDescription(String errorLocalizedDescription)
    {
        this.errorLocalizedDescription = StringUtils.ifEmpty(errorLocalizedDescription, "");
    }

    /**
     * Gets the US-English error description.
     *
     * @return The US-English error description.
     */
    public String getErrorEnglishDescription()
    {
        return errorEnglishDescription;
    }

    /**
     * Sets the US-English error description.
     *
     * @param errorEnglishDescription The US-English error description.
     */
    public void setErrorEnglishDescription(String errorEnglishDescription)
    {
        this.errorEnglishDescription = StringUtils.ifEmpty(errorEnglishDescription, "");
    }



    /**
     * Sets the error from an MDMError.
     *
     * @param error MDMError object containing error information.
     */
    public void setError(MDMError error)
    {
        // The MDMError code is narrowed to int, so a value outside the int range wraps.
        setErrorCode((int) error.getErrorCode());
        setErrorDomain(error.getErrorDomain());
        setErrorEnglishDescription(error.getUsEnglishDescription());
        setErrorLocalizedDescription(error.getLocalizedDescription());
    }

    /**
     * Gets the date sent.
     *
     * @return The date sent.
     */
    public GregorianCalendar getDateSent()
    {
        return dateSent;
    }

    /**
     * Sets the date sent.
     *
     * @param dateSent The date sent.
     */
    public void setDateSent(GregorianCalendar dateSent)
    {
        this.dateSent = dateSent;
    }

    /**
     * Gets the date completed.
     *
     * @return The date completed.
     */
    public GregorianCalendar getDateCompleted()
    {
        return dateCompleted;
    }

    /**
     * Sets the date completed.
     *
     * @param dateCompleted The date completed.
     */
    public void setDateCompleted(GregorianCalendar dateCompleted)
    {
        this.dateCompleted = dateCompleted;
    }


    /**
     * Gets the date of the last push notification sent.
     *
     * @return The date.
     */
    public GregorianCalendar getLastPushNotificationSent()
    {
        return lastPushNotificationSent;
    }

    /**
     * Sets the last push notification sent date.
     *
     * @param lastPushNotificationSent The date last sent.
     */
    public void setLastPushNotificationSent(GregorianCalendar lastPushNotificationSent)
    {
        this.lastPushNotificationSent = lastPushNotificationSent;
    }



    /**
     * Getter for the time the command is valid after.
     *
     * @return The time the command is valid after.
     */
    public GregorianCalendar getCommandValidAfter()
    {
        return commandValidAfter;
    }

    /**
     * Sets the time the command is valid after.
     *
     * @param commandValidAfter The time the command is valid after.
     */
    public void setCommandValidAfter(GregorianCalendar commandValidAfter)
    {
        this.commandValidAfter = commandValidAfter;
    }

    /**
     * Returns no privilege by default; subclasses that need one override this.
     */
    public Privilege getPrivilege()
    {
        return null;
    }
}
