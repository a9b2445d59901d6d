package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;

import org.apache.log4j.Logger;

/**
 * Migrates the separate computer and mobile enrollment text into the single 9.4 enrollment text.
 * Only values that differ from the old defaults are carried over.
 */
@VersionChange(version = "9.4")
public class MigrateEnrollmentText extends DatabaseVersionAction {

    Logger jamfLog = Logger.getLogger(MigrateEnrollmentText.class);

    public MigrateEnrollmentText() {
    }

    @Override
    public boolean process() {

        // Read in the current computer enrollment values.
        // What we want to do here is update the login description
        // with either the computer or mobile version if the user has modified one or the other
        ComputerEnrollment currentComputerEnrollment = ComputerEnrollment.loadComputerEnrollment();
        // The literal must match the old computer default exactly, apart from case. Any other text
        // counts as customised and replaces the new English default.
        boolean hasCustomerComputerLoginDescription = (!currentComputerEnrollment.getLoginPageDescription().equalsIgnoreCase("Log in to continue."));

        MobileDeviceEnrollment currentMobileEnrollment = MobileDeviceEnrollment.loadMobileDeviceEnrollment();
        // This literal equals MobileDeviceEnrollment.defaultLoginPageDescription. If the loader
        // finds no rows, it returns that default, so the flag stays false.
        boolean hasCustomMobileLoginDescription = (!currentMobileEnrollment.getLoginPageDescription().equalsIgnoreCase("Complete this process for secure access to our network."));

        // check for the custom names and descriptions
        boolean hasCustomMdmProfileDisplayName = (!currentMobileEnrollment.getMdmProfileDisplayName().equalsIgnoreCase("MDM Profile"));
        // The default profile name and description are checked on their own, so each one can be
        // carried over without the other.
        boolean hasCustomMdmProfileDescription = (!currentMobileEnrollment.getMdmProfileDisplayDescription().equalsIgnoreCase("This profile ensures the security of your mobile device."));

        // Create a default object
        EnrollmentProcessText text = new EnrollmentProcessText();

        // Set all the english defaults in the text objects.  May or may not be used.
        // It's just a starting point.
        text.setEnglishDefaults();

        // figure out what we should store for this value
        String loginDescription = text.getLoginDescription();

        // if the user had a computer login description, use it.
        if (hasCustomerComputerLoginDescription) {
            // The computer text goes first. If the mobile text is also custom and different, it is
            // appended below with a blank line between.
            loginDescription = currentComputerEnrollment.getLoginPageDescription();
        }

        // if the user has a custom mobile description
        if (hasCustomMobileLoginDescription) {

            // if there is both a custom computer login description and a custom mobile login description, make them both show like the two
            // old pages
            if (hasCustomerComputerLoginDescription && !currentComputerEnrollment.getLoginPageDescription().equalsIgnoreCase(currentMobileEnrollment.getLoginPageDescription())) {

                // set the login description to a combined value of the prior two
                loginDescription = loginDescription + "\n\n" + currentMobileEnrollment.getLoginPageDescription();

            } else {

                // if there was no custom computer login description, jsut use the mobile one
                loginDescription = currentMobileEnrollment.getLoginPageDescription();
            }


        }

        // This is always set, even when neither text was customised, so the saved object holds the
        // English default.
        text.setLoginDescription(loginDescription);

        if (hasCustomMdmProfileDisplayName) {
            text.setEnterpriseProfileName(currentMobileEnrollment.getMdmProfileDisplayName());
        }

        if (hasCustomMdmProfileDescription) {
            text.setEnterpriseProfileDescription(currentMobileEnrollment.getMdmProfileDisplayDescription());
        }

        // The migration succeeds or fails exactly as the save of the combined text does.
        return new EnrollmentHelper().saveEnrollmentProcessText(text);
    }
}
