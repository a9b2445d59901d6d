package com.pelreren.jss.objects.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.api.XMLObjectPair;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PolicyTest {

    private static List<XMLObjectPair> section(String name, XMLObjectPair... fields) {
        return Arrays.asList(new XMLObjectPair(name, Arrays.asList(fields)));
    }

    /**
     * The software update source sent to the agent follows the ids the policy holds: a JDS
     * instance wins, -2 is Apple's server, another id a specific server, else each computer's own.
     */
    @Test
    public void softwareUpdateSourceFollowsTheServerIds() {
        Policy policy = new Policy();
        // With no server ids set, the source is 1, each computer's own server.
        assertEquals(1, policy.getSwuSource());
        policy.setSoftwareUpdateServerID(-2);
        assertEquals(4, policy.getSwuSource());
        policy.setSoftwareUpdateServerID(7);
        assertEquals(3, policy.getSwuSource());
        // The JDS id wins even though server id 7 is still set.
        policy.setDistributionServerSoftwareUpdateID(2);
        assertEquals(2, policy.getSwuSource());
    }

    /**
     * Only a policy that updates inventory on all computers at every recurring check-in is
     * refused; dropping any one of those makes it acceptable.
     */
    @Test
    public void inventoryDangerNeedsAllFourConditions() {
        Policy policy = new Policy();
        policy.setUpdateInventory(true);
        policy.setAllComputers(true);
        policy.setTriggerCheckIn(true);
        policy.setExecutionFrequency("Ongoing");
        assertTrue(policy.isInventoryDanger());

        // Changing only the frequency is enough to clear the danger.
        policy.setExecutionFrequency("Once every day");
        assertFalse(policy.isInventoryDanger());
    }

    /**
     * The API's general section sets the triggers; an unknown frequency or recovery key type is
     * refused with a message, and the first failing section stops the rest.
     */
    @Test
    public void apiSectionsAreAppliedOrRefused() {
        Policy policy = new Policy();
        // An empty string means every section was applied.
        String worked = policy.set_policy(section("general",
                new XMLObjectPair("name", " Update Firefox "),
                new XMLObjectPair("trigger_checkin", "true"),
                new XMLObjectPair("frequency", "Once every week")));
        assertEquals("", worked);
        // The name is trimmed: " Update Firefox " becomes "Update Firefox".
        assertEquals("Update Firefox", policy.getName());
        assertTrue(policy.isTriggerCheckIn());
        // trigger_checkin also sets the legacy trigger to "EVENT".
        assertEquals("EVENT", policy.getLegacyTrigger());

        // Each refusal returns its message instead of throwing.
        assertEquals("Invalid frequency", new Policy().set_policy(section("general",
                new XMLObjectPair("frequency", "Twice a day"))));
        assertEquals("Invalid remediate_key_type", new Policy().set_policy(section("disk_encryption",
                new XMLObjectPair("action", "remediate"),
                new XMLObjectPair("remediate_key_type", "Personal"))));
    }
}
