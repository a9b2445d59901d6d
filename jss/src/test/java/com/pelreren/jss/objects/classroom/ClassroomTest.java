/*
 * Checks that Classroom.set_meeting_time turns the days, start_time and end_time pairs into a
 * MeetingTime with the matching day flags, and returns an empty string on success.
 */
package com.pelreren.jss.objects.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.api.XMLObjectPair;

import java.util.Arrays;

import org.junit.Test;

/**
 * A class's meeting times as the API sets them.
 */
public class ClassroomTest
{
    @Test
    public void meetingDaysEndingWithTuesday()
    {
        Classroom classroom = new Classroom();
        assertEquals("", classroom.set_meeting_time(Arrays.asList(new XMLObjectPair("days", "M T"),
                new XMLObjectPair("start_time", "480"), new XMLObjectPair("end_time", "540"))));
        Classroom.MeetingTime mt = classroom.getMeetingTimes().get(0);
        // The letter T must set Tuesday and not Thursday, even though both days begin with it.
        assertTrue(mt.isMonday() && mt.isTuesday());
        assertFalse(mt.isThursday());
    }
}
