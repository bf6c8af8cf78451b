/*
 * Starts the server as a separate JVM from the test classpath, each time in a new temp folder
 * under target/, to check HTTPS with client certificates and Kerberos login. The TRACE, CORS, UI
 * and API description checks use the in-process ServerHarness instead. workDir makes the folder,
 * write builds its properties files, startServer launches the process and polls its port, log
 * reads server.log, and stop ends the process. relay puts an HTTP or HTTPS server between the app
 * and the config service on port 18090 and records each Authorization header, so a test can see
 * what the app sent out.
 */
package com.wellerix.cpx.server;

import static com.wellerix.cpx.server.ServerHarness.ROOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.alias.CredentialProvider;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.junit.Test;

/**
 * The start options: HTTPS and Kerberos (each a server process in a folder under target/, against
 * the hosts of stubs/), TRACE and CORS, the UI placeholder and the API description.
 */
public class StartOptionsTest {
  /**
   * Password of server.p12, client.p12 and their keys; sslContext opens both keystores with it.
   */
  private static final String KS_PASS = "ks-secret";
  /**
   * Password of the shared trust.p12, which holds both certificates.
   */
  private static final String TS_PASS = "ts-secret";
  /**
   * Health check path; its JSON body reports a status for each backing service, such as
   * configService.
   */
  private static final String HEALTH = "/api/v1/environments/dev/clusters/cluster1/healthcheck";
  /**
   * Plain HTTP/1.1 client with the JDK default TLS setup; relay also forwards through it.
   */
  private static final HttpClient CLIENT = client(null);

  @Test
  public void httpsAnswersTrustedClientsOnlyAndCallsOutWithTheTruststore() throws Exception {
    File dir = workDir("https");
    for (String name : new String[] {"server", "client"}) {
      keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", name, "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", name + ".p12", "-storepass", KS_PASS);
      keytool(dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-storepass", KS_PASS,
          "-file", name + ".crt");
      keytool(dir, "-importcert", "-noprompt", "-alias", name, "-file", name + ".crt", "-keystore",
          "trust.p12", "-storepass", TS_PASS);
    }
    // false skips Hadoop's default resources, so only the provider path set here applies.
    Configuration conf = new Configuration(false);
    String store = "jceks://file" + new File(dir, "creds.jceks").getAbsolutePath();
    conf.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH, store);
    // The path names one provider. The two passwords go into creds.jceks under the aliases the
    // server looks up, and flush writes the file before the server starts.
    CredentialProvider provider = CredentialProviderFactory.getProviders(conf).get(0);
    provider.createCredentialEntry("queuemanager_keystore_password", KS_PASS.toCharArray());
    provider.createCredentialEntry("queuemanager.webapp.ssl.truststore.password",
        TS_PASS.toCharArray());
    provider.flush();
    // The config service is reached through an HTTPS relay that only the truststore vouches for.
    HttpsServer relay = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    // The relay presents the server certificate, which only trust.p12 vouches for, so the app's
    // outbound call succeeds only if it loads that truststore.
    relay.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir, "server.p12")));
    List<String> seen = relay(relay);
    Process server = null;
    try {
      // The configured URL has no port: the webapp properties give the relay's.
      write(dir, "conf/external_cpx.properties", "config.service.url.local",
          "https://localhost/api/v1");
      // The relay's port is given as the connector port. The 2048-byte request header limit is
      // what the 3000-character header below must exceed, and disabling the server version is
      // checked as a missing Server header.
      write(dir, "conf/webapp.properties", "queuemanager_webapp_port", "18443",
          "config_service_application_connector_port", String.valueOf(relay.getAddress().getPort()),
          "queuemanager_webapp_ssl_enabled", "true", "queuemanager_keystore_type", "PKCS12",
          "queuemanager_webapp_keystore_file", new File(dir, "server.p12").getAbsolutePath(),
          "queuemanager.webapp.ssl.truststore.location", new File(dir, "trust.p12").getAbsolutePath(),
          "hadoop.security.credential.provider.path", store,
          "queuemanager_send_server_version", "false", "queuemanager_request_header_size", "2048");
      // Returns once port 18443 accepts a TCP connection.
      server = startServer(dir, 18443);
      HttpClient trusted = client(sslContext(dir, "client.p12"));
      HttpResponse<String> health = send(trusted, get("https://localhost:18443" + HEALTH));
      assertEquals(health.body(), 200, health.statusCode());
      assertTrue(health.body(), health.body().contains("\"configService\":\"RUNNING\""));
      // At least one recorded header proves the app's config service call went through the TLS
      // relay.
      assertFalse(seen.isEmpty());
      assertFalse(health.headers().firstValue("Server").isPresent());
      // 3000 header characters exceed the 2048-byte limit, so the server answers 431 instead of
      // handling the request.
      assertEquals(431, send(trusted, get("https://localhost:18443" + HEALTH)
          .header("X-Big", "x".repeat(3000))).statusCode());
      try {
        // This context still trusts the server but offers no client certificate, so the only
        // reason for the handshake to fail is the missing certificate.
        send(client(sslContext(dir, null)), get("https://localhost:18443" + HEALTH));
        fail("A client without a certificate got an answer");
      } catch (IOException expected) {
        // refused in the handshake
      }
    } finally {
      // stop accepts null, which covers a failure before the server started.
      stop(server);
      relay.stop(0);
    }
  }

  @Test
  public void kerberosLogsInFromTheKeytabAndSendsNegotiateTokens() throws Exception {
    File dir = workDir("kerberos");
    // The KDC keeps its files in dir, next to the keytab and the server's folder.
    MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir);
    kdc.start();
    HttpServer relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    List<String> seen = relay(relay);
    Process server = null;
    try {
      // The LinkedHashSet drops the second HTTP principal when the local host name is itself
      // localhost.
      kdc.createPrincipal(new File(dir, "queuemanager.keytab"), new LinkedHashSet<>(Arrays.asList(
          "queuemanager/localhost", "HTTP/localhost",
          "HTTP/" + InetAddress.getLocalHost().getHostName())).toArray(new String[0]));
      // Passed to the server JVM so it finds the MiniKdc realm and port.
      String krb5 = "-Djava.security.krb5.conf=" + kdc.getKrb5conf().getAbsolutePath();
      write(dir, "conf/external_cpx.properties", "config.service.url.local",
          "http://localhost:" + relay.getAddress().getPort() + "/api/v1");
      // Kerberos is enabled here but no service principal is given.
      write(dir, "conf/webapp.properties", "queuemanager_webapp_port", "18081",
          "kerberos.auth.enabled", "true");
      // Port -1 makes startServer return at once; the process is expected to exit on its own, and
      // waitFor returns true only if it did within 60 s.
      Process bail = startServer(dir, -1, krb5);
      assertTrue(bail.waitFor(60, TimeUnit.SECONDS));
      assertTrue(log(dir), log(dir).contains(
          "Bailing on starting server, as incorrect Kerberos related properties provided."));
      // write starts again from conf/webapp.properties, so this file fully replaces the one above
      // and adds the principal in the KDC's realm.
      write(dir, "conf/webapp.properties", "queuemanager_webapp_port", "18081",
          "kerberos.auth.enabled", "true",
          "queuemanager_webapp_service_principal", "queuemanager/localhost@" + kdc.getRealm());
      server = startServer(dir, 18081, krb5);
      // The log is read once the port answers, so the keytab login has already happened.
      assertTrue(log(dir), log(dir).contains("Login succeeded as user:queuemanager/localhost@"));
      HttpResponse<String> health = send(CLIENT, get("http://localhost:18081" + HEALTH));
      assertEquals(health.body(), 200, health.statusCode());
      assertTrue(health.body(), health.body().contains("\"resourceManager\":\"RUNNING\""));
      assertTrue(health.body(), health.body().contains("\"configService\":\"RUNNING\""));
      // A header starting with "Negotiate " shows the app sent a Kerberos token to the config
      // service; a missing header would have been recorded as "null".
      assertTrue(seen.toString(), seen.stream().anyMatch(h -> h.startsWith("Negotiate ")));
    } finally {
      stop(server);
      relay.stop(0);
      kdc.stop();
    }
  }

  @Test
  public void traceIsRefusedAndCorsAllowsCredentialsToItsOwnOriginOnly() throws Exception {
    ServerHarness.start();
    // TRACE must be refused on both the API and the UI path.
    for (String url : new String[] {ROOT + "/environments", "http://localhost:18080/queue-manager/"}) {
      // get only builds the request, so method() swaps GET for TRACE before it is sent.
      assertEquals(url, 403, send(CLIENT, get(url).method("TRACE",
          HttpRequest.BodyPublishers.noBody())).statusCode());
    }
    HttpResponse<String> reply =
        send(CLIENT, get(ROOT + "/environments").header("Origin", "http://ui.example"));
    assertEquals(200, reply.statusCode());
    assertEquals("http://ui.example",
        reply.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    assertFalse(reply.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
    assertTrue(reply.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("PUT"));
    HttpResponse<String> own =
        send(CLIENT, get(ROOT + "/environments").header("Origin", "http://localhost:18080"));
    assertEquals("true", own.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
  }

  @Test
  public void uiPlaceholderAndApiDescriptionAreServed() throws Exception {
    ServerHarness.start();
    HttpResponse<String> ui = send(CLIENT, get("http://localhost:18080/queue-manager/"));
    assertEquals(200, ui.statusCode());
    // The page must match the source file exactly; the path is relative to the test's working
    // directory.
    assertEquals(new String(Files.readAllBytes(Paths.get(
        "src/main/resources/webapps/queue-manager/index.html")), StandardCharsets.UTF_8), ui.body());
    // Parses openapi.json and checks that both the list path and the PUT of scheduler configs are
    // described.
    JsonObject paths = JsonParser.parseString(send(CLIENT, get(ROOT + "/openapi.json")).body())
        .getAsJsonObject().getAsJsonObject("paths");
    assertTrue(paths.has("/environments"));
    assertTrue(paths.getAsJsonObject("/environments/{environmentName}/clusters/{clusterId}"
        + "/resources/scheduler/configs").has("put"));
  }

  /**
   * Returns the builder unbuilt so callers can add headers or change the method before send builds
   * it.
   */
  private static HttpRequest.Builder get(String url) {
    return HttpRequest.newBuilder(URI.create(url));
  }

  private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request)
      throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * HTTP/1.1 is forced on every client; a null context keeps the JDK default TLS setup.
   */
  private static HttpClient client(SSLContext context) {
    HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
    return context == null ? builder.build() : builder.sslContext(context).build();
  }

  /**
   * The prefix "start-" plus the name makes each run's folder distinct; target must already exist,
   * and conf/ is made for write.
   */
  static File workDir(String name) throws IOException {
    File dir = Files.createTempDirectory(Paths.get("target"), "start-" + name).toFile();
    new File(dir, "conf").mkdir();
    return dir;
  }

  /**
   * Runs in dir so the relative keystore and certificate names land there; a non-zero exit fails
   * the test.
   */
  private static void keytool(File dir, String... args) throws Exception {
    assertEquals(0, new ProcessBuilder(jdk("keytool", args)).directory(dir).inheritIO().start()
        .waitFor());
  }

  /**
   * Puts the tool from java.home/bin in front of the arguments, so the child runs on the same JDK
   * as the tests.
   */
  private static List<String> jdk(String tool, String... args) {
    List<String> command = new ArrayList<>(Arrays.asList(args));
    command.add(0, Paths.get(System.getProperty("java.home"), "bin", tool).toString());
    return command;
  }

  /**
   * A TLS context trusting trust.p12 and offering the key of the given keystore, if any.
   */
  private static SSLContext sslContext(File dir, String keyStore) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
    keys.init(keyStore == null ? null : KeyStore.getInstance(new File(dir, keyStore),
        KS_PASS.toCharArray()), KS_PASS.toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(KeyStore.getInstance(new File(dir, "trust.p12"), TS_PASS.toCharArray()));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyStore == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  /**
   * Makes the server relay to the config service of stubs/, recording each Authorization header.
   */
  private static List<String> relay(HttpServer relay) {
    List<String> seen = Collections.synchronizedList(new ArrayList<>());
    relay.createContext("/", exchange -> {
      seen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      byte[] body = exchange.getRequestBody().readAllBytes();
      HttpRequest forward = get("http://localhost:18090" + exchange.getRequestURI())
          .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body))
          .header("Content-Type", "application/json").build();
      try {
        HttpResponse<byte[]> reply = CLIENT.send(forward, HttpResponse.BodyHandlers.ofByteArray());
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.statusCode(),
            reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      exchange.close();
    });
    relay.start();
    return seen;
  }

  /**
   * Writes the keys of conf/webapp.properties, or none for another file, with the given overrides.
   */
  static void write(File dir, String file, String... overrides) throws IOException {
    Properties props = new Properties();
    if (file.endsWith("webapp.properties")) {
      try (InputStream in = Files.newInputStream(Paths.get("conf/webapp.properties"))) {
        props.load(in);
      }
    }
    for (int i = 0; i < overrides.length; i += 2) {
      props.setProperty(overrides[i], overrides[i + 1]);
    }
    try (OutputStream out = Files.newOutputStream(new File(dir, file).toPath())) {
      props.store(out, null);
    }
  }

  /**
   * Starts the server in dir and, for a port other than -1, waits until that port answers.
   */
  static Process startServer(File dir, int port, String... jvmArgs) throws Exception {
    List<String> command = jdk("java", jvmArgs);
    command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
        ComputeExperienceApp.class.getName()));
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "server.log"));
    builder.environment().put("CM_USER", "admin");
    builder.environment().put("CM_PASSWORD", "admin");
    Process process = builder.start();
    long deadline = System.currentTimeMillis() + 180_000;
    while (port != -1) {
      // A successful connect means the server is listening, and try-with-resources closes the
      // probe at once.
      try (Socket socket = new Socket("localhost", port)) {
        break;
      } catch (IOException e) {
        if (!process.isAlive() || System.currentTimeMillis() > deadline) {
          process.destroy();
          fail(log(dir));
        }
        Thread.sleep(500);
      }
    }
    return process;
  }

  static String log(File dir) throws IOException {
    return new String(Files.readAllBytes(new File(dir, "server.log").toPath()),
        StandardCharsets.UTF_8);
  }

  /**
   * Waits up to 30 s after destroy so the process has usually ended before the test returns.
   */
  static void stop(Process process) throws InterruptedException {
    if (process != null) {
      process.destroy();
      process.waitFor(30, TimeUnit.SECONDS);
    }
  }
}
