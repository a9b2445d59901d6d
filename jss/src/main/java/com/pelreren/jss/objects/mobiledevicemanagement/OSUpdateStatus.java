/*
 * Enumerates the states of an OS update, each with a fixed integer id, and maps an id back to its
 * state.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

public enum OSUpdateStatus {
    Idle(0),
    Downloading(1),
    DownloadFailed(2),
    DownloadRequiresComputer(3),
    DownloadInsufficientSpace(4),
    DownloadInsufficientPower(5),
    DownloadInsufficientNetwork(6),
    Installing(7),
    InstallInsufficientSpace(8),
    InstallInsufficientPower(9),
    InstallPhoneCallInProgress(10),
    InstallFailed(11),
    Installed(12),
    Unknown(13)
    ;

    int id;

    OSUpdateStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans values() in order. An id outside 0 to 13, such as 20, falls back to Unknown, the same
     * state that id 13 gives.
     */
    public static OSUpdateStatus getStatusById(int id) {
        for(OSUpdateStatus status : OSUpdateStatus.values()) {
            if(status.getId() == id) {
                return status;
            }
        }
        return Unknown;
    }
}
