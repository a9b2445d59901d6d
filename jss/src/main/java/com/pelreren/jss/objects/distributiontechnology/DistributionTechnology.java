/*
 * Describes a file host that can refresh its inventory and report, for each file type, the file
 * IDs and inventory details it holds and those it is expected to hold.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;

import java.util.List;
import java.util.Map;

public interface DistributionTechnology extends FileDistributionSource
{
    public void requestInventoryUpdate();

    public List<Integer> getFileIdsOnServer(DistributionServerFileType type);

    public List<Integer> getFileIdsServerShouldHave(DistributionServerFileType type);

    public List<DistributionTechnologyInventoryFile> getFileInfoOnServer(DistributionServerFileType type);

    public List<DistributionTechnologyInventoryFile> getFileInfoServerShouldHave(DistributionServerFileType type);

    /**
     * DistributionTechnologyHelper looks entries up by the file object's ID, so the keys are
     * expected to be object IDs.
     */
    public Map<Integer, DistributionTechnologyInventoryFile> getFileInfoOnServerMap(DistributionServerFileType type);
}
