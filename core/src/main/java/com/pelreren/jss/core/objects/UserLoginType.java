package com.pelreren.jss.core.objects;

/**
 * This enum holds the name of the user login type on the database side and and human readable form.
 */
public enum UserLoginType
{
    /**
     * The first argument is the database-side value returned by toString(); the second is the
     * display text from getHumanReadable().
     */
    JSSLogin( "user", "JSS" ),
    Enrollment( "enrollmentUser", "Enroll" ),
    OSXEnrollLogin( "osxEnrollmentUser", "Enroll (macOS)" ),
    iOSEnrollLogin( "mdmUser", "Enroll (iOS)" ),
    AndroidEnrollLogin( "androidEnrollmentUser", "Enroll (Android)" ),
    OSXSelfService( "selfServiceUser", "Self Service (macOS)" ),
    IOSSelfService( "iosselfserviceuser", "Self Service (iOS)" ),
    VPPInvitation( "vppUser", "VPP Invitation" ),
    CasperFocus( "casperFocus", "Casper Focus" ),
    ChangePassword( "changePassword", "JSS (Change Password)" ), // Change password from login screen
    API( "api", "JSS (API)" ),
    LEGACYCLIENTCOMMUNICATION( "legacyclientcomm", "Casper Suite Application" ),
    UAPI( "uapi", "Universal API" ),
    SSO( "sso", "Single Sign On" );

    private String value = "";
    private String humanReadable = "";

    private UserLoginType( String myValue, String humanReadableValue )
    {
        value = myValue;
        humanReadable = humanReadableValue;
    }

    /**
     * Returns the database value, not the constant name or the display text. IOSSelfService gives
     * "iosselfserviceuser" and iOSEnrollLogin gives "mdmUser".
     */
    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Retrieve the human readable name of the user login type.
     *
     * @return Returns the human readable version of the UserLoginType.
     */
    public String getHumanReadable()
    {
        return humanReadable;
    }
}
