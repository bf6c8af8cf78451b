/*
 * Builds a tab-separated timing log line: the TIMELOG tag, the operation name, the seconds elapsed
 * since startTime and, when metadata is given, that metadata as a JSON object.
 */
package com.wellerix.cpx.server.api.utils;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

public class LoggerUtils {

  public static String getTimeLogStatementForOperation(String operationName,
      Instant startTime, Map<String, String> metadataMap) {
    StringBuffer logStatement = new StringBuffer("TIMELOG\t");
    // Milliseconds divided by 1000.0 give fractional seconds, e.g. 1534 ms prints as 1.534s.
    logStatement.append("Call for ").append(operationName).append("\t")
        .append((Duration.between(startTime, Instant.now()).toMillis()
            / 1000.0)).append(
            "s\t");
    // Null or empty metadata adds nothing, so the line ends with the tab after the duration.
    if (metadataMap != null && metadataMap.size() > 0) {
      JsonObject metadataObject = new JsonObject();
      for (Map.Entry<String, String> data : metadataMap.entrySet()) {
        metadataObject.addProperty(data.getKey(), data.getValue());
      }
      logStatement.append(metadataObject);
    }
    return logStatement.toString();
  }
}
