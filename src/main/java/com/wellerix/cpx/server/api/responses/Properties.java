/*
 * Mutable holder for one scheduling rule's settings and accepted conflicts. SchedulingRuleResponse
 * owns an instance and reads every field through it, flattening them into its own JSON output.
 */
package com.wellerix.cpx.server.api.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * helper class for handling the properties of a scheduling rule, which include
 * the rule themselves as well as functionality for Scheduling Rule conflicts.
 * Contained within a SchedulingRuleResponse
 */
class Properties {
  private String displayName;
  private String description;
  private String configName;
  private boolean enabled;
  private String cronSchedule;
  private boolean hasConflicts;
  /**
   * Starts empty rather than null, so getAcceptedConflicts returns an empty list until the setter
   * replaces it.
   */
  private List<SchedulingRuleConflictResponse> acceptedConflicts = new ArrayList<>();

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public String getCronSchedule() {
    return cronSchedule;
  }

  public String getConfigName() {
    return configName;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * The "is" prefix on hasConflicts makes this the bean getter for the property hasConflicts.
   */
  public boolean isHasConflicts() {
    return hasConflicts;
  }


  public List<SchedulingRuleConflictResponse> getAcceptedConflicts() {
    return acceptedConflicts;
  }

  /**
   * Stores the given list itself, not a copy; passing null makes the getter return null.
   */
  public void setAcceptedConflicts(List<SchedulingRuleConflictResponse> acceptedConflicts) {
    this.acceptedConflicts = acceptedConflicts;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setConfigName(String configName) {
    this.configName = configName;
  }

  public void setCronSchedule(String cronSchedule) {
    this.cronSchedule = cronSchedule;
  }

  public void setHasConflicts(boolean hasConflicts) {
    this.hasConflicts = hasConflicts;
  }

}
