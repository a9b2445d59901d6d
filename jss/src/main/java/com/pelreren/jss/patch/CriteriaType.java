/*
 * Maps the string type values found in criteria JSON to enum constants; Jackson calls forValue
 * when deserializing, blank values fall back to RECON_FIELD and unknown values are rejected.
 */
package com.pelreren.jss.patch;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Enum used to model Criteria types defined by Patch Nation.
 *
 */
public enum CriteriaType
{
    SOFTWARE_TITLE("softwareTitle"),
    RECON_FIELD("recon"),
    EXTENSION_ATTRIBUTE("extensionAttribute");

    private String jsonValue;

    CriteriaType(String jsonValue)
    {
        this.jsonValue = jsonValue;
    }
    
    @JsonCreator
    public static CriteriaType forValue(String value)
    {
        // Null, empty or whitespace-only input counts as blank and yields RECON_FIELD rather than
        // an error.
        if(StringUtils.isBlank(value))
        {
            return RECON_FIELD;
        }
        
        // Lookup is exact and case-sensitive, so "Recon" does not match "recon" and throws below.
        CriteriaType criteriaType = getLookupMap().get(value);
        
        if(criteriaType == null)
        {
            throw new IllegalArgumentException("No CriteriaType enum constant for value: " + value);
        }
        
        return criteriaType;
    }

    private static Map<String, CriteriaType> getLookupMap()
    {
        // The map is rebuilt on every call from all constants, keyed by their JSON value.
        Map<String, CriteriaType> tempLookup = new HashMap<String, CriteriaType>();
        
        for (CriteriaType enumVal : EnumSet.allOf(CriteriaType.class))
        {
            tempLookup.put(enumVal.getJsonValue(), enumVal);
        }
        
        return tempLookup;
    }
    
    public String getJsonValue()
    {
        return jsonValue;
    }
    

}
