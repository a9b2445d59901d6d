/*
 * Gson serializer for Integers that writes positive values as numbers and turns null, zero and
 * negatives into JSON null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ZeroIntegerTypeAdapter implements JsonSerializer<Integer> {
    @Override
    public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
        // Example: 0 or -2 give null, 3 gives 3.
        if (src == null || src < 1) {
            return null;
        } else {
            return new JsonPrimitive(src);
        }
    }
}
