package com.pelreren.jss.patch.jamfnation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelreren.jss.patch.CriteriaType;

import java.util.Collections;

import org.joda.time.Instant;
import org.junit.Test;

public class SoftwareJSONObjectTest {

    /**
     * The definition covers all three criteria types (recon, softwareTitle and extensionAttribute)
     * and a field the mapper must skip.
     */
    private static final String DEFINITION = "{"
            + "\"id\":\"Firefox\",\"name\":\"Firefox\",\"publisher\":\"Mozilla\",\"appName\":\"Firefox.app\","
            + "\"bundleId\":\"org.mozilla.firefox\",\"lastModified\":\"2017-03-01T10:15:30Z\",\"currentVersion\":\"52.0\","
            + "\"unknownField\":1,"
            + "\"requirements\":[{\"name\":\"Operating System Version\",\"operator\":\"greater than or equal\",\"value\":\"10.9\",\"type\":\"recon\",\"and\":true}],"
            + "\"extensionAttributes\":[{\"key\":\"firefox-ea\",\"value\":\"IyEvYmluL3No\",\"displayName\":\"Firefox\"}],"
            + "\"patches\":[{\"version\":\"52.0\",\"releaseDate\":\"2017-03-01T00:00:00Z\",\"standalone\":true,"
            + "\"minimumOperatingSystem\":\"10.9\",\"reboot\":true,"
            + "\"killApps\":[{\"bundleId\":\"org.mozilla.firefox\",\"appName\":\"Firefox.app\"}],"
            + "\"components\":[{\"name\":\"Firefox\",\"version\":\"52.0\",\"criteria\":[{\"name\":\"Application Bundle ID\",\"operator\":\"is\",\"value\":\"org.mozilla.firefox\",\"type\":\"recon\",\"and\":false}]}],"
            + "\"capabilities\":[{\"name\":\"Operating System Version\",\"operator\":\"greater than or equal\",\"value\":\"10.9\",\"type\":\"recon\"}],"
            + "\"dependencies\":[{\"criteria\":[{\"name\":\"Java\",\"operator\":\"is\",\"value\":\"8\",\"type\":\"softwareTitle\"},"
            + "{\"name\":\"firefox-ea\",\"operator\":\"is\",\"value\":\"1\",\"type\":\"extensionAttribute\"}]}]}]}";

    /**
     * A patch definition from the patch service maps onto the title, its patches and their
     * criteria the way PatchNationService reads it: unknown fields are skipped, "reboot" is the
     * restart flag, dates are ISO 8601 and criteria types come from their JSON names.
     */
    @Test
    public void readsAFullPatchDefinition() throws Exception {
        SoftwareJSONObject title = new ObjectMapper().readValue(DEFINITION, SoftwareJSONObject.class);

        assertEquals("Firefox", title.getId());
        assertEquals(new Instant("2017-03-01T10:15:30Z"), title.getLastModified());
        // "recon" is the JSON name of RECON_FIELD.
        assertEquals(CriteriaType.RECON_FIELD, title.getRequirements().get(0).getType());
        assertTrue(title.getRequirements().get(0).getAnd());
        // Extension attributes stay plain maps, and the value comes back as the text given.
        assertEquals("IyEvYmluL3No", title.getExtensionAttributes().get(0).get("value"));

        Patch patch = title.getPatches().get(0);
        assertTrue(patch.isRebootRequired());
        assertTrue(patch.isStandalone());
        assertEquals(new Instant("2017-03-01T00:00:00Z"), patch.getReleaseDate());
        assertEquals("Firefox.app", patch.getKillApps().get(0).getAppName());
        // A component criterion's "and": false is kept, not turned into true.
        assertFalse(patch.getComponents().get(0).getCriteria().get(0).getAnd());
        // Only the software title criteria of a dependency name other titles.
        assertEquals(Collections.singletonList("Java"), patch.getDependencies().get(0).getSoftwareTitleCriteria());
    }

    /**
     * A stored patch (with database ids) and the same patch freshly read from the service are
     * equal, so a title only counts as changed when its definition does.
     */
    @Test
    public void storedAndDownloadedPatchesCompareByContent() throws Exception {
        // Two reads of the same text give two separate object graphs.
        ObjectMapper mapper = new ObjectMapper();
        Patch stored = mapper.readValue(DEFINITION, SoftwareJSONObject.class).getPatches().get(0);
        Patch downloaded = mapper.readValue(DEFINITION, SoftwareJSONObject.class).getPatches().get(0);
        // The database ids on the patch, its component and its criterion do not count toward
        // equality.
        stored.setId(12);
        stored.setSoftwareTitleId(3);
        stored.getComponents().get(0).setId(40);
        stored.getComponents().get(0).getCriteria().get(0).setId(41);

        assertEquals(downloaded, stored);

        // A content field that differs does count toward equality.
        downloaded.setMinimumOperatingSystem("10.10");
        assertFalse(downloaded.equals(stored));
    }
}
