/*
 * Holds the settings for one local-account operation (create, reset password, delete, or disable
 * for FileVault 2), either from field defaults or from one JDBC result-set row. The row
 * constructor maps the stored action name through the nested enum and decrypts the password column
 * with PasswordService. The backup-path setter turns a folder into a per-user .dmg file path, so
 * it depends on the username already being set. A separate counter, never read from the row,
 * tracks errors through clear and increment calls.
 */
package com.pelreren.jss.objects.policy.option;

import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LocalAccount
{
    /**
     * These initial values only survive with the no-argument constructor; the row constructor
     * overwrites every field except errorCount.
     */
    private LocalAccountAction action = LocalAccountAction.CREATE;
    private String username = "";
    private String fullname = "";
    private String password = "";
    private String homeDirectory = "";
    private String hint = "";
    private String picture = "";
    /**
     * This default is assigned directly, not through setBackupHomeDirectoryTo, so it stays a
     * folder path without a username or ".dmg" suffix.
     */
    private String backupHomeDirectoryTo = "/Users/Deleted Users/";
    private boolean deleteHomeDirectory = false;
    private boolean admin = false;
    private boolean hidden = false;
    private int errorCount = 0;
    private boolean fileVaultEnabled = false;

    /**
     * Creates a local account from a row of the database.
     *
     * @param rs The result set that contains a row from the database representing a single local account.
     * @throws java.sql.SQLException Will get thrown if there is a problem reading from the given result set.
     */
    public LocalAccount(ResultSet rs) throws SQLException
    {
        // A null or unrecognised stored name becomes CREATE, because getFromDbName falls back to
        // it.
        action = LocalAccountAction.getFromDbName(rs.getString("action"));
        username = rs.getString("username");
        fullname = rs.getString("realname");
        // The column holds encrypted text, so the field keeps whatever PasswordService.decrypt
        // returns rather than the stored value.
        password = PasswordService.decrypt(rs.getString("password_encrypted"));
        homeDirectory = rs.getString("home");
        hint = rs.getString("hint");
        picture = rs.getString("picture");
        // This direct assignment skips the ".dmg" normalisation in setBackupHomeDirectoryTo, so
        // the path is kept exactly as stored.
        backupHomeDirectoryTo = rs.getString("backup_home_directory_to");
        // Only the integer 1 counts as true; 0, any other number, and SQL NULL (which getInt reads
        // as 0) all give false.
        deleteHomeDirectory = rs.getInt("delete_home_directory") == 1;
        admin = rs.getInt("admin") == 1;
        hidden = rs.getInt("hidden") == 1;
        fileVaultEnabled = rs.getInt("file_vault_enabled") == 1;
    }

    public LocalAccount()
    {
    }

    public enum LocalAccountAction
    {
        CREATE("Create", "Create Account"),
        RESET("Reset", "Reset Account Password"),
        DELETE("Delete", "Delete Account"),
        DISABLE_FILE_VAULT("DisableFileVault", "Disable User for FileVault 2"),
        /**
         * A stored name of "Unknown" maps here, but a name matching no constant maps to CREATE
         * instead.
         */
        UNKOWN("Unknown", "Unkown");

        String dbName, displayName;

        LocalAccountAction(String dbName, String displayName)
        {
            this.dbName = dbName;
            this.displayName = displayName;
        }

        public String getDbName()
        {
            return dbName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * The match is exact and case-sensitive against each dbName, so "Reset" gives RESET while
         * "reset" or null gives CREATE.
         */
        public static LocalAccountAction getFromDbName(String name)
        {
            for (LocalAccountAction action : LocalAccountAction.values())
            {
                if (action.getDbName().equals(name)) return action;
            }
            return CREATE;
        }
    }

    public LocalAccountAction getAction()
    {
        return action;
    }

    public void setAction(LocalAccountAction action)
    {
        this.action = action;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String name)
    {
        this.username = name;
    }

    public String getFullname()
    {
        return fullname;
    }

    public void setFullname(String fullname)
    {
        this.fullname = fullname;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getHomeDirectory()
    {
        return homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory)
    {
        this.homeDirectory = homeDirectory;
    }

    public String getHint()
    {
        return hint;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getPicture()
    {
        return picture;
    }

    public void setPicture(String picture)
    {
        this.picture = picture;
    }

    public String getBackupHomeDirectoryTo()
    {
        return backupHomeDirectoryTo;
    }

    public void setBackupHomeDirectoryTo(String backupHomeDirectoryTo)
    {
        this.backupHomeDirectoryTo = backupHomeDirectoryTo;
        // With username "test", "/Backups/" becomes "/Backups/test.dmg", "/Backups" also becomes
        // "/Backups/test.dmg", and "x.dmg" is left unchanged. The username is read at call time,
        // so set it first.
        if (!backupHomeDirectoryTo.endsWith(".dmg"))
        {
            if (backupHomeDirectoryTo.endsWith("/"))
            {
                this.backupHomeDirectoryTo += (username + ".dmg");
            } else
            {
                this.backupHomeDirectoryTo += ("/" + username + ".dmg");
            }
        }
    }

    public boolean isDeleteHomeDirectory()
    {
        return deleteHomeDirectory;
    }

    public void setDeleteHomeDirectory(boolean deleteHomeDirectory)
    {
        this.deleteHomeDirectory = deleteHomeDirectory;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isFileVaultEnabled()
    {
        return fileVaultEnabled;
    }

    public void setFileVaultEnabled(boolean fileVaultEnabled)
    {
        this.fileVaultEnabled = fileVaultEnabled;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    /**
     * The counter lives only in memory and starts at 0.
     */
    public void clearErrorCount()
    {
        errorCount = 0;
    }

    public void incrementErrorCount()
    {
        errorCount++;
    }
}
