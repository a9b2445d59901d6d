/*
 * A Jackson deserializer that reads a JSON value as text and parses it into a Joda Instant with
 * Joda's ISO-8601 date-time parser, which accepts both date-only and full date-time forms.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Iso8601DateTimeSerializer extends JsonDeserializer<Instant>
{
	/**
	 * Joda formatters are immutable and thread-safe, so one instance can serve every call.
	 */
	private final DateTimeFormatter dateFormat = ISODateTimeFormat.dateTimeParser();

	@Override
	public Instant deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException
	{
		final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		// Text that is not valid ISO-8601 makes parseDateTime throw IllegalArgumentException.
		return dateFormat.parseDateTime(node.asText()).toInstant();
	}
}
