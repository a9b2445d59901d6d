/*
 * Keeps the local records of one admin account's volume-purchase users, licenses and assets in
 * step with a remote web service, and drives license assignment and revocation through it. Each
 * public call builds a request carrying the account's service token and sends it through the
 * VppServiceConnection this helper owns. It then maps the reply beans onto local records with the
 * crud converters before creating or updating them. Paged listings follow batch tokens, either one
 * request after another or through ParallelRequestHelper, whose queue hands over ResponsePill
 * drops until a drop of another kind ends the stream. Progress tokens for licenses and users are
 * written back onto the shared admin account object, so the next update can resume or ask only for
 * changes. Most failures are logged, or retried once, rather than thrown.
 */
package com.pelreren.jss.objects.vppservice;

import com.google.common.collect.Sets;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.LicenseAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.objects.vppservice.beans.Asset;
import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.objects.vppservice.parallel.Drop;
import com.pelreren.jss.objects.vppservice.parallel.ParallelRequestHelper;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequestFactory;
import com.pelreren.jss.objects.vppservice.parallel.VppServiceConnGenerator;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListLicensesRequest;
import com.pelreren.jss.objects.vppservice.parallel.requests.ListUsersRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListUsersResponse;
import com.pelreren.jss.objects.vppservice.reponses.AssignLicenseResponse;
import com.pelreren.jss.objects.vppservice.reponses.ClientConfigResponse;
import com.pelreren.jss.objects.vppservice.reponses.ErrorCodeHelper;
import com.pelreren.jss.objects.vppservice.reponses.GetUserInfoResponse;
import com.pelreren.jss.objects.vppservice.reponses.ListAssetsResponse;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse.Associations;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse.Disassociations;
import com.pelreren.jss.objects.vppservice.reponses.RegisterUserResponse;
import com.pelreren.jss.objects.vppservice.reponses.RetireUserResponse;
import com.pelreren.jss.objects.vppservice.reponses.RevokeLicenseResponse;
import com.pelreren.jss.objects.vppservice.requests.AssignLicenseRequest;
import com.pelreren.jss.objects.vppservice.requests.ClientConfigRequest;
import com.pelreren.jss.objects.vppservice.requests.GetUserInfoRequest;
import com.pelreren.jss.objects.vppservice.requests.ListAssetsRequest;
import com.pelreren.jss.objects.vppservice.requests.ManageLicensesByAdamIdRequest;
import com.pelreren.jss.objects.vppservice.requests.RegisterUserRequest;
import com.pelreren.jss.objects.vppservice.requests.RetireUserRequest;
import com.pelreren.jss.objects.vppservice.requests.RevokeLicenseRequest;
import com.pelreren.jss.objects.vppservice.retryafter.NonBlockingRetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VppServiceHelper {
    private final static Logger jamfLog = Logger.getLogger(VppServiceHelper.class);

    /**
     * Minimum gap, 10 * 60 * 1000 = 600000, between two DateUtils.now() readings before a
     * mid-update license cache refresh is run.
     */
    private static final long maxTimeBetween = 10 * 60 * 1000;

    /**
     * The account whose service token goes on every request. This helper reads its stored tokens,
     * epochs and client context and writes changes back with update(null), mutating this shared
     * object in place.
     */
    private final VPPAdminAccount adminAccount;
    /**
     * One connection per helper, used by every sequential call. The parallel paths build their own
     * connections through VppServiceConnGenerator instead.
     */
    private final VppServiceConnection connection;

    /**
     * Passed as the reenter flag to the private recursive methods. Each of them calls itself at
     * most once with false, so a retryable failure causes at most two sends of the same request.
     */
    private static final boolean ATTEMPT_RETRIES = true;

    /**
     * Builds a fresh connection per helper; shutdown is the only place in this class that tears it
     * down.
     */
    public VppServiceHelper(VPPAdminAccount adminAccount) {
        this.adminAccount = adminAccount;
        this.connection = new VppServiceConnection();
    }

    public void shutdown() {
        this.connection.shutdown();
    }

    /**
     * Pages through the user listing by feeding each response's batch token into the next request
     * until none comes back. Each user is converted with crudUserFromApiUser and nothing is
     * stored. A service error stops paging and returns the users gathered so far, so a partial
     * list looks the same to the caller as a full one.
     */
    public List<VPPUserAccount> getAllUsers() {
        List<VPPUserAccount> users = new ArrayList<VPPUserAccount>();

        ListUsersRequest req = new ListUsersRequest();
        req.setsToken(this.adminAccount.getServiceToken());

        try {
            ListUsersResponse resp;
            do {
                resp = this.connection.send(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
                List<User> respUsers = resp.getUsers();
                // A page without users is skipped, but its batch token is still followed below.
                if (respUsers != null) {
                    for (User u : respUsers) {
                        VPPUserAccount vua = crudUserFromApiUser(u);
                        users.add(vua);
                    }
                }
                // The next token is copied onto the same request object before the loop test; a
                // null token ends paging.
                req.setBatchToken(resp.getBatchToken());
            } while (resp.getBatchToken() != null);
        } catch (VppServiceException e) {
            jamfLog.error("Error requesting users", e);
        }
        return users;
    }

    /**
     * Looks up one user by the service's numeric user id. On success it also creates or updates
     * the local record through updateUser, then returns a separate unsaved conversion of the same
     * user rather than the stored record. When the reply has no user, or the service call fails,
     * it logs and returns null.
     */
    public VPPUserAccount getUserDetails(Long userId) {
        GetUserInfoRequest req = new GetUserInfoRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setUserId(Long.toString(userId));
        VPPUserAccount account = null;

        try {
            // This is the only call in this class that uses NonBlockingRetryAfterStrategy; every
            // other request uses WaitToRetryAfterStrategy keyed by the admin account id.
            GetUserInfoResponse resp = this.connection.send(req, new NonBlockingRetryAfterStrategy());
            if (resp.getUser() != null) {
                updateUser(resp.getUser());
                account = crudUserFromApiUser(resp.getUser());
            } else {
                jamfLog.error("Error requesting details for user " + userId + ". ErrorNumber:" + resp.getErrorNumber());
            }
        } catch (VppServiceException e) {
            jamfLog.error("Error requesting details for user " + userId, e);
        }
        return account;
    }

    /**
     * Reconciles licenses for the local user with this client id. When shouldConsiderItsIdHash
     * holds, it does the same for every other local user of this admin account that shares the
     * same account hash, so licenses reported under any of those users are picked up. It returns
     * quietly if no local user has the id. handleAssociations also calls it when the service
     * reports that a user already holds a license.
     */
    public void updateUsersLicenses(String clientUserIdStr) {
        VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr(clientUserIdStr);
        if (vua == null) return;

        jamfLog.debug("Updating licenes for user " + clientUserIdStr);
        updateUsersLicensesByClientUserIdStr(clientUserIdStr);
        int numUsers = 0;

        // Example: users A and B share hash h. Updating A reconciles A, then finds A and B by h,
        // skips A by its guid, reconciles B and logs a count of 1.
        if (VppServiceHelper.shouldConsiderItsIdHash(vua)) {
            String itsIdHash = vua.getItunesAccountHash();

            List<VPPUserAccount> doppelgangers = VPPUserAccountHelper.getVPPUserAccountForItsIdHashAndVPPAdminAccountId(itsIdHash, this.adminAccount);

            for (VPPUserAccount doppelganger : doppelgangers) {
                if (!(clientUserIdStr.equals(doppelganger.getAccountGuid()))) {
                    numUsers++;
                    updateUsersLicensesByClientUserIdStr(doppelganger.getAccountGuid());
                }
            }
            if (numUsers > 0) {
                jamfLog.debug("Updated licenses for " + numUsers + " users that are associated with the same iTunes account as " + clientUserIdStr);
            }
        }
    }

    /**
     * True only for a non-null, Associated user with a non-null, non-empty account hash, so the
     * lookup by hash in updateUsersLicenses runs only with a real hash value.
     */
    public static boolean shouldConsiderItsIdHash(VPPUserAccount vua) {
        return vua != null &&
                vua.getStatus() == VPPUserAccount.VPPAccountStatus.Associated &&
                vua.getItunesAccountHash() != null &&
                !vua.getItunesAccountHash().isEmpty();
    }

    /**
     * Makes the local license set for one user match what the service reports. A license reported
     * but absent locally is either moved over, when a local record with that license id already
     * exists under another owner, or created. A license held locally but not reported is marked
     * available. Every exception is caught and logged, so a failure part way leaves the set partly
     * reconciled.
     */
    private void updateUsersLicensesByClientUserIdStr(String clientUserIdStr) {
        VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr(clientUserIdStr);
        if (vppUser == null) return;

        GetUserInfoRequest req = new GetUserInfoRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setClientUserIdStr(clientUserIdStr);

        try {
            GetUserInfoResponse resp = this.connection.send(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            if (resp.isSuccess()) {
                List<License> reportedLicenses = resp.getUser().getLicenses();
                List<VPPAssociatedLicense> localLicenses = VPPLicenseHelper.getLicensesForUser(vppUser);

                // Keyed by license id so the two sides can be compared as id sets; a duplicate id
                // in either list keeps only the last entry.
                Map<Long, License> reportedByLisenseId = new HashMap<Long, License>();
                if (reportedLicenses != null) {
                    for (License l : reportedLicenses) {
                        reportedByLisenseId.put(l.getLicenseId(), l);
                    }
                }
                Map<Long, VPPAssociatedLicense> localByLicenseId = new HashMap<Long, VPPAssociatedLicense>();
                for(VPPAssociatedLicense val : localLicenses) {
                    localByLicenseId.put(val.getAppleLicenseID(), val);
                }

                Set<Long> reported = reportedByLisenseId.keySet();
                Set<Long> local = localByLicenseId.keySet();
                // Sets.difference returns live views of the key sets, and the loops below only
                // read the maps, so the views stay stable while they run. Example: reported
                // {1,2,3} and local {2,4} give add {1,3} and free {4}, while license 2 is left
                // untouched.
                Set<Long> needToAdd = Sets.difference(reported, local);
                Set<Long> needToFree = Sets.difference(local, reported);
                for (Long licenseId : needToAdd) {
                    License reportedLicense = reportedByLisenseId.get(licenseId);

                    // A license known locally but not in this user's set is moved to this user.
                    // The serial number is cleared so it no longer counts as a device assignment,
                    // the owner becomes the reported user id, and the record is saved in place.
                    VPPAssociatedLicense license =  VPPLicenseHelper.getVppLicenseByAppleLicenseId(licenseId);
                    if(license != null) {
                        //We already have this license locally, so we just mark it associated with this user
                        license.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
                        license.setSerialNumber("");
                        license.setVppUserAccountID(reportedLicense.getUserId());
                        license.update(null);
                        continue;
                    }

                    // otherwise, we add the license
                    License l = reportedByLisenseId.get(licenseId);
                    license = crudLicenseFromApiLicense(l);
                    VPPLicenseHelper.storeNewLicense(license, this.adminAccount);
                }

                for(Long licenseId : needToFree) {
                    // Licenses the service no longer reports for this user are released locally by
                    // license id here rather than deleted.
                    VPPLicenseHelper.markLicenseAvailable(licenseId);
                }
            } else {
                jamfLog.error("Failed to update licenses for user " + clientUserIdStr + ". ErrorNumber:" + resp.getErrorNumber());
            }
        } catch(VppServiceException e) {
            jamfLog.error("Failed to update licenses for user " + clientUserIdStr, e);
        } catch (Exception e) {
            jamfLog.error("Failed to update licenses for user " + clientUserIdStr, e);
        }
    }

    /**
     * Builds an unsaved local user for this admin account from a service user bean. String fields
     * go through blankNull, so stored values are empty rather than null; the numeric user id and
     * the status are passed through as given.
     */
    private VPPUserAccount crudUserFromApiUser(User u) {
        VPPUserAccount vua = new VPPUserAccount();
        vua.setAccountGuid(blankNull(u.getClientUserIdStr()));
        vua.setAdminAccountID(this.adminAccount.getID());
        vua.setAppleUserID(u.getUserId());
        vua.setEmail(blankNull(u.getEmail()));
        vua.setItunesAccountHash(blankNull(u.getItsIdHash()));
        vua.setItunesInviteURL(blankNull(u.getInviteUrl()));
        vua.setStatus(VPPUserAccount.VPPAccountStatus.fromString(u.getStatus()));

        return vua;
    }

    /**
     * Registers a local user with the service under a newly generated client id and the user's
     * email, and returns the created local record. It returns null when a retryable service error
     * recurs or a non-retryable one occurs; a reply that reports failure is thrown as
     * RegisterUserException instead.
     */
    public VPPUserAccount registerNewUser(com.pelreren.jss.objects.users.User u) throws RegisterUserException {
        RegisterUserRequest request = userRequestFromJssUser(u);

        return registerNewUser(request, ATTEMPT_RETRIES);
    }

    /**
     * Same as registerNewUser, but it also sends the user's managed identifier. A user with no
     * roster entry, or with an empty managed id, is rejected with RegisterUserException before any
     * request is sent.
     */
    public VPPUserAccount registerManagedUser(com.pelreren.jss.objects.users.User u) throws RegisterUserException {
        if (u.getRosterUser() == null || StringUtils.isEmpty(u.getRosterUser().getManagedAppleId())) {
            throw new RegisterUserException("Invalid JSS User account");
        }
        RegisterUserRequest request = userRequestFromJssUser(u);
        request.setManagedAppleId(u.getRosterUser().getManagedAppleId());

        return registerNewUser(request, ATTEMPT_RETRIES);
    }

    /**
     * Every call draws a new random UUID as the client id. The retry in registerNewUser reuses
     * this same request object, so a resend carries the same id rather than a new one.
     */
    private RegisterUserRequest userRequestFromJssUser(com.pelreren.jss.objects.users.User u) {
        RegisterUserRequest request = new RegisterUserRequest();
        request.setsToken(this.adminAccount.getServiceToken());
        request.setEmail(u.getEmail());
        request.setClientUserIdStr(UUID.randomUUID().toString());
        request.setJssUserId(u.getID());
        return request;
    }

    /**
     * Sends the registration, converts the returned user and links it to the local user object id
     * carried on the request. It then creates the record and tells VppLicenseMonitor about the new
     * user. RegisterUserException is caught and rethrown on its own, so a service-reported failure
     * never reaches the retry branch. Only a VppServiceException with isRetryPossible leads to one
     * more attempt; otherwise, or on the second failure, the error is logged and null returned.
     */
    private VPPUserAccount registerNewUser(RegisterUserRequest request, boolean reenter) throws RegisterUserException {
        VPPUserAccount vua = null;
        try {
            RegisterUserResponse response = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            if (!response.isSuccess()) {
                throw new RegisterUserException(response.getErrorMessage(), ErrorCodeHelper.getErrorCode(response));
            }
            vua = crudUserFromApiUser(response.getUser());
            vua.setUserObjectId(request.getJssUserId());

            vua.create(null);

            VppLicenseMonitor.getInstance().notifyNewUser(this.adminAccount, vua);
        } catch (RegisterUserException e) {
            throw e;
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error registering new user, retrying", e);
                vua = registerNewUser(request, false);
            } else {
                jamfLog.error("Error registering new user", e);
            }
        }
        return vua;
    }

    /**
     * Retires a user on the service by its numeric user id and returns whether the service
     * answered with status 0; local records are not touched here.
     */
    public boolean retireUser(VPPUserAccount vppUser) {
        jamfLog.debug("Retiring user: " + vppUser);
        long userId = vppUser.getAppleUserID();
        RetireUserRequest request = new RetireUserRequest();
        request.setsToken(this.adminAccount.getServiceToken());
        request.setUserId(userId);

        return retireUser(request, ATTEMPT_RETRIES);
    }

    /**
     * A retryable VppServiceException is tried once more with reenter false. Any other failure, or
     * a second one, yields false.
     */
    private boolean retireUser(RetireUserRequest request, boolean reenter) {
        boolean success = false;
        try {
            RetireUserResponse response = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            // Success means status 0 only. A non-zero status returns false without a retry,
            // because only exceptions are retried.
            success = response.getStatus().intValue() == 0;
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error retiring user, retrying", e);
                success = retireUser(request, false);
            } else {
                jamfLog.error("Error retiring user", e);
            }
        }

        return success;
    }

    /**
     * Chooses between a first full import and an incremental update, based on the state saved on
     * the admin account. With no saved batch token, no since-modified token and no recorded full
     * update, it runs performInitialImport and returns an empty set. Otherwise it runs one license
     * update and returns the service user ids whose licenses changed.
     */
    public Set<Long> updateLicenses() {
        if (StringUtils.isEmpty(this.adminAccount.getLicensesLastBatchToken()) &&
                StringUtils.isEmpty(this.adminAccount.getLicensesSinceLastModificationToken()) &&
                this.adminAccount.getLastFullLicenseUpdateEpoch() < 1) {
            try {
                performInitialImport();
            } catch (VppServiceException e) {
                jamfLog.error("Error performing initial import of VPP Admin Account " + this.adminAccount.getID(), e);
            }
            return new HashSet<Long>();
        } else {
            ListLicensesRequest req = new ListLicensesRequest();
            req.setsToken(this.adminAccount.getServiceToken());
            // A saved batch token is used ahead of the since-modified token, so an unfinished
            // paging run resumes before change tracking continues.
            if (!StringUtils.isEmpty(this.adminAccount.getLicensesLastBatchToken())) {
                req.setBatchToken(this.adminAccount.getLicensesLastBatchToken());
                jamfLog.debug("Performing license request using a previous batch token.");
            } else if (!StringUtils.isEmpty(this.adminAccount.getLicensesSinceLastModificationToken())) {
                req.setSinceModifiedToken(this.adminAccount.getLicensesSinceLastModificationToken());
                jamfLog.debug("Performing license request using the previous since modified token.");
            }
            // req.getBatchToken() is the saved batch token or null. It is passed on as the token
            // to keep if this run gets no further.
            Set<Long> updatedVuaLicenses = updateLicenses(req, req.getBatchToken());
            return updatedVuaLicenses;
        }
    }

    /**
     * Builds the first state for the account. It stores all assets with their counts, then asks
     * for licenses only to obtain a since-modified token rather than storing every page, and
     * finally loads the assigned licenses of each asset. If the first page has no since-modified
     * token, the request is sent again with that page's batch token and setOverrideIndex set to
     * the total batch count, to reach the last batch directly. Either way the token is saved
     * through cleanUpAfterUpdateLicenses with an empty fallback batch token.
     */
    private void performInitialImport() throws VppServiceException {
        List<Asset> assetList = getAllAssets();
        storeAndUpdateAssets(assetList);
        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(this.adminAccount.getServiceToken());

        // A null response is logged as a failed import and leaves the stored tokens and epoch
        // unset. The next updateLicenses call therefore starts the import again, and
        // grabAssignedLicenses is skipped this time.
        ListLicensesResponse resp = this.connection.sendWithRetries(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()), 5);
        if (resp != null) {
            // Without a since modified token, request the last batch directly to obtain one.
            if (resp.getSinceModifiedToken() != null) {
                cleanUpAfterUpdateLicenses(resp, "");
            } else {
                String batchToken = resp.getBatchToken();
                Integer totalBatchCount = resp.getTotalBatchCount();
                req.setBatchToken(batchToken);
                req.setOverrideIndex(totalBatchCount);

                resp = this.connection.sendWithRetries(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()), 5);
                if (resp != null) {
                    cleanUpAfterUpdateLicenses(resp, "");
                } else {
                    jamfLog.error("Error performing initial import of VPP Admin Account " + this.adminAccount.getID());
                }
            }

            // Fetch the assigned licenses of every asset that has assignments.
            grabAssignedLicenses(assetList);
        } else {
            jamfLog.error("Error performing initial import of VPP Admin Account " + this.adminAccount.getID());
        }
    }

    /**
     * Only assets with a positive assigned count are queried, one assigned-only license listing
     * per asset. An asset id that does not parse as a number is logged and skipped, so the
     * remaining assets still load.
     */
    private void grabAssignedLicenses(List<Asset> assetList) {
        for (Asset a : assetList) {
            if (a.getAssignedCount() > 0) {
                try {
                    Long adamId = Long.parseLong(a.getAdamIdStr());
                    updateAssignedLicensesForApp(adamId);
                } catch (NumberFormatException e) {
                    jamfLog.error("Error requesting assigned licenses", e);
                }
            }
        }
    }

    /**
     * The request carries an asset id, so the shared updateLicenses path stores the licenses but
     * skips cleanUpAfterUpdateLicenses. A per-asset listing therefore never overwrites the
     * account-wide tokens.
     */
    private void updateAssignedLicensesForApp(long adamId) {
        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setAdamId(adamId);
        req.setAssignedOnly(true);

        updateLicenses(req, req.getBatchToken());
    }

    /**
     * Refreshes every license for one asset, assigned or not, and then recounts the account's
     * available licenses. As with the assigned-only variant, the account's tokens are left alone
     * because the request has an asset id.
     */
    public void updateLicensesForApp(long adamId) {
        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setAdamId(adamId);

        updateLicenses(req, req.getBatchToken());
        //update available count for vppUserAccount
        VPPProgramLicenseHelper.updateLicenseCountsForVPPUserAccoun(this.adminAccount);
    }

    /**
     * Both variants first reload all assets, build a VppAssetHelper from them and store the asset
     * counts. They then merge each page with updateLicenses(List, VppAssetHelper) and return the
     * union of affected user ids. In the parallel path, a failure to list assets returns an empty
     * set before any license request and without touching tokens.
     */
    private Set<Long> updateLicenses(ListLicensesRequest req, String lastBatchToken) {
        // The knob defaults to true. Only an explicit false switches to the sequential paging
        // variant below.
        boolean parallel = Knobs.getBooleanValue(SettingsKeys.VPP_Update_Licenses_In_Parallel, true);

        if (!parallel) {
            return updateLicenses(req, ATTEMPT_RETRIES, req.getBatchToken());
        }

        Set<Long> updatedVuaLicenses = new HashSet<Long>();
        VppAssetHelper assetHelper;
        try {
            List<Asset> assetList = getAllAssets();
            assetHelper = new VppAssetHelper(assetList);
            storeAndUpdateAssets(assetList);
        } catch (VppServiceException e) {
            jamfLog.error("Error getting all assets.", e);
            return updatedVuaLicenses;
        }

        // needsRefresh records that licenses were written since the last cache refresh. It is
        // checked together with the elapsed time, so pages that carry no licenses never trigger a
        // refresh on their own.
        long lastRefreshTime = DateUtils.now();
        boolean needsRefresh = false;
        ListLicensesResponse finalResp = null;
        try {
            VppServiceConnGenerator generator = new VppServiceConnGenerator();
            RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID());
            ParallelRequestHelper<ListLicensesResponse> parallelRequestHelper = new ParallelRequestHelper<>(generator, retryAfterStrategy);
            BlockingQueue<Drop> licenseQueue = parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());

            // take blocks until the helper publishes a drop. Each ResponsePill carries one page,
            // and the first drop of any other type ends the loop.
            Drop d = licenseQueue.take();
            while (d instanceof Drop.ResponsePill) {
                Drop.ResponsePill responsePill = (Drop.ResponsePill) d;
                ListLicensesResponse resp = (ListLicensesResponse) responsePill.getResp();
                List<License> respLicenses = resp.getLicenses();
                if (respLicenses != null) {
                    needsRefresh = true;
                    jamfLog.debug("Received " + respLicenses.size() + " licenses from webservice");
                    updatedVuaLicenses.addAll(updateLicenses(respLicenses, assetHelper));
                }
                // Refresh periodically, at most every 10 minutes, during the license update.
                if (needsRefresh && DateUtils.now() - lastRefreshTime > maxTimeBetween) {
                    // Example: pages with licenses arriving at 0, 4 and 11 minutes cause a refresh
                    // only after the third, since 11 - 0 exceeds the 10-minute gap. The clock then
                    // restarts at 11.
                    new VPPLicenseHelper().refresh();
                    lastRefreshTime = DateUtils.now();
                    needsRefresh = false;
                }
                // Only a page carrying a since-modified token replaces finalResp, so a later page
                // without one never drops a token already seen.
                if (resp.getSinceModifiedToken() != null) {
                    finalResp = resp;
                }

                d = licenseQueue.take();
            }
            // A last refresh covers licenses written after the most recent periodic one.
            if (needsRefresh) {
                new VPPLicenseHelper().refresh();
            }
        } catch (InterruptedException e) {
            jamfLog.error("Error updating licenses", e);
            Thread.currentThread().interrupt();
        }
        // Only account-wide listings, with no asset id, save tokens. With a null finalResp,
        // cleanup keeps the stored since-modified token, and if that is empty it stores
        // lastBatchToken instead.
        if (req.getAdamId() == null) {
            cleanUpAfterUpdateLicenses(finalResp, lastBatchToken);
        }

        return updatedVuaLicenses;
    }

    /**
     * Pages one request at a time. lastSuccessfulBatchToken tracks the batch token of the last
     * request that got status 0, so a later run can resume from that page. On a retryable
     * VppServiceException it recurses once with reenter false, resending from the request's
     * current batch token, and adds that call's user ids to its own. Otherwise the error is logged
     * and the ids gathered so far are returned.
     */
    private Set<Long> updateLicenses(ListLicensesRequest req, boolean reenter, String lastBatchToken) {
        String lastSuccessfulBatchToken = lastBatchToken;
        Set<Long> updatedVuaLicenses = new HashSet<Long>();
        long lastRefreshTime = DateUtils.now();
        boolean needsRefresh = false;
        ListLicensesResponse resp = null;
        try {
            List<Asset> assetList = getAllAssets();
            VppAssetHelper assetHelper = new VppAssetHelper(assetList);
            storeAndUpdateAssets(assetList);
            do {
                resp = this.connection.send(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
                List<License> respLicenses = resp.getLicenses();
                if (respLicenses != null) {
                    needsRefresh = true;
                    jamfLog.debug("Received " + respLicenses.size() + " licenses from webservice");
                    updatedVuaLicenses.addAll(updateLicenses(respLicenses, assetHelper));
                }
                // Refresh periodically, at most every 10 minutes, during the license update.
                if (needsRefresh && DateUtils.now() - lastRefreshTime > maxTimeBetween) {
                    new VPPLicenseHelper().refresh();
                    lastRefreshTime = DateUtils.now();
                    needsRefresh = false;
                }
                // Example: pages sent with tokens null, t1 and t2, where the t2 page returns a
                // non-zero status, leave lastSuccessfulBatchToken at t1. The first page, sent with
                // a null token, never overwrites the starting value.
                if (resp.getStatus().intValue() == 0 && req.getBatchToken() != null) {
                    lastSuccessfulBatchToken = req.getBatchToken();
                }
                if (resp.getStatus().intValue() != 0) {
                    jamfLog.error("Error received from VPP webservice. Status: " + resp.getStatus() +
                            ". Error Number: " + resp.getErrorNumber() + ". Error Message: " + resp.getErrorMessage());
                }

                // Copying the next token onto the same request drives paging; a null token ends
                // the do-while.
                req.setBatchToken(resp.getBatchToken());
            } while (resp.getBatchToken() != null);

            if (needsRefresh) {
                new VPPLicenseHelper().refresh();
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error updating licenses, retrying", e);
                updatedVuaLicenses.addAll(updateLicenses(req, false, lastSuccessfulBatchToken));
            } else {
                jamfLog.error("Error updating licenses", e);
            }
        }
        // resp is the last response received, or null if the first send failed. After a retry this
        // runs too, so cleanup runs once inside the retried call and again here with this call's
        // own values.
        if (req.getAdamId() == null) {
            cleanUpAfterUpdateLicenses(resp, lastSuccessfulBatchToken);
        }

        return updatedVuaLicenses;
    }

    /**
     * Saves where the license update ended. A non-empty since-modified token from finalResp
     * replaces the stored one; a null or empty token is logged and the stored one is kept. The
     * batch token is saved only while no since-modified token is held, so at most one of the two
     * resume paths in updateLicenses is non-empty. The account is then written with update(null).
     */
    private void cleanUpAfterUpdateLicenses(ListLicensesResponse finalResp, String lastSuccessfulBatchToken) {
        String sinceModified = this.adminAccount.getLicensesSinceLastModificationToken();

        if (finalResp != null) {
            if (finalResp.getSinceModifiedToken() == null) {
                jamfLog.error("Received null VPP license since modified token. Next request may return all licenses.");
            } else if (finalResp.getSinceModifiedToken().isEmpty()) {
                jamfLog.error("Received empty VPP license since modified token. Next request may return all licenses.");
            } else {

                // The full-update epoch is set only when no token was stored before, which makes
                // the initial-import condition in updateLicenses false from then on.
                if (sinceModified == null || sinceModified.isEmpty()) {
                    this.adminAccount.setLastFullLicenseUpdateEpoch(DateUtils.now());
                }
                sinceModified = finalResp.getSinceModifiedToken();
            }
        }
        this.adminAccount.setLicensesSinceLastModificationToken(sinceModified);

        // Example: with no stored token, a null finalResp and lastSuccessfulBatchToken t5, t5 is
        // saved so the next run resumes there. If finalResp instead carries s9, s9 is saved and
        // the batch token is set to an empty string.
        this.adminAccount.setLicensesLastBatchToken(StringUtils.isEmpty(sinceModified) ? lastSuccessfulBatchToken : "");
        if (this.adminAccount.getLicensesLastBatchToken() != null &&
                !this.adminAccount.getLicensesLastBatchToken().isEmpty()) {
            jamfLog.debug("Saving admin account " + this.adminAccount.getID() + " with the last successful batch token.");
        }

        this.adminAccount.update(null);
    }

    /**
     * For each asset, it stores a new unassociated license summary the first time the asset's
     * identifier is seen for this admin account. Otherwise it refreshes the asset's counts and
     * device-assignable flag. A null collection does nothing.
     */
    private void storeAndUpdateAssets(Collection<Asset> assets) {
        if (assets == null) {
            return;
        }

        VPPProgramLicenseHelper licenseHelper = new VPPProgramLicenseHelper();

        for (Asset asset : assets) {
            VPPProgramLicenseHelper.VppAssetIdentifier assetId = new VPPProgramLicenseHelper.VppAssetIdentifier(asset);
            if (VPPProgramLicenseHelper.isNewLicense(assetId, this.adminAccount.getID())) {
                licenseHelper.storeNewUnassociatedLicense(asset, this.adminAccount);
            } else {
                VPPProgramLicenseHelper.updateLicenseCountsAndDeviceAssignable(assetId, this.adminAccount.getID(), asset);
            }
        }
    }

    /**
     * Merges one page of service licenses into local records and returns the service user ids
     * touched. A license not yet known for this admin account is stored only if it is associated
     * or carries a user id, so new unassigned licenses are skipped. A known license is rebuilt
     * from the reply, keeps the old record's id and admin account, and is written over the old
     * record. Both the new and the old owner are returned, so a license moving from user 7 to user
     * 9 reports {7, 9}.
     */
    private Set<Long> updateLicenses(List<License> licenses, VppAssetHelper assetHelper) {
        Set<Long> updatedVuaLicenses = new HashSet<Long>();
        for(License l : licenses) {
            if (VPPLicenseHelper.isNewLicense(l.getLicenseId(), l.getAdamId(), this.adminAccount.getID())) {
                VPPAssociatedLicense val = crudLicenseFromApiLicense(l);
                // -1 is the no-user value that crudLicenseFromApiLicense sets when an associated
                // license lacks a user id.
                if (val.getStatus() == VPPAssociatedLicense.LicenseStatus.Associated ||
                        val.getVppUserAccountID() != -1) {
                    //store it in local DB
                    VPPLicenseHelper.storeNewLicense(val, this.adminAccount);
                    if (val.getVppUserAccountID() != -1) {
                        updatedVuaLicenses.add(val.getVppUserAccountID());
                    }
                    VppLicenseMonitor.getInstance().notifyNewLicense(this.adminAccount, val);
                }
            } else {
                VPPAssociatedLicense vl = crudLicenseFromApiLicense(l);
                // The lookup is by license id within this admin account. If it finds nothing
                // although isNewLicense reported the license as known, the error is logged and
                // that license is left unchanged.
                VPPAssociatedLicense oldLicense = VPPLicenseHelper.getVppLicense(vl.getAppleLicenseID(), this.adminAccount);
                if (oldLicense != null) {
                    vl.setID(oldLicense.getID());
                    vl.setAdminAccountID(oldLicense.getAdminAccountID());

                    //call db update method
                    VPPLicenseHelper.doUpdate(vl);
                    VppLicenseMonitor.getInstance().notifyLicenseStateChanged(this.adminAccount, oldLicense, vl);
                    if (vl.getVppUserAccountID() != -1) {
                        updatedVuaLicenses.add(vl.getVppUserAccountID());
                    }
                    if (oldLicense.getVppUserAccountID() != -1) {
                        updatedVuaLicenses.add(oldLicense.getVppUserAccountID());
                    }
                } else {
                    jamfLog.error("oldLicense is null when trying to save existing license");
                }
            }
        }

        return updatedVuaLicenses;
    }

    /**
     * Reads every license of the account through the parallel request path and returns unsaved
     * conversions; nothing is stored and no tokens change. The loop ends at the first drop that is
     * not a ResponsePill. An interruption returns the licenses collected so far and restores the
     * interrupt flag.
     */
    public List<VPPAssociatedLicense> getAllLicenses() {
        List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();

        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(this.adminAccount.getServiceToken());

        try {
            VppServiceConnGenerator generator = new VppServiceConnGenerator();
            RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID());
            ParallelRequestHelper<ListLicensesResponse> parallelRequestHelper = new ParallelRequestHelper<>(generator, retryAfterStrategy);
            BlockingQueue<Drop> licenseQueue = parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());

            Drop d = licenseQueue.take();
            while (d instanceof Drop.ResponsePill) {
                ListLicensesResponse resp = (ListLicensesResponse) ((Drop.ResponsePill) d).getResp();

                List<License> respLicenses = resp.getLicenses();
                if (respLicenses != null) {
                    for (License l : respLicenses) {
                        VPPAssociatedLicense vl = crudLicenseFromApiLicense(l);
                        licenses.add(vl);
                    }
                }

                d = licenseQueue.take();
            }
        } catch (InterruptedException e) {
            jamfLog.error("Error requesting licenses", e);
            Thread.currentThread().interrupt();
        }

        return licenses;
    }

    /**
     * Lists the account's assets with license counts in a single request. Unlike the license and
     * user listings it sends one request and follows no batch token, and service errors are thrown
     * to the caller rather than logged.
     */
    public List<Asset> getAllAssets() throws VppServiceException {
        ListAssetsRequest assetRequest = new ListAssetsRequest();
        assetRequest.setsToken(this.adminAccount.getServiceToken());
        assetRequest.setIncludeLicenseCounts(true);
        ListAssetsResponse assetsResponse = this.connection.send(assetRequest, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
        return assetsResponse.getAssets();
    }

    /**
     * Each call fetches the full asset list and then picks one asset out of it through
     * VppAssetHelper.
     */
    public Asset getAssetForApp(long adamId) throws VppServiceException{
        List<Asset> assets = getAllAssets();
        VppAssetHelper helper = new VppAssetHelper(assets);
        return helper.getAsset(adamId);
    }

    /**
     * Sends one license request for a single asset and converts the licenses in the one reply it
     * receives, without storing them. On a service error it logs and returns an empty list.
     */
    public List<VPPLicense> getAllLicensesForApp(long appleAppId) {
        List<VPPLicense> licenses = new ArrayList<VPPLicense>();

        ListLicensesRequest req = new ListLicensesRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setAdamId(appleAppId);

        try {
            ListLicensesResponse resp = this.connection.send(req, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            List<License> respLicenses = resp.getLicenses();
            if (respLicenses != null) {
                for(License l : respLicenses) {
                    VPPLicense vl = crudLicenseFromApiLicense(l);
                    licenses.add(vl);
                }
            }
        } catch (VppServiceException e) {
            jamfLog.error("Error requesting licenses for app " + appleAppId, e);
        }

        return licenses;
    }

    /**
     * Converts a service license into an unsaved local record. Revocable is stored as the negation
     * of the reply's irrevocable flag, and optional strings become empty through blankNull.
     */
    private VPPAssociatedLicense crudLicenseFromApiLicense(License l) {
        VPPAssociatedLicense vl = new VPPAssociatedLicense();
        vl.setAdamID(l.getAdamId());
        vl.setAppleLicenseID(l.getLicenseId());
        vl.setPriceParameter(blankNull(l.getPricingParam()));
        vl.setProductTypeID(l.getProductTypeId());
        vl.setProductTypeName(blankNull(l.getProductTypeName()));
        vl.setRevokable(!l.getIsIrrevocable());

        //a license with a user or a serial number is associated, otherwise it is available
        if((l.getClientUserIdStr() != null && !l.getClientUserIdStr().isEmpty()) || (l.getSerialNumber() != null && !l.getSerialNumber().isEmpty())) {
            // Example: a license with a serial but no user id becomes Associated with user id -1
            // and that serial. One with a client id and user id 42 becomes Associated with 42 and
            // an empty serial. Available licenses get neither field set here.
            vl.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
            vl.setVppUserAccountID(l.getUserId() == null ? -1L : l.getUserId());
            vl.setSerialNumber(l.getSerialNumber() == null ? "" : l.getSerialNumber());
        } else {
            vl.setStatus(VPPAssociatedLicense.LicenseStatus.Available);
        }

        return vl;
    }

    /**
     * Revokes device licenses for one asset in batches no larger than the service's disassociate
     * limit. It keeps a serial-to-license map so the handler can find each local record from the
     * serial in the reply. Each batch is its own request carrying the account's
     * notify-disassociation setting and the purchasing parameter. The serials the handler confirms
     * are gathered across all batches, and an empty set returns at once without a request.
     */
    public List<String> batchRevokeLicensesToDevices(long adamId, Set<VppDeviceAssignmentHelper.DeviceLicenseAssignment> toRevoke) {
        List<String> assignedSerials = new ArrayList<String>();

        if (toRevoke.isEmpty()) {
            return assignedSerials;
        }

        int batchSize = VppServicesDirectory.getMaxBatchDisassociateLicenseCount();

        Map<String, Long> serialToLicenseId = new HashMap<String, Long>();

        List<List<String>> batches = new ArrayList<List<String>>();
        List<String> batch = new ArrayList<String>();
        int idx = 0;

        for (VppDeviceAssignmentHelper.DeviceLicenseAssignment dla : toRevoke) {
            // If two assignments share a serial, the map keeps the license id of the last one.
            serialToLicenseId.put(dla.getSerialNumber(), dla.getLicenseId());

            // A new batch starts every batchSize items. With batchSize 3 and seven serials a to g,
            // indices 3 and 6 close batches, giving [a,b,c], [d,e,f] and [g]. The last batch is
            // added after the loop, so it is never empty for non-empty input.
            if (idx > 0 && (idx % batchSize == 0)) {
                batches.add(batch);
                batch = new ArrayList<String>();
            }
            idx++;
            batch.add(dla.getSerialNumber());
        }

        batches.add(batch);

        for (List<String> b : batches) {
            ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
            req.setsToken(this.adminAccount.getServiceToken());
            req.setNotifyDisassociation(this.adminAccount.isNotifyDisassociation());
            req.setAdamIdStr(String.valueOf(adamId));
            req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
            req.setDisassociateSerialNumbers(b);

            // A new handler per batch keeps each batch's confirmed serials apart, while the one
            // serial map covers every batch.
            BatchDeviceAssignResponseHandler handler = new BatchDeviceAssignResponseHandler(this, this.adminAccount, serialToLicenseId);
            batchAssignLicenses(req, handler, this.adminAccount, adamId, ATTEMPT_RETRIES);
            assignedSerials.addAll(handler.getRevokedSerials());
        }

        return assignedSerials;
    }

    /**
     * Assigns licenses for one asset to device serials in batches no larger than the associate
     * limit. It returns the serials the handler confirmed, after the handler has created or
     * updated the local license record for each. Failed serials are only logged, so they are
     * exactly the input serials missing from the result.
     */
    public List<String> batchAssignLicensesToDevices(long adamId, List<String> serials) {
        List<String> assignedSerials = new ArrayList<String>();

        if (serials.isEmpty()) {
            return assignedSerials;
        }

        int batchSize = VppServicesDirectory.getMaxBatchAssociateLicenseCount();

        List<List<String>> batches = new ArrayList<List<String>>();
        List<String> batch = new ArrayList<String>();
        int idx = 0;

        for (String serial : serials) {
            if (idx > 0 && (idx % batchSize == 0)) {
                batches.add(batch);
                batch = new ArrayList<String>();
            }
            idx++;
            batch.add(serial);
        }

        batches.add(batch);

        for (List<String> b : batches) {
            ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
            req.setsToken(this.adminAccount.getServiceToken());
            req.setAdamIdStr(String.valueOf(adamId));
            req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
            req.setAssociateSerialNumbers(b);

            BatchDeviceAssignResponseHandler handler = new BatchDeviceAssignResponseHandler(this, this.adminAccount);
            batchAssignLicenses(req, handler, this.adminAccount, adamId, ATTEMPT_RETRIES);
            assignedSerials.addAll(handler.getAssignedSerials());
        }

        return assignedSerials;
    }

    /**
     * Assigns one asset to users, who are named to the service by their account guids, in batches
     * no larger than the associate limit. batchProgress receives each batch's confirmed guids as
     * soon as that batch finishes. uuidToUser both builds the returned list and lets
     * handleAssociations record each user's service id on the license.
     */
    public List<VPPUserAccount> batchAssignLicensesToUsers(long adamId, List<VPPUserAccount> users, IBatchAssignmentProgress batchProgress) {
        List<VPPUserAccount> assignedUsers = new ArrayList<VPPUserAccount>(users.size());

        if (users.isEmpty()) {
            return assignedUsers;
        }

        Map<String, VPPUserAccount> uuidToUser = new HashMap<String, VPPUserAccount>();

        int batchSize = VppServicesDirectory.getMaxBatchAssociateLicenseCount();

        List<List<String>> batches = new ArrayList<List<String>>();
        List<String> batch = new ArrayList<String>();
        int idx = 0;

        for (VPPUserAccount vua : users) {
            uuidToUser.put(vua.getAccountGuid(), vua);

            if (idx > 0 && (idx % batchSize == 0)) {
                batches.add(batch);
                batch = new ArrayList<String>();
            }
            idx++;
            batch.add(vua.getAccountGuid());
        }

        batches.add(batch);

        for (List<String> b : batches) {
            ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
            req.setsToken(this.adminAccount.getServiceToken());
            req.setAdamIdStr(String.valueOf(adamId));
            req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
            req.setAssociateClientUserIdStrs(b);

            List<String> userUuidsAssigned = batchAssignLicenses(req, uuidToUser, this.adminAccount, adamId, ATTEMPT_RETRIES);
            for (String s : userUuidsAssigned) {
                assignedUsers.add(uuidToUser.get(s));
            }
            batchProgress.batchAssigned(userUuidsAssigned);
        }

        return assignedUsers;
    }

    /**
     * Revokes licenses from users by sending license id strings, not user guids, in batches no
     * larger than the disassociate limit. The reply names each user by guid, so uuidToLicenseId
     * maps it back to the license to free and uuidToUser maps it back to the user to return. If
     * one user appears with two licenses, both ids are sent, but the maps keep only the last
     * license id for that guid.
     */
    public List<VPPUserAccount> batchRevokeLicensesFromUsers(long adamId, List<LicenseAssignment> toRevoke, IBatchAssignmentProgress batchProgress) {
        List<VPPUserAccount> revokedUsers = new ArrayList<VPPUserAccount>(toRevoke.size());
        if (toRevoke.isEmpty()) {
            return revokedUsers;
        }



        Map<String, VPPUserAccount> uuidToUser = new HashMap<String, VPPUserAccount>();
        Map<String, Long> uuidToLicenseId = new HashMap<String, Long>();

        int batchSize = VppServicesDirectory.getMaxBatchDisassociateLicenseCount();

        List<List<String>> batches = new ArrayList<List<String>>();
        List<String> batch = new ArrayList<String>();
        int idx = 0;

        for (LicenseAssignment la : toRevoke) {
            uuidToUser.put(la.getUser().getAccountGuid(), la.getUser());
            uuidToLicenseId.put(la.getUser().getAccountGuid(), la.getLicenseId());

            if (idx > 0 && (idx % batchSize == 0)) {
                batches.add(batch);
                batch = new ArrayList<String>();
            }
            idx++;
            batch.add(String.valueOf(la.getLicenseId()));
        }

        batches.add(batch);

        for (List<String> b : batches) {
            ManageLicensesByAdamIdRequest req = new ManageLicensesByAdamIdRequest();
            req.setsToken(this.adminAccount.getServiceToken());
            req.setNotifyDisassociation(this.adminAccount.isNotifyDisassociation());
            req.setAdamIdStr(String.valueOf(adamId));
            req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), adamId));
            req.setDisassociateLicenseIdStrs(b);

            List<String> userUuidsAssigned = batchRevokeLicenses(req, uuidToLicenseId, this.adminAccount, adamId, ATTEMPT_RETRIES);
            for (String s : userUuidsAssigned) {
                revokedUsers.add(uuidToUser.get(s));
            }

            // batchAssigned also serves as the progress callback for revocations; here it receives
            // the guids freed in this batch.
            batchProgress.batchAssigned(userUuidsAssigned);
        }

        return revokedUsers;
    }

    /**
     * Fills an existing or new local record for a device association. The ids come from the
     * arguments, optional fields are merged from the reply, and the serial comes from the
     * association; the user id keeps whatever value the record already had.
     */
    private void crudLicenseFromApiBatchLicense(ManageLicensesByAdamIdResponse resp, Associations a, VPPAssociatedLicense prev, long adamId, long appleLicenseId) {
        VPPAssociatedLicense val = prev;
        val.setAdamID(adamId);
        val.setAppleLicenseID(appleLicenseId);

        mergeLicenseFromResponse(resp, val);
        val.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
        val.setSerialNumber(a.getSerialNumber());
    }

    /**
     * For a user association, the service user id is found by the association's client id in
     * uuidToUser. A guid not in the map leaves -1, so the license is still marked Associated but
     * is tied to no known user.
     */
    private void crudLicenseFromApiBatchLicense(ManageLicensesByAdamIdResponse resp, Associations a, Map<String, VPPUserAccount> uuidToUser, VPPAssociatedLicense prev, long adamId, long appleLicenseId) {
        VPPAssociatedLicense val = prev;
        val.setAdamID(adamId);
        val.setAppleLicenseID(appleLicenseId);

        mergeLicenseFromResponse(resp, val);
        val.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);

        long vppUserAccountId = -1;

        VPPUserAccount account = uuidToUser.get(a.getClientUserIdStr());
        if (account != null) {
            vppUserAccountId = account.getAppleUserID();
        }

        val.setVppUserAccountID(vppUserAccountId);
    }

    /**
     * Copies only the fields the batch reply carries, so a null pricing parameter, product type or
     * irrevocable flag keeps the record's current value instead of clearing it.
     */
    private void mergeLicenseFromResponse(ManageLicensesByAdamIdResponse resp, VPPAssociatedLicense prev) {
        VPPAssociatedLicense val = prev;
        if (resp.getPricingParam() != null) {
            val.setPriceParameter(resp.getPricingParam());
        }
        if (resp.getProductTypeId() != null) {
            val.setProductTypeID(resp.getProductTypeId());
        }
        if (resp.getProductTypeName() != null) {
            val.setProductTypeName(resp.getProductTypeName());
        }
        if (resp.getIsIrrevocable() != null) {
            val.setRevokable(!resp.getIsIrrevocable());
        }
    }

    /**
     * Lets batchAssignLicenses pass a reply to an object that does one batch's bookkeeping; each
     * subclass decides what to store and which identifiers to collect.
     */
    private static abstract class BatchAssignResponseHandler {
        public abstract void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId);
    }

    /**
     * Applies a device batch reply. Each successful association creates or updates a license
     * record and adds its serial to assignedSerials. Each successful disassociation frees the
     * license found through serialToLicenseId and adds the serial to revokedSerials. Failures are
     * logged. The two-argument constructor leaves serialToLicenseId null; that map is read only
     * when the reply has disassociations.
     */
    private static class BatchDeviceAssignResponseHandler extends BatchAssignResponseHandler {
        private VppServiceHelper vsh = null;
        private VPPAdminAccount adminAccount = null;
        private Map<String, Long> serialToLicenseId = null;
        private List<String> assignedSerials = null;
        private List<String> revokedSerials = null;

        public BatchDeviceAssignResponseHandler(VppServiceHelper vsh, VPPAdminAccount adminAccount) {
            this(vsh, adminAccount, null);
        }

        public BatchDeviceAssignResponseHandler(VppServiceHelper vsh, VPPAdminAccount adminAccount, Map<String, Long> serialToLicenseId) {
            super();

            this.vsh = vsh;
            this.adminAccount = adminAccount;
            this.serialToLicenseId = serialToLicenseId;
            this.assignedSerials = new ArrayList<String>();
            this.revokedSerials = new ArrayList<String>();
        }

        @Override
        public void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId) {
            if (resp.getAssociations() != null) {
                for (Associations a : resp.getAssociations()) {

                    // A license id that does not parse as a number skips this association, so its
                    // serial is not reported as assigned.
                    if (!ErrorCodeHelper.hasError(a)) {
                        long appleLicenseId = -1;
                        try {
                            appleLicenseId = Long.parseLong(a.getLicenseIdStr());
                        } catch (Exception e) {
                            jamfLog.error("Error parsing license ID", e);
                            continue;
                        }
                        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
                        boolean existed = val != null;
                        // Reusing the stored record keeps its local id, so update(null) overwrites
                        // it; a license not found locally is created instead.
                        if (val == null) {
                            val = new VPPAssociatedLicense();
                        }
                        this.vsh.crudLicenseFromApiBatchLicense(resp, a, val, adamId, appleLicenseId);
                        val.setAdminAccountID(this.adminAccount.getID());
                        if (!existed) {
                            val.create(null);
                        } else {
                            val.update(null);
                        }

                        this.assignedSerials.add(a.getSerialNumber());
                    } else {
                        jamfLog.error("Error assigning license to device: " + a.getSerialNumber()
                                + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a)
                                + ", ErrorMessage: " + a.getErrorMessage());

                        if (ErrorCodeHelper.hasErrorCode(a, VppServiceConnection.ErrorCodes.LicenseAlreadyAssigned)) {
                        }
                    }
                }
            }

            if (resp.getDisassociations() != null) {
                for (Disassociations d : resp.getDisassociations()) {
                    if (!ErrorCodeHelper.hasError(d)) {
                        // The reply is matched back to the license by serial. A serial not in the
                        // map, or a license not found locally, is logged and skipped without being
                        // reported as revoked.
                        Long appleLicenseId = this.serialToLicenseId.get(d.getSerialNumber());
                        VPPAssociatedLicense val = null;
                        if (appleLicenseId != null) {
                            val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
                        }
                        if (val == null) {
                            jamfLog.error("Could not find existing license for " + appleLicenseId);
                            continue;
                        }
                        val.setAdamID(adamId);
                        val.setAppleLicenseID(appleLicenseId);
                        val.setAdminAccountID(this.adminAccount.getID());

                        // Clearing the user, the serial and the status marks the license free, the
                        // same release handleDisassociations applies for users.
                        val.setVppUserAccountID(-1L);
                        val.setSerialNumber("");
                        val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);

                        this.vsh.mergeLicenseFromResponse(resp, val);
                        val.update(null);
                        this.revokedSerials.add(d.getSerialNumber());
                    } else {
                        jamfLog.error("Error revoking license from device: " + d.getSerialNumber()
                                + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d)
                                + ", ErrorMessage: " + d.getErrorMessage());

                        // When the service says the license is not associated, it is freed locally
                        // by the id string in the reply, so local state follows the service even
                        // though this revocation failed.
                        if (ErrorCodeHelper.hasErrorCode(d, VppServiceConnection.ErrorCodes.LicenseNotAssociated) &&
                            d.getLicenseIdStr() != null) {
                            VPPLicenseHelper.markLicenseAvailable(d.getLicenseIdStr());
                        }
                    }
                }
            }
        }

        public List<String> getAssignedSerials() {
            return this.assignedSerials;
        }

        public List<String> getRevokedSerials() {
            return this.revokedSerials;
        }
    }

    /**
     * Applies a user batch reply the same way as the device handler, but it names users by client
     * id. It records the service user id through uuidToUser and matches disassociations through
     * uuidToLicenseId, collecting the client ids it assigns and revokes.
     */
    private static class BatchUserAssignResponseHandler extends BatchAssignResponseHandler {
        private VppServiceHelper vsh = null;
        private VPPAdminAccount adminAccount = null;
        private Map<String, VPPUserAccount> uuidToUser = null;
        private Map<String, Long> uuidToLicenseId = null;
        private List<String> usersAssigned = null;
        private List<String> usersRevoked = null;

        public BatchUserAssignResponseHandler() {
            super();
        }

        @Override
        public void handleResponse(ManageLicensesByAdamIdResponse resp, long adamId) {
            if (resp.getAssociations() != null) {
                for (Associations a : resp.getAssociations()) {

                    if (!ErrorCodeHelper.hasError(a)) {
                        long appleLicenseId = -1;
                        try {
                            appleLicenseId = Long.parseLong(a.getLicenseIdStr());
                        } catch (Exception e) {
                            jamfLog.error("Error parsing license ID", e);
                            continue;
                        }
                        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
                        boolean existed = val != null;
                        if (val == null) {
                            val = new VPPAssociatedLicense();
                        }
                        this.vsh.crudLicenseFromApiBatchLicense(resp, a, this.uuidToUser, val, adamId, appleLicenseId);
                        val.setAdminAccountID(this.adminAccount.getID());
                        if (!existed) {
                            val.create(null);
                        } else {
                            val.update(null);
                        }

                        this.usersAssigned.add(a.getClientUserIdStr());
                    } else {
                        jamfLog.error("Error assigning license to user: " + a.getClientUserIdStr()
                                + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a)
                                + ", ErrorMessage: " + a.getErrorMessage());
                    }
                }
            }

            if (resp.getDisassociations() != null) {
                for (Disassociations d : resp.getDisassociations()) {
                    if (!ErrorCodeHelper.hasError(d)) {
                        Long licenseIdObj = this.uuidToLicenseId.get(d.getClientUserIdStr());
                        // A guid with no mapped license id becomes -1 before the lookup.
                        long appleLicenseId = licenseIdObj != null ? licenseIdObj : -1;
                        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
                        if (val == null) {
                            jamfLog.error("Could not find existing license for " + licenseIdObj);
                            continue;
                        }
                        val.setAdamID(adamId);
                        val.setAppleLicenseID(appleLicenseId);
                        val.setAdminAccountID(this.adminAccount.getID());

                        val.setVppUserAccountID(-1L);
                        val.setSerialNumber("");
                        val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);

                        this.vsh.mergeLicenseFromResponse(resp, val);
                        val.update(null);
                        this.usersRevoked.add(d.getClientUserIdStr());
                    } else {
                        jamfLog.error("Error revoking license from user: " + d.getClientUserIdStr()
                                + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d)
                                + ", ErrorMessage: " + d.getErrorMessage());
                    }
                }
            }
        }
    }

    /**
     * Sends one manage-licenses request and routes the reply by status. Statuses 0 and -3 go
     * straight to the handler. A -1 with an invalid-argument error refreshes VppServicesDirectory,
     * the same source the batch sizes come from, and resends once; any other -1 goes to the
     * handler and is logged. Other statuses are ignored. A retryable VppServiceException resends
     * once with reenter false, and every other exception is logged, so callers learn of failure
     * only through the handler's results.
     */
    private void batchAssignLicenses(ManageLicensesByAdamIdRequest request, BatchAssignResponseHandler handler, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
        try {
            ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));
            switch (resp.getStatus()) {
                case -3:
                    handler.handleResponse(resp, adamId);
                    break;
                case -1:
                    if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
                        jamfLog.debug("Error managing licenses, updating service info and retrying. Error Message: " + resp.getErrorMessage());
                        VppServicesDirectory.updateServicesDirectory();
                        batchAssignLicenses(request, handler, adminAccount, adamId, false);
                    } else {
                        handler.handleResponse(resp, adamId);
                        jamfLog.error("Error managing licenses. ErrorNumber: " + ErrorCodeHelper.getErrorCode(resp) + " , ErrorMessage:" + resp.getErrorMessage());
                    }
                    break;
                case 0:
                    handler.handleResponse(resp, adamId);
                    break;
                default:
                    break;
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error managing licenses, retrying", e);
                batchAssignLicenses(request, handler, adminAccount, adamId, false);
            } else {
                jamfLog.error("Error managing license", e);
            }
        } catch (Exception e) {
            jamfLog.error("Error managing licenses", e);
        }
    }

    /**
     * The user-assignment counterpart, with the same status routing. It collects confirmed client
     * ids through handleAssociations into a list it returns, and a resend's list replaces the
     * current one. The -1 branch still handles associations when it does not retry, so successful
     * entries inside a failed reply are stored.
     */
    private List<String> batchAssignLicenses(ManageLicensesByAdamIdRequest request, Map<String, VPPUserAccount> uuidToUser, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
        List<String> usersAssigned = new ArrayList<String>();

        try {
            ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));
            switch (resp.getStatus()) {
                case -3:
                    handleAssociations(resp, usersAssigned, uuidToUser, adamId);
                    break;
                case -1:
                    if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
                        jamfLog.debug("Error batch assigning, updating service info and retrying. Error Message: " + resp.getErrorMessage());
                        VppServicesDirectory.updateServicesDirectory();
                        usersAssigned = batchAssignLicenses(request, uuidToUser, adminAccount, adamId, false);
                    } else {
                        jamfLog.error("Error batch assigning licenses. ErrorNumber: " + ErrorCodeHelper.getErrorCode(resp) + " , ErrorMessage:" + resp.getErrorMessage());
                        handleAssociations(resp, usersAssigned, uuidToUser, adamId);
                    }
                    break;
                case 0:
                    handleAssociations(resp, usersAssigned, uuidToUser, adamId);
                    break;
                default:
                    break;
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error batch assigning license, retrying", e);
                usersAssigned = batchAssignLicenses(request, uuidToUser, adminAccount, adamId, false);
            } else {
                jamfLog.error("Error assigning license", e);
            }
        } catch (Exception e) {
            jamfLog.error("Error assigning licenses", e);
        }

        return usersAssigned;
    }

    /**
     * Stores each successful user association, creating the license record when it is unknown
     * locally and otherwise updating it, and adds the client id to usersAssigned. Failed
     * associations are logged and not added.
     */
    private void handleAssociations(ManageLicensesByAdamIdResponse resp, List<String> usersAssigned, Map<String, VPPUserAccount> uuidToUser, long adamId) {
        for (Associations a : resp.getAssociations()) {
            //no error, then save it to local
            if (!ErrorCodeHelper.hasError(a)) {
                long appleLicenseId = -1;
                try {
                    appleLicenseId = Long.parseLong(a.getLicenseIdStr());
                } catch (Exception e) {
                    jamfLog.error("Error parsing license ID", e);
                    continue;
                }
                VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);
                boolean existed = val != null;
                if (val == null) {
                    val = new VPPAssociatedLicense();
                }
                crudLicenseFromApiBatchLicense(resp, a, uuidToUser, val, adamId, appleLicenseId);
                val.setAdminAccountID(this.adminAccount.getID());
                if (!existed) {
                    val.create(null);
                } else {
                    val.update(null);
                }

                usersAssigned.add(a.getClientUserIdStr());
            } else {
                jamfLog.error("Error assigning license to user: " + a.getClientUserIdStr()
                        + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(a)
                        + ", ErrorMessage: " + a.getErrorMessage());

                // When the service reports that the user already holds the license, that user's
                // licenses are reconciled with updateUsersLicenses so the local records take in
                // what the service holds.
                if (ErrorCodeHelper.hasErrorCode(a, VppServiceConnection.ErrorCodes.LicenseAlreadyAssigned)) {
                    updateUsersLicenses(a.getClientUserIdStr());
                }
            }
        }
    }

    /**
     * Revocation counterpart of the user assignment path. It has the same status routing, one
     * directory refresh and resend on an invalid-argument error, and one resend on retryable
     * errors. It returns the client ids whose licenses were freed locally.
     */
    private List<String> batchRevokeLicenses(ManageLicensesByAdamIdRequest request, Map<String, Long> uuidToLicenseId, VPPAdminAccount adminAccount, long adamId, boolean reenter) {
        List<String> usersAssigned = new ArrayList<String>();

        try {
            ManageLicensesByAdamIdResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(adminAccount.getID()));

            switch (resp.getStatus()) {
                case -3:
                    handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);
                    break;
                case -1:
                    if (reenter && ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.InvalidArgument)) {
                        jamfLog.debug("Error batch revoking, updating service info and retrying. Error Message: " + resp.getErrorMessage());
                        VppServicesDirectory.updateServicesDirectory();
                        usersAssigned = batchRevokeLicenses(request, uuidToLicenseId, adminAccount, adamId, false);
                    } else {
                        jamfLog.error("Error batch revoking licenses. ErrorNumber: " + ErrorCodeHelper.getErrorCode(resp) + " , ErrorMessage:" + resp.getErrorMessage());
                        handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);
                    }
                    break;
                case 0:
                    handleDisassociations(resp, usersAssigned, uuidToLicenseId, adamId);
                    break;
                default:
                    break;
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error batch revoking license, retrying", e);
                usersAssigned = batchRevokeLicenses(request, uuidToLicenseId, adminAccount, adamId, false);
            } else {
                jamfLog.error("Error revoking license", e);
            }
        } catch (Exception e) {
            jamfLog.error("Error revoking licenses", e);
        }

        return usersAssigned;
    }

    /**
     * Frees the local license for each successful disassociation, found through the
     * guid-to-license map. It clears the user and serial, sets Available and merges the reply's
     * fields. Failures are logged, and a not-associated error frees the license by the id string
     * in the reply.
     */
    private void handleDisassociations(ManageLicensesByAdamIdResponse resp, List<String> usersAssigned, Map<String, Long> uuidToLicenseId, long adamId) {
        for (Disassociations d : resp.getDisassociations()) {
            if (!ErrorCodeHelper.hasError(d)) {
                Long licenseIdObj = uuidToLicenseId.get(d.getClientUserIdStr());
                long appleLicenseId = licenseIdObj != null ? licenseIdObj : -1;
                VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);

                if (val == null) {
                    jamfLog.error("Could not find existing license for " + licenseIdObj);
                    continue;
                }
                val.setAdamID(adamId);
                val.setAppleLicenseID(appleLicenseId);
                val.setAdminAccountID(this.adminAccount.getID());

                val.setVppUserAccountID(-1L);
                val.setSerialNumber("");
                val.setStatus(VPPAssociatedLicense.LicenseStatus.Available);

                mergeLicenseFromResponse(resp, val);
                val.update(null);
                usersAssigned.add(d.getClientUserIdStr());
            } else {
                jamfLog.error("Error revoking license to user: " + d.getClientUserIdStr()
                        + ", ErrorNumber: " + ErrorCodeHelper.getErrorCode(d)
                        + ", ErrorMessage: " + d.getErrorMessage());

                if (ErrorCodeHelper.hasErrorCode(d, VppServiceConnection.ErrorCodes.LicenseNotAssociated) &&
                        d.getLicenseIdStr() != null) {
                    VPPLicenseHelper.markLicenseAvailable(d.getLicenseIdStr());
                }
            }
        }
    }

    /**
     * Assigns one license to one user through its own request type. It returns the stored record,
     * or null when the status is non-zero or the request still fails after at most one retry.
     */
    @Deprecated
    public VPPAssociatedLicense assignLicenseToUser(long appleAppId, VPPUserAccount user) {
        AssignLicenseRequest req = new AssignLicenseRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setClientUserIdStr(user.getAccountGuid());
        req.setAdamId(appleAppId);
        req.setPricingParam(VPPProgramLicenseHelper.getPurchasingParam(this.adminAccount.getID(), appleAppId));

        return assignLicenseToUser(req, ATTEMPT_RETRIES);
    }

    /**
     * The reply's license is converted and written over the local record with the same license id
     * if one exists, keeping that record's local id; otherwise it is created.
     */
    private VPPAssociatedLicense assignLicenseToUser(AssignLicenseRequest request, boolean reenter) {
        VPPAssociatedLicense vl = null;
        try {
            AssignLicenseResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            if (resp.getStatus().intValue() == 0) {
                vl = crudLicenseFromApiLicense(resp.getLicense());
                VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(vl.getAppleLicenseID());
                vl.setAdminAccountID(this.adminAccount.getID());
                if (val == null) {
                    vl.create(null);
                } else {
                    vl.setID(val.getID());
                    vl.update(null);
                }
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error assigning license, retrying", e);
                vl = assignLicenseToUser(request, false);
            } else {
                jamfLog.error("Error assigning license", e);
            }
        }
        return vl;
    }

    /**
     * Lists users, asking only for changes since the stored token when one exists, so the first
     * call lists every user. The token saved afterwards is the one used next time.
     */
    public Set<VPPUserAccount> updateUsers() {
        ListUsersRequest req = new ListUsersRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        // Retired users are included, so they are reported and updated locally like the rest.
        req.setIncludeRetired("1");

        if (!StringUtils.isEmpty(this.adminAccount.getUsersSinceLastModificationToken())) {
            req.setSinceModifiedToken(this.adminAccount.getUsersSinceLastModificationToken());
        }
        return updateUsers(req);
    }

    /**
     * Takes user pages from the parallel helper, creating or updating each local user, and
     * triggers a user cache refresh after each non-empty page. The since-modified token of the
     * last page that carried one is saved on the admin account; if no page carried one, the stored
     * token stays as it was. An interruption stops consumption, restores the interrupt flag and
     * still saves any token already seen.
     */
    private Set<VPPUserAccount> updateUsers(ListUsersRequest req) {
        Set<VPPUserAccount> updatedAccounts = new HashSet<VPPUserAccount>();

        VppServiceConnGenerator generator = new VppServiceConnGenerator();
        RetryAfterStrategy retryAfterStrategy = WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID());
        ParallelRequestHelper<ListUsersResponse> parallelRequestHelper = new ParallelRequestHelper<>(generator, retryAfterStrategy);
        BlockingQueue<Drop> responseQueue = parallelRequestHelper.makeParallelRequest(req, new ParallelizableRequestFactory<>());

        ListUsersResponse finalResp = null;
        try {
            Drop d = responseQueue.take();
            while (d instanceof Drop.ResponsePill) {
                Drop.ResponsePill responsePill = (Drop.ResponsePill) d;
                ListUsersResponse resp = (ListUsersResponse) responsePill.getResp();

                List<User> respUsers = resp.getUsers();
                if (respUsers != null) {
                    jamfLog.debug("Received " + respUsers.size() + " users from webservice");
                    for (User u : respUsers) {
                        jamfLog.debug("Monitor Update " + u);
                        updatedAccounts.add(updateUser(u));
                    }

                    (new VPPUserAccountHelper()).triggerRefresh();
                }

                if(resp.getSinceModifiedToken() != null) {
                    finalResp = resp;
                }

                d = responseQueue.take();
            }
        } catch (InterruptedException e) {
            jamfLog.error("Error updating licenses", e);
            Thread.currentThread().interrupt();
        }

        if (finalResp != null) {
            this.adminAccount.setUsersSinceLastModificationToken(finalResp.getSinceModifiedToken() == null ? "" : finalResp.getSinceModifiedToken());
            this.adminAccount.update(null);
        }

        return updatedAccounts;
    }

    /**
     * Matches a service user to a local one by service user id. An unknown user is converted,
     * created and reported to the monitor as new. A known one is loaded again as oldUser before
     * the first copy is changed, and both are passed to the monitor. Invitations are updated from
     * the changed record before it is saved.
     */
    private VPPUserAccount updateUser(User u) {
        VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountByVPPUserId(u.getUserId());
        if (vua == null) {
            vua = crudUserFromApiUser(u);
            VPPUserAccountHelper.createNewUser(vua);

            VppLicenseMonitor.getInstance().notifyNewUser(this.adminAccount, vua);
        } else {
            VPPUserAccount oldUser = VPPUserAccountHelper.getVPPUserAccountByVPPUserId(u.getUserId());
            vua.updateWithNewDetailsFromApple(u);
            VPPInvitationUsageHelper.updateInvitationsForUser(vua);
            VPPUserAccountHelper.updateUser(vua);
            VppLicenseMonitor.getInstance().notifyUserStateChanged(this.adminAccount, oldUser, vua);
        }

        return vua;
    }

    private String blankNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Looks up the local record for this license id and passes it to the record overload.
     */
    @Deprecated
    public boolean revokeLicense(long appleLicenseId) {
        VPPAssociatedLicense val = VPPLicenseHelper.getVppLicenseByAppleLicenseId(appleLicenseId);

        return revokeLicense(val);
    }

    /**
     * Returns false without sending a request for a license not marked revocable. Otherwise the
     * result is whether the service answered with status 0 and the local record was rewritten.
     */
    @Deprecated
    public boolean revokeLicense(VPPAssociatedLicense val) {
        boolean success = true;
        if (!val.isRevokable()) {
            return false;
        }

        RevokeLicenseRequest req = new RevokeLicenseRequest();
        req.setsToken(this.adminAccount.getServiceToken());
        req.setLicenseId(val.getAppleLicenseID());

        success = revokeLicense(req, val, ATTEMPT_RETRIES);

        return success;
    }

    /**
     * On status 0, the reply's license replaces the local record under the same local id. The
     * converter marks it Available when the reply has no client id or serial. A retryable error
     * resends once.
     */
    private boolean revokeLicense(RevokeLicenseRequest request, VPPAssociatedLicense val, boolean reenter) {
        boolean success = false;
        try {
            RevokeLicenseResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            if (resp.getStatus().intValue() == 0) {
                VPPAssociatedLicense vl = crudLicenseFromApiLicense(resp.getLicense());
                vl.setAdminAccountID(this.adminAccount.getID());
                vl.setID(val.getID());
                vl.update(null);
                success = true;
            }
        } catch (VppServiceException e) {
            if (e.isRetryPossible() && reenter) {
                jamfLog.debug("Error revoking license, retrying", e);
                success = revokeLicense(request, val, false);
            } else {
                jamfLog.error("Error revoking license", e);
            }
        }
        return success;
    }

    /**
     * Makes sure this server holds the account's client context. A missing local context is
     * generated and saved first, then the service's current value is fetched with getClientConfig.
     * If the service holds none, the local one is sent with setClientConfig; if it holds a
     * different one, a UI notification offers to reclaim the token. getClientConfig must run
     * first, because it updates the stored client context that the empty check reads.
     */
    public void checkClientConfig() {
        if (this.adminAccount.getLocalClientContext() == null ||
            this.adminAccount.getLocalClientContext().isEmpty()) {
            this.adminAccount.setLocalClientContext(VPPAdminAccount.createClientContext());
            this.adminAccount.update(null);
        }

        getClientConfig();
        if (this.adminAccount.getClientContext().isEmpty()) {
            // If client context is empty then we haven't set it yet.
            setClientConfig();
        } else if (!this.adminAccount.clientContextMatches()) {
            String msg = "The service token may be in use by another server. The service token can be reclaimed below for this JSS.";
            com.pelreren.jss.frontend.notification.UINotification notification = new UINotification(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, msg);
            UINotificationHelper.saveNotification(notification, this.adminAccount.getObjectID(), this.adminAccount.getID());
            jamfLog.error("Client context for admin account " + adminAccount.getID() + " doesn't match");
        }
    }

    /**
     * Reads the client context the service holds for this token. A different non-null value is
     * logged and saved on the admin account. A non-zero status with the token-revoked error marks
     * the account's token as revoked. It returns whether the service answered with status 0, and
     * false on a service exception.
     */
    public boolean getClientConfig() {
        boolean success = true;
        String clientContext = "";
        ClientConfigRequest request = new ClientConfigRequest();
        request.setsToken(this.adminAccount.getServiceToken());

        try {
            ClientConfigResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            success = resp.getStatus().intValue() == 0;
            if (success) {
                clientContext = resp.getClientContext();
                if (clientContext != null && !clientContext.equals(this.adminAccount.getClientContext())) {
                    jamfLog.error("Client context has changed from " + this.adminAccount.getClientContext()
                            + " to " + clientContext + " . This may indicate that a server other than the JSS, such as "
                            + "Profile Manager, is managing VPP Account " + this.adminAccount.getID()
                            + " and the JSS may be unable to properly make VPP Assignments.");

                    this.adminAccount.setClientContext(clientContext);
                    this.adminAccount.update(null);
                }
            } else {
                if (ErrorCodeHelper.hasErrorCode(resp, VppServiceConnection.ErrorCodes.sTokenRevoked)) {
                    this.adminAccount.setTokenRevoked(true);
                    this.adminAccount.update(null);
                }
            }
        } catch (VppServiceException e) {
            success = false;
            jamfLog.error("Error updating clientContext", e);
        }

        return success;
    }

    /**
     * Sends this server's local client context to claim the token and saves the context the
     * service sends back if it differs from the stored one. Once the service accepts, it clears
     * any earlier context-mismatch notification. It returns false on a non-zero status or a
     * service error, which leaves notifications in place.
     */
    public boolean setClientConfig() {
        boolean success = true;
        String clientContext = "";

        ClientConfigRequest request = new ClientConfigRequest();
        request.setsToken(this.adminAccount.getServiceToken());
        request.setClientContext(this.adminAccount.getLocalClientContext());

        try {
            ClientConfigResponse resp = this.connection.send(request, WaitToRetryAfterStrategy.forAdminId(this.adminAccount.getID()));
            success = resp.getStatus().intValue() == 0;
            if (success) {
                clientContext = resp.getClientContext();
                if (clientContext != null && !clientContext.equals(this.adminAccount.getClientContext())) {
                    this.adminAccount.setClientContext(clientContext);
                    this.adminAccount.update(null);
                }
                UINotificationHelper.clearErrors(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, this.adminAccount.getObjectID(), this.adminAccount.getID());
            }
        } catch (VppServiceException e) {
            success = false;
            jamfLog.error("Error updating clientContext", e);
        }

        return success;
    }
}
