/*
 * Turns two CSV resources into property description entities and caches each parsed list in a
 * static field, so later calls return the same list. readRows opens a resource and drops the
 * header and blank lines, parseLine splits each line into fields, and fillCommonColumns maps the
 * six leading columns that both files share; readQueueConfigs reads three more. When a resource is
 * missing or reading fails, null is returned and nothing is cached, so the next call reads the
 * file again.
 */
package com.wellerix.cpx.server.api.utils;

import com.wellerix.cpx.server.api.entities.resource_entities.QueueConfigPropertiesEntity;
import com.wellerix.cpx.server.api.entities.resource_entities.SchedulerConfigPropertiesEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the Capacity Scheduler property descriptions shipped on the classpath: the global configs
 * file and the queue configs file. Each file is read once; a file that cannot be read gives null.
 */
public class CsvUtil {
  private static final Logger LOGGER = Logger.getLogger(CsvUtil.class.getName());
  private static final String SCHEDULER_CONFIGS_FILE = "scheduler-configs.csv";
  private static final String QUEUE_CONFIGS_FILE = "queue-configs.csv";

  /**
   * Null until the first successful read; once set, it is never reloaded for the life of the
   * class.
   */
  private static List<SchedulerConfigPropertiesEntity> schedulerConfigs;
  private static List<QueueConfigPropertiesEntity> queueConfigs;

  /**
   * Columns: displayName, name, type, defaultValue, isMandatory, description.
   */
  public synchronized List<SchedulerConfigPropertiesEntity> readSchedulerConfigs() {
    if (schedulerConfigs == null) {
      List<List<String>> rows = readRows(SCHEDULER_CONFIGS_FILE);
      if (rows == null) {
        return null;
      }
      List<SchedulerConfigPropertiesEntity> configs = new ArrayList<>();
      // Each row needs at least six fields, or row.get throws IndexOutOfBoundsException; queue
      // rows need nine.
      for (List<String> row : rows) {
        SchedulerConfigPropertiesEntity config = new SchedulerConfigPropertiesEntity();
        fillCommonColumns(config, row);
        configs.add(config);
      }
      schedulerConfigs = configs;
    }
    return schedulerConfigs;
  }

  /**
   * Columns: the six of the global configs file, then isLeafQueueProperty, section and
   * schedulerPropName.
   */
  public synchronized List<QueueConfigPropertiesEntity> readQueueConfigs() {
    if (queueConfigs == null) {
      List<List<String>> rows = readRows(QUEUE_CONFIGS_FILE);
      if (rows == null) {
        return null;
      }
      List<QueueConfigPropertiesEntity> configs = new ArrayList<>();
      for (List<String> row : rows) {
        QueueConfigPropertiesEntity config = new QueueConfigPropertiesEntity();
        fillCommonColumns(config, row);
        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or an
        // empty field all give false.
        config.setLeafQueueProperty(Boolean.parseBoolean(row.get(6)));
        config.setSection(row.get(7));
        config.setSchedulerPropName(row.get(8));
        configs.add(config);
      }
      queueConfigs = configs;
    }
    return queueConfigs;
  }

  /**
   * Declared for the scheduler entity but also passed queue entities, which compiles only because
   * the queue entity is a subtype of it.
   */
  private void fillCommonColumns(SchedulerConfigPropertiesEntity config, List<String> row) {
    config.setDisplayName(row.get(0));
    config.setName(row.get(1));
    config.setType(row.get(2));
    config.setDefaultValue(row.get(3));
    config.setIsMandatory(Boolean.parseBoolean(row.get(4)));
    config.setDescription(row.get(5));
  }

  /**
   * Reads the rows after the header line. Fields may be double-quoted, with "" for a quote.
   */
  private List<List<String>> readRows(String fileName) {
    InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
    if (in == null) {
      LOGGER.error("CSV file " + fileName + " not found on the classpath.");
      return null;
    }
    List<List<String>> rows = new ArrayList<>();
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      // The first line read is the header and is thrown away before the loop starts.
      String line = reader.readLine();
      while ((line = reader.readLine()) != null) {
        // Lines holding only whitespace are skipped, so they never become rows.
        if (!line.trim().isEmpty()) {
          rows.add(parseLine(line));
        }
      }
    } catch (IOException e) {
      LOGGER.error("Failed to read CSV file " + fileName + ": " + e.getMessage());
      return null;
    }
    return rows;
  }

  /**
   * Splits on commas outside quotes. A quote switches quoted mode and is not kept, and a doubled
   * quote inside quotes adds one quote. Example: a,"b,""c""",d gives a, then b,"c", then d. A
   * trailing comma adds an empty last field.
   */
  private List<String> parseLine(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        fields.add(field.toString());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    fields.add(field.toString());
    return fields;
  }
}
