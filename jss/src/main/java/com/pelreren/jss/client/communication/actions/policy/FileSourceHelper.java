/*
 * Builds the ordered list of download sources (FileSource objects) for a deployable file. The
 * computer path tries a policy's chosen server or point, then the computer's own defaults, then
 * its network segment, and finally whichever distribution technology is marked master. The device
 * overloads narrow the ids and hand them to the five-argument version, which stops at the first
 * strategy that yields a source. A legacy point can yield two entries, a primary and its backup,
 * and their order is randomised when load balancing is on.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource.FileSource;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.policy.Policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class FileSourceHelper
{
    /**
     * Used only by the master-technology overload to report an unconfigured or unresolvable
     * source.
     */
    private static final Logger jamfLog = Logger.getLogger(FileSourceHelper.class);

    /**
     * Passes fallbackToDefaults as false, so an empty result drops to the computer-specific chain
     * rather than straight to the master technology. The policy's forceAfpSmb flag only affects
     * the legacy-point step.
     */
    public static List<FileSource> createDistributionSourcesList(Policy policy, ComputerShell comp, DeployableFile obj)
    {
        List<FileSource> sources = createDistributionSourcesList(policy.getDistributionServerDistributionPointID(), policy.getDistributionPointID(), obj, false, policy.isForceAfpSmb());
        if (sources == null || sources.isEmpty())
        {
            //if there aren't any sources based on the policy's settings, then revert to sources based on the client computer's defaults.
            sources = createDistributionSourcesList(comp, obj);
        }

        return sources;
    }

    /**
     * Uses forceAFPSMB false throughout. Order: computer defaults, then network segment, then
     * master technology.
     */
    public static List<FileSource> createDistributionSourcesList(ComputerShell comp, DeployableFile obj)
    {
        List<FileSource> sources = createDistributionSourcesList(comp.getDefaultDistributionServerID(), comp.getDefaultDistributionPointID(), obj, false, false);
        if (sources == null || sources.isEmpty())
        {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentFor(comp);
            // A segment counts only if it names a server, a positive legacy point id or the cloud
            // selection value; otherwise the master-technology list is used directly.
            if (ns != null && (ns.getDistributionServerID() > 0 || ns.getDistributionPointID() == NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE || ns.getDistributionPointID() > 0))
            {
                // The three-argument overload still falls back to the master technology if the
                // segment's targets yield nothing.
                sources = createDistributionSourcesList(ns.getDistributionServerID(), ns.getDistributionPointID(), obj);
            }
            else
            {
                sources = createDistributionSourcesList(obj);
            }
        }

        return sources;
    }

    public static List<FileSource> createDistributionSourcesList(MobileDeviceShell md, DeployableFile obj)
    {
        NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentFor(md);
        if (ns != null)
        {
            // A legacy point is never chosen for a mobile device: the point id is passed only when
            // it equals the cloud selection value and becomes -1 otherwise. The server id is
            // passed as is.
            return createDistributionSourcesList(ns.getDistributionServerID(), ns.getDistributionPointID() == NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE ? NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE : -1, obj);
        }
        else
        {
            return createDistributionSourcesList(obj);
        }
    }

    /**
     * Enables the master-technology fallback and never forces AFP/SMB.
     */
    public static List<FileSource> createDistributionSourcesList(int defaultDistributionServerId, int defaultDistributionPointId, DeployableFile obj)
    {
        return createDistributionSourcesList(defaultDistributionServerId, defaultDistributionPointId, obj, true, false);
    }

    /**
     * Each strategy is guarded by foundServer, so the first success wins. When fallbackToDefaults
     * is false the returned list may be empty; when it is true and nothing matched, the
     * master-technology list replaces it.
     */
    public static List<FileSource> createDistributionSourcesList(int defaultDistributionServerId, int defaultDistributionPointId, DeployableFile obj, boolean fallbackToDefaults, boolean forceAFPSMB)
    {
        List<FileSource> sources = new ArrayList<FileSource>();
        boolean foundServer = false;

        //FIRST STRATEGY: WE SEEK A GENERIC DISTRIBUTION SERVER
        if (!foundServer && defaultDistributionServerId > 0)
        {
            DistributionServer ds = DistributionServerHelper.getDistributionServerByID(defaultDistributionServerId);
            // The server is used only if it is flagged as a distribution point and produces a
            // source for this file.
            if (ds != null && ds.isDistributionPoint())
            {
                FileSource fs = ds.getFileSource(obj);
                if (fs != null)
                {
                    sources.add(fs);
                    foundServer = true;
                }
            }
        }

        //SECOND STRATEGY: WE SEEK A LEGACY DISTRIBUTION POINT
        if (!foundServer && defaultDistributionPointId > 0)
        {
            DistributionPoint dp = DistributionPointHelper.getDistributionPointByID(defaultDistributionPointId);
            FileSource fs = null;
            if (dp != null)
            {
                fs = dp.getFileSource(obj, forceAFPSMB);
            }

            if (fs != null)
            {
                FileSource backupFs = null;
                // A backup id of zero or less means no backup. A backup that can't be loaded or
                // yields no source is omitted, which leaves a one-entry list.
                if (dp.getBackupDistributionPointID() > 0)
                {
                    int backupId = dp.getBackupDistributionPointID();
                    DistributionPoint backupDp = DistributionPointHelper.getDistributionPointByID(backupId);
                    if (backupDp != null)
                    {
                        backupFs = backupDp.getFileSource(obj, forceAFPSMB);
                    }
                }


                // With load balancing on, a true flip (about half the time) gives [backup,
                // primary] and a false flip gives [primary, backup]. With it off, the primary
                // always leads.
                Random r = new Random();
                boolean loadBalancingBoolean = r.nextBoolean();
                if (dp.isEnableLoadBalancing() && loadBalancingBoolean)
                {
                    if (backupFs != null)
                    {
                        sources.add(backupFs);
                    }
                    sources.add(fs);
                }
                else
                {
                    sources.add(fs);
                    if (backupFs != null)
                    {
                        sources.add(backupFs);
                    }
                }

                foundServer = true;
            }
        }

        //THIRD STRATEGY: WE SEEK A CLOUD DISTRIBUTION POINT
        if (!foundServer && defaultDistributionPointId == -2)
        {
            // Reached only when the point id is the literal -2. The connection is the helper's
            // single global one, not looked up by id.
            CloudDistributionPointConnection cloudConn = CloudDistributionPointHelper.getCloudDistributionPoint();
            if (cloudConn != null)
            {
                FileSource fs = cloudConn.getFileSource(obj);
                if (fs != null)
                {
                    sources.add(fs);
                    foundServer = true;
                }
            }
        }

        if (!foundServer && fallbackToDefaults)
        {
            // Discards the empty list and returns the master-technology list instead.
            sources = createDistributionSourcesList(obj);
        }
        return sources;
    }

    /**
     * Only the first technology marked master, checked in the order cloud, distribution server,
     * legacy point, is tried. If it fails, no other family is tried. The method always returns a
     * list, which is empty when nothing was found.
     */
    public static List<FileSource> createDistributionSourcesList(DeployableFile obj)
    {
        List<FileSource> sources = new ArrayList<FileSource>();
        boolean foundServer = false;
        // Set by whichever branch runs and read only by the error message below.
        String masterTechnology = "";


        //FIRST STRATEGY: WE SEEK A CLOUD DISTRIBUTION POINT
        if (CloudDistributionPointHelper.isCloudDistributionPointEnabled() && CloudDistributionPointHelper.isMasterDistributionTechnology())
        {
            masterTechnology = "Cloud Distribution Point";

            CloudDistributionPointConnection cloudConn = CloudDistributionPointHelper.getCloudDistributionPoint();
            if (cloudConn != null)
            {
                FileSource fs = cloudConn.getFileSource(obj);
                if (fs != null)
                {
                    sources.add(fs);
                    foundServer = true;
                }
            }
        }
        //SECOND STRATEGY: WE SEEK A GENERIC DISTRIBUTION SERVER
        else if (DistributionServerHelper.isMasterDistributionTechnology())
        {
            masterTechnology = "JAMF Distribution Server";
            DistributionServer ds = DistributionServerHelper.getRootDistributionServer();
            if (ds != null && ds.isDistributionPoint())
            {
                FileSource fs = ds.getFileSource(obj);
                if (fs != null)
                {
                    sources.add(fs);
                    foundServer = true;
                }
            }
        }
        //THIRD STRATEGY: WE SEEK A LEGACY DISTRIBUTION POINT
        else if (DistributionPointHelper.isMasterDistributionTechnology())
        {
            masterTechnology = "Legacy Distribution Point";

            // Unlike the id-based overload, the point and its backup are asked for a source
            // without the AFP/SMB flag.
            DistributionPoint dp = DistributionPointHelper.getMasterDistributionPoint();
            if (dp != null)
            {
                FileSource fs = dp.getFileSource(obj);
                if (fs != null)
                {
                    FileSource backupFs = null;
                    if (dp.getBackupDistributionPointID() > 0)
                    {
                        int backupId = dp.getBackupDistributionPointID();
                        DistributionPoint backupDp = DistributionPointHelper.getDistributionPointByID(backupId);
                        if (backupDp != null)
                        {
                            backupFs = backupDp.getFileSource(obj);
                        }
                    }

                    //Parse the distribution point preferences , returning the
                    //master distribution point if LB is disabled or if
                    //our dice-roll on enabled LB gives us the master.
                    Random r = new Random();
                    boolean loadBalancingBoolean = r.nextBoolean();
                    if (dp.isEnableLoadBalancing() && loadBalancingBoolean)
                    {
                        if (backupFs != null)
                        {
                            sources.add(backupFs);
                        }
                        sources.add(fs);
                    }
                    else
                    {
                        sources.add(fs);
                        if (backupFs != null)
                        {
                            sources.add(backupFs);
                        }
                    }

                    foundServer = true;
                }
            }
        }
        else
        {
            // The message below is logged as well, because foundServer stays false.
            jamfLog.error("No distribution technology is marked as master.");
        }

        if (!foundServer)
        {
            // Logged whenever the list is returned empty, naming the file or printing null if no
            // file was given.
            jamfLog.error("Master distribution technology is " + masterTechnology + ". But no source could be found for file " + (obj == null ? "null" : obj.getDeployableFileName()));
        }

        return sources;
    }
}
