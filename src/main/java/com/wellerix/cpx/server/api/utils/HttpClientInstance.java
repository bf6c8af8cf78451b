/*
 * Wraps one Jersey client that sends JSON GET, PUT, POST and DELETE requests. When Hadoop security
 * is enabled, it attaches a Kerberos "Negotiate" token built through GSS-API for the target host.
 * The constructor builds the client config and, if WebappCredentials reports SSL enabled, installs
 * a TLS context backed by the configured trust store before the client is created. Each public
 * http method gets a request builder from one of the two getApiClient overloads and sends the
 * call. Any thrown exception becomes an ErrorResponse carrying 503 or 500, so callers receive a
 * ClientResponse instead of an exception.
 */
package com.wellerix.cpx.server.api.utils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.MessageBodyWorkers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.util.KerberosUtil;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class HttpClientInstance {
  /**
   * Created once in the constructor and shared by every request method, so settings changed on it
   * in getApiClient apply to the whole instance.
   */
  private Client client;
  private static final Logger LOGGER = Logger.getLogger(HttpClientInstance.class.getName());
  /**
   * A line length of 0 makes the codec emit the token on one line with no separators, which an
   * HTTP header value needs.
   */
  private static final Base64 BASE_64_CODEC = new Base64(0);
  /**
   * Only the single-argument getApiClient checks for this, matching it case-insensitively against
   * the request path.
   */
  private static final String LOCALHOST = "localhost";

  public HttpClientInstance() {
    ClientConfig config = getClientConfig();
    // The trust store must be placed in the config before Client.create, because the client is
    // built from that config.
    if (WebappCredentials.isSslEnabled()) {
      initTrustStore(config);
    }
    client = Client.create(config);
  }

  private void initTrustStore(ClientConfig config) {
    // The JDK default verifier is kept, so host name checks behave as for ordinary HTTPS
    // connections and only the set of trusted certificates changes.
    HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    try {
      LOGGER.info("SSL connector is getting created with ks path: " + WebappCredentials.getKeyStorePath() +
          ", and ts path:" + WebappCredentials.getTrustStorePath());

      // Falls back to the JVM default store type when the configured type is null or empty.
      String keyStoreType = KeyStore.getDefaultType();
      if (WebappCredentials.getKeyStoreType() != null && !WebappCredentials.getKeyStoreType().isEmpty()) {
        keyStoreType = WebappCredentials.getKeyStoreType();
      }

      LOGGER.info("Using key store type: " + keyStoreType);
      KeyStore trustStore = KeyStore.getInstance(keyStoreType);
      try (InputStream in = new FileInputStream(WebappCredentials.getTrustStorePath())) {
        // Try-with-resources closes the file stream even when load fails, for example on a wrong
        // password or a corrupt file.
        trustStore.load(in, WebappCredentials.getTrustStorePasswd().toCharArray());
      }

      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // No key managers are passed, so the client presents no certificate of its own; only server
      // certificates are checked against the trust store.
      sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
      // Jersey's URLConnection handler reads this property to apply the verifier and SSL context
      // to HTTPS requests.
      config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(
          hostnameVerifier, sslContext));
    } catch (IOException | CertificateException | NoSuchAlgorithmException
        | KeyStoreException | KeyManagementException e) {
      // Failures are only logged: the config is left without the HTTPS property and the
      // constructor still creates the client.
      LOGGER.error("Error while creating ssl:", e);
    }
  }

  /**
   * Returns the builder object of the rest API end point post kerberos handshake
   *
   * @param requestPath The path to the API
   * @return builder for the API.
   * @throws java.io.IOException If the kerberos token cannot be generated.
   */
  private WebResource.Builder getApiClient(String requestPath) throws IOException {
    // Passing null turns off chunked request encoding on the shared client, so request bodies are
    // sent with a fixed length.
    client.setChunkedEncodingSize(null);
    // The content type is fixed to JSON for every request, GET and DELETE included.
    WebResource.Builder builder = client.resource(requestPath).type("application/json");
    if (UserGroupInformation.isSecurityEnabled()) {
      try {
        // A Kerberos service name needs a real host, so a path containing localhost has the local
        // host name substituted before the token is built.
        if (requestPath.toLowerCase().contains(LOCALHOST)) {
          LOGGER.info("Request path host is 'localhost' for a security enabled cluster. "
              + "Modifying it to use the actual host name");
          String hostname = InetAddress.getLocalHost().getHostName();
          requestPath = requestPath.replace(LOCALHOST, hostname);
          LOGGER.info("Request path set to: " + requestPath);
        }
        // Only the host part of the URI is used, to name the HTTP service principal.
        URI url = new URI(requestPath);
        String challenge = generateToken(url.getHost());
        // The header takes the form "Negotiate <base64 token>".
        builder.header(HttpHeaders.AUTHORIZATION, "Negotiate " +  challenge);
        LOGGER.info("created kerberos challenge");
      } catch (Exception e) {
        LOGGER.error("Error occurred during token generation: ", e);
        // Any failure, such as a malformed URI or missing credentials, reaches callers as
        // IOException, which every http method turns into a 500 ErrorResponse.
        throw new IOException(e);
      }
    }
    // Only this overload sets Accept to UTF-8 JSON; the header-map overload leaves Accept to the
    // caller's map.
    return builder.accept("application/json;charset=utf-8");
  }

  /**
   * Returns the builder object of the rest API end point post kerberos handshake
   *
   * @param requestPath The path to the API
   * @param headers     Headers to be passed to the API
   * @return builder for the API.
   * @throws java.io.IOException If the kerberos token cannot be generated.
   */
  private WebResource.Builder getApiClient(String requestPath, Map<String,
      String> headers) throws IOException {
    // This is the same fixed-length setting as the single-argument overload.
    client.setChunkedEncodingSize(null);
    WebResource.Builder builder = client.resource(requestPath).type("application/json");
    /*
    * In case the call does not come with an Authorization header, create a new
    * kerberos token for the call
     */
    if (UserGroupInformation.isSecurityEnabled()) {
      // A caller-supplied Authorization header takes the place of a freshly generated token.
      if (!headers.containsKey(HttpHeaders.AUTHORIZATION)) {
        try {
          // Unlike the single-argument overload, this one does not replace localhost, so the token
          // is requested for the host exactly as written.
          URI url = new URI(requestPath);
          String challenge = generateToken(url.getHost());
          builder = builder.header(HttpHeaders.AUTHORIZATION, "Negotiate " +  challenge);
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    }
    //Set all the headers from the custom headers
    for (String header : headers.keySet()) {
      // Custom headers are added after the generated Negotiate header. A null headers map fails
      // with NullPointerException, which the calling http method turns into a 500 ErrorResponse.
      builder = builder.header(header, headers.get(header));
    }
    return builder;
  }


  /**
   * Starts from Jersey defaults; the properties set below are read when Client.create builds the
   * client.
   */
  private ClientConfig getClientConfig() {
    ClientConfig config = new DefaultClientConfig();
    config.getProperties().put(ClientConfig.PROPERTY_CHUNKED_ENCODING_SIZE, 0);
    // Keeps the response entity buffered when Jersey raises an exception for a response, so its
    // body can still be read.
    config.getProperties().put(ClientConfig.PROPERTY_BUFFER_RESPONSE_ENTITY_ON_EXCEPTION, true);
    return config;
  }

  /**
   * Generates challenge to be added to the header for kerberos
   * authentication.
   *
   * @param server the server which is to be invoked with the challenge.
   * @return the challenge
   */
  private static String generateToken(String server) throws IOException, InterruptedException {
    // The token is built inside doAs so that GSS-API uses the Kerberos credentials of the current
    // Hadoop login user.
    UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
    return currentUser.doAs(new PrivilegedExceptionAction<String>() {

      @Override
      public String run() throws Exception {
        try {
          Oid mechOid = KerberosUtil.getOidInstance("GSS_KRB5_MECH_OID");
          GSSManager manager = GSSManager.getInstance();
          // Names the HTTP service on the given host, e.g. server "node1" gives the host-based
          // name HTTP@node1, which is then canonicalized for the Kerberos mechanism.
          GSSName serverName = manager.createName("HTTP@" + server, GSSName.NT_HOSTBASED_SERVICE);
          GSSContext gssContext = manager.createContext(serverName.canonicalize(mechOid),
              mechOid, null, GSSContext.DEFAULT_LIFETIME);
          // Mutual authentication and credential delegation are requested, which lets the server
          // prove its identity and act with the caller's credentials if they are granted.
          gssContext.requestMutualAuth(true);
          gssContext.requestCredDeleg(true);
          // An empty input token starts the context as initiator; the first output token is all
          // this one-shot exchange sends, and no reply token is processed.
          byte[] inToken = new byte[0];
          byte[] outToken = gssContext.initSecContext(inToken, 0, inToken.length);
          // The context is disposed right after the first token, so every request generates a new
          // token.
          gssContext.dispose();
          return new String(BASE_64_CODEC.encode(outToken), StandardCharsets.US_ASCII);
        } catch (GSSException | IllegalAccessException | NoSuchFieldException
            | ClassNotFoundException e) {
          // The reflection exceptions can come from looking up the mechanism OID by name. Every
          // listed failure is wrapped and propagates out of doAs to the catch in getApiClient.
          throw new AuthenticationException(e);
        }
      }
    });
  }

  public ClientResponse httpGet(String url) {
    LOGGER.info("Placing a GET call to " + url);
    try {
      return getApiClient(url).get(ClientResponse.class);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  /**
   * Uses the header-map overload, so no Accept header is added, and a supplied Authorization
   * header stops a token from being generated.
   */
  public ClientResponse httpGet(String url,  Map<String,String> headers) {

    LOGGER.info("Placing a GET call with headers to " + url);
    try {
      return getApiClient(url,headers).get(ClientResponse.class);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }
  public ClientResponse httpPut(String url, String body,  Map<String,String> headers) {
    LOGGER.info("Placing a PUT call to the url :" + url);
    LOGGER.info("PUT request body: " + body);

    try {
      // The body string is sent as given, with no serialization here; error mapping matches
      // httpGet.
      return getApiClient(url,headers).put(ClientResponse.class, body);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  public ClientResponse httpPut(String url, String body) {
    LOGGER.info("Placing a PUT call to the url: " + url);
    LOGGER.info("PUT request body: " + body);
    try {
      return getApiClient(url).put(ClientResponse.class, body);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  /**
   * The body string is posted as given, with the JSON content type set in getApiClient.
   */
  public ClientResponse httpPost(String url, String body) {
    LOGGER.info("Placing a POST call to the url: " + url);
    LOGGER.info("POST request body: " + body);
    try {
      return getApiClient(url).post(ClientResponse.class, body);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  public ClientResponse httpPost(String url, String body,  Map<String,String> headers) {
    LOGGER.info("Placing a POST call to the url :" + url);
    LOGGER.info("POST request body: " + body);

    try {
      return getApiClient(url,headers).post(ClientResponse.class, body);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  public ClientResponse httpDelete(String url) {
    LOGGER.info("Placing a DELETE call to the url :" + url);
    try {
      // A DELETE carries no body; failures map to 503 or 500 as in the other methods.
      return getApiClient(url).delete(ClientResponse.class);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  public ClientResponse httpDelete(String url, Map<String,String> headers) {
    LOGGER.info("Placing a DELETE call to the url :" + url);

    try {
      // The header-map overload applies, so a caller's Authorization header is used instead of a
      // new token.
      return getApiClient(url, headers).delete(ClientResponse.class);
    } catch (ClientHandlerException e) {
      LOGGER.error(url + " service is not available ! Error: ", e);
      return new ErrorResponse(Response.Status.SERVICE_UNAVAILABLE, null, null, null);
    } catch (Exception e) {
      LOGGER.error(url + " is not up or returns an error", e);
      return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          null, null, null);
    }
  }

  /**
   * A locally built response with no server behind it. It overrides the accessors that would read
   * headers or the entity, both null here, so callers can inspect it like a real response.
   */
  static class ErrorResponse extends ClientResponse {

    ErrorResponse(Response.StatusType statusType, InBoundHeaders headers, InputStream entity,
        MessageBodyWorkers workers) {
      super(statusType, headers, entity, workers);
    }

    @Override
    public int getStatus() {
      // The status comes from the status type passed in, e.g. SERVICE_UNAVAILABLE gives 503.
      return getStatusInfo().getStatusCode();
    }

    @Override
    public boolean hasEntity() {
      return false;
    }

    /**
     * There is nothing to close, since no entity stream is held.
     */
    @Override
    public void close() {
      //NoOp
    }

    @Override
    public int getLength() {
      // Zero because there is no body; the header lookup the parent would use is skipped.
      return 0;
    }

    @Override
    public EntityTag getEntityTag() {
      return null;
    }

    @Override
    public Date getLastModified() {
      return null;
    }

    @Override
    public URI getLocation() {
      return null;
    }

  }
}
