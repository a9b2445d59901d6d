/*
 * Writes a JAMFEventNotificationDTO as one JSON object with two fields, "webhook" and "event". The
 * generator's own serializers render the nested Webhook holder and the event object.
 */
package com.pelreren.jss.eventnotification.eventobjects;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson serializer for outputting formatted DTO instances for sending to registered webhooks
 */
public class JAMFEventNotificationDTOSerializer extends StdSerializer<JAMFEventNotificationDTO> {

    public JAMFEventNotificationDTOSerializer() {
        super(JAMFEventNotificationDTO.class);
    }

    @Override
    public void serialize(JAMFEventNotificationDTO value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
        jgen.writeStartObject();
        // The second key is "event", not the Java field name eventObject, so receivers see that
        // key.
        jgen.writeObjectField("webhook", value.webhook);
        jgen.writeObjectField("event", value.eventObject);
        jgen.writeEndObject();
    }
}
