/*
 * Presents a scheduling rule as flat JSON. Id and name are its own fields, while display name,
 * description, enabled flag, config name, cron schedule, conflict flag and accepted conflicts are
 * read through from a Properties holder that is itself hidden. Timestamps are kept as the text
 * given to the setters and parsed on every read into whole seconds since the epoch. equals,
 * hashCode and toString all call those parsing getters.
 */
package com.wellerix.cpx.server.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SchedulingRuleResponse {
  private int id;
  private String name;
  /**
   * Starts with an empty Properties so the delegating getters have a target before setProperties
   * is called.
   */
  private Properties properties = new Properties();
  private String createdTimestamp;
  private String lastModifiedTimestamp;
  /**
   * One parser per thread, since SimpleDateFormat is not thread-safe; hours are 24-hour.
   */
  private static final ThreadLocal<DateFormat> format =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy"));

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Hidden because its fields are already written by the flat getters below.
   */
  @JsonIgnore
  public Properties getProperties() {
    return properties;
  }

  public String getDisplayName() {
    return properties.getDisplayName();
  }

  public String getDescription() {
    return properties.getDescription();
  }

  public boolean isEnabled() {
    return properties.isEnabled();
  }

  public String getConfigName() {
    return properties.getConfigName();
  }

  public String getCronSchedule() {
    return properties.getCronSchedule();
  }

  /**
   * Parses on each call; unparseable text is logged and the current time is used, so repeated
   * calls can then return different values.
   */
  public long getCreatedTimestamp() {
    Date created = new Date();
    try {
      created = format.get().parse(createdTimestamp);
    } catch (ParseException e) {
      Logger LOGGER = Logger.getLogger(SchedulingRuleResponse.class);
      LOGGER.error("Setup creation time failed!");
      LOGGER.error("Error message: " + e.getMessage());
    }
    // Milliseconds are dropped by integer division, e.g. 1,700,000,000,500 ms becomes
    // 1,700,000,000.
    return created.getTime()/1000;
  }

  public long getLastModifiedTimestamp() {
    Date updated = new Date();
    try {
      updated = format.get().parse(lastModifiedTimestamp);
    } catch (ParseException e) {
      Logger LOGGER = Logger.getLogger(SchedulingRuleResponse.class);
      LOGGER.error("Setup last modified time failed!");
      LOGGER.error("Error message: " + e.getMessage());
    }
    return updated.getTime()/1000;
  }

  public boolean isHasConflicts() {
    return properties.isHasConflicts();
  }

  /**
   * Overrides the class-level NON_EMPTY rule so an empty list is still written as [].
   */
  @JsonInclude()
  public List<SchedulingRuleConflictResponse> getAcceptedConflicts() {
    return properties.getAcceptedConflicts();
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * Stored as raw text; nothing checks the format until a timestamp getter parses it.
   */
  public void setCreatedTimestamp(String createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
    this.lastModifiedTimestamp = lastModifiedTimestamp;
  }

  /**
   * Writes into the current Properties, so a later setProperties call replaces the holder and
   * discards these conflicts.
   */
  public void setAcceptedConflicts(List<SchedulingRuleConflictResponse> acceptedConflicts) {
    this.properties.setAcceptedConflicts(acceptedConflicts);
  }

  @Override
  public String toString() {
    // Goes through the parsing getters, so a bad timestamp logs errors here too.
    return "SchedulingRuleResponse{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", displayName='" + properties.getDisplayName() + '\'' +
        ", description='" + properties.getDescription() + '\'' +
        ", enabled='" + properties.isEnabled() + '\'' +
        ", configName='" + properties.getConfigName() + '\'' +
        ", cronSchedule='" + properties.getCronSchedule() + '\'' +
        ", hasConflicts='" + properties.isHasConflicts() + '\'' +
        ", createdTimeStamp=" + getCreatedTimestamp() +
        ", lastModifiedTimeStamp=" + getLastModifiedTimestamp() + '}';
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SchedulingRuleResponse)) {
      return false;
    }

    SchedulingRuleResponse resp = (SchedulingRuleResponse)other;

    // The conflict flag hasConflicts is not compared; timestamps compare as parsed seconds.
    return Objects.equals(this.id, resp.getId()) &&
        Objects.equals(this.name, resp.getName()) &&
        Objects.equals(this.properties.getDisplayName(), resp.getProperties().getDisplayName()) &&
        Objects.equals(this.properties.getDescription(), resp.getProperties().getDescription()) &&
        Objects.equals(this.properties.isEnabled(), resp.getProperties().isEnabled()) &&
        Objects.equals(this.properties.getConfigName(), resp.getProperties().getConfigName()) &&
        Objects.equals(this.properties.getCronSchedule(), resp.getProperties().getCronSchedule()) &&
        Objects.equals(this.getCreatedTimestamp(), resp.getCreatedTimestamp()) &&
        Objects.equals(this.getLastModifiedTimestamp(), resp.getLastModifiedTimestamp()) &&
        Objects.equals(this.getAcceptedConflicts(), resp.getAcceptedConflicts());
  }

  @Override
  public int hashCode() {
    // Hashes the same values that equals compares.
    return Objects.hash(id, name, properties.getDisplayName(), properties.getDescription(),
        properties.isEnabled(), properties.getConfigName(), properties.getCronSchedule(),
        getCreatedTimestamp(), getLastModifiedTimestamp(), getAcceptedConflicts());
  }
}
