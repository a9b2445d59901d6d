package com.pelreren.api.device;

/**
 * A user as it is handed to plug-ins.
 */
public interface IUserShell
{
    String getUsername();

    String getRealname();

    String getUid();

    String getUuid();

    String getDN();

    String getEmail();

    String getPhone();

    String getPosition();

    String getPassword();

    String getRoom();

    /**
     * Building and department come as int IDs, unlike the string fields above.
     */
    int getBuildingID();

    int getDepartmentID();
}
