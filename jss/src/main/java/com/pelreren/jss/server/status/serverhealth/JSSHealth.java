/*
 * Lists the server health states, each with a fixed integer code, and maps codes back to states
 * through a lookup built once from all constants. A state converts to a HealthCheckResponse
 * carrying its code, a given HTTP status and its constant name.
 */
package com.pelreren.jss.server.status.serverhealth;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the various health states supported for the JSS
 *
 */
public enum JSSHealth
{
    DBConnectionError(1),
    SetupAssistant(2),
    DBConnectionConfigError(3),
    Initializing(4),
    ChildNodeStartUpError(5),
    InitializationError(6),
    MemcachedError(7),
    EhcacheError(8),
    CacheConfigurationError(9),
    Other(-1);

    /**
     * Static fields of an enum initialise after its constants, so every constant exists when this
     * map is built.
     */
    private static final Map<Integer, JSSHealth> lookup = getLookupMap();

    private Integer value;

    private static Map<Integer, JSSHealth> getLookupMap()
    {
        Map<Integer, JSSHealth> tempLookup = new HashMap<Integer, JSSHealth>();
        for (JSSHealth enumVal : EnumSet.allOf(JSSHealth.class))
        {
            tempLookup.put(enumVal.getValue(), enumVal);
        }
        return tempLookup;
    }

    JSSHealth(Integer c)
    {
        value = c;
    }

    public static Set<Integer> getValues()
    {
        return lookup.keySet();
    }

    public static Collection<JSSHealth> getTypes()
    {
        return lookup.values();
    }

    public Integer getValue()
    {
        return value;
    }

    /**
     * Returns the numeric code, not the name; DBConnectionError prints as "1".
     */
    @Override
    public String toString()
    {
        return value.toString();
    }

    /**
     * Returns null for a code no constant uses, for example 42.
     */
    public static JSSHealth fromValue(Integer value)
    {
        return lookup.get(value);
    }

    public HealthCheckResponse getHealthResponse(int httpCode)
    {
        return new HealthCheckResponse(this.value, httpCode, this.name());
    }


    /**
     * Every response gets the same HTTP code; an empty input set gives an empty result.
     */
    public static Set<HealthCheckResponse> generateHealthSet(Set<JSSHealth> jssHealthSet, int httpCode)
    {
        Set<HealthCheckResponse> result = new HashSet<HealthCheckResponse>();
        for (JSSHealth jssHealth : jssHealthSet)
        {
            result.add(jssHealth.getHealthResponse(httpCode));
        }
        return result;
    }
}
