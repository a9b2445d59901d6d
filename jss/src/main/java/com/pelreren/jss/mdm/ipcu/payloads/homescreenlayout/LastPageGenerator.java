/*
 * Works out which apps are left over for a final home screen page on a given device. from builds
 * Application items for the built-in apps once. getLastPageFor takes the device's installed apps
 * plus those built-ins, removes every item already on the layout's pages, in folders on those
 * pages or in the dock, and returns the rest as a new page sorted by display name. An app counts
 * as placed when its type and bundle ID match, whatever its display name.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;
import com.pelreren.jss.objects.classroom.AppleBuiltInApp;
import com.pelreren.jss.objects.classroom.CasperFocusAppleBuiltInAppChecker;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LastPageGenerator
{
    private final HomeScreenLayout layout;
    /**
     * Built once per generator and only copied into a new set on each call, so repeated calls see
     * the same list.
     */
    private final List<HomeScreenLayoutItem> builtInApps;


    LastPageGenerator(HomeScreenLayout layout, List<HomeScreenLayoutItem> builtInApps)
    {
        this.layout = layout;
        this.builtInApps = builtInApps;
    }

    public static LastPageGenerator from(HomeScreenLayout layout)
    {
        List<HomeScreenLayoutItem> builtInApps = Lists.newArrayList();
        for (AppleBuiltInApp app : CasperFocusAppleBuiltInAppChecker.getAppleBuiltInApps())
        {
            HomeScreenLayoutItem item = HomeScreenLayoutItem.from("Application", app.getBundleId(), app.getAppName());
            builtInApps.add(item);
        }
        return new LastPageGenerator(layout, builtInApps);
    }

    public HomeScreenLayoutPage getLastPageFor(MobileDevice md)
    {
        // Both sides are hash sets, so the difference depends on the type-and-identifier equality
        // of HomeScreenLayoutItem.
        Set<HomeScreenLayoutItem> appsAlreadyInLayout = getAppsAlreadyInLayout();

        Set<HomeScreenLayoutItem> appsInstalled = getInstalledApps(md);
        appsInstalled.addAll(builtInApps);
        // Sets.difference gives a view, which is copied into the sorted set on the next line.
        Set<HomeScreenLayoutItem> appsForLastPage = Sets.difference(appsInstalled, appsAlreadyInLayout);

        // Items the comparator sees as equal collapse into one; for example, "Notes" and "notes"
        // with bundle IDs differing only in case keep a single entry.
        ImmutableSortedSet<HomeScreenLayoutItem> set = ImmutableSortedSet.orderedBy(displayNameComparator()).addAll(appsForLastPage).build();

        return new HomeScreenLayoutPage(set);
    }

    private Set<HomeScreenLayoutItem> getAppsAlreadyInLayout()
    {
        List<HomeScreenLayoutPage> pages = layout.getPages();
        Set<HomeScreenLayoutItem> items = Sets.newHashSet();
        for (HomeScreenLayoutPage page : pages)
        {
            items.addAll(page.getItems());
            // Only folders directly on a page are scanned, one level deep.
            for(Folder folder : page.getFolders()){
                for( HomeScreenLayoutPage p : folder.getPages()) {
                    items.addAll(p.getItems());
                }
            }
        }
        items.addAll(layout.getDock().getItems());
        return items;
    }

    private Set<HomeScreenLayoutItem> getInstalledApps(MobileDevice md)
    {
        List<InstalledApplication> installedApps = md.getApplications();
        Set<HomeScreenLayoutItem> homeScreenLayoutItems = Sets.newHashSet();
        for (InstalledApplication app : installedApps)
        {
            // Installed apps become Application items with the bundle ID as identifier, so they
            // match layout entries built the same way.
            HomeScreenLayoutItem item = HomeScreenLayoutItem.from("Application", app.getIdentifier(), app.getApplicationName());
            homeScreenLayoutItems.add(item);
        }
        return homeScreenLayoutItems;
    }

    private Comparator<HomeScreenLayoutItem> displayNameComparator()
    {
        return new Comparator<HomeScreenLayoutItem>()
        {
            @Override
            public int compare(HomeScreenLayoutItem app1, HomeScreenLayoutItem app2)
            {
                int comparison = app1.getDisplayName().compareToIgnoreCase(app2.getDisplayName());
                // Ties on display name fall back to the identifier, so two apps with the same name
                // stay distinct and in a stable order.
                return (comparison != 0 ? comparison : app1.getIdentifier().compareToIgnoreCase(app2.getIdentifier()));
            }
        };
    }
}
