/*
 * Requests go through route, which strips the api/v1/namespaces prefix and dispatches on the count
 * of the remaining path segments and the HTTP method to one handler. Each handler that reads or
 * changes the shared namespace map is synchronized on the one instance, because the server runs
 * four request threads. A config-set version's versionId is its one-based position in the set's
 * version list, so getVersion reads entry id - 1. Bad input is reported by throwing
 * StubHttp.HttpError with a status code.
 */
package com.wellerix.cpx.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Test replacement (not part of the product) for the versioned config service, written from the
 * calls the server makes (ConfigServiceConnector). Everything lives in memory and is lost on exit.
 *
 * <p>Model: namespaces hold config sets; a config set holds configs and a list of config-set
 * versions. Every config create (POST) or update (PUT) adds one config-set version (versionId
 * 1, 2, 3, ... per config set); that version is the new version of the changed config. The newest
 * config-set version is selected=true, older ones false. A config has a stable id (unique in this
 * process) that can be used to look it up; deleting a config keeps the history of the set.
 *
 * <p>Calls (base /api/v1):
 * <ul>
 *   <li>GET/POST /namespaces ({"namespaces":{"name","displayName"}}; 201, 409 if it exists)</li>
 *   <li>POST /namespaces/{ns}/configSets ({"configSets":{"name",
 *   "displayName"}}; 201, 409 if it exists, 404 unknown namespace)</li>
 *   <li>GET /namespaces/{ns}/configSets/{cs}?versions/configs/versions/versions/selected=true
 *   [&amp;...id=N][&amp;...name=X][&amp;...versionId=N]: the config versions matching the filters, as
 *   {"versions":[{"configs":[{"id","name","versions":[{"versions":{...}}]}]}]}; an empty 200
 *   body when nothing matches</li>
 *   <li>POST /namespaces/{ns}/configSets/{cs}/configs (POST {"configs":{"name":"&lt;URL-encoded
 *   name&gt;","version":{"properties":&lt;any JSON&gt;,"message":..}}}; 201, 409 if it exists)</li>
 *   <li>PUT/DELETE /namespaces/{ns}/configSets/{cs}/configs/{config} (PUT body as POST with
 *   the raw name; 200; 404 unknown config)</li>
 *   <li>GET /namespaces/{ns}/configSets/{cs}/versions[?sortBy=desc][&amp;from=N][&amp;page_size=N]:
 *   {"totalVersions":"N","versions":[{versionId,selected,createdTimestamp,lastModifiedTimestamp,
 *   message}]} (timestamps in epoch ms)</li>
 *   <li>GET /namespaces/{ns}/configSets/{cs}/versions/{versionId}: that version with
 *   {"configs":[{"id","name","versions":[{"versions":{...}}]}]} holding the changed config</li>
 * </ul>
 * A config version object ({"versions":{...}} above) is {id, name, versionId, selected,
 * createdTimestamp, lastModifiedTimestamp, message, properties}: id = the config's id, versionId
 * = the config-set version that created it, selected = it is the config's current version,
 * createdTimestamp = when the config was created, lastModifiedTimestamp = when this version was
 * made (both as text like "Mon Jun 10 06:13:20 UTC 2024"), properties = exactly what was sent.
 * The fields/sortKey query parameters are accepted and ignored.
 *
 * <p>Usage: java -cp cpx-stubs.jar:gson.jar com.wellerix.cpx.stubs.ConfigServiceStandIn PORT
 */
public final class ConfigServiceStandIn {

  private static final String WHO = "config-service";
  private static final String FILTER = "versions/configs/versions/versions/";

  private static final class Namespace {
    String name;
    String displayName;
    long created;
    final Map<String, ConfigSet> configSets = new LinkedHashMap<>();
  }

  private static final class ConfigSet {
    String name;
    String displayName;
    long created;
    final Map<String, Config> configs = new LinkedHashMap<>();
    final List<Version> versions = new ArrayList<>();
  }

  private static final class Config {
    int id;
    String name;
    long created;
    boolean deleted;
    final List<Version> versions = new ArrayList<>();
  }

  /** One config-set version = one new version of one config. */
  private static final class Version {
    int versionId;
    long created;
    String message;
    Config config;
    JsonElement properties;
  }

  private final Map<String, Namespace> namespaces = new LinkedHashMap<>();
  private int nextConfigId = 1;

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: ConfigServiceStandIn PORT");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    ConfigServiceStandIn cs = new ConfigServiceStandIn();
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> StubHttp.serve(ex, WHO, cs::route));
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("Config service stand-in listening on http://localhost:" + port + "/api/v1");
  }

  private void route(HttpExchange ex) throws IOException {
    List<String> p = StubHttp.pathSegments(ex);
    String m = ex.getRequestMethod();
    Map<String, String> q = StubHttp.query(ex);
    if (p.size() < 3 || !p.get(0).equals("api") || !p.get(1).equals("v1")
        || !p.get(2).equals("namespaces")) {
      throw new StubHttp.HttpError(404, "No such resource: " + ex.getRequestURI().getPath());
    }
    p = p.subList(3, p.size());
    int n = p.size();
    if (n == 0 && m.equals("GET")) {
      StubHttp.sendJson(ex, 200, listNamespaces());
    } else if (n == 0 && m.equals("POST")) {
      StubHttp.sendJson(ex, 201, createNamespace(StubHttp.readJsonObject(ex)));
    } else if (n == 2 && p.get(1).equals("configSets") && m.equals("POST")) {
      StubHttp.sendJson(ex, 201, createConfigSet(p.get(0), StubHttp.readJsonObject(ex)));
    } else if (n == 3 && p.get(1).equals("configSets") && m.equals("GET")) {
      JsonObject res = queryConfigSet(p.get(0), p.get(2), q);
      if (res == null) {
        StubHttp.sendEmpty(ex, 200);
      } else {
        StubHttp.sendJson(ex, 200, res);
      }
    } else if (n == 4 && p.get(1).equals("configSets") && p.get(3).equals("configs")
        && m.equals("POST")) {
      StubHttp.sendJson(ex, 201, createConfig(p.get(0), p.get(2), StubHttp.readJsonObject(ex)));
    } else if (n == 5 && p.get(1).equals("configSets") && p.get(3).equals("configs")) {
      if (m.equals("PUT")) {
        StubHttp.sendJson(ex, 200,
            updateConfig(p.get(0), p.get(2), p.get(4), StubHttp.readJsonObject(ex)));
      } else if (m.equals("DELETE")) {
        StubHttp.sendJson(ex, 200, deleteConfig(p.get(0), p.get(2), p.get(4)));
      } else {
        throw new StubHttp.HttpError(405, "Method not allowed");
      }
    } else if (n == 4 && p.get(1).equals("configSets") && p.get(3).equals("versions")
        && m.equals("GET")) {
      StubHttp.sendJson(ex, 200, listVersions(p.get(0), p.get(2), q));
    } else if (n == 5 && p.get(1).equals("configSets") && p.get(3).equals("versions")
        && m.equals("GET")) {
      StubHttp.sendJson(ex, 200, getVersion(p.get(0), p.get(2), p.get(4)));
    } else {
      throw new StubHttp.HttpError(m.equals("GET") || m.equals("POST") || m.equals("PUT")
          || m.equals("DELETE") ? 404 : 405, "No such resource: " + m + " "
          + ex.getRequestURI().getPath());
    }
  }

  // ---------------------------------------------------------------- namespaces and config sets

  private synchronized JsonObject listNamespaces() {
    JsonArray arr = new JsonArray();
    for (Namespace ns : namespaces.values()) {
      arr.add(namespaceJson(ns));
    }
    JsonObject res = new JsonObject();
    res.add("namespaces", arr);
    res.addProperty("total", namespaces.size());
    return res;
  }

  private synchronized JsonObject createNamespace(JsonObject body) {
    JsonObject spec = member(body, "namespaces");
    String name = requiredString(spec, "name");
    if (namespaces.containsKey(name)) {
      throw new StubHttp.HttpError(409, "Namespace '" + name + "' already exists");
    }
    Namespace ns = new Namespace();
    ns.name = name;
    ns.displayName = optionalString(spec, "displayName", name);
    ns.created = System.currentTimeMillis();
    namespaces.put(name, ns);
    return resources("namespaces", namespaceJson(ns));
  }

  private synchronized JsonObject createConfigSet(String nsName, JsonObject body) {
    Namespace ns = namespace(nsName);
    JsonObject spec = member(body, "configSets");
    String name = requiredString(spec, "name");
    if (ns.configSets.containsKey(name)) {
      throw new StubHttp.HttpError(409, "Config set '" + name + "' already exists in namespace '"
          + nsName + "'");
    }
    ConfigSet cs = new ConfigSet();
    cs.name = name;
    cs.displayName = optionalString(spec, "displayName", name);
    cs.created = System.currentTimeMillis();
    ns.configSets.put(name, cs);
    return resources("configSets", configSetJson(cs));
  }

  // ---------------------------------------------------------------- configs

  private synchronized JsonObject createConfig(String nsName, String csName, JsonObject body) {
    ConfigSet cs = configSet(nsName, csName);
    JsonObject spec = member(body, "configs");
    // The client URL-encodes the name in the POST body (but not in the PUT body).
    String name = StubHttp.decodePathSegment(requiredString(spec, "name"));
    JsonObject version = member(spec, "version");
    if (cs.configs.containsKey(name)) {
      throw new StubHttp.HttpError(409, "Config '" + name + "' already exists in config set '"
          + csName + "'");
    }
    Config c = new Config();
    c.id = nextConfigId++;
    c.name = name;
    c.created = System.currentTimeMillis();
    cs.configs.put(name, c);
    Version v = addVersion(cs, c, version);
    return resources("configs", changedConfigJson(c, v));
  }

  private synchronized JsonObject updateConfig(String nsName, String csName, String name,
      JsonObject body) {
    ConfigSet cs = configSet(nsName, csName);
    Config c = config(cs, name);
    JsonObject version = member(member(body, "configs"), "version");
    Version v = addVersion(cs, c, version);
    return resources("configs", changedConfigJson(c, v));
  }

  private synchronized JsonObject deleteConfig(String nsName, String csName, String name) {
    ConfigSet cs = configSet(nsName, csName);
    Config c = config(cs, name);
    cs.configs.remove(name);
    c.deleted = true;
    return resources("configs", configJson(c));
  }

  private Version addVersion(ConfigSet cs, Config c, JsonObject versionSpec) {
    if (!versionSpec.has("properties")) {
      throw new StubHttp.HttpError(400, "\"version\" needs \"properties\"");
    }
    Version v = new Version();
    v.versionId = cs.versions.size() + 1;
    v.created = System.currentTimeMillis();
    v.message = optionalString(versionSpec, "message", "");
    v.config = c;
    v.properties = versionSpec.get("properties").deepCopy();
    cs.versions.add(v);
    c.versions.add(v);
    return v;
  }

  // ---------------------------------------------------------------- versions and queries

  private synchronized JsonObject listVersions(String nsName, String csName,
      Map<String, String> q) {
    ConfigSet cs = configSet(nsName, csName);
    List<Version> all = new ArrayList<>(cs.versions);
    if (!"asc".equalsIgnoreCase(q.getOrDefault("sortBy", "desc"))) {
      java.util.Collections.reverse(all);
    }
    int from = intParam(q, "from", 0);
    int size = intParam(q, "page_size", Integer.MAX_VALUE);
    JsonArray arr = new JsonArray();
    for (int i = from; i < all.size() && arr.size() < size; i++) {
      Version v = all.get(i);
      arr.add(setVersionJson(cs, v));
    }
    JsonObject res = new JsonObject();
    res.addProperty("totalVersions", String.valueOf(cs.versions.size()));
    res.add("versions", arr);
    return res;
  }

  private synchronized JsonObject getVersion(String nsName, String csName, String versionId) {
    ConfigSet cs = configSet(nsName, csName);
    int id;
    try {
      id = Integer.parseInt(versionId);
    } catch (NumberFormatException e) {
      throw new StubHttp.HttpError(400, "versionId must be a number: " + versionId);
    }
    if (id < 1 || id > cs.versions.size()) {
      throw new StubHttp.HttpError(404, "Version " + id + " not found in config set '" + csName
          + "'");
    }
    Version v = cs.versions.get(id - 1);
    JsonObject o = setVersionJson(cs, v);
    JsonArray configs = new JsonArray();
    configs.add(configWithVersions(v.config, List.of(v)));
    o.add("configs", configs);
    return o;
  }

  /**
   * The config set with, for each config, the versions matching the filters
   * versions/configs/versions/versions/{selected,id,name,versionId}. Returns null (empty body)
   * when no config version matches.
   */
  private synchronized JsonObject queryConfigSet(String nsName, String csName,
      Map<String, String> q) {
    ConfigSet cs = configSet(nsName, csName);
    String selected = q.get(FILTER + "selected");
    String id = q.get(FILTER + "id");
    String name = q.get(FILTER + "name");
    String versionId = q.get(FILTER + "versionId");
    JsonArray configs = new JsonArray();
    for (Config c : cs.configs.values()) {
      if ((id != null && !id.equals(String.valueOf(c.id)))
          || (name != null && !name.equals(c.name))) {
        continue;
      }
      List<Version> matching = new ArrayList<>();
      for (int i = c.versions.size() - 1; i >= 0; i--) {
        Version v = c.versions.get(i);
        boolean isSelected = isCurrent(v);
        if ((selected != null && Boolean.parseBoolean(selected) != isSelected)
            || (versionId != null && !versionId.equals(String.valueOf(v.versionId)))) {
          continue;
        }
        matching.add(v);
      }
      if (!matching.isEmpty()) {
        configs.add(configWithVersions(c, matching));
      }
    }
    if (configs.size() == 0) {
      return null;
    }
    JsonObject latest = setVersionJson(cs, cs.versions.get(cs.versions.size() - 1));
    latest.add("configs", configs);
    JsonArray versions = new JsonArray();
    versions.add(latest);
    JsonObject res = configSetJson(cs);
    res.add("versions", versions);
    return res;
  }

  // ---------------------------------------------------------------- JSON shapes

  private static JsonObject namespaceJson(Namespace ns) {
    JsonObject o = new JsonObject();
    o.addProperty("name", ns.name);
    o.addProperty("displayName", ns.displayName);
    o.addProperty("createdTimestamp", ns.created);
    return o;
  }

  private static JsonObject configSetJson(ConfigSet cs) {
    JsonObject o = new JsonObject();
    o.addProperty("name", cs.name);
    o.addProperty("displayName", cs.displayName);
    o.addProperty("createdTimestamp", cs.created);
    o.addProperty("totalVersions", cs.versions.size());
    o.addProperty("totalConfigs", cs.configs.size());
    return o;
  }

  /** Config-set level version: timestamps as epoch ms numbers. */
  private static JsonObject setVersionJson(ConfigSet cs, Version v) {
    JsonObject o = new JsonObject();
    o.addProperty("versionId", v.versionId);
    o.addProperty("selected", v == cs.versions.get(cs.versions.size() - 1));
    o.addProperty("createdTimestamp", v.created);
    o.addProperty("lastModifiedTimestamp", v.created);
    o.addProperty("message", v.message);
    o.addProperty("configName", v.config.name);
    o.addProperty("configId", v.config.id);
    return o;
  }

  /** Config level version: timestamps as text. */
  private static JsonObject configVersionJson(Version v) {
    JsonObject o = new JsonObject();
    o.addProperty("id", v.config.id);
    o.addProperty("name", v.config.name);
    o.addProperty("versionId", v.versionId);
    o.addProperty("selected", isCurrent(v));
    o.addProperty("createdTimestamp", formatTime(v.config.created));
    o.addProperty("lastModifiedTimestamp", formatTime(v.created));
    o.addProperty("message", v.message);
    o.add("properties", v.properties.deepCopy());
    return o;
  }

  /** {"id","name","versions":[{"versionId":..,"versions":{config version}}...]}. */
  private static JsonObject configWithVersions(Config c, List<Version> versions) {
    JsonObject o = new JsonObject();
    o.addProperty("id", c.id);
    o.addProperty("name", c.name);
    JsonArray arr = new JsonArray();
    for (Version v : versions) {
      JsonObject wrap = new JsonObject();
      wrap.addProperty("versionId", v.versionId);
      wrap.add("versions", configVersionJson(v));
      arr.add(wrap);
    }
    o.add("versions", arr);
    return o;
  }

  private static JsonObject configJson(Config c) {
    JsonObject o = new JsonObject();
    o.addProperty("id", c.id);
    o.addProperty("name", c.name);
    o.addProperty("createdTimestamp", formatTime(c.created));
    Version last = c.versions.get(c.versions.size() - 1);
    o.addProperty("lastModifiedTimestamp", formatTime(last.created));
    o.addProperty("versionId", last.versionId);
    return o;
  }

  /** Answer of a config create/update: the client reads configs.versionId. */
  private static JsonObject changedConfigJson(Config c, Version v) {
    JsonObject o = new JsonObject();
    o.addProperty("id", c.id);
    o.addProperty("name", c.name);
    o.addProperty("versionId", v.versionId);
    JsonObject version = new JsonObject();
    version.addProperty("versionId", v.versionId);
    version.addProperty("message", v.message);
    version.addProperty("createdTimestamp", formatTime(v.created));
    o.add("version", version);
    return o;
  }

  private static JsonObject resources(String type, JsonObject item) {
    JsonObject wrap = new JsonObject();
    wrap.add(type, item);
    JsonArray arr = new JsonArray();
    arr.add(wrap);
    JsonObject res = new JsonObject();
    res.add("resources", arr);
    return res;
  }

  // ---------------------------------------------------------------- helpers

  private static boolean isCurrent(Version v) {
    return !v.config.deleted && v == v.config.versions.get(v.config.versions.size() - 1);
  }

  /** Like java.util.Date#toString, in UTC: "Mon Jun 10 06:13:20 UTC 2024". */
  private static String formatTime(long ms) {
    SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  private Namespace namespace(String name) {
    Namespace ns = namespaces.get(name);
    if (ns == null) {
      throw new StubHttp.HttpError(404, "Namespace '" + name + "' not found");
    }
    return ns;
  }

  private ConfigSet configSet(String nsName, String csName) {
    ConfigSet cs = namespace(nsName).configSets.get(csName);
    if (cs == null) {
      throw new StubHttp.HttpError(404, "Config set '" + csName + "' not found in namespace '"
          + nsName + "'");
    }
    return cs;
  }

  private static Config config(ConfigSet cs, String name) {
    Config c = cs.configs.get(name);
    if (c == null) {
      throw new StubHttp.HttpError(404, "Config '" + name + "' not found in config set '"
          + cs.name + "'");
    }
    return c;
  }

  private static JsonObject member(JsonObject o, String key) {
    JsonElement el = o.get(key);
    if (el == null || !el.isJsonObject()) {
      throw new StubHttp.HttpError(400, "Expected an object under \"" + key + "\"");
    }
    return el.getAsJsonObject();
  }

  private static String requiredString(JsonObject o, String key) {
    JsonElement el = o.get(key);
    if (el == null || !el.isJsonPrimitive() || el.getAsString().isEmpty()) {
      throw new StubHttp.HttpError(400, "\"" + key + "\" must be a non-empty string");
    }
    String s = el.getAsString();
    if (s.contains("/")) {
      throw new StubHttp.HttpError(400, "\"" + key + "\" must not contain '/'");
    }
    return s;
  }

  private static String optionalString(JsonObject o, String key, String dflt) {
    JsonElement el = o.get(key);
    return el == null || el.isJsonNull() ? dflt : el.getAsString();
  }

  private static int intParam(Map<String, String> q, String key, int dflt) {
    String v = q.get(key);
    if (v == null || v.isEmpty()) {
      return dflt;
    }
    try {
      int i = Integer.parseInt(v);
      if (i < 0) {
        throw new NumberFormatException();
      }
      return i;
    } catch (NumberFormatException e) {
      throw new StubHttp.HttpError(400, key + " must be a non-negative integer: " + v);
    }
  }
}
