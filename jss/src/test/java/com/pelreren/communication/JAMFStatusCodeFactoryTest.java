package com.pelreren.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JAMFStatusCodeFactoryTest
{
    /**
     * Each code gets its title and message, and travels as a number of its own (the MDM code
     * reads it as an int).
     */
    @Test
    public void everyCodeHasTextsAndItsOwnNumber() throws Exception
    {
        Set<Integer> numbers = new HashSet<Integer>();

        for (StatusCode code : StatusCode.values())
        {
            Status status = JAMFStatusCodeFactory.getStatusForCode(code);
            assertEquals(code, status.getCode());
            assertNotNull(code.name(), status.getTitle());
            assertNotNull(code.name(), status.getMessage());
            // Set.add returns false on a repeat, so two codes sharing a number fail here.
            // Integer.valueOf also fails on a value that is not a number.
            assertTrue(code.name(), numbers.add(Integer.valueOf(code.value())));
        }

        // value() is a string: StatusOK travels as "0".
        assertEquals("0", StatusCode.StatusOK.value());
        assertEquals("The server is starting up. Try again later.",
                JAMFStatusCodeFactory.getStatusForCode(StatusCode.JSSInitializationException).getMessage());
    }

    /**
     * An exception without a code is given the generic status by its caller.
     */
    @Test
    public void noCodeGivesNoStatus() throws Exception
    {
        // Returns null rather than throwing, so callers must check.
        assertNull(JAMFStatusCodeFactory.getStatusForCode(null));
    }
}
