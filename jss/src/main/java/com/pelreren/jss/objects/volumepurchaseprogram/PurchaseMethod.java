/*
 * Maps the two purchase methods to the fixed integers 0 and 1 and back. The static block builds
 * the value-to-constant map once, after the constants exist.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PurchaseMethod {
    VPPCode  (0),
    VPPLicense  (1);
    private static final Map<Integer, PurchaseMethod> lookup;
    private Integer value;
    PurchaseMethod(Integer value){
        this.value = value;
    }

    public Integer getValue(){
        return value;
    }
    static{
        lookup = getLookupMap();
    }
    private static Map<Integer, PurchaseMethod> getLookupMap(){
        Map<Integer, PurchaseMethod> tempLookup = new HashMap<Integer, PurchaseMethod>();
        for (PurchaseMethod enumVal : EnumSet.allOf(PurchaseMethod.class)) {
            tempLookup.put(enumVal.getValue(), enumVal);
        }
        return tempLookup;
    }
    /**
     * Returns null for any value without a constant, including null itself, because
     * HashMap.get(null) finds no entry.
     */
    public static PurchaseMethod fromValue(Integer value){
        return lookup.get(value);
    }
}
