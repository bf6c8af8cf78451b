/*
 * Covers CommonUtils.parseVersionAndUpdate: it reads the mutation-api version from a scheduler
 * config XML, then writes the new version in its place or adds it. It also checks that a refused
 * connection is answered with 503, and that the CSV readers handle quoted fields.
 */
package com.wellerix.cpx.server.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cpx.server.api.responses.ValidateResponse;

import org.junit.Test;

public class CommonUtilsTest {
  private static final String VERSION = "yarn.webservice.mutation-api.version";

  @Test
  public void parseVersionAndUpdateReplacesTheStoredVersion() throws CpxServerException {
    String xml = "<configuration><property><name>yarn.scheduler.capacity.root.queues</name>"
        + "<value>a,b</value></property><property><name>" + VERSION + "</name><value>17</value>"
        + "</property></configuration>";
    // 17 is read as the current version, 42 replaces it as the new one, and the other property
    // keeps its value.
    ValidateResponse response = CommonUtils.parseVersionAndUpdate(xml, 42L, "PUT");
    assertEquals(Long.valueOf(17), response.getCurrentVersionId());
    assertEquals(Long.valueOf(42), response.getNewVersionId());
    assertTrue(response.getXml().contains("<name>" + VERSION + "</name><value>42</value>"));
    assertTrue(response.getXml().contains("<value>a,b</value>"));
    // Feeding the result back with 43 reads 42 as current, which shows the rewritten value is
    // really in the XML.
    assertEquals(Long.valueOf(42),
        CommonUtils.parseVersionAndUpdate(response.getXml(), 43L, "PUT").getCurrentVersionId());
  }

  @Test
  public void parseVersionAndUpdateAddsAMissingVersion() throws CpxServerException {
    ValidateResponse response = CommonUtils.parseVersionAndUpdate(
        "<configuration><property><name>x</name><value>1</value></property></configuration>",
        5L, "POST");
    // A config without the version property has no current version (null), and the new version 5
    // is added to it.
    assertNull(response.getCurrentVersionId());
    assertTrue(response.getXml().contains("<name>" + VERSION + "</name><value>5</value>"));
    // Nothing stored yet reads as -1, like an empty validation body.
    assertEquals(Long.valueOf(-1), CommonUtils.parseVersionAndUpdate("", 5L, "PUT")
        .getCurrentVersionId());
  }

  @Test(expected = CpxServerException.class)
  public void parseVersionAndUpdateRefusesMalformedXml() throws CpxServerException {
    // Truncated XML makes the call throw rather than return a response.
    CommonUtils.parseVersionAndUpdate("<configuration><property>", 1L, "PUT");
  }

  @Test
  public void aRefusedConnectionAnswersServiceUnavailable() {
    // Nothing normally listens on localhost port 1, so the connection is refused; httpGet must
    // turn this into status 503 instead of throwing.
    assertEquals(503, new HttpClientInstance().httpGet("http://localhost:1/ws").getStatus());
  }

  @Test
  public void csvFilesAreReadWithQuotedFields() {
    CsvUtil csvUtil = new CsvUtil();
    // The description holds a comma, so it must be read as one quoted field; splitting on every
    // comma would cut it short.
    assertTrue(csvUtil.readSchedulerConfigs().stream().anyMatch(c ->
        c.getName().equals("yarn.scheduler.capacity.maximum-applications")
            && c.getDescription().contains(", both running and pending")));
    // Also checks that the mandatory and leaf-queue columns are read as true and that the
    // scheduler property name is mapped.
    assertTrue(csvUtil.readQueueConfigs().stream().anyMatch(c ->
        c.getName().equals("user-limit-factor") && c.getIsMandatory()
            && c.getSchedulerPropName().equals("userLimitFactor") && c.getIsLeafQueueProperty()));
  }
}
