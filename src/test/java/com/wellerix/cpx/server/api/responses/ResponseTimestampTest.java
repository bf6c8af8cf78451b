/*
 * Passes the same timestamp text to the two response types that parse it and checks the epoch
 * seconds, first once and then from many threads at once.
 */
package com.wellerix.cpx.server.api.responses;

import static org.junit.Assert.assertEquals;

import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The config service's UTC timestamp text read back as epoch seconds.
 */
public class ResponseTimestampTest {
  private static final String NOON = "Thu Dec 17 12:30:00 UTC 2026";
  private static final long NOON_SECONDS = 1797510600L;
  private static final String EVENING = "Thu Dec 17 21:05:00 UTC 2026";
  /**
   * 30900 seconds (8 h 35 min) after NOON_SECONDS, the same gap as between the two texts.
   */
  private static final long EVENING_SECONDS = 1797541500L;

  /**
   * The text is given as both the created and the updated timestamp; only the created one is read
   * back.
   */
  private static long propertyConfigCreated(String timestamp) {
    return new PropertyConfigResponse(1, "c", "c", "RELATIVE", true, timestamp, timestamp)
        .getCreatedTimestamp();
  }

  private static long schedulingRuleCreated(String timestamp) {
    SchedulingRuleResponse rule = new SchedulingRuleResponse();
    rule.setCreatedTimestamp(timestamp);
    return rule.getCreatedTimestamp();
  }

  @Test
  public void noonHourIsReadAsNoon() {
    // An hour of 12 must read as midday, 45000 seconds into the day, not as hour 0.
    assertEquals(NOON_SECONDS, propertyConfigCreated(NOON));
    assertEquals(NOON_SECONDS, schedulingRuleCreated(NOON));
  }

  @Test
  public void parallelRequestsReadTheirOwnTimestamps() {
    // Even i reads noon and odd i reads evening, so parses of different texts overlap on the
    // common pool threads. Any crossover between them shows up as the other expected value.
    IntStream.range(0, 4000).parallel().forEach(i -> {
      boolean noon = i % 2 == 0;
      long expected = noon ? NOON_SECONDS : EVENING_SECONDS;
      assertEquals(expected, propertyConfigCreated(noon ? NOON : EVENING));
      assertEquals(expected, schedulingRuleCreated(noon ? NOON : EVENING));
    });
  }
}
