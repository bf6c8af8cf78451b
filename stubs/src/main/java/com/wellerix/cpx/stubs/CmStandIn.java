package com.wellerix.cpx.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Test stand-in (not part of the product) for the cluster manager's config REST API. The real
 * cluster manager commands other machines, so tests use this plain in-memory stand-in instead.
 *
 * <p>Supported calls, all behind HTTP Basic auth equal to the CM_USER / CM_PASSWORD environment
 * variables this process was started with (401 otherwise):
 * <ul>
 *   <li>GET /api/v40/clusters: {"items":[{"name":"cluster1"},...]}, the clusters given at start
 *   (arguments or the comma list in env CM_CLUSTERS) plus every cluster used in a config path.</li>
 *   <li>GET /api/v40/clusters/{cluster}/services/{service}/roleConfigGroups/{group}/config:
 *   {"items":[{"name":..,"value":..}]} stored for that path (empty list if none).</li>
 *   <li>PUT on the same path with {"items":[{"name":..,"value":..}]}: items replace those of the
 *   same name, others are kept, a null value removes the item; answers 200 with all items.</li>
 * </ul>
 * Any cluster/service/group names are accepted. The query string (?message=...) is ignored.
 *
 * <p>Usage: java -cp cpx-stubs.jar:gson.jar com.wellerix.cpx.stubs.CmStandIn PORT [CLUSTER...]
 */
public final class CmStandIn {

  private static final String WHO = "cm";

  private final String expectedAuth;
  private final Set<String> clusters = new LinkedHashSet<>();
  /** "cluster/service/group" to the items of that role config group, by item name. */
  private final Map<String, Map<String, String>> configs = new LinkedHashMap<>();

  CmStandIn(String user, String password, List<String> initialClusters) {
    this.expectedAuth = user + ":" + password;
    this.clusters.addAll(initialClusters);
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: CmStandIn PORT [CLUSTER...]  (env CM_USER, CM_PASSWORD required)");
      System.exit(2);
    }
    String user = System.getenv("CM_USER");
    String password = System.getenv("CM_PASSWORD");
    if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
      System.err.println("CM_USER and CM_PASSWORD must be set");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    List<String> initial = new java.util.ArrayList<>();
    for (int i = 1; i < args.length; i++) {
      initial.add(args[i]);
    }
    String envClusters = System.getenv("CM_CLUSTERS");
    if (envClusters != null) {
      for (String c : envClusters.split(",")) {
        if (!c.trim().isEmpty()) {
          initial.add(c.trim());
        }
      }
    }
    CmStandIn cm = new CmStandIn(user, password, initial);
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", cm::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("CM stand-in listening on http://localhost:" + port + " clusters=" + initial);
  }

  private void handle(HttpExchange ex) throws IOException {
    StubHttp.serve(ex, WHO, exchange -> {
      if (!authorized(exchange)) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cm\"");
        StubHttp.sendError(exchange, 401, "Authentication required");
        return;
      }
      route(exchange);
    });
  }

  private boolean authorized(HttpExchange ex) {
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
      return false;
    }
    try {
      String decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()),
          StandardCharsets.UTF_8);
      return decoded.equals(expectedAuth);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private void route(HttpExchange ex) throws IOException {
    List<String> p = StubHttp.pathSegments(ex);
    String method = ex.getRequestMethod();
    // /api/v40/clusters
    if (p.size() == 3 && p.get(0).equals("api") && p.get(1).equals("v40")
        && p.get(2).equals("clusters")) {
      if (!method.equals("GET")) {
        throw new StubHttp.HttpError(405, "Method not allowed");
      }
      StubHttp.sendJson(ex, 200, listClusters());
      return;
    }
    // /api/v40/clusters/{c}/services/{s}/roleConfigGroups/{g}/config
    if (p.size() == 9 && p.get(0).equals("api") && p.get(1).equals("v40")
        && p.get(2).equals("clusters") && p.get(4).equals("services")
        && p.get(6).equals("roleConfigGroups") && p.get(8).equals("config")) {
      String cluster = p.get(3);
      String key = cluster + "/" + p.get(5) + "/" + p.get(7);
      if (method.equals("GET")) {
        StubHttp.sendJson(ex, 200, getItems(cluster, key));
      } else if (method.equals("PUT")) {
        JsonObject body = StubHttp.readJsonObject(ex);
        StubHttp.sendJson(ex, 200, putItems(cluster, key, body));
      } else {
        throw new StubHttp.HttpError(405, "Method not allowed");
      }
      return;
    }
    throw new StubHttp.HttpError(404, "No such resource: " + ex.getRequestURI().getPath());
  }

  private synchronized JsonObject listClusters() {
    JsonArray items = new JsonArray();
    for (String c : clusters) {
      JsonObject o = new JsonObject();
      o.addProperty("name", c);
      o.addProperty("displayName", c);
      items.add(o);
    }
    JsonObject res = new JsonObject();
    res.add("items", items);
    return res;
  }

  private synchronized JsonObject getItems(String cluster, String key) {
    clusters.add(cluster);
    return toItems(configs.getOrDefault(key, Map.of()));
  }

  private synchronized JsonObject putItems(String cluster, String key, JsonObject body) {
    JsonElement itemsEl = body.get("items");
    if (itemsEl == null || !itemsEl.isJsonArray()) {
      throw new StubHttp.HttpError(400, "Body must be {\"items\":[{\"name\":..,\"value\":..}]}");
    }
    // Validate everything first so a bad item changes nothing.
    Map<String, String> updates = new LinkedHashMap<>();
    for (JsonElement el : itemsEl.getAsJsonArray()) {
      if (!el.isJsonObject() || !el.getAsJsonObject().has("name")
          || !el.getAsJsonObject().get("name").isJsonPrimitive()) {
        throw new StubHttp.HttpError(400, "Every item needs a string \"name\"");
      }
      JsonObject item = el.getAsJsonObject();
      JsonElement v = item.get("value");
      updates.put(item.get("name").getAsString(),
          v == null || v.isJsonNull() ? null : (v.isJsonPrimitive() ? v.getAsString() : v.toString()));
    }
    clusters.add(cluster);
    Map<String, String> items = configs.computeIfAbsent(key, k -> new LinkedHashMap<>());
    for (Map.Entry<String, String> u : updates.entrySet()) {
      if (u.getValue() == null) {
        items.remove(u.getKey());
      } else {
        items.put(u.getKey(), u.getValue());
      }
    }
    return toItems(items);
  }

  private static JsonObject toItems(Map<String, String> items) {
    JsonArray arr = new JsonArray();
    for (Map.Entry<String, String> e : items.entrySet()) {
      JsonObject o = new JsonObject();
      o.addProperty("name", e.getKey());
      o.addProperty("value", e.getValue());
      arr.add(o);
    }
    JsonObject res = new JsonObject();
    res.add("items", arr);
    return res;
  }
}
