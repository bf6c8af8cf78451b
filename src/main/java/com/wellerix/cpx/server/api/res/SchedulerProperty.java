package com.wellerix.cpx.server.api.res;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scheduler property as a {name, value} pair. The value is a String when built by this server;
 * Gson may fill it with a Double or a Boolean from a request body.
 */
public class SchedulerProperty {
  private String name;
  private Object value;

  public SchedulerProperty() {
  }

  public SchedulerProperty(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  /**
   * One property per map entry, the key as its name; the returned list may be added to.
   */
  public static List<SchedulerProperty> mapToSchedulerProperty(Map<String, String> properties) {
    List<SchedulerProperty> schedulerProperties = new ArrayList<>();
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      schedulerProperties.add(new SchedulerProperty(entry.getKey(), entry.getValue()));
    }
    return schedulerProperties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SchedulerProperty that = (SchedulerProperty) o;
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  @Override
  public String toString() {
    return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}";
  }
}
