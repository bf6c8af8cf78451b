package com.wellerix.cpx.server.api.utils;

import com.wellerix.cpx.server.api.responses.ValidateResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.ClientResponse;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by the repositories and connectors: finding the active RM and CM, URL
 * encoding, the first-request flag and the mutation API version kept in the scheduler XML.
 */
public class CommonUtils {
  private static final Logger LOGGER = Logger.getLogger(CommonUtils.class.getName());
  private static final String RM_INFO_PATH = "/ws/v1/cluster/info";
  private static final String CM_CLUSTERS_PATH = "/api/v40/clusters";
  private static final String HA_STATE_ACTIVE = "ACTIVE";
  private static final String MUTATION_API_VERSION = "yarn.webservice.mutation-api.version";

  /**
   * Process-wide; cleared once the scheduler's first config service setup has succeeded.
   */
  private static boolean firstRequest = true;

  public static boolean isFirstRequest() {
    return firstRequest;
  }

  public static void setFirstRequest(boolean isFirstRequest) {
    firstRequest = isFirstRequest;
  }

  /**
   * Encodes a name for use as one URL path segment; a space becomes %20.
   */
  public static String encodeUrl(String name) throws CpxServerException {
    try {
      return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    } catch (Exception e) {
      String errorMessage = "Encoding failed ! Error message: " + e.getMessage();
      LOGGER.error(errorMessage);
      throw new CpxServerException(errorMessage,
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  /**
   * Returns the RM base URL, as given, whose cluster info reports the ACTIVE HA state, or null.
   */
  public static String getActiveRM(HttpClientInstance client, String[] rmUrls) {
    for (String rmUrl : rmUrls) {
      if (isActiveRM(client, rmUrl)) {
        LOGGER.info("Active RM found at " + rmUrl);
        return rmUrl;
      }
    }
    return null;
  }

  /**
   * Looks for the active RM among the URLs other than the current one, which answered as standby.
   */
  public static String switchStandbyActiveRM(HttpClientInstance client,
      String currentActiveRmUrl, String[] allRmUrls) {
    for (String rmUrl : allRmUrls) {
      if (!rmUrl.equals(currentActiveRmUrl) && isActiveRM(client, rmUrl)) {
        LOGGER.info("Switching from standby RM " + currentActiveRmUrl + " to " + rmUrl);
        return rmUrl;
      }
    }
    return null;
  }

  private static boolean isActiveRM(HttpClientInstance client, String rmUrl) {
    ClientResponse response =
        client.httpGet(StringUtil.trimTrailingSlash(rmUrl) + RM_INFO_PATH);
    if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      LOGGER.warn("RM " + rmUrl + " answered " + response.getStatus());
      return false;
    }
    try {
      JsonObject clusterInfo = JsonParser.parseString(response.getEntity(String.class))
          .getAsJsonObject().getAsJsonObject("clusterInfo");
      JsonElement haState = clusterInfo == null ? null : clusterInfo.get("haState");
      return haState != null && HA_STATE_ACTIVE.equals(haState.getAsString());
    } catch (RuntimeException e) {
      LOGGER.warn("Unreadable cluster info from RM " + rmUrl + ": " + e.getMessage());
      return false;
    }
  }

  /**
   * Returns the first CM base URL that answers an authenticated cluster list with 2xx, or null.
   */
  public static String getActiveCM(HttpClientInstance client, String[] cmUrls,
      Map<String, String> authHeaders) {
    for (String cmUrl : cmUrls) {
      ClientResponse response =
          client.httpGet(StringUtil.trimTrailingSlash(cmUrl) + CM_CLUSTERS_PATH, authHeaders);
      if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        LOGGER.info("Active CM found at " + cmUrl);
        return cmUrl;
      }
      LOGGER.warn("CM " + cmUrl + " answered " + response.getStatus());
    }
    return null;
  }

  /**
   * Reads the mutation API version from a Hadoop configuration XML and sets it to newVersionId,
   * adding the property when it is absent. The current version is null when the XML holds none;
   * an empty XML (nothing stored yet) gives -1, as an empty validation body does, and is
   * returned unchanged.
   */
  public static ValidateResponse parseVersionAndUpdate(String xml, Long newVersionId,
      String requestType) throws CpxServerException {
    if (xml == null || xml.trim().isEmpty()) {
      return new ValidateResponse(-1L, newVersionId, xml);
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document =
          factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      Element configuration = document.getDocumentElement();
      Long currentVersionId = null;
      Element versionValue = null;
      NodeList properties = configuration.getElementsByTagName("property");
      for (int i = 0; i < properties.getLength() && versionValue == null; i++) {
        Element property = (Element) properties.item(i);
        if (MUTATION_API_VERSION.equals(childText(property, "name"))) {
          versionValue = childElement(property, "value");
        }
      }
      if (versionValue != null) {
        currentVersionId = Long.valueOf(versionValue.getTextContent().trim());
      } else {
        Element property = document.createElement("property");
        Element name = document.createElement("name");
        name.setTextContent(MUTATION_API_VERSION);
        versionValue = document.createElement("value");
        property.appendChild(name);
        property.appendChild(versionValue);
        configuration.appendChild(property);
      }
      versionValue.setTextContent(String.valueOf(newVersionId));

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return new ValidateResponse(currentVersionId, newVersionId, writer.toString());
    } catch (Exception e) {
      String errorMessage = "Failed to parse the scheduler configuration XML: " + e.getMessage();
      LOGGER.error(errorMessage);
      throw new CpxServerException(errorMessage,
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  private static Element childElement(Element parent, String tagName) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && tagName.equals(child.getNodeName())) {
        return (Element) child;
      }
    }
    return null;
  }

  private static String childText(Element parent, String tagName) {
    Element child = childElement(parent, tagName);
    return child == null ? null : child.getTextContent().trim();
  }
}
