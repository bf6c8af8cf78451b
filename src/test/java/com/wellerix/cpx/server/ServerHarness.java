package com.wellerix.cpx.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Starts the server once per test JVM, as main() does, against the hosts of stubs/ (started by
 * stubs/start.sh), and sends HTTP requests to it and to the hosts.
 */
public final class ServerHarness {
  public static final String ROOT = "http://localhost:18080/api/v1";
  public static final String CLUSTER = ROOT + "/environments/dev/clusters/cluster1";
  public static final String RESOURCES = CLUSTER + "/resources";
  public static final String RM = "http://localhost:18088/ws/v1/cluster";
  public static final String RM_ADMIN = "?user.name=yarn";
  public static final String CM = "http://localhost:17180/api/v40/clusters/cluster1/services";
  public static final String LEGACY_MAPPINGS = "u:alice:root.default,g:staff:root.default";

  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  private static boolean started = false;

  private ServerHarness() {
  }

  /**
   * Puts legacy queue mappings into the RM, so that the start has placement rules to upgrade,
   * then runs main() and waits until the REST root answers.
   */
  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    Reply legacy = send("PUT", RM + "/scheduler-conf" + RM_ADMIN, "{\"global-updates\":[{\"entry\":["
        + "{\"key\":\"yarn.scheduler.capacity.queue-mappings\",\"value\":\"" + LEGACY_MAPPINGS + "\"},"
        + "{\"key\":\"yarn.scheduler.capacity.mapping-rule-format\",\"value\":\"legacy\"}]}]}");
    if (legacy.status != 200) {
      throw new IllegalStateException("RM refused the legacy mappings: " + legacy.body);
    }
    Thread server = new Thread(() -> ComputeExperienceApp.main(new String[0]), "cpx-server");
    server.setDaemon(true);
    server.start();
    long deadline = System.currentTimeMillis() + 180_000;
    while (System.currentTimeMillis() < deadline) {
      try {
        if (send("GET", ROOT + "/environments", null).status == 200) {
          started = true;
          return;
        }
      } catch (IOException e) {
        // not listening yet
      }
      Thread.sleep(500);
    }
    throw new IllegalStateException("The server did not start");
  }

  /**
   * Sends a JSON request with the CM Basic credentials, which only the CM stand-in checks.
   */
  public static Reply send(String method, String url, String body) throws IOException,
      InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
        .timeout(Duration.ofSeconds(120))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .header("Authorization", "Basic YWRtaW46YWRtaW4=")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response =
        CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    return new Reply(response.statusCode(), response.body());
  }

  /**
   * The status and body of an answer.
   */
  public static final class Reply {
    public final int status;
    public final String body;

    Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }

    public JsonElement json() {
      return JsonParser.parseString(body);
    }

    @Override
    public String toString() {
      return status + " " + body;
    }
  }
}
