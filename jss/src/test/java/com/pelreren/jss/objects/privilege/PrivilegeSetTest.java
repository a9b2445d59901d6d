package com.pelreren.jss.objects.privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.user.AccountGroup;

import org.junit.Test;

public class PrivilegeSetTest {

    /**
     * A group holds a privilege set only with every member; granting adds only what is missing,
     * and revoking takes every member away again, matched by privilege name.
     */
    @Test
    public void grantsAndRevokesTheWholeSet() {
        // Read Packages is held before the grant; it is still taken away by the revoke.
        PrivilegeSet set = new PrivilegeSet("Use Casper Admin", "Read Packages", "Read Scripts");
        AccountGroup group = new AccountGroup();
        group.addPrivilege(new Privilege("Read Packages"));
        group.addPrivilege(new Privilege("Read Printers"));

        assertFalse(set.hasPrivilegeSet(group));

        set.setPrivilegeSet(group);
        assertTrue(set.hasPrivilegeSet(group));
        assertEquals(3, group.getPrivileges().size());

        // Revoking matches by name and removes the members even if they were granted before the
        // set.
        set.revokePrivilegeSet(group);
        assertFalse(group.isPrivileged("Read Packages"));
        assertFalse(group.isPrivileged("Read Scripts"));
        assertEquals(1, group.getPrivileges().size());
        assertTrue(group.isPrivileged("Read Printers"));
    }
}
