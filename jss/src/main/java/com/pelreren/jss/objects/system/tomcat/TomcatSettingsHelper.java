/*
 * Builds a TomcatSettings snapshot by parsing server.xml with JDOM. A first pass walks the Service
 * named Catalina and picks four things: the localhost Host under the Catalina Engine, the plain
 * Connector, the SSL Connector and each Executor by name. A second pass reads from those picks the
 * RemoteIPValve flag, proxy port and scheme, thread counts and URI encoding. For the SSL connector
 * it also reads the matching certificate from its keystore. Only read does any work; the other
 * CRUD methods change nothing, and getTomcatSettings is the static entry point.
 */
package com.pelreren.jss.objects.system.tomcat;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class TomcatSettingsHelper extends CRUDHelper<TomcatSettings> {
    private static final Logger jamfLog = Logger.getLogger(TomcatSettingsHelper.class);

    public TomcatSettingsHelper() {
        super(new TomcatSettings());
    }

    @Override
    protected boolean create(TomcatSettings object) {
        // Settings are never written; create reports false and has no side effects.
        return false;
    }

    @Override
    protected TomcatSettings read(int id) {
        jamfLog.debug("Reading server.xml: " + ServerUtils.getServerXML());
        // This object is returned even if parsing fails partway. Any exception below is caught at
        // the end, so the caller gets whatever fields were filled before the failure, or an empty
        // object.
        TomcatSettings settings = new TomcatSettings();
        try {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(ServerUtils.getServerXML());
            // These are collected in the first pass and used only after it, so an Executor listed
            // after the Connector that names it is still found. When several Connectors match, the
            // last one in document order wins.
            Element hostLocalHost = null, connectorHTTP = null, connectorSSL = null;
            Map<String, Element> threadPools = new HashMap<>();

            List<Element> server = doc.getRootElement().getChildren("Service");
            for (Element element : server) {
                // Name matching is case-insensitive, and a Service without a name attribute is
                // skipped.
                if (element.getAttribute("name") != null && element.getAttribute("name").getValue().equalsIgnoreCase("Catalina")) {
                    List<Element> connectors = element.getChildren();
                    for (Element connector : connectors) {
                        if (connector.getName().equalsIgnoreCase("Engine")
                                && connector.getAttribute("name") != null
                                && connector.getAttribute("name").getValue().equalsIgnoreCase("Catalina")) {
                            List<Element> hosts = connector.getChildren();
                            for (Element host : hosts) {
                                if (host.getName().equalsIgnoreCase("Host")
                                        && host.getAttribute("name") != null
                                        && host.getAttribute("name").getValue().equalsIgnoreCase("localhost")) {
                                    hostLocalHost = host;
                                }
                            }
                        } else if (connector.getName().equalsIgnoreCase("Connector")) {
                            String protocol = connector.getAttributeValue("protocol", "HTTP/1.1");
                            String SSLEnabled = connector.getAttributeValue("SSLEnabled");
                            // A Connector with no protocol attribute is taken as the HTTP/1.1
                            // default, as Tomcat does.
                            if (isValidProtocol(protocol)) {
                                // A missing SSLEnabled or "false" marks the plain connector, and
                                // "true" marks the SSL one. Any other value, such as "yes", passes
                                // neither test, so that connector is ignored.
                                if (SSLEnabled == null || SSLEnabled.equalsIgnoreCase("false")) {
                                    connectorHTTP = connector;
                                }
                                if (SSLEnabled != null && SSLEnabled.equalsIgnoreCase("true")) {
                                    connectorSSL = connector;
                                }
                            }
                        } else if (connector.getName().equalsIgnoreCase("Executor")) {
                            String name = connector.getAttributeValue("name");
                            // Executors are keyed by their name attribute, and a repeated name
                            // keeps the later element.
                            threadPools.put(name, connector);
                        }
                    }
                }
            }

            if (hostLocalHost != null) {
                //determine if remoteIPValve is configured
                List<Element> valves = hostLocalHost.getChildren("Valve");
                for (Element valve : valves) {
                    if (valve.getAttributeValue("className").equalsIgnoreCase("org.apache.catalina.valves.RemoteIPValve")) {
                        settings.setRemoteIPValveConfigured(true);
                    }
                }
            }

            if (connectorHTTP != null) {
                // Integer.parseInt throws on a non-numeric value; that reaches the outer catch and
                // stops the reading of all later settings.
                if (connectorHTTP.getAttributeValue("proxyPort") != null) {
                    settings.setProxyPort(Integer.parseInt(connectorHTTP.getAttributeValue("proxyPort")));
                }
                if (connectorHTTP.getAttributeValue("scheme") != null) {
                    settings.setProxyScheme(connectorHTTP.getAttributeValue("scheme"));
                }
                // When the connector names an executor, the thread count comes from that
                // Executor's maxThreads and the connector's own maxThreads is ignored. If the name
                // is not among the collected Executors, nothing is set. For example,
                // executor="pool" with no Executor named pool leaves both hasExecutor and the HTTP
                // thread count untouched.
                if (connectorHTTP.getAttributeValue("executor") != null) {
                    if (threadPools.containsKey(connectorHTTP.getAttributeValue("executor"))) {
                        settings.setHasExecutor(true);
                        String maxThreads = threadPools.get(connectorHTTP.getAttributeValue("executor")).getAttributeValue("maxThreads");
                        if (maxThreads != null) {
                            settings.setHttpConnectorThreads(Integer.parseInt(maxThreads));
                        }
                    }
                } else {
                    if (connectorHTTP.getAttributeValue("maxThreads") != null) {
                        settings.setHttpConnectorThreads(Integer.parseInt(connectorHTTP.getAttributeValue("maxThreads")));
                    }
                }
                if (connectorHTTP.getAttributeValue("URIEncoding") != null) {
                    settings.setUriEncoding(connectorHTTP.getAttributeValue("URIEncoding"));
                }
            }

            // read the certificate for the configured key alias from the SSL connector's keystore
            if (connectorSSL != null) {
                // This default password is used when the connector has no keystorePass attribute.
                String keystorePass = "changeit";
                if (connectorSSL.getAttributeValue("keystorePass") != null) {
                    keystorePass = connectorSSL.getAttributeValue("keystorePass");
                }
                if (connectorSSL.getAttributeValue("keystoreFile") != null) {
                    String keystoreFilePath = connectorSSL.getAttributeValue("keystoreFile");
                    // The keystore type and the key alias likewise fall back to defaults when
                    // their attributes are absent.
                    String keystoreType = "JKS";
                    if (connectorSSL.getAttributeValue("keystoreType") != null) {
                        keystoreType = connectorSSL.getAttributeValue("keystoreType");
                    }
                    String keysAlias = "tomcat";
                    if (connectorSSL.getAttributeValue("keyAlias") != null) {
                        keysAlias = connectorSSL.getAttributeValue("keyAlias");
                    }
                    KeyStore ks = KeyStore.getInstance(keystoreType);
                    FileInputStream fis = null;
                    // Keystore failures are caught here rather than by the outer catch. That way
                    // the thread count and URI encoding below are still read when the certificate
                    // cannot be loaded.
                    try {
                        fis = new FileInputStream(keystoreFilePath);
                        if (keystorePass == null) {
                            ks.load(fis, null);
                        } else {
                            ks.load(fis, keystorePass.toCharArray());
                        }
                        if (ks != null) {
                            Enumeration<String> aliases = ks.aliases();
                            while (aliases.hasMoreElements()) {
                                String alias = aliases.nextElement();
                                X509Certificate c = (X509Certificate) ks.getCertificate(alias);
                                if (c == null) {
                                    jamfLog.debug("The certificate was null!");
                                } else {
                                    // Each alias is trimmed and compared case-sensitively to the
                                    // configured alias. Every other entry is only logged, so the
                                    // certificate stays unset if no alias matches.
                                    if (alias.trim().equals(keysAlias)) {
                                        settings.setCertificate(c);
                                    } else {
                                        jamfLog.debug("Ignoring alias: " + alias);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        jamfLog.error("KeystoreError: " + e, e);
                    } finally {
                        if (fis != null) {
                            // The stream is closed in finally so it is released even when loading
                            // fails; an exception from close itself propagates to the outer catch.
                            fis.close();
                        }
                    }
                }

                // This follows the same executor rule as the HTTP connector, but the result goes
                // to the HTTPS thread count. hasExecutor ends up true if either connector
                // references a known Executor.
                if (connectorSSL.getAttributeValue("executor") != null) {
                    if (threadPools.containsKey(connectorSSL.getAttributeValue("executor"))) {
                        settings.setHasExecutor(true);
                        String maxThreads = threadPools.get(connectorSSL.getAttributeValue("executor")).getAttributeValue("maxThreads");
                        if (maxThreads != null) {
                            settings.setHttpsConnectorThreads(Integer.parseInt(maxThreads));
                        }
                    }
                } else {
                    if (connectorSSL.getAttributeValue("maxThreads") != null) {
                        settings.setHttpsConnectorThreads(Integer.parseInt(connectorSSL.getAttributeValue("maxThreads")));
                    }
                }
                // This runs after the HTTP connector's value was stored, so when both connectors
                // set URIEncoding the SSL one wins.
                if (connectorSSL.getAttributeValue("URIEncoding") != null) {
                    settings.setUriEncoding(connectorSSL.getAttributeValue("URIEncoding"));
                }
            }
        } catch (Exception e) {
            jamfLog.error("Unable to read server.xml: " + e, e);
        }
        return settings;
    }

    public static TomcatSettings getTomcatSettings() {
        // read ignores the id; each call builds a new helper and parses server.xml again.
        return new TomcatSettingsHelper().read(0);
    }

    @Override
    protected boolean update(TomcatSettings object) {
        // Like create and delete, update always reports false and makes no change.
        return false;
    }

    @Override
    protected boolean delete(TomcatSettings object) {
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // No frequency metric is produced for these settings; callers get null.
        return null;
    }

    /**
     * For example, "HTTP/1.1" passes by its prefix, while "AJP/1.3" fails both tests, so an AJP
     * Connector is never picked as the HTTP or SSL connector.
     */
    private boolean isValidProtocol(String protocol) {
        // Matches protocols such as "HTTP/1.1" or class names ending in Http11Nio2Protocol.
        return protocol.startsWith("HTTP") || protocol.endsWith("Http11Nio2Protocol");
    }
}
