/*
 * Builds the SetupConfiguration MDM command for a computer from the account settings of the
 * prestage associated with it. The constructor resolves those settings once. buildPlist then flags
 * how the primary setup account is handled and adds an AdminAccount dictionary. That dictionary
 * comes from the prestage when it asks for a local admin account, or from the global enrollment
 * settings otherwise. If building the admin account throws, the whole command is dropped and null
 * is returned.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettingsHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.AdminAccountInfo;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import org.apache.log4j.Logger;

public class SetupConfigurationResponse extends MDMResponsePlistAction
{
    private static Logger jamfLog = Logger.getLogger(SetupConfigurationResponse.class);

    /**
     * Read once in the constructor, so later changes to the prestage are not seen by this
     * instance.
     */
    private PrestageAccountSettings prestageAccountSettings;

    public SetupConfigurationResponse(String uuid, AppleMDMCapable device)
    {
        super(uuid, device);

        // The cast assumes a computer; any other AppleMDMCapable fails here with a
        // ClassCastException before any settings are read.
        ComputerShell shell = (ComputerShell) device;
        ComputerPrestage enrollment = (ComputerPrestage) EnrollmentAssociationHelper.readAssociation(shell);
        prestageAccountSettings = PrestageAccountSettingsHelper.getInstance().read(enrollment);
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.SetupConfiguration;
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");

        // Only Standard and Skip add a key; any other account type leaves the Command dictionary
        // without either flag.
        switch (prestageAccountSettings.getUserAccountType())
        {
            case Standard:
                commandDict.setBool("SetPrimarySetupAccountAsRegularUser", true);
                break;
            case Skip:
                commandDict.setBool("SkipPrimarySetupAccountCreation", true);
                break;
            default:
                break;
        }

        try
        {
            commandDict.put("AdminAccount", buildAdminAccountInfo());
        }
        catch (Exception e)
        {
            jamfLog.error("Error generating passwordHash", e);
            // Callers get null instead of a command that lacks its AdminAccount entry.
            plist = null;
        }

        return plist;
    }

    /**
     * Any exception from either factory or from building the dictionary propagates to buildPlist,
     * which turns it into a null command.
     */
    private Dict buildAdminAccountInfo() throws Exception
    {
        AdminAccountInfo adminAccountInfo;
        if (prestageAccountSettings.shouldCreateLocalAdminAccount())
        {
            adminAccountInfo = AdminAccountInfo.Factory.from(prestageAccountSettings);
        }
        else
        {
            Enrollment enrollment = EnrollmentHelper.getEnrollment();
            adminAccountInfo = AdminAccountInfo.Factory.from(enrollment, getDevice());
        }
        return adminAccountInfo.getAdminAccountDict();
    }
}
