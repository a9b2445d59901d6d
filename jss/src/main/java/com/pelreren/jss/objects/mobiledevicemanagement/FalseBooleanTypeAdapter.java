/*
 * Gson serializer for Boolean values that returns null instead of a JSON element when the value is
 * false, and a JSON primitive for true.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FalseBooleanTypeAdapter implements JsonSerializer<Boolean> {
    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == false) {
            return null;
        }
        return new JsonPrimitive(src);
    }
}
