/*
 * Collects property config responses into one list, either handed in whole or built up entry by
 * entry with addConfig, which turns raw fields into a PropertyConfigResponse. Equality and hashing
 * depend on the list alone.
 */
package com.wellerix.cpx.server.api.responses;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListPropertyConfigResponse {

  private List<PropertyConfigResponse> propertyConfigs;

  /**
   * Starts with an empty mutable list so addConfig can be called right away.
   */
  public ListPropertyConfigResponse() {
    this.propertyConfigs = new ArrayList<>();
  }

  public ListPropertyConfigResponse(List<PropertyConfigResponse> propertyConfigs) {
    // Keeps the caller's list itself, so addConfig appends to that same list.
    this.propertyConfigs = propertyConfigs;
  }

  public List<PropertyConfigResponse> getPropertyConfigs() {
    return propertyConfigs;
  }

  public void setPropertyConfigs(List<PropertyConfigResponse> propertyConfigs) {
    this.propertyConfigs = propertyConfigs;
  }

  /**
   * Timestamp strings are parsed by the PropertyConfigResponse constructor, which logs and
   * substitutes the current time when they don't parse.
   */
  public void addConfig(int id,
                        String configName,
                        String displayName,
                        String mode,
                        boolean isValid,
                        String createdTimestamp,
                        String lastModifiedTimestamp) {

    propertyConfigs.add(new PropertyConfigResponse(id,
                                                   configName,
                                                   displayName,
                                                   mode,
                                                   isValid,
                                                   createdTimestamp,
                                                   lastModifiedTimestamp));

  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ListPropertyConfigResponse)) {
      return false;
    }

    // List equality is order-sensitive, so the same configs in a different order are not equal.
    return Objects.equals(propertyConfigs,
      ((ListPropertyConfigResponse)other).getPropertyConfigs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(propertyConfigs);
  }
}
