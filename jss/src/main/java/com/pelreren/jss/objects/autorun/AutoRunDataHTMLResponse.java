/*
 * Copies the imaging settings posted by the install section of an edit form into an AutoRunData,
 * and handles the form's add-row and remove-row actions for local accounts.
 * readObjectChangesFromRequestForPreStage reads each field in turn. Invalid fields are reported
 * through a validator that records errors on the request under the options tab and the install
 * side tab; the method's result comes from that validator. List settings are cleared and refilled
 * in place on the lists the AutoRunData returns. respondToCustomActionForPreStage changes only the
 * account rows and always asks for the edit page to be shown again.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.frontend.HTMLResponse;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads the imaging (autorun) settings that pages such as the PreStage page carry in their form,
 * and answers the form's own actions on those settings. The field names are those the legacy
 * imaging application also posts (see CasperStoreAutorun).
 */
public class AutoRunDataHTMLResponse
{
    private static Logger jamfLog = Logger.getLogger(AutoRunDataHTMLResponse.class);

    /**
     * Names of the request parameters read below. The exception, addition and newUser fields are
     * read with getParameterValues, which gives one value per selected item or per account row.
     */
    public static final String FIELD_CONFIGURATION = "configurationID";
    public static final String FIELD_TARGET_DRIVE = "targetDrive";
    public static final String FIELD_FORMAT_DRIVE = "formatDrive";
    public static final String FIELD_PACKAGE_SOURCE = "packageSource";
    public static final String FIELD_DISTRIBUTION_POINT = "distributionPointID";
    public static final String FIELD_DISTRIBUTION_SERVER = "distributionServerID";
    public static final String FIELD_REBOOT = "reboot";
    public static final String FIELD_CACHE_PACKAGES = "cachePackages";
    public static final String FIELD_IGNORE_DELAY = "ignoreDelay";
    public static final String FIELD_ARD1 = "ard1";
    public static final String FIELD_ARD2 = "ard2";
    public static final String FIELD_ARD3 = "ard3";
    public static final String FIELD_ARD4 = "ard4";
    public static final String FIELD_FIX_BY_HOST_FILES = "fixByHostFiles";
    public static final String FIELD_UPDATE_PREBINDINGS = "updatePrebindings";
    public static final String FIELD_FIX_PERMISSIONS = "fixPermissions";
    public static final String FIELD_SHOW_SETUP_ASSISTANT = "showSetupAssistant";
    public static final String FIELD_SET_OF_PASSWORD = "setOFPassword";
    public static final String FIELD_OF_MODE = "ofMode";
    public static final String FIELD_OF_PASSWORD = "ofPassword";
    public static final String FIELD_PACKAGE_EXCEPTION = "packageException";
    public static final String FIELD_PACKAGE_ADDITION = "packageAddition";
    public static final String FIELD_SCRIPT_EXCEPTION = "scriptException";
    public static final String FIELD_SCRIPT_ADDITION = "scriptAddition";
    public static final String FIELD_PRINTER_EXCEPTION = "printerException";
    public static final String FIELD_PRINTER_ADDITION = "printerAddition";
    public static final String FIELD_BINDING_EXCEPTION = "bindingException";
    public static final String FIELD_BINDING_ADDITION = "bindingAddition";
    public static final String FIELD_NEW_USER_USERNAME = "newUserUsername";
    public static final String FIELD_NEW_USER_REALNAME = "newUserRealname";
    public static final String FIELD_NEW_USER_PASSWORD = "newUserPassword";
    public static final String FIELD_NEW_USER_HOME = "newUserHome";
    public static final String FIELD_NEW_USER_HINT = "newUserHint";
    public static final String FIELD_NEW_USER_PICTURE = "newUserPicture";
    public static final String FIELD_NEW_USER_ADMIN = "newUserAdmin";
    /**
     * Zero-based position of the account row that REMOVE_NEW_USER removes.
     */
    public static final String FIELD_NEW_USER_INDEX = "newUserIndex";

    /**
     * userAction values handled by respondToCustomActionForPreStage; any other value is only
     * logged.
     */
    public static final String ACTION_ADD_NEW_USER = "ADD_NEW_USER";
    public static final String ACTION_REMOVE_NEW_USER = "REMOVE_NEW_USER";

    /**
     * Applies the posted imaging settings to the given autorun data. The lists (additions,
     * exceptions and local accounts) are replaced by what the form holds.
     *
     * @return False when a field was invalid; its error is added to the request.
     */
    public boolean readObjectChangesFromRequestForPreStage(AutoRunData autoRunData, HttpServletRequest request, String userAction)
    {
        // Created first so that each addError call below is recorded against this request; its
        // isValid result is the method's return value.
        AutoRunDataValidator validator = new AutoRunDataValidator(request, autoRunData, userAction);

        // A missing or non-numeric value stores -1.
        autoRunData.setConfigurationID(intParameter(request, FIELD_CONFIGURATION, -1));

        String targetDrive = request.getParameter(FIELD_TARGET_DRIVE);
        // If the target drive is blank, an error is recorded and the object keeps its previous
        // target drive.
        if (StringUtils.isBlank(targetDrive))
        {
            validator.addError(FIELD_TARGET_DRIVE, "");
        }
        else
        {
            autoRunData.setTargetDrive(targetDrive.trim());
        }
        // Checkbox fields: browsers send an unchecked box not at all, so only the parameter's
        // presence counts and its value is ignored.
        autoRunData.setFormatDrive(request.getParameter(FIELD_FORMAT_DRIVE) != null);

        // The package source decides which of the two IDs counts; the other is cleared.
        AutoRunData.AutoRunPackageSourceType source = AutoRunData.AutoRunPackageSourceType.fromValue(intParameter(request, FIELD_PACKAGE_SOURCE, -1));
        // For example, with the source DistributionPoint the server ID becomes -1 and only the
        // point ID is read. A source that matches neither sets both IDs to -1.
        autoRunData.setDistributionServerID(source == AutoRunData.AutoRunPackageSourceType.DistributionServer ? intParameter(request, FIELD_DISTRIBUTION_SERVER, -1) : -1);
        autoRunData.setDistributionPointID(source == AutoRunData.AutoRunPackageSourceType.DistributionPoint ? intParameter(request, FIELD_DISTRIBUTION_POINT, -1) : -1);

        autoRunData.setReboot(request.getParameter(FIELD_REBOOT) != null);
        autoRunData.setCachePackages(request.getParameter(FIELD_CACHE_PACKAGES) != null);
        autoRunData.setIgnoreDelay(request.getParameter(FIELD_IGNORE_DELAY) != null);

        // A missing remote management field is stored as "" rather than null.
        autoRunData.setArd1(StringUtils.defaultString(request.getParameter(FIELD_ARD1)));
        autoRunData.setArd2(StringUtils.defaultString(request.getParameter(FIELD_ARD2)));
        autoRunData.setArd3(StringUtils.defaultString(request.getParameter(FIELD_ARD3)));
        autoRunData.setArd4(StringUtils.defaultString(request.getParameter(FIELD_ARD4)));

        autoRunData.setFixByHostFiles(request.getParameter(FIELD_FIX_BY_HOST_FILES) != null);
        autoRunData.setUpdatePrebindings(request.getParameter(FIELD_UPDATE_PREBINDINGS) != null);
        autoRunData.setFixPermissions(request.getParameter(FIELD_FIX_PERMISSIONS) != null);
        autoRunData.setShowSetupAssistant(request.getParameter(FIELD_SHOW_SETUP_ASSISTANT) != null);

        autoRunData.setSetOFPassword(request.getParameter(FIELD_SET_OF_PASSWORD) != null);
        // When the box is unchecked, the mode and password are not read, and the object keeps its
        // previous values.
        if (autoRunData.isSetOFPassword())
        {
            // A blank mode defaults to "command".
            autoRunData.setOfMode(StringUtils.defaultIfBlank(request.getParameter(FIELD_OF_MODE), "command"));
            String ofPassword = request.getParameter(FIELD_OF_PASSWORD);
            // Only mode "none" may have a blank password. For example, mode "command" with no
            // password records an error and leaves the stored password unchanged.
            if (!"none".equals(autoRunData.getOfMode()) && StringUtils.isBlank(ofPassword))
            {
                validator.addError(FIELD_OF_PASSWORD, "");
            }
            else
            {
                autoRunData.setOfPassword(StringUtils.defaultString(ofPassword));
            }
        }

        // Each list is cleared first, so items the form no longer sends are dropped.
        readIDs(request, FIELD_PACKAGE_EXCEPTION, autoRunData.getPackageExceptions());
        readIDs(request, FIELD_PACKAGE_ADDITION, autoRunData.getPackageAdditions());
        readIDs(request, FIELD_SCRIPT_EXCEPTION, autoRunData.getScriptExceptions());
        readIDs(request, FIELD_SCRIPT_ADDITION, autoRunData.getScriptAdditions());
        readIDs(request, FIELD_PRINTER_EXCEPTION, autoRunData.getPrinterExceptions());
        readIDs(request, FIELD_PRINTER_ADDITION, autoRunData.getPrinterAdditions());
        readIDs(request, FIELD_BINDING_EXCEPTION, autoRunData.getBindingExceptions());
        readIDs(request, FIELD_BINDING_ADDITION, autoRunData.getBindingAdditions());

        // Local accounts come as parallel arrays, one entry per account row of the form.
        autoRunData.getNewUsers().clear();
        // If no username values are posted, the account list stays empty after the clear above.
        String[] usernames = request.getParameterValues(FIELD_NEW_USER_USERNAME);
        if (usernames != null)
        {
            for (int i = 0; i < usernames.length; i++)
            {
                NewUser newUser = new NewUser();
                // A username of only spaces trims to "" and triggers the error below.
                newUser.setUsername(usernames[i].trim());
                newUser.setRealname(value(request, FIELD_NEW_USER_REALNAME, i));
                newUser.setPassword(value(request, FIELD_NEW_USER_PASSWORD, i));
                newUser.setHome(value(request, FIELD_NEW_USER_HOME, i));
                newUser.setHint(value(request, FIELD_NEW_USER_HINT, i));
                newUser.setPicture(value(request, FIELD_NEW_USER_PICTURE, i));
                // Admin is set only when the row's value is exactly "true"; a missing value gives
                // "" and therefore false.
                newUser.setAdmin("true".equals(value(request, FIELD_NEW_USER_ADMIN, i)));
                if (newUser.getUsername().isEmpty())
                {
                    // The error key carries the row position, e.g. "newUserUsername2" for the
                    // third row, so the page can mark that row.
                    validator.addError(FIELD_NEW_USER_USERNAME + i, "");
                }
                // Rows with errors are still added, so the form shows them again for correction.
                autoRunData.getNewUsers().add(newUser);
            }
        }

        return validator.isValid();
    }

    /**
     * Adds a blank local account row, or removes the row at newUserIndex, then shows the edit
     * page again.
     *
     * @return The page to show (HTMLResponse.INCLUDE_PAGE_CRUD_FOR_OBJECT).
     */
    public int respondToCustomActionForPreStage(AutoRunData autoRunData, HttpServletRequest request, String userAction)
    {
        // A blank row is added without validation; its fields are checked when the form is next
        // read.
        if (ACTION_ADD_NEW_USER.equals(userAction))
        {
            autoRunData.getNewUsers().add(new NewUser());
        }
        else if (ACTION_REMOVE_NEW_USER.equals(userAction))
        {
            int index = intParameter(request, FIELD_NEW_USER_INDEX, -1);
            // A missing index gives -1, and an out-of-range index removes nothing.
            if (index >= 0 && index < autoRunData.getNewUsers().size())
            {
                autoRunData.getNewUsers().remove(index);
            }
        }
        else
        {
            jamfLog.warn("Unhandled autorun data action: " + userAction);
        }
        // Makes the page reopen on the install side tab, where the account rows are.
        request.setAttribute("lastSideTab", PreStageHTMLResponse.SIDE_TAB_INSTALL);
        return HTMLResponse.INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    private static int intParameter(HttpServletRequest request, String name, int defaultValue)
    {
        try
        {
            // Integer.parseInt throws NumberFormatException for null, so a missing parameter gets
            // the default, and so does " 5", because the text is not trimmed.
            return Integer.parseInt(request.getParameter(name));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    private static void readIDs(HttpServletRequest request, String name, List<Integer> ids)
    {
        // Clears the caller's list in place, so the AutoRunData that owns the list sees the new
        // contents.
        ids.clear();
        String[] values = request.getParameterValues(name);
        if (values == null)
        {
            return;
        }
        for (String value : values)
        {
            try
            {
                // Values that are not numbers are skipped, and the remaining IDs keep the order of
                // the request.
                ids.add(Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                jamfLog.debug("Ignoring " + name + " that is not an ID: " + value);
            }
        }
    }

    private static String value(HttpServletRequest request, String name, int index)
    {
        String[] values = request.getParameterValues(name);
        // Each field is looked up by row position, so a shorter array gives "" for the rows it
        // lacks: with three usernames and two hints, the third row gets hint "".
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Records errors on the PreStage page's install section.
     */
    private static class AutoRunDataValidator extends BaseValidator<AutoRunData>
    {
        AutoRunDataValidator(HttpServletRequest request, AutoRunData autoRunData, String userAction)
        {
            super(request, autoRunData, userAction);
        }

        void addError(String identifier, String error)
        {
            // Every error goes to the options tab and the install side tab; the last two arguments
            // are passed as null.
            addErrorToRequest(identifier, error, PreStageHTMLResponse.TAB_OPTIONS, PreStageHTMLResponse.SIDE_TAB_INSTALL, null, null);
        }
    }
}
