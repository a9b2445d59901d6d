/*
 * Writes change-management events to the log4j logger that CMLogManager configures as the file
 * sink. log records at INFO the account, event type, object type name, time and full object
 * description. warn records at WARN an access-denied line with the object's name.
 * CMLogManager.reset decides through the logger level whether the INFO lines appear.
 */
package com.pelreren.jss.changemanagement.file;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.util.Date;

import org.apache.log4j.Logger;

public class FileLogger {
    private static final Logger jamfLog = Logger.getLogger("com.pelreren.jss.changemanagement.file");

    public static final String CREATE = "CREATE";
    public static final String READ = "READ";
    public static final String UPDATE = "UPDATE";
    public static final String DELETE = "DELETE";

    public static void log(Account user, String eventType, CRUDObject object) {
        if (user != null) {
            jamfLog.info("[" + user.getName() + " (ID: " + user.getID() + ")] [" + eventType + "] [" + object.getHumanReadableName() + "] [" + new Date() + "]\n" + object.getObjectDescription(false));
        }
    }

    public static void warn(Account user, String eventType, CRUDObject object) {
        jamfLog.warn("Access Denied: [" + user.getName() + " (ID: " + user.getID() + ")] [" + eventType + "] [" + object.getHumanReadableName() + "] " + object.getName());
    }
}
