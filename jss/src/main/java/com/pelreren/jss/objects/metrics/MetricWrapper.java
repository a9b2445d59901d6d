/*
 * Builds metric entries that store a key, a value as text, and the Java class name of the value's
 * original type. The factories convert primitives with String.valueOf.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.MetricHolder;

public class MetricWrapper extends MetricHolder {

  public MetricWrapper(String key, String type, String value) {
    this.metricID = key;
    this.metricType = type;
    this.metricValue = value;
  }

  public static MetricHolder createInt(String key, int value) {
    // For example, createInt("count", 5) gives type "java.lang.Integer" and value "5".
    return new MetricWrapper(key, Integer.class.getName(), String.valueOf(value));
  }

  public static MetricHolder createString(String key, String value) {
    return new MetricWrapper(key, String.class.getName(), value);
  }

  public static MetricHolder createBool(String key, boolean value) {
    return new MetricWrapper(key, Boolean.class.getName(), String.valueOf(value));
  }

  public static MetricHolder createLong(String key, long value) {
    return new MetricWrapper(key, Long.class.getName(), String.valueOf(value));
  }
}
