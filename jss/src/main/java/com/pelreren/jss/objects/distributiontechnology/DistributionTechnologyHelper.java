/*
 * Static helpers shared by the distribution hosts. One maps a file name to a file type by its
 * extension. Another lists the files a host lacks, compared with the packages, apps and eBooks it
 * should serve. A nested monitor asks the cloud distribution point for a new inventory once its
 * last one is at least a day old.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class DistributionTechnologyHelper
{
    private static final List<String> packageExtensions = Arrays.asList("pkg", "zip", "dmg", "mpkg");
    private static final List<String> mobileDeviceAppExtensions = Arrays.asList("ipa");
    private static final List<String> ebookExtensions = Arrays.asList("pdf", "ibooks", "epub");

    public static DistributionServerFileType getFileTypeFromName(String filename)
    {
        // The extension is lowercased before lookup, so "Setup.PKG" gives "pkg" and PACKAGE, while
        // "notes.txt" or a name with no extension falls through to NONE.
        String ext = FilenameUtils.getExtension(filename).toLowerCase();
        if (packageExtensions.contains(ext)) {
            return DistributionServerFileType.PACKAGE;
        } else if (mobileDeviceAppExtensions.contains(ext)) {
            return DistributionServerFileType.MOBILE_DEVICE_APP;
        } else if (ebookExtensions.contains(ext)) {
            return DistributionServerFileType.EBOOK;
        } else {
            return DistributionServerFileType.NONE;
        }
    }

    /**
     * Gets a list of inventory files that the given distribution technology does not have
     *
     * @param t the distribution technology to check; when null, every file counts as not present
     * @return the list of inventory files not present
     */
    public static List<DistributionTechnologyInventoryFile> getFilesNotPresent(DistributionTechnology t)
    {
        List<DistributionTechnologyInventoryFile> output = new LinkedList<DistributionTechnologyInventoryFile>();
        // The maps start empty, so with a null technology no ID matches and every file is
        // reported.
        Map<Integer, DistributionTechnologyInventoryFile> packages =
            new HashMap<Integer, DistributionTechnologyInventoryFile>();
        Map<Integer, DistributionTechnologyInventoryFile> ebooks =
            new HashMap<Integer, DistributionTechnologyInventoryFile>();
        Map<Integer, DistributionTechnologyInventoryFile> apps =
            new HashMap<Integer, DistributionTechnologyInventoryFile>();

        if (t != null) {
            packages = t.getFileInfoOnServerMap(DistributionServerFileType.PACKAGE);
            ebooks = t.getFileInfoOnServerMap(DistributionServerFileType.EBOOK);
            apps = t.getFileInfoOnServerMap(DistributionServerFileType.MOBILE_DEVICE_APP);
        }
        // Presence is checked by object ID within each type's own map, so a package and an app
        // that share an ID do not hide each other.
        for (com.pelreren.jss.objects.packages.Package p : PackageHelper.getPackages()) {
            if (packages.containsKey(p.getID()))
                continue;
            output.add(p.getInventoryFile());
        }
        // Packages come from the full package list, while apps and eBooks come only from the
        // ToHostOnDistributionServer lookups.
        for (MobileDeviceApp a : MobileDeviceAppHelper.getAppsToHostOnDistributionServer()) {
            if (apps.containsKey(a.getID()))
                continue;
            output.add(a.getInventoryFile());
        }
        for (EBook e : EBookHelper.getEbooksToHostOnDistributionServer()) {
            if (ebooks.containsKey(e.getID()))
                continue;
            output.add(e.getInventoryFile());
        }
        return output;
    }

    /**
     * On each run it checks the age of the cloud point's inventory and requests a new one only
     * when it is due. A run that finds the cloud point disabled or the pool stopping does nothing.
     */
    public static class DistributionTechnologyInventoryMonitor extends PriorityRunnable
    {
        @Override
        public void run()
        {
            if (CloudDistributionPointHelper.isCloudDistributionPointEnabled() && ThreadPool.shouldContinue()) {
                long day = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                long now = DateUtils.now();

                // With the last inventory at epoch 1,000 ms and a day of 86,400,000 ms, a request
                // is made once now reaches 86,401,000.
                if (CloudDistributionPointHelper.getCloudDistributionPointObject().getLastInventoryEpoch() + day <= now)
                    CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();
            }
        }

        public void start()
        {
            // Submits this runnable to the shared pool's scheduler with the arguments 0, 1 and
            // days, and the age check in run, not the schedule, decides whether a request is made.
            ThreadPool.submitSchedule(this, 0, 1, TimeUnit.DAYS);
        }
    }
}
