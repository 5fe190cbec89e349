/*
 * Process-wide static configuration for server addresses and flags. The static initializer sets
 * the defaults. loadConfig can override them once from an XML file. Every URL getter combines a
 * scheme, chosen by useTls, with the primary or fallback server address picked by getServerUrl.
 * Because all state is static and unsynchronized, a switch to the fallback address or a config
 * reload changes every URL built afterwards.
 */
package com.zenritec.rave.ife.config;

import android.text.TextUtils;

import com.zenritec.rave.ife.logging.Logger;

import com.minoza.axdroid.library.xml.XPathUtils;
import com.zenritec.rave.ife.application.App;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerConfig
{
  private static String brandingUrl;
  private static String fallbackServerUrl;
  private static boolean logToFile = false;
  private static String pairingDomain = "https://portal.example:11015";
  private static String serverUrl = null;
  private static String versionCheckUrl;
  /**
   * Stops loadConfig from running more than once until reset() clears it.
   */
  private static boolean configLoaded = false;
  private static boolean debugMode;
  private static boolean useFallbackUrl = false;
  private static boolean useTls;

  static
  {
    serverUrl = "portal.example/api";
    fallbackServerUrl = "portal.example/api";
    useTls = true;
  }

  public static String getBrandingUrl()
  {
    return brandingUrl;
  }

  public static String getConfigUrl()
  {
    return String.format("%s%s/configuration", getHttpScheme(), getServerUrl());
  }

  public static String getEmailRequestAction()
  {
    return "com.zenritec.rave.ife.email.request";
  }

  public static String getEmailSubmittedKey()
  {
    return "com.zenritec.rave.ife.email.submitted";
  }

  private static String getHttpScheme()
  {
    return useTls ? "https://" : "http://";
  }

  public static String getLanguageChangeUrl()
  {
    return String.format("%s%s/languagechange", getHttpScheme(), getServerUrl());
  }

  public static String getLocalizedConfigUrl(String language)
  {
    return String.format("%s%s/configuration?language=%s", getHttpScheme(), getServerUrl(), language);
  }

  public static String getMediaUrl(long mediaId)
  {
    // Locale.ROOT keeps the %d media id in plain ASCII digits. The language comes from the current
    // App state, so the URL changes with it.
    return String.format(Locale.ROOT, "%s%s/media/%d?language=%s", getHttpScheme(), getServerUrl(), mediaId, App.getAppState().getLanguage().apiLanguage);
  }

  public static String getPairingDomain()
  {
    return pairingDomain;
  }

  public static String getServerUrl()
  {
    // Every URL getter goes through this method, so setUseFallbackUrl redirects them all at once.
    return useFallbackUrl ? fallbackServerUrl : serverUrl;
  }

  public static String getVersionCheckUrl()
  {
    String url;
    if (!TextUtils.isEmpty(versionCheckUrl))
    {
      // Appends "version.txt" with no separator, so a configured value must already end with "/".
      url = String.format("%s%s", versionCheckUrl, "version.txt");
    }
    else
    {
      // Strip the trailing "/api" segment to get the server root.
      String serverPath = getServerUrl();
      String rootPath = serverPath.endsWith("/api") ? serverPath.substring(0, serverPath.length() - 4) : serverPath;
      url = String.format("%s%s/apps/version.txt", getHttpScheme(), rootPath);
    }
    return url;
  }

  public static String getVersionsUrl()
  {
    return String.format("%s%s/versions", getHttpScheme(), getServerUrl());
  }

  private static String getWebSocketScheme()
  {
    return useTls ? "wss://" : "ws://";
  }

  public static String getWebClientUrl()
  {
    String serverPath = getServerUrl();
    String rootPath = serverPath.endsWith("/api") ? serverPath.substring(0, serverPath.length() - 4) : serverPath;
    return String.format("%s%s/webclient/", getHttpScheme(), rootPath);
  }

  public static String getWebsocketUrl(String channel, String session)
  {
    return String.format("%s%s/broadcast/%s/%s/websocket", getWebSocketScheme(), getServerUrl(), channel, session);
  }

  public static boolean isDebugMode()
  {
    return debugMode;
  }

  public static boolean isUsingFallback()
  {
    // Also true when both addresses are equal. The defaults are equal, so this holds even before
    // any switch.
    return (useFallbackUrl) || (serverUrl.equals(fallbackServerUrl));
  }

  public static void loadConfig(File configFile)
  {
    if (!configLoaded)
    {
      // Set before parsing, so a file that fails to parse is not tried again until reset().
      configLoaded = true;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Keep the parser from resolving external entities in the config file.
      factory.setExpandEntityReferences(false);
      try
      {
        // With this feature on, any DOCTYPE in the file makes parse throw SAXException, which the
        // catch below handles.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch (ParserConfigurationException unsupported)
      {
        // The parser does not know this feature; entity expansion is already off.
      }
      try
      {
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(configFile);
        document.getDocumentElement().normalize();
        String serverValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/ServerUrl");
        // A missing or empty element leaves the current value in place. Only non-empty entries
        // override the defaults.
        if (!TextUtils.isEmpty(serverValue))
          serverUrl = serverValue;
        String fallbackValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/ServerFallbackUrl");
        if (!TextUtils.isEmpty(fallbackValue))
          fallbackServerUrl = fallbackValue;
        String brandingValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/BrandingUrl");
        if (!TextUtils.isEmpty(brandingValue))
          brandingUrl = brandingValue;
        String versionCheckValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/VersionCheckFileUrl");
        if (!TextUtils.isEmpty(versionCheckValue))
          versionCheckUrl = versionCheckValue;
        String pairingValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/PairingDomain");
        if (!TextUtils.isEmpty(pairingValue))
          pairingDomain = pairingValue;
        String logToFileValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/LogToFile");
        if (!TextUtils.isEmpty(logToFileValue))
          logToFile = Boolean.parseBoolean(logToFileValue);
        String useTlsValue = XPathUtils.evaluateString(document, "/RaveAndroidConfig/ShouldUseTLS");
        if (!TextUtils.isEmpty(useTlsValue))
          useTls = Boolean.parseBoolean(useTlsValue);
      }
      catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException exception)
      {
        Logger.error("Was not able to read configuration file from device");
        exception.printStackTrace();
      }
    }
  }

  /**
   * Does not restore default addresses. The next loadConfig parses the file again and overrides
   * only the entries it finds non-empty.
   */
  public static void reset()
  {
    useFallbackUrl = false;
    configLoaded = false;
  }

  public static void setDebugMode(boolean enabled)
  {
    debugMode = enabled;
  }

  public static void setUseFallbackUrl(boolean useFallback)
  {
    useFallbackUrl = useFallback;
  }
}
