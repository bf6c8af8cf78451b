/*
 * Carries one scheduling rule to and from JSON. It is shaped for Jackson, with a no-argument
 * constructor and bean getters and setters, while toString renders all nine fields as JSON-shaped
 * text. The eight-argument constructor sets every field except ruleName, which only setRuleName
 * assigns. hasConflicts starts false and acceptedConflicts starts as an empty list unless the
 * constructor or a setter replaces them.
 */
package com.wellerix.cpx.server.api.requests;

import com.wellerix.cpx.server.api.responses.SchedulingRuleConflictResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class SchedulingRuleRequest {

  private String displayName;
  private String description;
  private boolean enabled;
  private String configName;
  private String cronSchedule;
  private String message;
  private boolean hasConflicts = false;
  private List<SchedulingRuleConflictResponse> acceptedConflicts = new ArrayList<>();
  private String ruleName;

  public SchedulingRuleRequest() {
  }

  public SchedulingRuleRequest(String displayName, String description, boolean enabled,
      String configName, String cronSchedule, String message, boolean hasConflicts,
      List<SchedulingRuleConflictResponse> acceptedConflicts) {
    this.displayName = displayName;
    this.description = description;
    this.enabled = enabled;
    this.configName = configName;
    this.cronSchedule = cronSchedule;
    this.message = message;
    this.hasConflicts = hasConflicts;
    this.acceptedConflicts = acceptedConflicts;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public String getConfigName() {
    return configName;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getCronSchedule() {
    return cronSchedule;
  }

  public boolean isHasConflicts() {
    return hasConflicts;
  }

  public List<SchedulingRuleConflictResponse> getAcceptedConflicts() {
    return acceptedConflicts;
  }

  @JsonIgnore
  public String getMessage() {
    return message;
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

  public void setAcceptedConflicts(List<SchedulingRuleConflictResponse> acceptedConflicts) {
    this.acceptedConflicts = acceptedConflicts;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getRuleName() {
    return ruleName;
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  /**
   * The JSON text the scheduling rule repository keeps in the CM store and parses back with Gson.
   * Values are appended unescaped.
   */
  @Override
  public String toString() {
    // Each value is appended by string concatenation, so a null String field shows up as the word
    // null inside quotes. For example, a null ruleName gives "ruleName" : "null". Booleans appear
    // bare as true or false.
    final StringBuilder sb = new StringBuilder("{ ");
    sb.append("\"displayName\" :  \"").append(displayName).append("\" ");
    sb.append(", \"description\" : \"").append(description).append("\" ");
    sb.append(", \"enabled\" :  ").append(enabled);
    sb.append(", \"configName\" :  \" ").append(configName).append(" \" ");
    sb.append(", \"cronSchedule\" :  \" ").append(cronSchedule).append(" \" ");
    sb.append(", \"message\" :  \" ").append(message).append(" \" ");
    sb.append(", \"hasConflicts\" : ").append(hasConflicts);
    // The list is rendered by its own toString, so each element's text comes from
    // SchedulingRuleConflictResponse.toString, and the empty default gives [].
    sb.append(", \"acceptedConflicts\" : ").append(acceptedConflicts);
    sb.append(", \"ruleName\" : \"").append(ruleName).append("\" ");
    sb.append('}');
    return sb.toString();
  }
}
