/*
 * Turns a backup-status report posted by a client into a user notification. process picks the
 * successful or failed database-backup event from the backupOK parameter and passes a callback
 * that builds the subject and message text. success and failWhale write nothing and return true.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.usernotification.UserNotificationService;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSSBackupNotify extends Action {
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // Only the exact string "true" counts as success; a missing or different value reports a
        // failed backup.
        final boolean success = request.getParameter("backupOK") != null && request.getParameter("backupOK").equals("true");
        UserNotificationService.notify(success ? UserNotifications.UserNotificationEvent.SUCCESSFUL_BACKUP_OF_DATABASE : UserNotifications.UserNotificationEvent.UNSUCCESSFUL_BACKUP_OF_DATABASE, new UserNotificationService.UserNotificationCallback() {

            @Override
            public String getSubject() {
                return success ? "Database Successfully Backed Up" : "Database Backup Failed";
            }

            @Override
            public String getMessage() {
                // The request parameters are read each time the service calls getMessage, not
                // captured when process runs.
                String message = "";
                if (success) {
                    message +="A backup of your JSS database has been saved in the following location:\r\n";
                    message += "\t" + request.getParameter("path") + "\r\n\r\n";
                    // path and size are inserted as given, so a missing parameter appears in the
                    // text as null.
                    message += "The backup is " + request.getParameter("size") + "\r\n";
                } else {
                    message += "An error occurred while backing up your JSS database. For more information, see the MySQL or JSS Database Utility logs.\r\n";
                }

                // Every oldBackup value is listed, each on its own tab-indented line. The heading
                // appears only when at least one oldBackup value exists.
                if (request.getParameter("oldBackup") != null) {
                    String[] oldBackups = request.getParameterValues("oldBackup");
                    message += "The following backups are also present on the server:\r\n";
                    try {
                        for (int cnt = 0; cnt < oldBackups.length; cnt++) {
                            message += "\t" + oldBackups[cnt] + "\n";
                        }
                    } catch (Exception e) {
                    }
                }

                return message;
            }
        });
        // Returns true whether the backup succeeded or failed.
        return true;
    }

    @Override
    public boolean success(HttpServletRequest request, OutputStream outputStream) {
        return true;
    }

    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream outputStream) {
        return true;
    }
}
