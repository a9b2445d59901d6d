package com.pelreren.jss.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Sets;
import com.pelreren.jss.core.objects.patch.SearchActivePatchesParams;
import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.Operator;
import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueue;
import com.pelreren.jss.patch.security.PatchSecurityError;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.service.PatchServiceImpl;

import java.util.Set;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Patch management's software titles against a stand-in for the patch service, whose address the
 * JAMF_NATION_PATCH_API_URL_OVERRIDE knob names. The service signs its definitions with a
 * certificate that Java's own trust store must vouch for, which no stand-in can; the stand-in
 * sends them unsigned, which the PATCH_DISABLE_CERT_VERIFICATION knob lets through.
 */
public class SoftwareTitleMonitorTest
{
    private static final String JSON = "application/vnd.jamf.software-v1+json";
    private static TestDatabase database;
    private static TestDatabase.FakeService service;
    private static volatile String definition = definition("2017-03-01T10:00:00Z", "52.0");

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("patch");
        service = new TestDatabase.FakeService((method, path, body, headers) -> {
            boolean json = JSON.equals(headers.getFirst("Accept"));
            if (path.equals("/v1/software/Firefox"))
            {
                return new Object[] {json ? 200 : 406, "[" + definition + "]", JSON};
            }
            return new Object[] {path.equals("/v1/patch/Firefox") && json ? 200 : 404, definition, JSON};
        });
        database.execute("INSERT INTO jss_custom_settings VALUES ('" + SettingsKeys.JAMF_NATION_PATCH_API_URL_OVERRIDE.getKey() + "', '" + service.url
                + "/v1/'), ('" + SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION.getKey() + "', 'true')");
        Knobs.setupKnobs();
        // as the start does: the inventory fields (a title reports its patches through one) and the categories
        ReconFieldHelper.initializeReconFields();
        new CategoryHelper().refresh();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        service.stop();
        database.drop();
    }

    private static String definition(String lastModified, String... versions)
    {
        StringBuilder patches = new StringBuilder();
        for (String version : versions)
        {
            patches.append(patches.length() == 0 ? "" : ",").append("{\"version\":\"").append(version).append("\",\"releaseDate\":\"").append(lastModified)
                    .append("\",\"standalone\":true,\"minimumOperatingSystem\":\"10.9\",\"reboot\":false,\"killApps\":[],\"dependencies\":[],")
                    .append("\"components\":[{\"name\":\"Firefox\",\"version\":\"").append(version).append("\",\"criteria\":[{\"name\":\"Application Bundle ID\",")
                    .append("\"operator\":\"is\",\"value\":\"org.mozilla.firefox\",\"type\":\"recon\",\"and\":true}]}],\"capabilities\":[{\"name\":")
                    .append("\"Operating System Version\",\"operator\":\"greater than or equal\",\"value\":\"10.9\",\"type\":\"recon\"}]}");
        }
        return "{\"id\":\"Firefox\",\"name\":\"Firefox\",\"publisher\":\"Mozilla\",\"appName\":\"Firefox.app\",\"bundleId\":\"org.mozilla.firefox\","
                + "\"lastModified\":\"" + lastModified + "\",\"currentVersion\":\"" + versions[0] + "\",\"requirements\":[{\"name\":\"Application Bundle ID\","
                + "\"operator\":\"is\",\"value\":\"org.mozilla.firefox\",\"type\":\"recon\",\"and\":true}],\"extensionAttributes\":[],\"patches\":[" + patches + "]}";
    }

    /**
     * A title subscribed from the service's definition is stored; once the service publishes a
     * newer definition, the monitor replaces the title's patches with the new ones, keeping each
     * title's own package ids; the active titles can be filtered on their counts.
     */
    @Test
    public void monitorBringsSubscribedTitlesUpToDate() throws Exception
    {
        SoftwareTitle title = SoftwareTitleHelper.getInstance().getPatchSubscriptionFromAPI("Firefox");
        assertTrue(title.create(null));
        assertEquals("52.0", database.value("SELECT GROUP_CONCAT(version) FROM patches"));

        definition = definition("2017-04-01T10:00:00Z", "53.0", "52.0");
        new SoftwareTitleMonitor().run();

        SoftwareTitle updated = SoftwareTitleHelper.getInstance().read(title.getID());
        assertEquals("53.0", updated.getLatestVersion());
        assertEquals(2, updated.getPatches().size());
        assertEquals("org.mozilla.firefox", updated.getPatches().get(0).getComponents().get(0).getCriteria().get(0).getValue());

        // a second title of the same software without 52.0 does not take the first title's package for it
        database.execute("UPDATE patches SET package_id=7 WHERE version='52.0'");
        definition = definition("2017-05-01T10:00:00Z", "53.0");
        SoftwareTitle second = SoftwareTitleHelper.getInstance().getPatchSubscriptionFromAPI("Firefox");
        assertTrue(second.create(null));
        definition = definition("2017-06-01T10:00:00Z", "54.0", "53.0", "52.0");
        new SoftwareTitleMonitor().run();
        assertEquals("7", database.value("SELECT package_id FROM patches WHERE version='52.0' AND software_titles_id=" + title.getID()));
        assertEquals("-1", database.value("SELECT package_id FROM patches WHERE version='52.0' AND software_titles_id=" + second.getID()));

        // the active titles filtered on their count of computers up to date
        SearchActivePatchesParams params = new SearchActivePatchesParams();
        params.setPageSize(-1);
        Filter upToDate = new Filter();
        upToDate.setField("upToDate");
        upToDate.setOperator(Operator.EQUALS);
        upToDate.setValue("0");
        params.getFilter().add(upToDate);
        assertEquals(2, new PatchServiceImpl().searchActivePatches(params, -1).size());
    }

    /** The calculations running are found by object whatever their full-recalculation flag, as equals has it. */
    @Test
    public void runningCalculationIsFoundByObject()
    {
        Set<PatchCalculationQueue> running = Sets.newConcurrentHashSet();
        running.add(new PatchCalculationQueue(ObjectConstants.TYPE_SOFTWARE_TITLE, 1, false, Instant.now()));
        assertTrue(running.contains(new PatchCalculationQueue(ObjectConstants.TYPE_SOFTWARE_TITLE, 1, true, Instant.now())));
    }

    /**
     * The cert-verification knob set to false keeps the checks on, so the stand-in's unsigned
     * definition is refused.
     */
    @Test
    public void knobSetToFalseKeepsCertVerificationOn() throws Exception
    {
        // the shared instance, which the other case uses, is built with the knob as set up
        PatchNationService.getDefaultInstance();
        Knobs.setValue(SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION, "false");
        try
        {
            new PatchNationService(new RestTemplate()).getFullSoftwareDetails("Firefox");
            fail("unsigned definition accepted");
        }
        catch (PatchSecurityException e)
        {
            assertEquals(PatchSecurityError.NOT_SIGNED, e.getError());
        }
        finally
        {
            Knobs.setValue(SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION, "true");
        }
    }
}
