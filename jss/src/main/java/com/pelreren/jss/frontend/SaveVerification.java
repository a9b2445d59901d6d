package com.pelreren.jss.frontend;

/**
 * This class serves as a list of web commands that are used to handle the JSONed data submitted for
 * the "save/verify" flow.
 */
public class SaveVerification
{
    /**
     * This is the name of the value in the confirm dialog when it is submitting its results
     */
    public static final String FIELD_CONFIRM_SUBMIT = "FIELD_CONFIRM_SUBMIT";

    /**
     * The command to invoke the prompt for save verification instead of just saving the data.
     */
    public static final String promptForSaveVerification = "promptForSaveVerification";

    /**
     * The command for the title of the save verification.
     */
    public static final String saveVerificationTitle = "saveVerificationTitle";

    /**
     * The command for the content of the save dialog.
     */
    public static final String saveVerificationContent = "saveVerificationContent";

}
