/*
 * Keeps App Store apps in the catalog in step with the iTunes store by running a periodic job.
 * Each run first checks clustering and thread-pool state, then the global or per-app sync window.
 * It then groups qualifying apps by store region and by iTunes ID, and looks up every ID once per
 * search entity. Any app whose stored version differs from the result gets the store's
 * description, icon and version, and is passed back to the updatable to be saved. start()
 * schedules the job; run() holds no state between calls.
 */
package com.pelreren.jss.appmaintenance.updater.catalog;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelreren.jss.appmaintenance.updater.AppProxy;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AppCatalogUpdater<T extends AppProxy> extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(AppCatalogUpdater.class);
    /**
     * The width of each sync window and the delay between scheduled runs, both in seconds (60).
     */
    public static final long SECONDS_TO_SLEEP = TimeUnit.MINUTES.toSeconds(1);

    private final AppCatalogUpdatable<T> updatable;
    private final AppUpdateSettingsHelper settingsHelper;
    private final ITunesStoreProxy iTunesStoreProxy;
    private final IconHelper iconHelper;

    public AppCatalogUpdater(AppCatalogUpdatable<T> updatable, AppUpdateSettingsHelper settingsHelper, ITunesStoreProxy iTunesStoreProxy, IconHelper iconHelper)
    {
        this.updatable = updatable;
        this.settingsHelper = settingsHelper;
        this.iTunesStoreProxy = iTunesStoreProxy;
        this.iconHelper = iconHelper;
    }

    @Override
    public void run()
    {
        String className = getClass().getSimpleName();
        jamfLog.debug("Checking if " + className + " should run.");

        // With Java precedence this reads as (clustering on and not master) or the pool should
        // stop; either case ends the run.
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode() || !ThreadPool.shouldContinue())
        {
            jamfLog.debug("Not running " + className + ".  Not master JSS.");
            return;
        }

        int now = DateUtils.getSecondsSinceMidnight();

        // With the global setting on, the whole run is gated on one window, e.g. sync time 7200:
        // now 7230 runs, now 7260 returns. With it off, windows are checked per app below.
        if (settingsHelper.getSettings().keepAllAppsDescIconUpToDate() && !isTimeToRun(now, settingsHelper.getSettings().getITunesSyncTime()))
        {
            jamfLog.debug("Not running " + className + ".  Outside time frame to run.");
            return;
        }

        jamfLog.debug("Running " + className + ".");

        List<T> apps = updatable.getAppList();

        // Region to (iTunes ID to apps). A HashMultimap lets several apps share one ID, and a
        // repeated ID/app pair is kept once.
        Map<String, Multimap<String, T>> appsByItunesIdByRegion = new HashMap<>();

        if (settingsHelper.getSettings().keepAllAppsDescIconUpToDate())
        {
            jamfLog.debug("Checking all apps for updates.");

            Multimap<String, T> appsByItunesId = HashMultimap.create();
            // In global mode every App Store app is looked up in the default region; each app's
            // own region and sync time are not used.
            appsByItunesIdByRegion.put(settingsHelper.getSettings().getITunesDefaultRegion(), appsByItunesId);

            for (T app : apps)
            {
                if (app.getType() != App.AppType.AppStore)
                {
                    continue;
                }

                appsByItunesId.put(app.getiTunesID(), app);
            }
        }
        else
        {
            // Only counts apps for the log message.
            int nApps = 0;

            for (T app : apps)
            {
                if (app.getType() != App.AppType.AppStore)
                {
                    continue;
                }

                if (app.keepDescriptionAndIconUpToDate() && isTimeToRun(now, app.getITunesSyncTime()))
                {
                    if (!appsByItunesIdByRegion.containsKey(app.getITunesRegion()))
                    {
                        appsByItunesIdByRegion.put(app.getITunesRegion(), HashMultimap.create());
                    }

                    appsByItunesIdByRegion.get(app.getITunesRegion()).put(app.getiTunesID(), app);
                    nApps++;
                }
            }

            jamfLog.debug("Checking " + nApps + " apps for updates.");
        }

        for (String iTunesStoreRegion : appsByItunesIdByRegion.keySet())
        {
            List<AppStoreSearchResult> appStoreSearchResults = new ArrayList<>();
            Multimap<String, T> appsByItunesId = appsByItunesIdByRegion.get(iTunesStoreRegion);

            for (StoreSearchEntity entity : updatable.getStoreSearchEntities())
            {
                // One lookup per entity type with all of the region's IDs; results from the entity
                // types are appended into one list.
                appStoreSearchResults.addAll(iTunesStoreProxy.lookup(iTunesStoreRegion, appsByItunesId.keySet(), entity));
            }

            for (AppStoreSearchResult result : appStoreSearchResults)
            {
                // A Guava Multimap returns an empty collection, not null, for an ID with no apps,
                // so a result for an unknown ID does nothing.
                Collection<T> appsToCheck = appsByItunesId.get(result.getItunesID());

                for (T app : appsToCheck)
                {
                    // Only a version mismatch triggers an update; an app whose version matches
                    // keeps its current description and icon.
                    if (!(app.getVersion().equals(result.getVersion())))
                    {
                        app.setDescription(result.getDescription());
                        // An icon failure is only logged: the description and version are still
                        // replaced and the app is still saved, keeping its old icon.
                        try {
                            app.setIcon(iconHelper.saveIconFromUrl(result.getIcon()));
                        }catch (IOException e){
                            jamfLog.error("Unable to access icon.",e);
                        }catch (UnsupportedImageExtension unsupportedImageExtension) {
                            jamfLog.error("Icon was an unsupported format.",unsupportedImageExtension);
                        }
                        app.setVersion(result.getVersion());

                        jamfLog.debug("Updating app " + app.getName() + " to version " + app.getVersion() + " in the app catalog.");
                        updatable.update(app);
                    }
                }
            }
        }
    }

    /**
     * Half-open window [timeToRun, timeToRun + 60): with timeToRun 3600, 3600 and 3659 match and
     * 3660 does not. The window does not continue past midnight, since secondsFromMidnight starts
     * again at 0.
     */
    private boolean isTimeToRun(int secondsFromMidnight, int timeToRun)
    {
        return timeToRun <= secondsFromMidnight && secondsFromMidnight < timeToRun + SECONDS_TO_SLEEP;
    }

    public void start()
    {
        // The arguments give a first run after 5 seconds, then a delay of SECONDS_TO_SLEEP
        // seconds. That delay matches the window width, so a window can be met by a scheduled run.
        ThreadPool.submitScheduleWithFixedDelay(this, 5, SECONDS_TO_SLEEP, TimeUnit.SECONDS);
    }
}
