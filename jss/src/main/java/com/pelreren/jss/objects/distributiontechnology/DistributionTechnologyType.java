/*
 * Maps each distribution technology to a fixed integer code and back, using a static map built
 * once from every constant when the enum class initialises. getValues and getTypes expose that
 * map's keys and values, and fromValue returns null for a code that has no constant.
 */
package com.pelreren.jss.objects.distributiontechnology;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum DistributionTechnologyType {
  DistributionPoint(0),
  CloudDistributionPoint(1),
  JamfDistributionServer(2)
  ;

  /**
   * Declared after the constants, so every constant already holds its value when getLookupMap
   * runs.
   */
  private static final Map<Integer, DistributionTechnologyType> lookup = getLookupMap();

  private static Map<Integer, DistributionTechnologyType> getLookupMap() {
    Map<Integer, DistributionTechnologyType> tempLookup = new HashMap<Integer, DistributionTechnologyType>();
    for(DistributionTechnologyType enumVal : EnumSet.allOf(DistributionTechnologyType.class)) {
      tempLookup.put(enumVal.getValue(), enumVal);
    }

    return tempLookup;
  }

  private Integer value;

  DistributionTechnologyType(Integer value) {
    this.value = value;
  }

  public static Set<Integer> getValues() {
    return lookup.keySet();
  }

  public static Collection<DistributionTechnologyType> getTypes() {
    return lookup.values();
  }

  public Integer getValue() {
    return value;
  }

  public static DistributionTechnologyType fromValue(Integer value) {
    return lookup.get(value);
  }
}
