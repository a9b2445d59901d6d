package com.pelreren.jss.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.patch.security.PatchSecurityError;
import com.pelreren.jss.patch.security.PatchSecurityException;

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
                // The software endpoint answers a list holding the one definition, while the patch
                // endpoint answers the bare definition.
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

    /**
     * This builds a definition whose patches are the given versions in order. versions[0] becomes
     * currentVersion, so at least one version is needed. Every patch takes lastModified as its
     * release date.
     */
    private static String definition(String lastModified, String... versions)
    {
        StringBuilder patches = new StringBuilder();
        for (String version : versions)
        {
            // A comma is added only before the second and later patches.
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
     * newer definition, the monitor replaces the title's patches with the new ones.
     */
    @Test
    public void monitorBringsSubscribedTitlesUpToDate() throws Exception
    {
        SoftwareTitle title = SoftwareTitleHelper.getInstance().getPatchSubscriptionFromAPI("Firefox");
        assertTrue(title.create(null));
        // The first definition holds the single patch 52.0.
        assertEquals("52.0", database.value("SELECT GROUP_CONCAT(version) FROM patches"));

        // The newer definition has a later lastModified and adds 53.0 ahead of 52.0.
        definition = definition("2017-04-01T10:00:00Z", "53.0", "52.0");
        new SoftwareTitleMonitor().run();

        SoftwareTitle updated = SoftwareTitleHelper.getInstance().read(title.getID());
        // The latest version follows the new currentVersion.
        assertEquals("53.0", updated.getLatestVersion());
        assertEquals(2, updated.getPatches().size());
        assertEquals("org.mozilla.firefox", updated.getPatches().get(0).getComponents().get(0).getCriteria().get(0).getValue());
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
            // This is a fresh instance built after the knob was set to false, unlike the shared
            // one.
            new PatchNationService(new RestTemplate()).getFullSoftwareDetails("Firefox");
            fail("unsigned definition accepted");
        }
        catch (PatchSecurityException e)
        {
            assertEquals(PatchSecurityError.NOT_SIGNED, e.getError());
        }
        finally
        {
            // The knob is restored so the other case sees it true, whatever order the cases run
            // in.
            Knobs.setValue(SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION, "true");
        }
    }
}
