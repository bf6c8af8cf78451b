/*
 * Names a scheduling rule and lists the times at which it conflicts, as used in a rule's accepted
 * conflicts.
 */
package com.wellerix.cpx.server.api.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Null or empty names and a null or empty conflictingTimes list are dropped from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SchedulingRuleConflictResponse {
  private String ruleName;
  private String displayName;
  private List<String> conflictingTimes;

  /**
   * The times list is kept as passed, not copied.
   */
  public SchedulingRuleConflictResponse(String ruleName, String displayName, List<String> conflictingTimes) {
    this.ruleName = ruleName;
    this.displayName = displayName;
    this.conflictingTimes = conflictingTimes;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<String> getConflictingTimes() {
    return conflictingTimes;
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setConflictingTimes(List<String> conflictingTimes) {
    this.conflictingTimes = conflictingTimes;
  }
}
