/*
 * Runs one ASM roster sync as a pool task and records its outcome. It registers an active-sync
 * entry, then starts person, course, location and class fetches through the roster client, and all
 * four feed one AppleCallbackService that wraps a shared AppleDataMap. It waits on the four
 * callbacks, applies deletes only when every part succeeded, and saves the sync time with a
 * success flag. However the run ends, the finally block removes the active-sync entry and, unless
 * the thread is interrupted, queues the next sync through AsmSyncJob.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.client.OAuthTokenProvider;
import com.pelreren.applerosterservice.client.RosterClient;
import com.pelreren.applerosterservice.client.RosterClientImpl;
import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

/**
 * Each instance is bound to one ASM instance and sync type, and each run() performs a single sync
 * pass.
 */
public class AsmSyncRunnable extends PriorityRunnable {
    private static final Logger log = Logger.getLogger(AsmSyncRunnable.class);

    private final AppleSchoolManagerInstance asm;
    private final AsmSyncType asmSyncType;
    /**
     * Set at the start of run() and read by cancelAll, so it stays null until run() begins.
     */
    private AsmActiveSync asmActiveSync = null;

    public AsmSyncRunnable(AppleSchoolManagerInstance asm, AsmSyncType asmSyncType) {
        this.asm = asm;
        this.asmSyncType = asmSyncType;
    }

    @Override
    public void run() {
        asmActiveSync = new AsmActiveSync(asm.getID(), asmSyncType);
        // Registers the sync as active for the whole run; the finally block removes it again on
        // every exit path.
        AsmActiveSyncRepoImpl.getInstance().addAsmActiveSync(asmActiveSync);

        boolean status;
        try {
            AppleDataMap appleDataMap = new AppleDataMap();
            // All four callbacks write into this one service, so its data map collects the full
            // roster before executeDeletes runs.
            AppleCallbackService callbackService = new AppleCallbackServiceImpl(appleDataMap, asm.getDeviceEnrollmentProgramInstanceId(),
                    EducationProfileMonitorImpl.getInstance());

            RosterClient client = RosterClientImpl.getInstance();
            client.setBaseUrl(Knobs.getValue(SettingsKeys.ASM_API_URL, "https://mdmenrollment.apple.com/roster/"));
            HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
            // The proxy is applied only when settings exist and report proxying as enabled;
            // otherwise the client keeps its current connection setup.
            if(proxySettings != null && proxySettings.isProxyEnabled()) {
                      client.initializeProxy(proxySettings.getProxyHost(), proxySettings.getProxyPort(),
                        proxySettings.getAuthUsername(), proxySettings.getAuthPassword());
            }
            ApplePersonCallBack applePersonCallBack = new ApplePersonCallBack(callbackService);
            AppleClassCallback appleClassCallback = new AppleClassCallback(callbackService);
            AppleCourseCallback appleCourseCallback = new AppleCourseCallback(callbackService);
            AppleLocationCallback appleLocationCallBack = new AppleLocationCallback(callbackService);
            OAuthTokenProvider oAuthTokenProvider = getOAuthTokenProvider();

            // The four requests are started here, and their results are gathered afterwards by
            // getAll, which waits in the order persons, classes, courses, locations.
            client.getPersons(applePersonCallBack, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
            client.getCourses(appleCourseCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
            client.getLocations(appleLocationCallBack, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);
            client.getClasses(appleClassCallback, ThreadPool.getInstance(), ThreadPool.getScheduleInstance(), oAuthTokenProvider);

            status = getAll(applePersonCallBack, appleClassCallback, appleCourseCallback, appleLocationCallBack);
            // Both checks must pass: getAll is false on an ExecutionException or interruption, and
            // isSuccess reflects each callback's own result. If any part failed, deletes are
            // skipped and only the failed sync time is saved.
            if (status && applePersonCallBack.isSuccess() && appleClassCallback.isSuccess() &&
                    appleCourseCallback.isSuccess() && appleLocationCallBack.isSuccess()) {
                callbackService.executeDeletes();
                AppleSchoolManagerInstanceHelper.getInstance().saveSyncForAsmInstance(asm, DateTime.now(), true);
            } else {
                AppleSchoolManagerInstanceHelper.getInstance().saveSyncForAsmInstance(asm, DateTime.now(), false);
            }
        } finally {
            AsmActiveSyncRepoImpl.getInstance().deleteAsmActiveSync(asmActiveSync);
            // getAll restores the interrupt flag after an InterruptedException, so an interrupted
            // run does not queue a follow-up sync. An exception from the try block still reaches
            // this point and queues one before it propagates.
            if (!Thread.currentThread().isInterrupted()) {
                ThreadPool.submit(new PriorityRunnable() {
                    @Override
                    public void run() {
                        AsmSyncJob.startSyncTask(asm, true);
                    }
                });
            }
        }
    }

    /**
     * Waits on every future even after one fails. For example, if classes throws
     * ExecutionException, status becomes false but courses and locations are still awaited. An
     * interruption instead cancels all futures, re-sets the interrupt flag and stops waiting.
     */
    private boolean getAll(MultipartCallbackFuture<?>... futures) {
        boolean status = true;
        for (MultipartCallbackFuture<?> future : futures) {
            try {
                status &= get(future);
            } catch (InterruptedException e) {
                status = false;
                cancelAll(futures);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return status;
    }

    /**
     * Cancels with interruption for every future, including those already completed, and drops the
     * active-sync entry early.
     */
    private void cancelAll(MultipartCallbackFuture<?>[] futures) {
        for (MultipartCallbackFuture<?> future : futures) {
            future.cancel(true);
        }
        if(asmActiveSync != null) {
            AsmActiveSyncRepoImpl.getInstance().deleteAsmActiveSync(asmActiveSync);
        }
    }

    /**
     * Returns false without waiting when the interrupt flag is already set. An ExecutionException
     * is logged and counted as failure, while an InterruptedException from get() goes to the
     * caller.
     */
    private boolean get(MultipartCallbackFuture<?> callback) throws InterruptedException {
        if (!Thread.currentThread().isInterrupted()) {
            try {
                callback.get();
                return true;
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * A non-empty ASM_SESSION_TOKEN setting takes precedence and serves as both the session and
     * the renewal token. Otherwise tokens come from an OAuthorizer for the enrollment-program
     * instance linked to this ASM instance.
     */
    private OAuthTokenProvider getOAuthTokenProvider() {
        String sessionToken = Knobs.getValue(SettingsKeys.ASM_SESSION_TOKEN);
        if (!StringUtils.isEmpty(sessionToken)) {
            return new OAuthStringTokenProvider(sessionToken,sessionToken);
        } else {
            DeviceEnrollmentProgramInstance instance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(asm.getDeviceEnrollmentProgramInstanceId());
            return new OAuthorizerTokenProvider(new OAuthorizer(instance));
        }
    }

    private static class OAuthorizerTokenProvider implements OAuthTokenProvider {

        private final OAuthorizer oAuthorizer;

        public OAuthorizerTokenProvider(OAuthorizer oAuthorizer) {
            this.oAuthorizer = oAuthorizer;
        }

        @Override
        public String getSessionToken() {
            // A null authorizer yields empty strings instead of throwing.
            return oAuthorizer == null?"":oAuthorizer.getSessionToken();
        }

        @Override
        public String renewSessionToken() {
            return oAuthorizer == null?"":oAuthorizer.resetSessionToken();
        }
    }

    /**
     * Returns fixed strings, so renewing hands back the same configured token.
     */
    private static class OAuthStringTokenProvider implements OAuthTokenProvider{

        private final String sessionToken;
        private final String renewToken;

        public OAuthStringTokenProvider(String sessionToken, String renewToken) {
            this.sessionToken = sessionToken;
            this.renewToken = renewToken;
        }

        @Override
        public String getSessionToken() {
            return sessionToken;
        }

        @Override
        public String renewSessionToken() {
            return renewToken;
        }
    }
}
