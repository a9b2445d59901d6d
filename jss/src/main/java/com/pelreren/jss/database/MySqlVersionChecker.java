/*
 * Reads the database server's version through VerifyDatabaseSchema and caches whether it is 5.5 or
 * earlier in a lazily created single instance. The check runs in the private constructor, so it
 * happens on the first getInstance call and never again.
 */
package com.pelreren.jss.database;

import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import org.apache.log4j.Logger;

public class MySqlVersionChecker
{
    private static final Logger jamfLog = Logger.getLogger(MySqlVersionChecker.class);

    private static MySqlVersionChecker INSTANCE;

    public static MySqlVersionChecker getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new MySqlVersionChecker();
        }

        return INSTANCE;
    }

    private boolean fiveFiveOrEarlier = false;

    private MySqlVersionChecker()
    {
        VerifyDatabaseSchema verifier = new VerifyDatabaseSchema();
        ObjectDescriptionWriter configDetails = verifier.getDatabaseServerConfiguration(false);
        String mysqlVersion = configDetails.getAttributeValue("version");
        jamfLog.debug("mysqlVersion interpreted as [" + mysqlVersion + "]");

        // only the leading major and minor version numbers are compared
        if(mysqlVersion != null)
        {
            // For "5.5.62" the parts are 5 and 5, so the flag is set; "5.7.30" and "8.0.21" leave
            // it false, as does a version with fewer than two parts. A non-numeric leading part
            // makes parseInt throw NumberFormatException.
            String[] versionParts = mysqlVersion.split("\\.");
            if(versionParts.length >= 2)
            {
                Integer majorVersion = Integer.parseInt(versionParts[0]);
                Integer minorVersion = Integer.parseInt(versionParts[1]);
                jamfLog.debug("majorVersion = [" + majorVersion + "]");
                jamfLog.debug("minorVersion = [" + minorVersion + "]");
                if(majorVersion <= 5 && minorVersion <= 5)
                {
                    fiveFiveOrEarlier = true;
                }
            }
        }
    }

    public boolean isFiveFiveOrEarlier()
    {

        return fiveFiveOrEarlier;
    }

}
