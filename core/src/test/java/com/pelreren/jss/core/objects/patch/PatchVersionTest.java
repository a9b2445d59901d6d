/*
 * Checks that PatchVersion sorts by ID in ascending order with the unknown version, ID -1, placed
 * last, and that a null version reads back as PatchVersion.UNKNOWN_VERSION.
 */
package com.pelreren.jss.core.objects.patch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PatchVersionTest {

    @Test
    public void versionsSortByIdWithUnknownPatchLastAndNamed() {
        PatchVersion unknown = new PatchVersion(-1, null, 4);
        List<PatchVersion> versions = Arrays.asList(new PatchVersion(9, "2.0", 1), unknown, new PatchVersion(2, "1.0", 7));

        Collections.sort(versions);

        assertEquals(2, versions.get(0).getId());
        assertEquals(9, versions.get(1).getId());
        // Last even though -1 is the smallest ID, so the ordering treats the unknown version
        // apart.
        assertEquals(unknown, versions.get(2));
        assertEquals(PatchVersion.UNKNOWN_VERSION, unknown.getVersion());
    }
}
