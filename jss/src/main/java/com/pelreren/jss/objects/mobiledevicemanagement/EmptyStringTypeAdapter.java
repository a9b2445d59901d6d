/*
 * Gson serializer for String values that returns null instead of a JSON element for null or empty
 * strings, and a JSON primitive holding the text for any other string.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom Gson TypeAdapter.  We want to serialize any empty strings as null
 */
public class EmptyStringTypeAdapter implements JsonSerializer<String> {

    @Override
    public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context) {
        // StringUtils.isEmpty already counts null as empty.
        if (src == null || StringUtils.isEmpty(src)) {
            return null;
        } else {
            return new JsonPrimitive(src);
        }
    }
}
