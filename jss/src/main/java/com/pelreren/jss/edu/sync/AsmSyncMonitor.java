/*
 * Polls the sync change request table once a second on the master or standalone node and turns
 * each queued request into a started or rescheduled ASM sync task, then deletes the request.
 * Startup clears the active sync and change request tables before the first poll.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AsmSyncMonitor extends PriorityRunnable {


    public static void startAsmSyncMonitor(){
        if(!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()){
            AsmActiveSyncRepoImpl.getInstance().clearAll();
            AsmSyncChangeRepoImpl.getInstance().clearAll();
            ThreadPool.submitSchedule(new AsmSyncMonitor(), 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        if(EduFeatureSettingsHelper.getInstance().getSettings().isEnableAppleSchoolManager()) {
            List<AsmSyncChange> syncChangeList = AsmSyncChangeRepoImpl.getInstance().getAsmSyncChanges();

            if (syncChangeList != null) {
                if (!syncChangeList.isEmpty() && ClusteringHelper.isClusteringEnabled()) {
                    // On a cluster, instance settings are refreshed first whenever requests exist,
                    // so the lookups below read refreshed values.
                    AppleSchoolManagerInstanceHelper.getInstance().refresh();
                }

                for (AsmSyncChange syncChange : syncChangeList) {
                    // Manual requests start a sync now and force replacement; the others
                    // reschedule only when no task exists or the settings changed.
                    if (syncChange.getAsmSyncType().equals(AsmSyncType.Manual)) {
                        AsmSyncJob.startSyncNow(AppleSchoolManagerInstanceHelper.getInstance().getById(syncChange.getAsmId()), true);
                    } else {
                        AsmSyncJob.startSyncTask(AppleSchoolManagerInstanceHelper.getInstance().getById(syncChange.getAsmId()), false);
                    }

                    // The row is deleted only after the start call returns, so a request whose
                    // start throws stays in the table.
                    AsmSyncChangeRepoImpl.getInstance().clearAsmSyncChanges(syncChange);
                    }
                }

            }
        }

}
