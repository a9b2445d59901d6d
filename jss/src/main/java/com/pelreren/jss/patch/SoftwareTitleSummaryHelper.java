package com.pelreren.jss.patch;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps software title summaries in memory by id; only reading is supported.
 */
public class SoftwareTitleSummaryHelper extends CRUDHelper<SoftwareTitleSummary> {

    /**
     * Static map shared by every instance of this helper and read by id; access to it is not
     * synchronized.
     */
    private static Map<Integer, SoftwareTitleSummary> softwareTitleSummaries = new HashMap<Integer, SoftwareTitleSummary>();

    public SoftwareTitleSummaryHelper(SoftwareTitleSummary object) {
        super(object);
    }
    public SoftwareTitleSummaryHelper() {
        super(new SoftwareTitleSummary());
    }

    @Override
    protected boolean create(SoftwareTitleSummary object) {
        // Create, update and delete always return false, so summaries are added only through
        // addSoftwareTitleSummary.
        return false;
    }

    @Override
    protected SoftwareTitleSummary read(int id) {
        return softwareTitleSummaries.get(id);
    }

    @Override
    protected boolean update(SoftwareTitleSummary object) {
        return false;
    }

    @Override
    protected boolean delete(SoftwareTitleSummary object) {
        return false;
    }

    /**
     * Returns a copy of the software title summaries by id.
     *
     * @return - the map of the softwareTitles
     */
    public static Map<Integer, SoftwareTitleSummary> getSoftwareTitles() {
        // A new map is returned, so callers cannot change the stored map, but the summaries inside
        // are the same objects.
        return new HashMap<Integer, SoftwareTitleSummary>(softwareTitleSummaries);
    }

    /**
     * Put a software title in the software title summaries
     * @param title - the title to put in
     */
    public static void addSoftwareTitleSummary(SoftwareTitleSummary title){
       // An existing summary with the same id is replaced.
       softwareTitleSummaries.put(title.getID(), title);
    }

    public static void clearSoftwareTitles() {
        // Replaces the map rather than clearing it, so a copy taken earlier by getSoftwareTitles
        // is unaffected.
        softwareTitleSummaries = new HashMap<Integer, SoftwareTitleSummary>();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
