package com.pelreren.jssdbutil;

/**
 * The ViewController interface defines methods that the JSS Database Utility View may access.
 * 
 * @see JSSDBUtilityOSHandler
 */
public interface ViewController
{
    /**
     * This method gets the database backup path.
     */
    public String getBackupPath();
    
    /**
     * This method returns whether or not backups are scheduled.
     */
    public boolean isScheduled();
    
    /**
     * This method sets whether or not jobs are currently scheduled.
     * 
     * This method is intended for use by the user interface to
     * report that jobs have been set to scheduled or cleared.
     */
    public void setIsScheduled(boolean isScheduled);
    
    /**
     * This method sets whether or not jobs are currently scheduled,
     * and forces the user interface to display the settings corresponding
     * to the given hour index and delete flag.
     */
    public void setIsScheduled(boolean isScheduled, boolean deleteOldBackups, int hourIndex);
    
    /**
     * This method sets the hour displayed in the user interface.
     */
    public void setHourIndex(int hourIndex);
    
    /**
     * This method sets the delete old backups index displayed in the user interface.
     */
    public void setDeleteOldBackupsIndex(int deleteOldBackupsIndex);
    
    /**
     * This saves the current job schedule settings.
     */
    public void saveSchedule();
    
    /**
     * This method modifies whether or not jobs are scheduled.
     */
    public boolean schedule(boolean yes);
    
    /**
     * This method assigns values to the given setting names.
     */
    public void setScheduleSettings(boolean deleteOldBackups, String databaseBackupPath, String serverAddressConfig, String databasePasswordConfig);
    
    /**
     * This method allows the OS handler access to the schedule settings.
     */
    public String getScheduleSetting(String name);

    /**
     * This method reports a status string to the ViewController.
     * 
     * @param status The status
     */
    public void reportStatus(String status);

    /**
     * This method reports an error string to the ViewController.
     * The error should be displayed to the user.
     * 
     * @param error The error
     */
    public void reportError(String error);

    /**
     * This method reports a fatal error string to the ViewController.
     * The error should be displayed to the user.
     * 
     * @param error The error
     */
    public void fatalError(String error);

    /**
     * This method allows the OS handler to set the busy
     * status of the ViewController.
     * 
     * @param busy The busy status
     */
    public void setBusy(boolean busy);

    /**
     * This method allows an OS handler to report the current
     * connecting to server status.
     * 
     * @param verifying The connecting to server status
     */
    public void setVerifyingConnection(boolean verifying);

    /**
     * This method should bring up a Yes/No prompt to the user with the given message.
     * 
     * @param message The message to display
     * 
     * @return True if the user selected "Yes", false otherwise
     */
    public boolean doYesNoPrompt(String message);
}
