/*
 * Builds a computer check-in event, wraps it in the webhook notification DTO and serializes it
 * with Jackson through the DTO's own serializer. It then reads the JSON back as a tree and checks
 * two things: the webhook's event name, and that the event object holds only the trigger, the
 * username and the computer.
 */
package com.pelreren.eventnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pelreren.eventnotifications.events.ComputerCheckIn;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTO;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTOSerializer;

import org.junit.Test;

public class EventNotificationTest
{
    /**
     * What a webhook receives for an event that carries more than its subject: the event's own
     * data and the computer, without the event's bookkeeping.
     */
    @Test
    public void webhookPayloadCarriesTheEventData() throws Exception
    {
        ComputerEventShell computer = new ComputerEventShell();
        computer.setUdid("564D-1234");
        computer.setJssID(7);
        EventType checkIn = new ComputerCheckIn(computer, "CLIENT_CHECKIN", "jdoe");
        assertFalse(checkIn.isResponseRespected());

        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("Module");
        // The registered serializer, bound to this DTO class only, decides the shape of the
        // payload that the assertions below read.
        module.addSerializer(JAMFEventNotificationDTO.class, new JAMFEventNotificationDTOSerializer());
        mapper.registerModule(module);
        // Writing to a string and parsing it back lets the assertions look up fields by name, as a
        // receiver of the webhook would.
        JsonNode json = mapper.readTree(mapper.writeValueAsString(
                new JAMFEventNotificationDTO(new JAMFEventNotificationParameter(checkIn), 3, "Check-ins")));

        assertEquals("ComputerCheckIn", json.get("webhook").get("webhookEvent").asText());
        JsonNode event = json.get("event");
        assertEquals("CLIENT_CHECKIN", event.get("trigger").asText());
        assertEquals("jdoe", event.get("username").asText());
        assertEquals("564D-1234", event.get("computer").get("udid").asText());
        // Exactly three fields, namely trigger, username and computer; any further property
        // written for the event raises the count and fails here.
        assertEquals(3, event.size());
    }
}
