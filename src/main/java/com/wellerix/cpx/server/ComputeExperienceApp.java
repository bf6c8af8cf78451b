/*
 * Starts a Jetty server that serves a Jersey REST API and, when enabled, a static UI web
 * application. main checks for internal user credentials; run then loads properties from a
 * classpath file, which an external file can override. When webapp properties exist, run logs in
 * via Kerberos, reads store passwords from a Hadoop credential provider and may build an
 * HTTPS-only connector. Handlers are wrapped in a constraint handler and the cluster repository is
 * initialized before the server starts and blocks. Configuration is held in static fields shared
 * with other classes, so the order of steps in run matters.
 */
package com.wellerix.cpx.server;

import com.wellerix.cpx.server.api.repositories.ClusterRepository;
import com.wellerix.cpx.server.api.services.CorsFilter;
import com.wellerix.cpx.server.api.utils.CpxServerException;
import com.wellerix.cpx.server.api.utils.JettyUtil;
import com.wellerix.cpx.server.api.utils.WebappCredentials;
import com.wellerix.cpx.server.conf.CMInternalUserCredentials;
import com.wellerix.cpx.server.conf.WebappProperties;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Application;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * As a JAX-RS Application it registers only CorsFilter through getClasses; API resources come from
 * the package scan set on the Jersey servlet in run.
 */
public class ComputeExperienceApp extends Application {
  private static final Logger LOG =
      Logger.getLogger(ComputeExperienceApp.class.getName());

  private static final String CPX_PROPERTIES_FILE =
      "cpx.properties";
  private static final String CPX_QM_SERVER_PORT = "server.port";
  /**
   * A relative path, resolved against the process working directory; keys in it override those of
   * the classpath file.
   */
  private static final String EXT_CPX_PROPERTIES_FILE_PATH = "conf/external_cpx.properties";
  /**
   * Filled by getApplicationConfigs and public so other classes read the same loaded settings; it
   * must be loaded before WebappProperties.getInstance receives it.
   */
  public static final Properties properties = new Properties();
  private static WebappProperties webAppPropsInstance;
  private static WebappCredentials webAppCreds;
  /**
   * Set only when the first command-line argument is exactly "local".
   */
  public static boolean isLocal = false;
  private String appUser;
  /**
   * These three start empty and change only when the credential provider holds a matching alias;
   * initSSLConfigs reads them, so readWriterCredentials must run before it.
   */
  private String keyStorePassword = "";
  private String trustStorePassword = "";
  private String trustStoreClntPassword = "";
  private static CMInternalUserCredentials cmInternalUserCredentials;
  private static ClusterRepository clusterRepository;
  private HandlerCollection handlers;

  @Override
  public Set<Class<?>> getClasses() {
    final Set<Class<?>> resources = new HashSet<>();
    resources.add(CorsFilter.class);
    return resources;
  }

  public static void main(String[] args) {

    if ((args.length > 0) && (args[0].equals("local"))) {
      isLocal = true;
    }
    
    cmInternalUserCredentials = CMInternalUserCredentials.getInstance();
    // With no credentials, main logs and returns without building a server, so the process does no
    // further work.
    if (cmInternalUserCredentials == null) {
      LOG.error("CM Internal user credentials are not available as system environment variables. "
          + "Please make sure that both CM_USER and CM_PASSWORD are present as environment variables "
          + "for the application to work correctly.");
      return;
    }
    
    new ComputeExperienceApp().run();
  }

  private void run() {
    // Properties must be loaded first, because WebappProperties is built from them and the port,
    // root path and UI flag are all read from them.
    getApplicationConfigs();
    webAppPropsInstance = WebappProperties.getInstance(properties);
    if (webAppPropsInstance.getProperties() != null) {
      Map<String, String> webAppProps = webAppPropsInstance.getProperties();
      initKerberos(webAppProps);
      // Runs after Kerberos login so the credential provider can be read under the logged-in user.
      readWriterCredentials(webAppProps); 
      webAppCreds = WebappCredentials.getInstance();
    }
    
    int serverPort;
    // With webapp properties the port comes from "queuemanager_webapp_port", otherwise from
    // "server.port"; a missing or non-numeric value makes parseInt throw NumberFormatException and
    // stops startup.
    if (webAppPropsInstance.getProperties() != null) {
      serverPort =
          Integer.parseInt(webAppPropsInstance.getProperties().get(
              "queuemanager_webapp_port"));
    } else {
      serverPort = Integer.parseInt(properties.getProperty(CPX_QM_SERVER_PORT));
    }

    Server server = null;
    if (webAppPropsInstance.getProperties() != null) {
      server = initSSLConfigs(webAppPropsInstance.getProperties(), serverPort);
    }
    // initSSLConfigs returns null when SSL is disabled, so a plain HTTP server on the same port is
    // used instead.
    if (server == null) {
      server = new Server(serverPort);
    }
    handlers = new HandlerCollection();
    ServletContextHandler ctx = new ServletContextHandler(
        ServletContextHandler.SESSIONS);
    ctx.setContextPath("/");

    String pathSpec = properties.getProperty("server.rootPath");
    final ServletHolder servletHolder = ctx.addServlet(ServletContainer.class,
        pathSpec);
    // A positive init order makes Jetty load the Jersey servlet at startup rather than on the
    // first request.
    servletHolder.setInitOrder(1);
    servletHolder.setInitParameter("jersey.config.server.provider.packages",
        "com.wellerix.cpx.server.api.services;io.swagger.v3.jaxrs2.integration.resources");
    // A missing key parses as false, so the UI is served only when it is set to "true".
    boolean uiEnabled = Boolean.parseBoolean(properties.getProperty("queuemanager.ui.enabled"));
    
    if (uiEnabled) {
      WebAppContext uiWebAppContext = new WebAppContext();
      uiWebAppContext.setContextPath("/queue-manager");
      // Returns "" when the webapps folder is not on the classpath, and that empty string becomes
      // the resource base.
      String onDiskPath = getWebAppsPath("queue-manager");
      uiWebAppContext.setResourceBase(onDiskPath);
      handlers.addHandler(uiWebAppContext);
    }
    
    if (webAppPropsInstance.getProperties() != null) {
      // This may replace the server reference, so the handler is set afterwards to land on the
      // returned instance.
      server = JettyUtil.setJettyProperty(webAppPropsInstance.getProperties(), server);
    }
    handlers.addHandler(ctx);
    server.setHandler(wrapWithSecurityHandler(handlers));
    
    String envName = properties.getProperty("environment.name");
    clusterRepository = new ClusterRepository(envName);
    // The cluster must initialize before the server accepts requests; on failure the unstarted
    // server is destroyed and run returns.
    try {
      clusterRepository.initializeCluster();
    } catch (CpxServerException e) {
      LOG.error("Failed to initialize cluster. Error: " + e.getMessage());
      server.destroy();
      return;
    }
    
    try {
      server.start();
      // join blocks until the server stops; the finally block destroys it whether it stopped
      // normally or start threw.
      server.join();
    } catch (Exception ex) {
      LOG.warn(ex);
      return;
    } finally {
      server.destroy();
    }
  }

  private void readWriterCredentials(Map<String, String> webAppProps) {
    String path =
        webAppProps.get("hadoop.security.credential.provider.path");
    // With no provider path, all three store passwords stay empty.
    if ((path == null) || path.isEmpty()) {
      return;
    }
    Configuration jceksReader = new Configuration();
    jceksReader.set("hadoop.security.credential.provider.path", path);
    try {
      // Each alias is looked up separately; a null result means the alias is absent, and the field
      // keeps its empty default.
      char [] pwdCharArray = jceksReader.getPassword("queuemanager_keystore_password");
      if(pwdCharArray != null) {
        keyStorePassword = new String(pwdCharArray);
      }
      pwdCharArray = jceksReader.getPassword("queuemanager.webapp.ssl.truststore.password");
      if(pwdCharArray != null) {
        trustStorePassword = new String(pwdCharArray);
      }
      pwdCharArray = jceksReader.getPassword("queuemanager_ssl_client_truststore_password");
      if(pwdCharArray != null) {
        trustStoreClntPassword = new String(pwdCharArray);
      }  
    } catch (IOException e) {
      // An IOException stops the remaining lookups, but passwords read before it are kept.
      LOG.error("JCKS read failed to get store password : " + e.getMessage());
    }
  }
  
  private String getWebAppsPath(String appName) {
    URL url = getClass().getClassLoader().getResource("webapps/" + appName);
    if (url == null) {
      LOG.warn("UI artifacts folder : " + appName + " is not found.");
      return "";
    }
    LOG.info("Local queue manager artifacts found at : "+ url.toString());
    return url.toString();
  }

  private void getApplicationConfigs() {
    InputStream configFile =
        getClass().getClassLoader().getResourceAsStream(CPX_PROPERTIES_FILE);
    File file = new File(EXT_CPX_PROPERTIES_FILE_PATH);
    InputStream externalConfigFile = null;
    boolean isExtFilePresent = false;
    try {
      // A missing external file is only logged; the classpath properties then stand alone.
      externalConfigFile = new FileInputStream(file);
      LOG.info("Found the file: " + EXT_CPX_PROPERTIES_FILE_PATH);
      isExtFilePresent = true;
    } catch (FileNotFoundException e) {
      LOG.warn("Couldn't find external file: " + EXT_CPX_PROPERTIES_FILE_PATH);
    }
    try {
      properties.load(configFile);
      configFile.close();
      if (isExtFilePresent) {
        // Loading the external file second lets its keys overwrite same-named keys from
        // cpx.properties.
        properties.load(externalConfigFile);
        externalConfigFile.close();
      }
    } catch (IOException e) {
      LOG.error("Couldn't get cpx.properties file", e);
    }
  }

  private Server initSSLConfigs(Map<String, String> webAppProps, int serverPort){
    Server server = null;
    
    // Boolean.valueOf returns false for null or any text other than "true", in which case the
    // method returns null.
    if (Boolean.valueOf(webAppProps.get("queuemanager_webapp_ssl_enabled"))) {
      boolean sniHostCheck = false;
      server = new Server();
      HttpConfiguration https = new HttpConfiguration();
      https.setSecureScheme("https");
      https.setSecurePort(serverPort);
      // With SNI host checking off, the request's SNI host name need not match the certificate.
      https.addCustomizer(new SecureRequestCustomizer(sniHostCheck));

      LOG.info("Initializing SSL Config and SSLContextFactory.Server");
      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      
      String keyStoreType = webAppProps.get("queuemanager_keystore_type");
      String keyStorePath = webAppProps.get("queuemanager_webapp_keystore_file");
      String trustStorePath = webAppProps.get("queuemanager.webapp.ssl.truststore.location");
      String trustStoreClntPath = webAppProps.get("queuemanager_ssl_client_truststore_location");
      
      /* Set JCEKS paths and passwords */
      WebappCredentials.setTrustStorePath(trustStorePath);
      // WebappCredentials receives the raw configured store type before the default below is
      // applied, so it may hold null or "".
      WebappCredentials.setTrustStorePasswd(trustStorePassword);
      WebappCredentials.setKeyStoreType(keyStoreType);
      WebappCredentials.setKeyStorePath(keyStorePath);
      WebappCredentials.setKeyStorePasswd(keyStorePassword);
      WebappCredentials.setSslEnabled(true);
      
      if((keyStoreType == null) || keyStoreType.isEmpty()){
        // An empty or missing type falls back to the JVM's default keystore type.
        keyStoreType =  KeyStore.getDefaultType();
      }
      LOG.info("SSL configs keyStorePath:" + keyStorePath + ", trustStorePath:" + trustStorePath + ", trustClntStorePath" 
          + trustStoreClntPath + ", keyStoreType:" + keyStoreType);
      sslContextFactory.setKeyStorePath(keyStorePath);
      sslContextFactory.setKeyStoreType(keyStoreType);
      
      if (webAppProps.get("queuemanager_includedCipherSuites") != null) {
        // Cipher suites are colon-separated, so "A:B" yields two suites; the empty exclude call
        // clears Jetty's default exclusions so every listed suite applies.
        final String[] includedCipherSuites =
            webAppProps.get("queuemanager_includedCipherSuites").split(":");
        sslContextFactory.setIncludeCipherSuites(includedCipherSuites);
        sslContextFactory.setExcludeCipherSuites();
      }
      if (webAppProps.get("queuemanager_includedProtocols") != null) {
        // Protocols are comma-separated, for example "TLSv1.2,TLSv1.3" gives two entries, and
        // default protocol exclusions are cleared the same way.
        final String[] includedProtocols =
            webAppProps.get("queuemanager_includedProtocols").split(",");
        sslContextFactory.setIncludeProtocols(includedProtocols);
        sslContextFactory.setExcludeProtocols();

      }
      sslContextFactory.setKeyStorePassword(keyStorePassword);
      sslContextFactory.setTrustStorePath(trustStorePath);
      sslContextFactory.setTrustStorePassword(trustStorePassword);
      // Every client must present a certificate that the configured truststore accepts.
      sslContextFactory.setNeedClientAuth(true);
      // A null algorithm turns off endpoint identification, so the host name in the peer
      // certificate is not checked.
      sslContextFactory.setEndpointIdentificationAlgorithm(null);
      HttpConnectionFactory http = new HttpConnectionFactory(https);
      // TLS is decrypted first and then handed to HTTP; setting this as the only connector means
      // the server listens only for HTTPS.
      ServerConnector sslConnector =
          new ServerConnector(server, new ConnectionFactory[] {
              new SslConnectionFactory(sslContextFactory, http.getProtocol()),
              http });
      sslConnector.setPort(serverPort);
      server.setConnectors(new Connector[] { sslConnector });
    }
    return server;
  }

  private void initKerberos(Map<String, String> webAppProps) {
    try {
      UserGroupInformation ugi;
      if (Boolean.valueOf(webAppProps.get("kerberos.auth.enabled"))) {
        // This IllegalArgumentException is not an IOException, so it escapes the catch below and
        // aborts run.
        if (!webAppPropsInstance.hasRequiredKerberosProperties()) {
          throw new IllegalArgumentException(
              "Bailing on starting server, as incorrect Kerberos related properties provided.");
        }
        final String principal =
            SecurityUtil.getServerPrincipal(
                webAppProps.get("queuemanager_webapp_service_principal"),
                "0.0.0.0");

        LOG.info("Trying to login as user: " + principal
            + ", using keytab: queuemanager.keytab");
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "kerberos");
        // Hadoop's security configuration must be set before the keytab login, or the login would
        // not use Kerberos.
        UserGroupInformation.setConfiguration(conf);
        ugi =
            UserGroupInformation
                .loginUserFromKeytabAndReturnUGI(principal,
                    "queuemanager.keytab");
        UserGroupInformation.setLoginUser(ugi);
        LOG.info("Login succeeded as user:" + principal + ", name: "
            + ugi.getUserName());
        // A daemon thread, so the refresher never keeps the JVM alive after the server stops.
        ScheduledExecutorService scheduler =
            Executors
                .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setDaemon(true).setNameFormat("TGT-refresher-%d").build());
        // The ticket is checked 300 seconds after login and then 300 seconds after each check
        // ends.
        scheduler.scheduleWithFixedDelay(this::refresh, 300, 300,
            TimeUnit.SECONDS);
        LOG.info("ugi security:" + UserGroupInformation.isSecurityEnabled());
      } else {
        // Without Kerberos, the user running the process is used.
        ugi = UserGroupInformation.getCurrentUser();
      }
      // If an IOException occurred earlier, appUser stays null.
      appUser = ugi.getShortUserName();
    } catch (IOException ex) {
      LOG.error("Exception during initializing kerberos credentials.", ex);
    }
  }

  private void refresh() {
    try {
      // Hadoop re-logs in from the keytab only when the ticket is near expiry, so calling this
      // every five minutes is cheap; failures are logged and the next run retries.
      UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
    } catch (IOException e) {
      LOG.warn("Error renewing token: ", e);
    }
  }

  // Rejects TRACE requests; every other method passes through unconstrained.
  private Handler wrapWithSecurityHandler(Handler h) {
    Constraint traceConstraint = new Constraint();
    traceConstraint.setName("Disable TRACE");
    // Requiring authentication while granting no roles makes Jetty deny TRACE outright.
    traceConstraint.setAuthenticate(true);
    ConstraintMapping traceMapping = new ConstraintMapping();
    traceMapping.setConstraint(traceConstraint);
    traceMapping.setMethod("TRACE");
    traceMapping.setPathSpec("/");
    // An empty constraint requires nothing, so all other methods on every path are let through.
    Constraint omissionConstraint = new Constraint();
    ConstraintMapping omissionMapping = new ConstraintMapping();
    omissionMapping.setConstraint(omissionConstraint);
    omissionMapping.setMethod("*");
    omissionMapping.setPathSpec("/");

    ConstraintSecurityHandler handler = new ConstraintSecurityHandler();
    handler.addConstraintMapping(traceMapping);
    handler.addConstraintMapping(omissionMapping);
    handler.setHandler(h);
    return handler;
  }

}
