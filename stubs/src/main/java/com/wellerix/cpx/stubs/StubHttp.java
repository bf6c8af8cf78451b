package com.wellerix.cpx.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in helper (not part of the product): small HTTP/JSON helpers shared by the stand-in
 * servers CmStandIn and ConfigServiceStandIn, built on the JDK's com.sun.net.httpserver.
 */
final class StubHttp {

  /** Keeps JSON nulls so stored documents come back exactly as they were sent. */
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private StubHttp() {
  }

  /** An error that becomes an HTTP status with a {"message": ...} body. */
  static final class HttpError extends RuntimeException {
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** Logs the request and runs the handler; an HttpError or any other failure is answered. */
  static void serve(HttpExchange ex, String who, HttpHandler handler) throws IOException {
    log(ex, who);
    try {
      handler.handle(ex);
    } catch (HttpError e) {
      sendError(ex, e.status, e.getMessage());
    } catch (RuntimeException e) {
      e.printStackTrace();
      sendError(ex, 500, e.toString());
    }
  }

  static String readBody(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Parses the request body as a JSON object, or fails with 400. */
  static JsonObject readJsonObject(HttpExchange ex) throws IOException {
    String body = readBody(ex);
    try {
      JsonElement el = GSON.fromJson(body, JsonElement.class);
      if (el == null || !el.isJsonObject()) {
        throw new HttpError(400, "Request body must be a JSON object");
      }
      return el.getAsJsonObject();
    } catch (com.google.gson.JsonParseException e) {
      throw new HttpError(400, "Malformed JSON: " + e.getMessage());
    }
  }

  static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
    byte[] bytes = (body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body))
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Answers with the given status and no body at all (Content-Length: 0). */
  static void sendEmpty(HttpExchange ex, int status) throws IOException {
    ex.sendResponseHeaders(status, -1);
    ex.close();
  }

  static void sendError(HttpExchange ex, int status, String message) throws IOException {
    JsonObject o = new JsonObject();
    o.addProperty("status", status);
    o.addProperty("message", message);
    sendJson(ex, status, o);
  }

  /**
   * Splits the raw path into decoded segments. A '+' in a path is a literal plus, so it is kept
   * (only %XX escapes are decoded).
   */
  static List<String> pathSegments(HttpExchange ex) {
    List<String> segs = new ArrayList<>();
    for (String s : ex.getRequestURI().getRawPath().split("/")) {
      if (!s.isEmpty()) {
        segs.add(decodePathSegment(s));
      }
    }
    return segs;
  }

  static String decodePathSegment(String s) {
    try {
      return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new HttpError(400, "Bad escape in path segment: " + s);
    }
  }

  /** Query parameters, decoded; a repeated key keeps its last value. */
  static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new LinkedHashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw == null || raw.isEmpty()) {
      return q;
    }
    for (String part : raw.split("&")) {
      if (part.isEmpty()) {
        continue;
      }
      int eq = part.indexOf('=');
      String k = eq < 0 ? part : part.substring(0, eq);
      String v = eq < 0 ? "" : part.substring(eq + 1);
      try {
        q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
        throw new HttpError(400, "Bad escape in query: " + part);
      }
    }
    return q;
  }

  static void log(HttpExchange ex, String who) {
    System.out.println(java.time.Instant.now() + " " + who + " " + ex.getRequestMethod() + " "
        + ex.getRequestURI());
  }
}
