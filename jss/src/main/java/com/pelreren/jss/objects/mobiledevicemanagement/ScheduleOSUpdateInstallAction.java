/*
 * Enumerates how an OS update install is scheduled, each action with a fixed integer id.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

public enum ScheduleOSUpdateInstallAction {
    Default(0),
    DownloadOnly(1),
    InstallASAP(2),
    NotifyOnly(3),
    InstallLater(4),
    Error(5)
    ;

    int id;

    ScheduleOSUpdateInstallAction(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans values() in order. An unmatched id such as 9 returns Default, not Error and not null.
     */
    public static ScheduleOSUpdateInstallAction getFromId(int id) {
        for(ScheduleOSUpdateInstallAction action : ScheduleOSUpdateInstallAction.values()) {
            if(action.getId() == id) {
                return action;
            }
        }
        return Default;
    }
}
