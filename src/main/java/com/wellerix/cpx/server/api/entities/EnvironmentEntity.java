/*
 * Holds one environment's name, description, cloud platform, status and regions as a mutable bean.
 * The name is fixed at construction and has no setter, while every other field stays null until
 * its setter runs.
 */
package com.wellerix.cpx.server.api.entities;

import java.util.List;

/**
 * An environment with its platform, status and regions.
 */
public class EnvironmentEntity {

  private String name;
  private String description;
  private String cloudPlatform;
  private String environmentStatus;
  /**
   * Region entries are untyped objects; the setter keeps the list it is given and the getter
   * returns that same list, so a caller's later changes show through.
   */
  private List<Object> regions;

  public EnvironmentEntity(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCloudPlatform() {
    return cloudPlatform;
  }

  public void setCloudPlatform(String cloudPlatform) {
    this.cloudPlatform = cloudPlatform;
  }

  public String getEnvironmentStatus() {
    return environmentStatus;
  }

  public void setEnvironmentStatus(String environmentStatus) {
    this.environmentStatus = environmentStatus;
  }

  public List<Object> getRegions() {
    return regions;
  }

  public void setRegions(List<Object> regions) {
    this.regions = regions;
  }
}
