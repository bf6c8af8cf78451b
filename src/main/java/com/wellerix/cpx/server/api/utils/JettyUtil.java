/*
 * Applies optional tuning values from a properties map to the first connector of an already built
 * Jetty server, then returns that same server. Each recognized key that is present is parsed and
 * set on one of two targets. The connector's HttpConfiguration takes header sizes, buffers, header
 * cache, data rates and the server version flag. The ServerConnector itself takes the stop and
 * idle timeouts, socket buffer sizes and the accept queue. Absent keys leave Jetty's existing
 * values untouched, and a server with no connectors comes back unchanged.
 */
package com.wellerix.cpx.server.api.utils;

import com.wellerix.cpx.server.ComputeExperienceApp;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class JettyUtil {

  /**
   * Logs under the application class's logger name rather than this class's.
   */
  private static final Logger LOG = Logger.getLogger(ComputeExperienceApp.class.getName());
  
  /**
   * Precondition: connector 0 must be a ServerConnector that has an HttpConnectionFactory.
   * Otherwise the cast throws ClassCastException, or getConnectionFactory returns null and the
   * next call throws NullPointerException.
   */
  public static Server setJettyProperty(Map<String, String> webAppProps, 
    Server server) {

    Connector[] connectors = server.getConnectors();
    ServerConnector serviceConnector = null;
    HttpConfiguration httpConfiguration = null;

    // Only connector 0 is tuned; any further connectors keep their settings.
    if (connectors != null && connectors.length > 0) {
      // Consider the connector setup at index 0 as the service connector
      // to be tuned.
      serviceConnector = (ServerConnector) connectors[0];
    } else {
      return server;
    }

    // The HttpConfiguration is used by reference, so the setters below change the connector's live
    // configuration directly.
    httpConfiguration = connectors[0].getConnectionFactory(
      HttpConnectionFactory.class).getHttpConfiguration();

    String jettyHttpRequestSize =
        webAppProps.get("queuemanager_request_header_size");

    if (jettyHttpRequestSize != null) {
      // Each numeric value must be a plain decimal number: "16384" works, while "16k" throws
      // NumberFormatException out of this method and leaves the settings applied before it in
      // place.
      int httpRequestSize = Integer.parseInt(jettyHttpRequestSize);
      LOG.info("Setting the HTTP request header size to "
          + httpRequestSize);
      httpConfiguration.setRequestHeaderSize(httpRequestSize);
    }

    String jettyHttpResponseSize =
        webAppProps.get("queuemanager_response_header_size");
    if (jettyHttpResponseSize != null) {
      int httpResponseSize = Integer.parseInt(jettyHttpResponseSize);
      LOG.info("Setting the HTTP response header size to "
          + httpResponseSize);
      httpConfiguration.setResponseHeaderSize(httpResponseSize);
    }

    String jettyOutputBufferSize =
        webAppProps.get("queuemanager_output_buffer_size");
    if (jettyOutputBufferSize != null) {
      int outputBufferSize = Integer.parseInt(jettyOutputBufferSize);
      LOG.info("Setting the output buffer size to "
          + outputBufferSize);
      httpConfiguration.setOutputBufferSize(outputBufferSize);
    }

    String jettyHeaderCacheSize =
        webAppProps.get("queuemanager_header_cache_size");
    if (jettyHeaderCacheSize != null) {
      int headerCacheSize = Integer.parseInt(jettyHeaderCacheSize);
      LOG.info("Setting the header cache size to "
          + headerCacheSize);
      httpConfiguration.setHeaderCacheSize(headerCacheSize);
    }

    String jettyOutputAggregationSize =
        webAppProps
            .get("queuemanager_output_aggregation_size");
    if (jettyOutputAggregationSize != null) {
      int outputAggregationSize = Integer.parseInt(jettyOutputAggregationSize);
      LOG.info("Setting the output aggregation size to "
          + outputAggregationSize);
      httpConfiguration.setOutputAggregationSize(outputAggregationSize);
    }

    String jettySendServerVersion =
        webAppProps.get("queuemanager_send_server_version");
    if (jettySendServerVersion != null) {
      // Boolean.parseBoolean does not throw. Only "true", in any case, gives true; any other text,
      // such as "yes", gives false.
      boolean sendServerVersion = Boolean.parseBoolean(jettySendServerVersion);
      LOG.info("Setting the send server version to "
          + sendServerVersion);
      httpConfiguration.setSendServerVersion(sendServerVersion);
    }

    String jettyMinRequestDataRate =
        webAppProps.get("queuemanager_min_request_datarate");
    if (jettyMinRequestDataRate != null) {
      // Jetty reads this rate in bytes per second, and 0 means no minimum.
      int minRequestDataRate = Integer.parseInt(jettyMinRequestDataRate);
      LOG.info("Setting the minimum request data rate to "
          + minRequestDataRate);
      httpConfiguration.setMinRequestDataRate(minRequestDataRate);
    }

    String jettyMinResponseDataRate =
        webAppProps.get("queuemanager_min_response_datarate");
    if (jettyMinResponseDataRate != null) {
      int minResponseDataRate = Integer.parseInt(jettyMinResponseDataRate);
      LOG.info("Setting the minimum response data rate to "
          + minResponseDataRate);
      httpConfiguration.setMinResponseDataRate(minResponseDataRate);
    }

    String jettyStopTimeOut =
        webAppProps.get("queuemanager_stop_timeout");
    if (jettyStopTimeOut != null) {
      // The value is in milliseconds. It is parsed as int, so a value beyond Integer.MAX_VALUE
      // fails to parse even though the setter takes a long.
      int stopTimeOut = Integer.parseInt(jettyStopTimeOut);
      LOG.info("Setting the stop timeout to "
          + stopTimeOut);
      serviceConnector.setStopTimeout(stopTimeOut);
    }

    String jettyAcceptedReceiveBufferSize =
        webAppProps.get("queuemanager_accepted_receive_buffer_size");
    if (jettyAcceptedReceiveBufferSize != null) {
      int acceptedReceiveBufferSize = Integer.parseInt(jettyAcceptedReceiveBufferSize);
      LOG.info("Setting the accepte received buffer size to "
          + acceptedReceiveBufferSize);
      serviceConnector.setAcceptedReceiveBufferSize(acceptedReceiveBufferSize);
    }

    String jettyAcceptedSendBufferSize =
        webAppProps.get("queuemanager_accepted_send_buffer_size");
    if (jettyAcceptedSendBufferSize != null) {
      int acceptedSendBufferSize = Integer.parseInt(jettyAcceptedSendBufferSize);
      LOG.info("Setting the accepted send buffer size to "
          + acceptedSendBufferSize);
      serviceConnector.setAcceptedSendBufferSize(acceptedSendBufferSize);
    }

    String jettyAcceptQueueSize =
        webAppProps.get("queuemanager_accept_queue_size");
    if (jettyAcceptQueueSize != null) {
      int acceptQueueSize = Integer.parseInt(jettyAcceptQueueSize);
      LOG.info("Setting the accepted queue size to "
          + acceptQueueSize);
      serviceConnector.setAcceptQueueSize(acceptQueueSize);
    }

    String jettyIdleTimeOut =
        webAppProps.get("queuemanager_idle_timeout");
    if (jettyIdleTimeOut != null) {
      // Unlike the other numeric keys, this one is parsed as a long, matching the millisecond long
      // parameter of setIdleTimeout.
      long idleTimeOut = Long.parseLong(jettyIdleTimeOut);
      LOG.info("Setting the idle timeout to "
          + idleTimeOut);
      serviceConnector.setIdleTimeout(idleTimeOut);
    }
    // Returns the instance it was given, changed in place.
    return server;
  }
}
