/*
 * Processes a device's status report for an earlier MDM command. It decides whether the outcome
 * should be recorded, writes it to the matching command row, publishes an MDM event, and then runs
 * follow-up work chosen by the reported status. Subclasses set `status`, and optionally `state`,
 * through the protected setters before `process` runs. Both `updateStatus` and `postUpdate` read
 * `status`, and the switch in `postUpdate` needs it to be non-null. The command's retry attributes
 * are loaded lazily once and cached in `commandAttributes`. The error checks use them, and so do
 * the retry-count increments in `postUpdate`.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.activationlock.ActivationLockService;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.events.EventLogPublisher;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.actions.DeviceConfiguredHelper;
import com.pelreren.jss.mdm.actions.MDMActionFactory;
import com.pelreren.jss.mdm.actions.MDMRequestAction;
import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.mdm.actions.MDMResponseAction;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.classroom.AppInstallationStatus;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.ebook.EBookDeployment;
import com.pelreren.jss.objects.mobiledevice.InstalledEBook;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributeHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserCheckinHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ApplyRedemptionCodeCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class StatusUpdate<T extends MDMRequestDataLayer> extends MDMRequestAction<T>
{
    /**
     * Retry ceiling for store-disabled errors and DeviceConfigured errors. While the stored retry
     * count is below 5, those errors are retried instead of recorded. For example, a count of 4
     * still retries, and a count of 5 takes the normal error path.
     */
    public static final int MAX_RETRIES = 5;
    private static final Logger jamfLog = Logger.getLogger(StatusUpdate.class);
    /**
     * Outcome reported by the device. It picks the SQL result value in `updateStatus` and the
     * branch in `postUpdate`, so it must be non-null before `process` is called.
     */
    private MDMStatus status;
    /**
     * Management state string from the report. `updateState` does nothing when it is null or
     * empty.
     */
    private String state;
    /**
     * Cache filled on the first call to `getCommandRetryCount`. The same object is later handed to
     * the retry-count increment, so both read and write go through one instance.
     */
    private MDMCommandAttributes commandAttributes = null;

    public StatusUpdate(byte[] mdmSignature,
                        byte[] requestContent,
                        AppleMDMCapable device,
                        T data)
    {
        super(mdmSignature, requestContent, device, true, data);
    }

    /**
     * Order matters here. The optional DEP override runs first so that the database write sees
     * `NotNow` and an empty error chain. The event is published after the write, and `postUpdate`
     * runs last on the final status. The return value reflects only the database write.
     */
    @Override public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        //We will not mark the failure if it failed during dep runs and is configured with the knob
        if (getDevice().getManageableType() == DeviceType.IOS
                && isFailedOnNewDepEnrollment(Knobs.getLongValue(
                SettingsKeys.Initial_Inventory_Watcher_FailedToNotNowPeriod, TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS))))
        {
            // Clearing the chain makes `shouldMarkInactive` false. The row is then stored as
            // `NotNow` with error code -1 and inactive 0, not as a failure. With the default knob
            // the window is 3,600,000 ms, which is one hour after enrollment.
            getErrorChain().clear();
            setStatus(MDMStatus.NotNow);
            // This cast relies on the IOS check above.
            MobileDeviceShell md = (MobileDeviceShell) getDevice();
            InitialInventoryWatcher.watchForPostDEPInstallApplicationSuccess(md);
            // The retry of the same command is pushed back by 60000 ms, which is one minute.
            MDMHelper.delayCommand(getDevice(), getCommandUUID(), 60000);
        }

        boolean success;
        // Only an inventory UserList error skips the write. In that case the method still reports
        // success, and the event and follow-up work still run.
        if (shouldUpdateDBStatus())
        {
            success = updateStatus(getDevice());
        }
        else
        {
            success = true;
        }
        EventLogPublisher.getInstance().publishMDMEvent(this);
        postUpdate();
        return success;
    }

    /**
     * Writes the status, error details and inactive flag into the command row for this device and
     * command UUID. It returns true when nothing needed writing. It returns false only for an
     * unsupported device type or when the write throws.
     */
    protected boolean updateStatus(AppleMDMCapable device)
    {
        boolean result = true;
        //if there is no command uuid, this message came from APNs gateway
        if (!StringUtils.isBlank(getCommandUUID()) && !isPeekABooError() && !isDeviceConfiguredError())
        {
            String sql = "";
            // Each device type stores its id in a different column. The rest of the statement is
            // identical across the cases.
            switch (device.getManageableType())
            {
                case COMPUTER:
                    sql = "UPDATE mobile_device_management_commands SET apns_result_status=?, error_code=?, error_domain=?, error_localized_description=?, error_english_description=?, inactive=? WHERE computer_id=? AND uuid=?";
                    break;
                case IOS:
                    sql = "UPDATE mobile_device_management_commands SET apns_result_status=?, error_code=?, error_domain=?, error_localized_description=?, error_english_description=?,inactive=? WHERE device_id=? AND uuid=?";
                    break;
                case USER:
                    sql = "UPDATE mobile_device_management_commands SET apns_result_status=?, error_code=?, error_domain=?, error_localized_description=?, error_english_description=?, inactive=? WHERE computer_user_pushtoken_id=? AND uuid=?";
                    break;
                case IOS_USER:
                    sql = "UPDATE mobile_device_management_commands SET apns_result_status=?, error_code=?, error_domain=?, error_localized_description=?, error_english_description=?, inactive=? WHERE mobile_user_pushtoken_id=? AND uuid=?";
                    break;
                default:
                    // Any other manageable type leaves the row untouched and reports failure.
                    return false;
            }

            PreparedStatement ps = null;
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                // These defaults are what a successful status stores: code -1 and empty strings.
                int errorCode = -1;
                String errorDomain = "";
                String errorLocalized = "";
                String errorEnglish = "";
                // True when the error chain is non-empty and the report is not an
                // education-profile install error.
                boolean foundAnError = shouldMarkInactive();

                if (foundAnError && !hasFailedSubcommands())
                {
                    String logMessage = "ErrorChain messages:\n";
                    // Every error is logged, but each pass overwrites the stored values. With two
                    // errors in the chain, only the second one's code and descriptions reach the
                    // row.
                    for (MDMError err : getErrorChain())
                    {
                        errorCode = (int) err.getErrorCode();
                        errorLocalized = err.getLocalizedDescription();
                        errorEnglish = err.getUsEnglishDescription();
                        logMessage += err.toString() + "\n";
                    }
                    jamfLog.debug(logMessage);
                }
                //We do not currently log the sub-command errors
                else if (hasFailedSubcommands())
                {
                    // Here the base class always returns false, so this branch only runs when a
                    // subclass overrides `hasFailedSubcommands`. Setting `foundAnError` makes the
                    // row inactive even with an empty chain.
                    errorCode = MDMConstants.BYOSubcommandErrorCode;
                    errorEnglish = "An error occurred installing a sub-command";
                    errorLocalized = errorEnglish;
                    foundAnError = true;
                }

                ps.setString(1, status.getValue());
                ps.setInt(2, errorCode);
                ps.setString(3, errorDomain);
                ps.setString(4, errorLocalized);
                ps.setString(5, errorEnglish);
                // The inactive column gets 1 for any recorded error and 0 otherwise.
                ps.setInt(6, (foundAnError ? 1 : 0));
                // The device id is bound to whichever id column the switch above selected.
                ps.setInt(7, device.getID());
                ps.setString(8, getCommandUUID());

                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                // A failed write is logged and reported as false. The finally block still closes
                // the statement.
                jamfLog.error("Error updating status - " + t.toString());
                jamfLog.debug("Error updating status", t);
                result = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
        return result;
    }

    /**
     * An education-profile install error keeps its status, but it is stored without error details
     * and is not marked inactive.
     */
    protected boolean shouldMarkInactive()
    {
        if (getErrorChain() != null
                && !getErrorChain().isEmpty()
                && !isEduProfileInstallError())
        {
            return true;
        }
        return false;
    }

    /**
     * Runs the follow-up work for the reported status. After the switch, `restrictAppStore` runs
     * for every status, including ones that match no case.
     */
    protected void postUpdate()
    {
        switch (status)
        {
            case Acknowledged:
                // Most of these steps check the type of the previous command themselves and do
                // nothing when it does not match. `createAccompanyingCommands`, however, runs
                // whenever a previous command exists.
                deleteManagementInfoForErase();
                updateState();
                updateAppLockAssignments();
                createAccompanyingCommands();
                checkDeviceConfigured();
                cleanUpLostMode();
                updateEduHash();
                break;
            case Idle:
                // On `Idle`, the device's NotNow queue, feedback errors and network connection
                // errors are all cleared.
                UpdateMDMCommandQueue.clearNotNowQueueForDevice(getDevice());
                UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(getDevice());
                // clear any network connection errors recorded for the device
                PushNotificationUtility.clearNetworkConnectionErrors(getDevice());
                // User push tokens also get their error queue cleared, their linked computer
                // recalculated, and their VPP invitations checked.
                if (getDevice().getManageableType() == DeviceType.USER)
                {
                    UpdateMDMCommandQueue.clearErrorQueueForDevice(getDevice());
                    UserPushToken token = (UserPushToken) getDevice();
                    ComputerHelper.recalculate(token);
                    calculateVppInvitationsForUserToken(token);

                }
                else if (getDevice().getManageableType() == DeviceType.IOS_USER)
                {
                    // For iOS user tokens, the first command supplied by the check-in helper is
                    // queued for this token.
                    MobileDeviceManagementCommand command = MobileUserCheckinHelper.getInstance().getFirstCommand((MobileUserPushToken) getDevice());
                    MDMHelper.addToQueue(command, CollectionUtils.arrayListWithObjects(getDevice()), -1);
                }
                break;
            case Error:
                // For a retryable store-disabled error, `updateStatus` skipped the write. Here
                // only the retry count goes up, so the install is not marked failed.
                if (isPeekABooError())
                {
                    jamfLog.warn("Peek-a-boo error while installing app. We will not mark the app as failed so the system will retry later.");
                    MDMCommandAttributeHelper.incrementCommandRetryCount(getDevice(), getCommandUUID(), commandAttributes);
                }
                else
                {
                    markInstallError();
                }
                // This check is independent of the store-disabled branch. `markInstallError` has
                // no branch for DeviceConfigured, so for that command the retry increment is the
                // only effect.
                if (isDeviceConfiguredError())
                {
                    jamfLog.warn("Error with DeviceConfigured command.  Will not mark command as failed so system will retry later.");
                    MDMCommandAttributeHelper.incrementCommandRetryCount(getDevice(), getCommandUUID(), commandAttributes);
                }
                // A partial inventory report is removed on both `Error` and `NotNow`.
                deleteReportIfNecessary();
                break;
            case NotNow:
                deleteReportIfNecessary();
                // A computer that defers a DEP quick-add package install while that install is
                // still pending starts the post-DEP watcher. This happens only within one hour of
                // a prestage enrollment.
                if (getDevice().getManageableType() == DeviceType.COMPUTER &&
                        getPrevCommand() != null &&
                        getPrevCommand().getCommand() == MDMCommand.InstallApplication &&
                        MDMHelper.commandIsPending(MDMCommand.InstallApplication, MDMConstants.INSTALL_DEP_QUICK_ADD_PKG, getDevice()))
                {
                    if (isFailedOnNewDepEnrollment(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)))
                    {
                        InitialInventoryWatcher.watchForPostDEPInstallApplicationSuccess(getDevice());
                    }
                }
                break;
            case CommandFormatError:
                // A formatting error is only logged. The status was already written by
                // `updateStatus`.
                jamfLog.warn("Received a formatting error for command " + getCommandUUID());
                break;
            default:
        }
        restrictAppStore();
    }

    private void deleteReportIfNecessary()
    {
        if (shouldDeletePartialReport())
        {
            deletePartialReport();
        }
    }

    /**
     * True when an inventory update is pending for this command UUID and the previous command is
     * not the first inventory command.
     */
    private boolean shouldDeletePartialReport()
    {
        return MDMHelper.isUpdateInventoryPending(getDevice(), getCommandUUID()) &&
                getPrevCommand() != null &&
                getPrevCommand().getCommand() != MDMHelper.getFirstInventoryCommand();
    }

    /**
     * After `DisableLostMode` is acknowledged on an iOS device, the stored lost-mode display data
     * is cleared.
     */
    private void cleanUpLostMode()
    {
        if (getPrevCommand() != null &&
                getDevice().getManageableType() == DeviceType.IOS &&
                getPrevCommand().getCommand().equals(MDMCommand.DisableLostMode))
        {
            new MobileIOSDeviceHelper().clearLostModeDisplayData((MobileDevice) getDevice());
        }
    }

    /**
     * Acknowledging a `DeviceConfigured` command hands off to `DeviceConfiguredHelper` to record
     * it.
     */
    private void checkDeviceConfigured()
    {
        if (getPrevCommand() != null && getPrevCommand().getCommand().equals(MDMCommand.DeviceConfigured))
        {
            DeviceConfiguredHelper deviceConfiguredManager = new DeviceConfiguredHelper(getDevice());
            deviceConfiguredManager.acknowledgeDeviceConfigured();
        }
    }

    /**
     * True only for an `Error` on a `DeviceConfigured` command whose retry count is below
     * `MAX_RETRIES`. For example, a count of 2 yields true, so the write is skipped and the count
     * is incremented. A count of 5 yields false, and the error is recorded.
     */
    private boolean isDeviceConfiguredError()
    {
        boolean deviceConfiguredError = false;
        if (status == MDMStatus.Error && getPrevCommand() != null)
        {
            MDMCommand command = getPrevCommand().getCommand();
            if (command == MDMCommand.DeviceConfigured)
            {
                deviceConfiguredError = getCommandRetryCount() < MAX_RETRIES;
            }
        }
        return deviceConfiguredError;
    }

    /**
     * True for an `Error` on an `InstallProfile` command whose profile id is the education-profile
     * constant.
     */
    private boolean isEduProfileInstallError()
    {
        if (status == MDMStatus.Error && getPrevCommand() != null)
        {
            MobileDeviceManagementCommand command = getPrevCommand();
            if (command.getCommand() == MDMCommand.InstallProfile && command.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * The status is not checked here, so any report carrying a store-disabled error counts. The
     * first matching error decides the result from the retry count, and any further errors are not
     * examined.
     */
    private boolean isPeekABooError()
    {
        if (getErrorChain() == null)
        {
            return false;
        }
        for (MDMError err : getErrorChain())
        {
            if ((int) err.getErrorCode() == MDMConstants.STORE_DISABLED_ERROR)
            {
                return getCommandRetryCount() < MAX_RETRIES; //dont count too many retries
            }
        }
        return false;
    }

    /**
     * The first call loads the attributes from storage. Later calls reuse the cached object, and
     * that object must be non-null.
     */
    private int getCommandRetryCount()
    {
        if (commandAttributes == null)
        {
            commandAttributes = MDMCommandAttributeHelper.getCommandAttributes(getDevice(), getCommandUUID());
        }
        return commandAttributes.getCommandRetryCount();
    }

    /**
     * Check if there are any relevant vpp invitations for the username associated to the user push token
     **/
    private void calculateVppInvitationsForUserToken(UserPushToken token)
    {
        String username = token.getUserShortName();
        if (username != null && !username.isEmpty())
        {
            User user = UserHelper.getUserByUsername(username);
            if (user != null)
            {
                VPPInvitationHelper.sendInvitations(user, false);
            }
        }
    }

    /**
     * Rebuilds the response action for the previous command. Each accompanying request is queued
     * for its paired device; the tuple's `x` holds the request and `y` holds the device.
     */
    protected void createAccompanyingCommands()
    {
        MDMResponseAction resp = getPreviousMDMResponse();
        if (resp != null)
        {
            for (Tuple<MDMCommandRequest, AppleMDMCapable> command : resp.getAccompanyingCommandsDevices())
            {
                MDMHelper.addToQueue(command.y, command.x);
            }
        }
    }

    /**
     * Returns null when there is no previous command. Otherwise it returns what the factory builds
     * for that command and device.
     */
    protected MDMResponseAction getPreviousMDMResponse()
    {
        MobileDeviceManagementCommand mdmc = getPrevCommand();
        if (mdmc != null)
        {
            MDMResponseAction resp = MDMActionFactory.createActionForResponse(mdmc, getDevice());
            return resp;
        }
        return null;
    }

    /**
     * Only runs for iOS devices. It removes the newest report for the device along with its detail
     * rows, then points the denormalized device row at whichever report is now newest. For
     * example, with reports 40 and 41, report 41 is deleted and `last_report_id` becomes 40 with
     * report 40's date.
     */
    private void deletePartialReport()
    {
        if (getDevice().getManageableType() == DeviceType.IOS)
        {
            MobileDeviceShell md = (MobileDeviceShell) getDevice();
            PreparedStatement ps = null;
            ResultSet rs = null;
            // Stays -1 if the lookup throws.
            int curReport = -1;

            String sql = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ?";
            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, md.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next())
                {
                    // By JDBC rules, a NULL `MAX` (no reports at all) is read as 0.
                    curReport = rs.getInt(1);
                }
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            sql = "DELETE FROM mobile_device_details WHERE report_id=?";
            // Each statement has its own try block, so one failed delete still lets the remaining
            // tables be processed.
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            //cert
            sql = "DELETE FROM mobile_device_installed_certificates WHERE report_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
            //profile
            sql = "DELETE FROM mobile_device_installed_profiles WHERE report_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
            //prov profile
            sql = "DELETE FROM mobile_device_installed_provisioning_profiles WHERE report_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
            //apps
            sql = "DELETE FROM mobile_device_installed_applications WHERE report_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            //available update
            ReportHelper.deleteReports("mobile_device_available_updates", curReport);
            //shared ipad
            ReportHelper.deleteReports("shared_device_users", curReport);
            // the report itself
            sql = "DELETE FROM reports WHERE report_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, curReport);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            int prevReport = -1;
            long prevReportDate = -1;

            // The same `MAX` query is run again after the delete, so it now returns the report
            // that preceded the removed one.
            sql = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ?";
            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, md.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next())
                {
                    prevReport = rs.getInt(1);
                }
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            sql = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, prevReport);
                rs = DataSource.executeQuery(ps);
                if (rs.next())
                {
                    // If no row matches, for example when `prevReport` is 0, the date stays -1.
                    prevReportDate = rs.getLong(1);
                }
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            // The denormalized row is always rewritten with whatever values the two lookups
            // produced.
            sql = "UPDATE mobile_devices_denormalized SET last_report_id=?, last_report_date_epoch=? WHERE mobile_device_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, prevReport);
                ps.setLong(2, prevReportDate);
                ps.setInt(3, md.getID());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

        }
    }

    /**
     * Acts only when an iOS device acknowledges `RemoveProfile` for the app-lock or URL-lock
     * profile. The transition states from the command attributes and the current app-lock install
     * status decide which of the three classroom records are cleared. Each check is independent,
     * so one removal can clear several records.
     */
    private void updateAppLockAssignments()
    {
        MobileDeviceManagementCommand mdmc = getPrevCommand();

        // Both flags are false when there is no previous command, so the getters below are not
        // reached with a null command.
        boolean profileIsRelatedToCasperFocus = mdmc != null && (mdmc.getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE || mdmc.getProfileID() == MDMConstants.INSTALL_URL_LOCK_PROFILE);
        boolean profileRemoved = mdmc != null && getDevice().getManageableType() == DeviceType.IOS && MDMCommand.RemoveProfile == mdmc.getCommand();
        if (profileIsRelatedToCasperFocus && profileRemoved)
        {
            String casperFocusTransitionState = mdmc.getCommandAttributes().getCasperFocusTransitionState();
            String eyesUpTransitionState = mdmc.getCommandAttributes().getCasperFocusEyesUpState();
            AppInstallationStatus installationStatus = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(getDevice().getID()).getInstallationStatus();

            if (shouldClearAppLockRecord(mdmc.getProfileID(), casperFocusTransitionState, installationStatus))
            {
                ClassroomHelper.getInstance().clearAppLockForDevice(getDevice());
            }
            if (shouldClearUrlLockRecord(mdmc.getProfileID(), casperFocusTransitionState))
            {
                ClassroomHelper.getInstance().clearUrlLockForDevice(getDevice());
            }
            if (shouldClearEyesUpRecord(mdmc.getProfileID(), eyesUpTransitionState))
            {
                ClassroomHelper.getInstance().clearEyesUpForDevice(getDevice());
            }
        }
    }

    /**
     * Runs only for the education profile on iOS. An acknowledged install stores the hash from the
     * command attributes, and an acknowledged removal deletes the stored hash.
     */
    private void updateEduHash()
    {
        MobileDeviceManagementCommand mdmc = getPrevCommand();

        boolean isEduProfile = mdmc != null && mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU;
        if (isEduProfile && getDevice().getManageableType() == DeviceType.IOS)
        {
            if (MDMCommand.InstallProfile == mdmc.getCommand())
            {
                EducationLookupServiceImpl.getInstance().updateHashForDevice(getDevice().getID(), mdmc.getCommandAttributes().getEduHash());
            }
            else if (MDMCommand.RemoveProfile == mdmc.getCommand())
            {
                EducationLookupServiceImpl.getInstance().deleteHashForDevice(getDevice().getID());
            }
        }
    }

    /**
     * Never clears when the app lock is `NOT_INSTALLED`. Otherwise an app-lock profile removal
     * clears it when there is no transition state. A URL-lock profile removal clears it unless the
     * transition state is `InstallAppLock`, and a blank state counts as "not `InstallAppLock`".
     */
    private boolean shouldClearAppLockRecord(int profileId, String casperFocusTransitionState, AppInstallationStatus installationStatus)
    {
        if (installationStatus != AppInstallationStatus.NOT_INSTALLED)
        {
            if (profileId == MDMConstants.INSTALL_APP_LOCK_PROFILE && StringUtils.isBlank(casperFocusTransitionState))
            {
                return true;
            }
            if (profileId == MDMConstants.INSTALL_URL_LOCK_PROFILE && !CasperFocusTransitionStates.InstallAppLock.toString().equals(casperFocusTransitionState))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a URL-lock profile removal with a blank transition state.
     */
    private boolean shouldClearUrlLockRecord(int profileId, String casperFocusTransitionState)
    {
        return profileId == MDMConstants.INSTALL_URL_LOCK_PROFILE && StringUtils.isBlank(casperFocusTransitionState);
    }

    /**
     * True only for an app-lock profile removal while eyes-up is in its disabling state.
     */
    private boolean shouldClearEyesUpRecord(int profileId, String eyesUpTransitionState)
    {
        return profileId == MDMConstants.INSTALL_APP_LOCK_PROFILE && CasperFocusEyesUpState.DisablingEyesUp.toString().equals(eyesUpTransitionState);
    }

    /**
     * Marks the pending deployment tied to the failed command, based on the command type.
     */
    private void markInstallError()
    {
        AppleMDMCapable device = getDevice();

        MobileDeviceManagementCommand prev = getPrevCommand();
        if (prev != null)
        {
            MDMCommand command = prev.getCommand();
            if (command == MDMCommand.InstallApplication)
            {
                // Only `MobileDevice` instances are handled, so `InstallApplication` errors from
                // other device classes change nothing here.
                if (device instanceof MobileDevice)
                {
                    // a recently updated license delays the command instead of failing the install
                    long arbitraryDelayAmount = TimeUnit.MILLISECONDS.convert(7, TimeUnit.MINUTES);
                    VPPAssociatedLicense license = VPPLicenseHelper.getLicenseForMobileAppOnDevice((MobileDevice) device, prev.getProfileID());
                    // True when the user-assigned license changed within the last 7 minutes. For
                    // example, a license updated 5 minutes ago satisfies `updateEpoch > now -
                    // 420000`.
                    boolean userLicenseCondition = license != null && license.getUpdateEpoch() > System.currentTimeMillis() - arbitraryDelayAmount;
                    VPPAssociatedLicense deviceLicense = VPPLicenseHelper.getLicenseAssignedBySerialNumberAndAppId((MobileDevice) device, prev.getProfileID());
                    boolean deviceLicenseCondition = deviceLicense != null && deviceLicense.getUpdateEpoch() > System.currentTimeMillis() - arbitraryDelayAmount;
                    boolean userCondition = false;
                    if (userLicenseCondition || deviceLicenseCondition || userCondition)
                    {
                        // Instead of failing the install, the result is reset to empty with code
                        // -1, the command is made active again, and it is delayed by 7 minutes.
                        MDMHelper.enterAPNSResultStatusForCommand(prev.getUuid(), "", -1, "", "", "", device);
                        MDMHelper.markActive(CollectionUtils.linkedListWithObjects(prev), true);
                        MDMHelper.delayCommand(prev, arbitraryDelayAmount);
                    }
                    else
                    {
                        // With no recently changed license, the pending app install for this app
                        // id is marked failed.
                        AppDeployment.markPendingAppInstallAsFailed(device, prev.getProfileID());
                    }
                }
            }
            else if (command == MDMCommand.InstallMedia)
            {
                // A failed `InstallMedia` marks the pending ebook install for this device and book
                // id as failed.
                EBookDeployment.markPendingEBookInstallAsFailed(device.getID(), prev.getProfileID());
            }
            else if (command == MDMCommand.InstallProfile)
            {
                // For computer profiles, the first SCEP payload that uses the MS challenge causes
                // the command to be passed to `markActive` with false. The `break` stops after
                // that first payload.
                if (device.getMDMCapableType() == MDMCapableType.Computer)
                {
                    int id = prev.getProfileID();
                    OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(id);
                    if (profile != null)
                    {
                        List<Payload> payloads = profile.getPayloads().getPayloadContentForType("com.apple.security.scep");
                        for (Payload p : payloads)
                        {
                            // This cast assumes every payload returned for the SCEP type is a
                            // `SCEP` instance.
                            SCEP scep = (SCEP) p;
                            if (scep.isMSSCEPCHALLENGE())
                            {
                                MDMHelper.markActive(CollectionUtils.linkedListWithObjects(prev), false);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the reported management state into the app or ebook deployment queue of the previous
     * command.
     */
    protected void updateState()
    {
        if (getPrevCommand() != null && state != null && !state.isEmpty())
        {
            MDMCommand command = getPrevCommand().getCommand();
            if (command == MDMCommand.InstallApplication)
            {
                AppDeployment.updateStatusForAppDeploymentQueue(getDevice(), getPrevCommand().getProfileID(), state);
                // A `NeedsRedemption` state queues an `ApplyRedemptionCode` command for this
                // device and app id.
                if (state.equals("NeedsRedemption"))
                {
                    //send apply redemption command to fix it
                    ApplyRedemptionCodeCommand mdmc = new ApplyRedemptionCodeCommand(MDMCapableType.iPhone, getPrevCommand().getProfileID());
                    mdmc.setDeviceId(getDevice().getID());
                    CommandFactory.insertCommand(mdmc, null);
                }
            }
            else if (command == MDMCommand.InstallMedia)
            {
                EBookDeployment book = EBookDeployment.getStatusForEBookDeploymentQueue(getDevice().getID(), getPrevCommand().getProfileID());
                InstalledEBook.ManagementState bookState = InstalledEBook.ManagementState.getStateByName(state);
                if (book.getState() == InstalledEBook.ManagementState.DELAYED && bookState == InstalledEBook.ManagementState.INSTALLING)
                {
                    // A book already in `DELAYED` keeps that state when the report says
                    // `INSTALLING`.
                    bookState = InstalledEBook.ManagementState.DELAYED; //it should never change from delayed to installing
                }
                // The final -1 argument is passed unchanged to the queue update.
                EBookDeployment.updateStatusForEBookDeploymentQueue(getDevice().getID(), getPrevCommand().getProfileID(), bookState, -1);
            }
        }
    }

    /**
     * Applies to iOS devices whose previous command requires the App Store. A ProfileList command
     * is queued when the device is App Store restricted. It is also queued when the device is not
     * restricted and no App-Store-requiring command is still pending. The only case with no
     * queueing is an unrestricted device that still has such a command pending.
     */
    private void restrictAppStore()
    {
        if (getPrevCommand() != null && getPrevCommand().getCommand().isCommandRequiringAppStore()
                && getDevice().getManageableType() == DeviceType.IOS)
        {
            MobileIOSDevice md = (MobileIOSDevice) getDevice();
            // we need full object to find restriction details
            MobileDeviceHelper.getInstance(md).fillMobileDeviceDetails(md);

            // if the device has restriction
            if (md.isAppStoreRestricted())
            {
                MobileDeviceManagementCommand profileList = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                profileList.setCommand(MDMCommand.ProfileList);

                MDMHelper.addToQueue(profileList, CollectionUtils.arrayListWithObjects(getDevice()), -1);
            }
            else if (!MDMHelper.isRequiresAppStorePending(md))
            {
                MobileDeviceManagementCommand profileList = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                profileList.setCommand(MDMCommand.ProfileList);

                MDMHelper.addToQueue(profileList, CollectionUtils.arrayListWithObjects(getDevice()), -1);
            }
        }
    }

    /**
     * After an acknowledged `EraseDevice`, removes the device's management data, and for iOS may
     * clear Activation Lock first. Devices that are not computer shells, mobile device shells or
     * user push tokens are skipped before any query runs.
     */
    private void deleteManagementInfoForErase()
    {
        if (getDevice() == null)
        {
            return;
        }

        String idColumn = "";
        if (getDevice() instanceof ComputerShell)
        {
            idColumn = "computer_id";
        }
        else if (getDevice() instanceof MobileDeviceShell)
        {
            idColumn = "device_id";
        }
        else if (getDevice() instanceof UserPushToken)
        {
            idColumn = "computer_user_pushtoken_id";
        }
        else
        {
            return;
        }

        // `idColumn` is always one of the three literals chosen above.
        String sql = "SELECT * FROM mobile_device_management_commands WHERE " + idColumn + "=? AND uuid=?";
        String command = null;
        String commandAttributes = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, getDevice().getID());
            ps.setString(2, getCommandUUID());
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                command = rs.getString("command");
                commandAttributes = rs.getString("command_attributes");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error selecting command from status", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // If the row is missing or the lookup failed, `command` stays null and nothing is deleted.
        if (command != null && command.equals(MDMCommand.EraseDevice.getCommandName()))
        {
            if (getDevice().getManageableType() == DeviceType.IOS)
            {
                try
                {
                    MobileDevice mobileDeivce = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(getDevice().getID());
                    MDMCommandAttributes attributes;
                    // Because of short-circuit order, the attributes are deserialized only when
                    // the string is non-blank and Activation Lock is enabled. Then the lock is
                    // cleared only if the deserialized attributes request it.
                    if (StringUtils.isNotBlank(commandAttributes)
                            && mobileDeivce.isActivationLockEnabled()
                            && (attributes = MDMCommandAttributes.deserialize(commandAttributes)) != null
                            && attributes.isClearActivationLock())
                    {
                        ActivationLockService.clearActivationLock(mobileDeivce);
                    }
                    // Management information is deleted whether or not the lock was cleared.
                    MobileDeviceHelper.getDefaultInstance().deleteManagementInformation(mobileDeivce, false);
                }
                catch (ClassCastException e)
                {
                    jamfLog.error("Error casting device", e);
                }
            }
            else if (getDevice().getManageableType() == DeviceType.COMPUTER)
            {
                // Computers have both their management information and their management account
                // information removed, and then the computer is saved with recalculation.
                Computer comp = ComputerHelper.lookupDetailedComputer(getDevice().getID());
                ComputerHelper.deleteManagementInformation(comp, false, false);
                ComputerHelper.deleteManagementAccountInformation(comp);
                comp.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);

            }
        }
    }

    public MDMStatus getStatus()
    {
        return status;
    }

    /**
     * Besides subclasses, `process` also uses this setter to force `NotNow` during a recent DEP
     * enrollment.
     */
    protected void setStatus(MDMStatus status)
    {
        this.status = status;
    }

    protected void setState(String state)
    {
        this.state = state;
    }

    /**
     * False only for the inventory UserList error, which makes `process` skip the database write.
     */
    public boolean shouldUpdateDBStatus()
    {
        if (isInventoryUserListError())
        {
            return false;
        }

        return true;
    }

    /**
     * True when an error carries the invalid-request code, its English or localized description
     * contains "UserList", and an inventory update is pending for this command.
     * `StringUtils.contains` returns false for null descriptions.
     */
    private boolean isInventoryUserListError()
    {
        if (!hasErrors())
        {
            return false;
        }
        for (MDMError err : getErrorChain())
        {
            if ((int) err.getErrorCode() == MDMConstants.INVALID_REQUEST_ERROR
                    && (StringUtils.contains(err.getUsEnglishDescription(), "UserList")
                    || StringUtils.contains(err.getLocalizedDescription(), "UserList"))
                    && MDMHelper.isUpdateInventoryPending(getDevice(), getCommandUUID()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The base class always returns false. When a subclass returns true, `updateStatus` stores the
     * sub-command error code and marks the row inactive, even with an empty error chain.
     */
    public boolean hasFailedSubcommands()
    {
        return false;
    }

    protected String getState()
    {
        return state;
    }

    /**
     * Checks if an error or a NotNow was given for an app install or program invitation during a new
     * prestage enrollment within the given timeframe
     *
     * @return true if the command failed during a recent prestage enrollment, false otherwise
     */
    protected boolean isFailedOnNewDepEnrollment(long enrollmentWindow)
    {
        AppleMDMCapable device = getDevice();
        ManagementShell shell = null;
        if (device.getMDMCapableType() == MDMCapableType.User)
        {
            shell = ((UserPushToken) device).getComputer();
        }
        else if (device.getMDMCapableType() == MDMCapableType.Computer ||
                device.getMDMCapableType() == MDMCapableType.iPhone)
        {
            shell = (ManagementShell) device;
        }
        if (shell != null && isCommandFailsDuringDep() &&
                (getStatus() == MDMStatus.NotNow || hasErrors()))
        {
            long lastEnrolled = EnrollmentAssociationHelper.getEnrollmentAssociationEpochTime(shell);
            long maxEnrolledTime = lastEnrolled + enrollmentWindow;
            if (DateUtils.now() < maxEnrolledTime)
            {
                Object enrollment = EnrollmentAssociationHelper.readAssociation(shell);
                if (enrollment != null &&
                        (enrollment instanceof MobileDevicePrestage || enrollment instanceof ComputerPrestage))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the error chain exists and has at least one entry.
     */
    private boolean hasErrors()
    {
        return getErrorChain() != null && !getErrorChain().isEmpty();
    }

    /**
     * Only `InstallApplication` and `InviteToProgram` count as commands that can fail during DEP.
     */
    private boolean isCommandFailsDuringDep()
    {
        MobileDeviceManagementCommand prev = getPrevCommand();
        return prev != null && (
                MDMCommand.InstallApplication == prev.getCommand() ||
                        MDMCommand.InviteToProgram == prev.getCommand());
    }
}
