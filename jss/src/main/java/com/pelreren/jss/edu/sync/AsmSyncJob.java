/*
 * Schedules one delayed sync runnable per ASM instance on the shared thread pool, tracking the
 * futures and a settings copy of each instance in two static maps keyed by instance id. Every
 * public entry point is synchronized on the class. startSyncTaskWorker decides whether to replace
 * a task, stops the old future and submits a new one delayed until the next sync. updateSync
 * either reschedules all instances or stops every task.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.jss.edu.settings.ASMUpdateInterval;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AsmSyncJob {

    private static Logger log = org.apache.log4j.Logger.getLogger(AsmSyncJob.class);

    private static final Map<Integer, Future<?>> tasks = new HashMap<Integer, Future<?>>();
    /**
     * Holds the copies taken with getCopy when each task was scheduled; they are compared later to
     * detect settings changes.
     */
    private static final Map<Integer, AppleSchoolManagerInstance> asmMap = new HashMap<Integer, AppleSchoolManagerInstance>();

    private static synchronized void startSync() {
        List<AppleSchoolManagerInstance> asms = AppleSchoolManagerInstanceHelper.getInstance().getASMInstances();

        for (AppleSchoolManagerInstance asm : asms) {
            startSyncTask(asm, false);
        }
    }

    public static synchronized void startSyncTask(AppleSchoolManagerInstance asm, boolean alwaysStart) {
        // An instance whose interval is NEVER gets no new task here, and any task it already has
        // is left running.
        if (asm != null && asm.getUpdateInterval().getIntervalType() != ASMUpdateInterval.ASMUpdateIntervalType.NEVER) {
            startSyncTaskWorker(asm, alwaysStart, AppleSchoolManagerInstanceHelper.getInstance().getNextSync(asm), AsmSyncType.Scheduled);
        }
    }

    public static synchronized void startSyncNow(AppleSchoolManagerInstance asm, boolean alwaysStart) {
        if (asm != null) {
            startSyncTaskWorker(asm, alwaysStart, DateTime.now(), AsmSyncType.Manual);
        }
    }

    private static synchronized void startSyncTaskWorker(@NotNull AppleSchoolManagerInstance asm, boolean alwaysStart, DateTime nextSync, AsmSyncType syncType) {
        if (shouldRun()) {
            Future<?> task = tasks.get(asm.getID());

            // A task is replaced when none exists, when the caller forces it, or when the settings
            // differ from the stored copy; the monitor passes true for manual requests, so those
            // always replace the scheduled task.
            if (task == null || alwaysStart || asmSyncJobIsDifferent(asm, asmMap.get(asm.getID()))) {
                if (task != null) {
                    log.info("Stopping ASM Sync task for ASM \"" + asm.getName() + "\"");

                    if (stopTask(task)) {
                        tasks.remove(asm.getID());
                        asmMap.remove(asm.getID());
                    } else {
                        log.error("Unable to stop ASM Sync task for ASM \"" + asm.getName() + "\"");
                        throw new IllegalStateException("Unable to stop ASM Sync task!");
                    }
                }

                // The delay runs until nextSync; startSyncNow passes the current time, so its
                // delay is zero or slightly negative.
                long millis = nextSync.getMillis() - DateTime.now().getMillis();

                log.info("Starting ASM Sync task for ASM \"" + asm.getName() + "\"");
                tasks.put(asm.getID(), ThreadPool.submitDelay(new AsmSyncRunnable(asm, syncType), millis, TimeUnit.MILLISECONDS));

                asmMap.put(asm.getID(), asm.getCopy());
            }
        }
    }

    public static synchronized void cancelSyncTask(AppleSchoolManagerInstance asm) {
        if(stopTask(tasks.get(asm.getID()))) {
            tasks.remove(asm.getID());
        } else {
            throw new IllegalStateException("Apple School Manager future task was not stopped properly");
        }
    }

    private static boolean asmSyncJobIsDifferent(AppleSchoolManagerInstance asm, AppleSchoolManagerInstance other) {
        if (other == null) {
            return true;
        }

        if (asm.equals(other)) {
            return false;
        }

        // The same device enrollment program instance id and the same update interval count as
        // unchanged, so edits to other fields do not restart the task.
        if (asm.getDeviceEnrollmentProgramInstanceId() == other.getDeviceEnrollmentProgramInstanceId() && asm.getUpdateInterval().equals(other.getUpdateInterval())) {
            return false;
        }

        return true;
    }

    private static boolean stopTask(Future<?> f) {
        // A task counts as stopped when the future is missing, when cancel with interruption
        // succeeds, or when it has already finished.
        return f == null || f.cancel(true) || f.isDone();
    }

    public static synchronized void updateSync() {
        if (shouldRun()) {
            startSync();
        } else {
            stopAll();
        }
    }

    private static synchronized void stopAll() {
        Iterator<Map.Entry<Integer, Future<?>>> iterator = tasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Future<?>> entry = iterator.next();
            try {
                stopTask(entry.getValue());
                // The entry leaves both maps whatever stopTask returns; only an exception thrown
                // during stopping keeps it, and the loop then goes on to the next task.
                iterator.remove();
                asmMap.remove(entry.getKey());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private static boolean shouldRun() {
        // Runs only on a standalone server or on the cluster's master node, and only while the ASM
        // feature is enabled.
        boolean shouldProceed = !ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode();
        return shouldProceed && EduFeatureSettingsHelper.getInstance().getSettings().isEnableAppleSchoolManager();
    }
}
