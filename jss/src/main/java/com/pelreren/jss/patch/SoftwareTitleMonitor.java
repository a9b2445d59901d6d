package com.pelreren.jss.patch;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.PatchSoftwareTitleUpdated;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;

/**
 * Job to go through all SoftwareTitle objects and update with the newest patch information.
 */
public class SoftwareTitleMonitor implements Runnable {

    /* Services */
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleMonitor.class);
    /**
     * The patch server client and the title helper are shared default instances, so every run of
     * this job uses the same ones.
     */
    private final PatchNationService patchNationService = PatchNationService.getDefaultInstance();
    private final SoftwareTitleHelper softwareTitleHelper = SoftwareTitleHelper.getInstance();

    /**
     * Uses 12-hour hours with an AM/PM marker, for example 03/07/2024 02:05 PM.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a");


    @Override
    public void run() {

        jamfLog.info("SoftwareTitleMonitor job starting");
        // Marks the start so the completion log line can report how long the run took.
        Instant startTime = new Instant();

        try {

            // Only RestClientException and other runtime exceptions are caught here, so a failed
            // run is logged and the job returns normally rather than propagating the error.
            runMonitor();

        } catch (RestClientException re) {
            jamfLog.error("An error has occuried trying to communicate with the patch nation server", re);
        } catch (RuntimeException e) {
            jamfLog.error("Unexpected error in SoftwareTitleMonitor job.", e);
        }

        // Logged whether the run succeeded or failed, because both catch blocks fall through to
        // this line.
        jamfLog.info("SoftwareTitleMonitor job completed after " + DateUtils.prettyPrint(new Period(startTime, Instant.now())));

    }

    /**
     * Main logic the SoftwareTitleMonitor.
     * Getting latest SoftwareTitles from the database, and checking to see if there been any new
     * patches available for those title.
     */
    public void runMonitor() {

        /* Get the all the software titles already in the database */
        List<SoftwareTitle> allSoftwareTitles = SoftwareTitleHelper.getInstance().getSoftwareTitles();
        jamfLog.debug("Found " + allSoftwareTitles.size() + " software titles.");

        // With no titles stored there is nothing to ask the patch server about, so no request is
        // made.
        if (allSoftwareTitles.isEmpty()) {
            return;
        }

        /* Lets group the software titles by software id. */
        Multimap<String, SoftwareTitle> softwareTitlesBySoftwareId = Multimaps.index(allSoftwareTitles, SoftwareTitle.TO_SOFTWARE_NAME_ID);
        // Several stored titles can share one software id, so this key set has one entry per id
        // and each id is requested only once.
        Set<String> softwareIds = softwareTitlesBySoftwareId.keySet();
        jamfLog.debug("Checking PatchNation for " + softwareIds.size() + " software ids: " + softwareIds);

        /* Send ids to patch server to get summary information */
        List<SoftwareTitleSummary> softwareTitles = patchNationService.getSoftwareTitles(softwareIds);
        jamfLog.debug("PatchNation GET /software api response: " + softwareTitles);

        /* Retrieve all the cached last updated for all the software ids */
        Map<String, Instant> lastUpdatedCache = SoftwareTitleHelper.getAllLastUpdatedBySoftwareId();

        // Only ids whose server lastUpdated is newer than the cached value, or that have no cached
        // value, get the full details fetched below.
        Set<String> softwareIdsWithUpdates = getSoftwareIdsWithUpdates(softwareTitles, lastUpdatedCache);
        jamfLog.debug("SoftwareId's with updates: " + softwareIdsWithUpdates);

        /* For all the software ids that have updated information, then get the full software details */
        for (String softwareId : softwareIdsWithUpdates) {
            // Each id is handled on its own, so a server or security error for one id does not
            // stop the ids after it.
            handleSoftwareUpdate(softwareTitlesBySoftwareId, softwareId);
        }
    }

    /**
     * For a given softwareId and the collection of SoftwareTitle in the database with that software id,
     * then updated those software in the database. We want to ensure we keep the package ids the same,
     * and any acknowledge EA.
     * <p/>
     * So each software title will be update with the latest patch information, and each patch matched
     * with existing patch by patch version with the exiting package id.
     *
     * @param softwareTitlessBySoftwareId - Map of software titles by software id
     * @param softwareId                  - a single software id
     */
    private void handleSoftwareUpdate(Multimap<String, SoftwareTitle> softwareTitlessBySoftwareId, String softwareId) {

        try {

            // A failure here skips the whole id and leaves its cached lastUpdated unchanged, so
            // the id shows as updated again on the next run.
            SoftwareDetailsResponse softwareDetailsResposne = patchNationService.getFullSoftwareDetails(softwareId);
            jamfLog.debug("PatchNation GET /patch api response: " + softwareDetailsResposne);

            Software updatedSoftware = softwareDetailsResposne.getSoftware();

            /* Get all the software titles to update */
            Collection<SoftwareTitle> softwareTitles = softwareTitlessBySoftwareId.get(softwareId);
            jamfLog.debug("Updating the following software titles for software: " + softwareId + " " + softwareTitles);
            // Set if any title for this id has extension attributes, so the recon fields are
            // refreshed once after the loop rather than once per title.
            boolean isUpdateEAs = false;

            /* for each softwareTitle in the database, update it with the latest product details from PatchNation */
            for (SoftwareTitle softwareTitle : softwareTitles) {

                softwareTitle.setSoftwareTitleSummary(updatedSoftware.getSoftwareTitleSummary());
                // Must run before the title is saved, so that existing package ids are copied onto
                // the new patches before they are persisted.
                setNewPatches(softwareTitle, updatedSoftware.getPatches());
                softwareTitle.setExtensionAttributes(softwareDetailsResposne.getExtensionAttributes());
                softwareTitle.setRequirements(softwareDetailsResposne.getRequirements());
                /* Check to see if this software title EAs and needs update the reconfigurator */
                if (!softwareTitle.getExtensionAttributes().isEmpty()) {
                    isUpdateEAs = true;
                }
                // Must run after the new EAs are set, because it compares them against the EAs
                // stored for this title id and deletes the computer EAs whose keys are gone.
                tagModifiedExtensionAttributes(softwareTitle);

                /* Update the object in the database */
                softwareTitle.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);

                // Returns at once when the title has email notification turned off.
                sendEmailNotification(softwareTitle);

                PatchNotificationHelper.create(softwareTitle);

                // The event object is only built when some monitor is registered for this event
                // type.
                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.PatchSoftwareTitleUpdated)) {
                    JAMFEventNotificationCenter.getInstance().eventOccurred(new PatchSoftwareTitleUpdated(softwareTitle.getEventObject()));
                }
            }

            /* After all software titles have been updated, update the EAs related to patches in the recon fields */
            if (isUpdateEAs) {
                // Only if an EA is updated, then we should update the reconfigurator
                ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.COMPUTER);
            }

            /* Save the lastUpdated for this software id in the cache */
            SoftwareTitleHelper.saveLastUpdated(softwareId, updatedSoftware.getSoftwareTitleSummary().getLastUpdated());

        } catch (HttpServerErrorException e) {
            jamfLog.error("Unable to retrieve software update information from Patch Nation. Will try again when job runs next. Error: " + e.getMessage());
            jamfLog.debug("Unable to retrieve software update information from Patch Nation. Will try again when job runs next. ", e);
        } catch (PatchSecurityException e) {
            jamfLog.error("Unable to retrieve software update from PatchNation. " + e.getMessage());
        }
    }

    /**
     * Will update the list of patches in the software title object with the latest set of patches from the patch nation REST service,
     * making sure that each new patch keeps the package id of the existing patch with the same version.
     */
    private void setNewPatches(SoftwareTitle softwareTitle, List<Patch> newPatches) {
        // uniqueIndex throws IllegalArgumentException if two existing patches share a version, and
        // a NullPointerException if a version is null.
        Map<String, Patch> patchesByVersion = Maps.uniqueIndex(softwareTitle.getPatches(), Patch.TO_VERSION);
        for (Patch newPatch : newPatches) {
            // A new patch whose version was not there before gets no package id (-1), even when
            // an earlier title with the same software id set one on these shared patch objects.
            Patch existingPatch = patchesByVersion.get(newPatch.getVersion());
            if (existingPatch != null) {
                /* Ensure we maintain the package id of the same version (same download) patch  */
                newPatch.setPackageId(existingPatch.getPackageId());
            } else {
                newPatch.setPackageId(-1);
            }
        }

        // The new server list replaces the old one, so patches whose versions the server no longer
        // lists are dropped.
        softwareTitle.setPatches(newPatches);
    }

    /**
     * Will go through all the EAs associated with a software title and mark as read the ones that haven't changed from
     * the previous version of the EAs, and delete the computer EAs of the ones that are no longer present.
     *
     * @param softwareTitle - the new version of software title
     */
    @SuppressWarnings("unchecked")
    private void tagModifiedExtensionAttributes(SoftwareTitle softwareTitle) {

        List<SoftwareTitleExtensionAttribute> existingEas = SoftwareTitleHelper.getInstance().readExtensionAttributes(softwareTitle.getID());
        // Keyed by EA key; uniqueIndex throws if two stored EAs share a key.
        Map<String, SoftwareTitleExtensionAttribute> existingEasByKey = Maps.uniqueIndex(existingEas, SoftwareTitleExtensionAttribute.TO_KEY);

        for (SoftwareTitleExtensionAttribute newEa : softwareTitle.getExtensionAttributes()) {

            newEa.setAcknowledged(false);
            SoftwareTitleExtensionAttribute existingEa = existingEasByKey.get(newEa.getKey());
            if (existingEa != null) {

                // Only an identical script keeps the acknowledgement; a changed script leaves
                // newEa unacknowledged.
                if (existingEa.getScriptContents().equals(newEa.getScriptContents())) {
                    /* Since the EA has not changed, it stays acknowledged. */
                    newEa.setAcknowledged(true);
                }
            }
        }


        ImmutableMap<String, SoftwareTitleExtensionAttribute> currentSoftwareTitleEAs = Maps.uniqueIndex(softwareTitle.getExtensionAttributes(), SoftwareTitleExtensionAttribute.TO_KEY);

        // Keys that were stored before but are absent from the new set, for example {a, b} minus
        // {b, c} gives {a}.
        Set<String> patchEAToDelete = Sets.difference(existingEasByKey.keySet(), currentSoftwareTitleEAs.keySet());

        for (String patchEaKey : patchEAToDelete) {
            ComputerExtensionAttribute ea = ComputerExtensionAttributeHelper.getComputerExtensionAttributesByPatchName(patchEaKey);
            // No computer EA may exist for a removed key, in which case there is nothing to
            // delete.
            if (ea != null) {
                ea.delete(null);
            }

        }

    }

    private void sendEmailNotification(final SoftwareTitle softwareTitle) {

        /* If this software title has not want to receive emails then return */
        if (!softwareTitle.isEmailNotificationForUpdatedSoftware()) {
            return;
        }

        /* for this software title send notification using its callback functionality */
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE, softwareTitle, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {

                // The subject and message are built only when the notification service calls back,
                // so they read the title as it is at that moment.
                String latestVersion = softwareTitle.getLatestVersion();

                return softwareTitle.getName() + " v" + latestVersion + " is available";
            }

            @Override
            public String getMessage() {

                StringBuilder message = new StringBuilder();

                message.append("Updates for ").append(softwareTitle.getName()).append(" are available.\n");
                message.append("Title: ").append(softwareTitle.getName()).append("\n");
                message.append("Version: ").append(softwareTitle.getLatestVersion()).append("\n");
                message.append("Publisher: ").append(softwareTitle.getPublisher()).append("\n");

                return message.toString();
            }
        });

    }

    /**
     * Step through each software title summary and determine (via the lastUpdated instants) whether
     * for this particular software title, there have been updates in the patch nation site.
     *
     * @param softwareTitles       - the list of software summaries from patch nation
     * @param softwareTitleCache - the map of last updated instants by software id (i.e. the cache)
     * @return - set of software ids that have updates (or new)
     */
    private Set<String> getSoftwareIdsWithUpdates(List<SoftwareTitleSummary> softwareTitles, Map<String, Instant> softwareTitleCache) {
        Set<String> softwareWithUpdates = Sets.newHashSet();
        for (SoftwareTitleSummary softwareTitleSummary : softwareTitles) {
            if (isUpdateAvailable(softwareTitleSummary, softwareTitleCache)) {
                // Collected by name id, which is the same key that groups the stored titles in
                // runMonitor.
                softwareWithUpdates.add(softwareTitleSummary.getNameId());
            }
        }
        return softwareWithUpdates;
    }

    /**
     * Will look at the last updated instant for a particular software title and determine whether there has been an update in the
     * patch PAS web site. If there is then return true otherwise false.
     *
     * @param softwareTitleSummary  - the software info returned from patch nation
     * @param softwareTitleCache- the cache in memory of the last updated instant for software titles
     * @return - true if there is an update otherwise false
     */
    private boolean isUpdateAvailable(SoftwareTitleSummary softwareTitleSummary, Map<String, Instant> softwareTitleCache) {

        // Having no cached value counts as an update, so an id seen for the first time is always
        // fetched.
        Instant previousLastUpdate = softwareTitleCache.get(softwareTitleSummary.getNameId());

        /* If there is no previous last updated then true, if it is before the new last updated instant then true, otherwise false */
        return !(previousLastUpdate != null && !previousLastUpdate.isBefore(softwareTitleSummary.getLastUpdated()));

    }


}
