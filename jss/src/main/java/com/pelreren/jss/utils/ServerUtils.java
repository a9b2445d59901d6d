/*
 * Provides static helpers that locate the web application's files from the servlet context,
 * rewrite Tomcat's conf/server.xml and keep a byte-sized mask of debug options. setContext must be
 * called before any path-based method, because every file location is derived from the context's
 * real path and walks up the directory tree from the webapp folder. Each server.xml editor follows
 * the same path: it refuses unless the webapp is root, parses the file with JDOM, finds elements
 * under the Service named Catalina, changes attributes in memory and writes the whole document
 * back over the file. createNewKeystore builds a CA-signed keystore and then hands its location
 * and password to updateKeystore, which points the SSL connector at it. The debug mask is shared
 * static state that is read by isDebug and changed only through setDebug and setDebugLevel.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.objects.system.logging.Logging;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ServerUtils
{

    /**
     * Shared logger for every static helper here; most refusals go to debug level, while write
     * failures go to error level.
     */
    private static final Logger jamfLog = Logger.getLogger(ServerUtils.class);
    /**
     * Set once by setContext; stays null until then, so every path helper would throw a
     * NullPointerException if it were called first.
     */
    private static ServletContext context = null;
    /**
     * Bitmask of enabled DebugOption codes, one bit per option (0x01 to 0x20); it starts with
     * every option off.
     */
    private static byte debugOptions = 0;

    public static ServletContext getContext()
    {
        return context;
    }

    public static String getContextName()
    {
        // Strips every slash from the context path, so a context path of "/jss" yields "jss".
        return getContext().getContextPath().replaceAll("/", "");
    }

    public static void setContext(ServletContext context)
    {
        ServerUtils.context = context;
    }

    public static File getConfigXMLFile(final String fileName)
    {
        // Config files are expected under WEB-INF/xml inside the webapp, resolved to a real disk
        // path through the context.
        return new File(getPathOfFile("WEB-INF/xml/" + fileName));
    }

    /**
     * Reads a WEB-INF/xml config file fully into memory; returns null when the file cannot be
     * opened, and the array is sized from File.length so the file must fit in an int.
     */
    public static byte[] getConfigXMLFileBytes(final String fileName)
    {
        File file = getConfigXMLFile(fileName);
        FileInputStream fin = null;
        byte[] fileContent = null;

        try
        {
            fin = new FileInputStream(file);

            // create a byte array of the file
            fileContent = new byte[(int) file.length()];

            // A single read call is relied on to fill the whole array.
            fin.read(fileContent);
        }
        catch (FileNotFoundException e)
        {
            jamfLog.debug("Configuration file not found", e);
        }
        catch (IOException e)
        {
            jamfLog.debug("Error reading config file", e);
        }
        finally
        {
            try
            {
                if (fin != null)
                {
                    fin.close();
                }
            }
            catch (IOException e)
            {
                // we do not care here; if an exception is thrown the read data will still be present
            }
        }

        // Null only when the FileInputStream could not be created; otherwise this is the array
        // allocated for the file's length.
        return fileContent;
    }

    /**
     * Calculates the file path given a file
     */
    public static String getPathOfFile(String fileName)
    {
        // A leading slash is added so the name is resolved relative to the webapp root; an empty
        // name gives the webapp folder itself.
        return getContext().getRealPath("/" + fileName);
    }

    public static File getServerXML()
    {
        // Tomcat's conf directory is found from the install folder rather than from the context,
        // so this depends on the webapps layout below.
        File f = getTomcatFolder();
        f = new File(f, "conf");
        f = new File(f, "server.xml");
        return f;
    }

    /**
     * @return the folder that tomcat is in
     */
    public static File getTomcatFolder()
    {
        // Assumes the usual layout of tomcat/webapps/app: the first parent is webapps and the
        // second is the Tomcat install folder.
        return getWebAppFolder().getParentFile().getParentFile();
    }

    /**
     * The current webapp folder that is in tomcat
     */
    public static File getWebAppFolder()
    {
        return new File(getWebAppFolderPath());
    }

    /**
     * The path to the current webapp folder
     */
    public static String getWebAppFolderPath()
    {
        return getPathOfFile("");
    }

    /**
     * The bin folder the current web application sits in
     */
    public static File getBinFolder()
    {
        // This bin folder lies inside the webapp, not in Tomcat's own bin directory.
        return new File(getPathOfFile("bin"));
    }


    /**
     * Creates a keystore with a web server certificate signed by the JSS CA and sets it to be used by tomcat
     */
    public static boolean createNewKeystore()
    {
        // The keystore and server.xml belong to the whole Tomcat instance, so only the root webapp
        // (or the isRoot debug override) may replace them.
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to generate a web cert.");
            return false;
        }

        // The keystore is written beside conf in the Tomcat folder, and the same file is
        // overwritten each time this runs.
        File keystoreFile = new File(getTomcatFolder(), "TomcatSSLKeystore");
        // One random 64-character password protects both the store and the private key entry,
        // because only keystorePass is written to server.xml.
        String pass = SecurityUtils.generateRandomString(64);

        try
        {
            JAMFCertificateAuthority jca = JAMFCertificateAuthority.getInstance();

            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA",
                    SecurityUtils.getBouncyCastleProvider());
            kpGen.initialize(2048, SecurityUtils.getSecureRandom());
            KeyPair kp = kpGen.generateKeyPair();
            // The CA certificate is needed twice: as a trusted entry and as the second link of the
            // key's chain.
            X509Certificate caCertificate = jca.getCACertificate();
            // The subject CN comes from the host part of the configured https server URL, so the
            // certificate matches the name clients connect to.
            X509Certificate webCertificate = jca.createCertificate(kp.getPublic(),
                    new X500Name("CN=" + getWebServerCommonName() + ",OU=JSS,O=Example Software,L=Exampleville,ST=EX,C=US"),
                    CertificateTemplateType.WEB_SERVER_CERTIFICATE.getTemplate());

            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading with a null stream creates a new empty keystore instead of reading one.
            keyStore.load(null, pass.toCharArray());
            keyStore.setCertificateEntry("cacert", caCertificate);

            // The chain must start with the leaf certificate for the generated key, followed by
            // its issuer, for the key entry to be accepted.
            Certificate[] certs = new Certificate[2];
            certs[0] = webCertificate;
            certs[1] = caCertificate;

            // The alias tomcat is the one updateKeystore treats as default, so no keyAlias
            // attribute is written for it.
            keyStore.setKeyEntry("tomcat", kp.getPrivate(),
                    pass.toCharArray(),
                    certs);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            keyStore.store(bout, pass.toCharArray());
            bout.close();

            try
            {
                // If writing the file fails, server.xml is left untouched because updateKeystore
                // is never reached.
                keyStore.store(new FileOutputStream(keystoreFile), pass.toCharArray());
            }
            catch (Exception e)
            {
                jamfLog.error("Error writing keystore to: " + keystoreFile);
                return false;
            }

            jamfLog.info("Generated new SSL Certificate\u00A0for Tomcat: " + keystoreFile);
            // The boolean result of updateKeystore is ignored here, so true is returned once the
            // keystore file is written.
            updateKeystore(keystoreFile, pass, "tomcat", "JKS");

            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating keystore: ", e);
            return false;
        }
    }

    /**
     * Sets URIEncoding to UTF-8 on the SSL connector only; a plain HTTP connector is not changed.
     */
    public static boolean enforceUTF8URIEncoding()
    {
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to replace the web cert.");
            return false;
        }

        try
        {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(getServerXML());

            Element connectorSSL = locateConnector(doc);

            // With no SSL connector there is nothing to change, so this counts as success and the
            // file is not rewritten.
            if (connectorSSL == null)
            {
                return true;
            }

            try
            {
                connectorSSL.setAttribute("URIEncoding", "UTF-8");

                XMLOutputter outputter = new XMLOutputter();
                jamfLog.info("Writing server.xml file - enforcing UTF-8 URI encoding.");
                FileWriter outFile = new FileWriter(getServerXML());
                PrintWriter out = new PrintWriter(outFile);
                out.write(outputter.outputString(doc));
                out.close();

                return true;
            }
            catch (Exception e)
            {
                // A write failure is logged and falls through to the final return false.
                jamfLog.error("Error writing " + getServerXML() + " 1." + e.toString());
            }
        }
        catch (Exception e)
        {
            // A parse failure of server.xml returns false with nothing logged.
            return false;
        }

        return false;
    }

    /**
     * Points the SSL connector at the given keystore. An empty alias or tomcat, and an empty type
     * or JKS, count as Tomcat defaults, so their attributes are removed instead of set.
     */
    public static boolean updateKeystore(File keystoreFile, String pass, String alias, String type)
    {
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to replace the web cert.");
            return false;
        }

        try
        {
            SAXBuilder builder = new SAXBuilder();

            Document doc = builder.build(getServerXML());

            Element connectorSSL = locateConnector(doc);

            // If server.xml has no SSL connector, nothing is written, yet success is still logged
            // and true returned.
            if (connectorSSL != null)
            {
                try
                {
                    // A dated comment is appended inside the connector on every call, so repeated
                    // updates pile up comments.
                    Comment comment = new Comment("keystoreFile updated by JSS. " + new Date().toString());
                    connectorSSL.addContent(comment);
                    connectorSSL.setAttribute("keystoreFile", keystoreFile.getAbsolutePath());
                    // The keystore password is written in plain text as a connector attribute.
                    connectorSSL.setAttribute("keystorePass", pass);

                    // Passing null for alias or type throws a NullPointerException here; it is
                    // caught by the inner handler and returns false before anything is written.
                    if (alias.equals("") || alias.equals("tomcat"))
                    {
                        if (connectorSSL.getAttribute("keyAlias") != null)
                        {
                            connectorSSL.removeAttribute("keyAlias");
                        }
                    }
                    else
                    {
                        // Only the alias is trimmed; the type is written exactly as given.
                        connectorSSL.setAttribute("keyAlias", alias.trim());
                    }

                    if (type.equals("") || type.equals("JKS"))
                    {
                        if (connectorSSL.getAttribute("keystoreType") != null)
                        {
                            connectorSSL.removeAttribute("keystoreType");
                        }
                    }
                    else
                    {
                        connectorSSL.setAttribute("keystoreType", type);
                    }

                    XMLOutputter outputter = new XMLOutputter();
                    jamfLog.info("Writing new server.xml file with new keystore");

                    FileWriter outFile = new FileWriter(getServerXML());
                    PrintWriter out = new PrintWriter(outFile);
                    out.write(outputter.outputString(doc));
                    out.close();
                }
                catch (Exception e)
                {
                    jamfLog.error("Error writing " + getServerXML() + " 1." + e.toString());
                    return false;
                }
            }

            jamfLog.info("Set new Tomcat SSL Certificate: " + keystoreFile);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error writing " + getServerXML() + " 2: ", e);
            return false;
        }
    }

    /**
     * Returns the last HTTP connector with SSLEnabled="true" among the direct children of the
     * Service named Catalina, or null when there is none; both the service name and the flag are
     * matched case-insensitively.
     */
    public static Element locateConnector(Document doc)
    {
        Element connectorSSL = null;
        List<Element> server = doc.getRootElement().getChildren("Service");

        for (Element element : server)
        {
            if (element.getAttribute("name") != null &&
                    element.getAttribute("name").getValue().equalsIgnoreCase("Catalina"))
            {
                List<Element> connectors = element.getChildren();
                for (Element connector : connectors)
                {
                    if (connector.getName().equalsIgnoreCase("Connector"))
                    {
                        // A Connector without a protocol attribute is treated as HTTP/1.1, which
                        // is Tomcat's default, so it still qualifies.
                        String protocol = connector.getAttributeValue("protocol", "HTTP/1.1");
                        String SSLEnabled = connector.getAttributeValue("SSLEnabled");
                        if (protocol.startsWith("HTTP") && SSLEnabled != null && SSLEnabled.equalsIgnoreCase("true"))
                        {
                            connectorSSL = connector;
                        }
                    }
                }
            }
        }
        return connectorSSL;

    }

    /**
     * Adds or removes a RemoteIpValve on the localhost Host and sets or clears proxyPort and
     * scheme on the plain HTTP connector. The file is rewritten even when neither element is
     * found.
     */
    public static boolean uploadLoadBalancingOptions(boolean remoteIPValve, int proxyPort, String proxyScheme)
    {
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to update load balancing options.");
            return false;
        }

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // get server.xml
            Document doc = builder.build(getServerXML());

            Element hostLocalHost = null;
            Element connectorHTTP = null;

            List<Element> server = doc.getRootElement().getChildren("Service");

            for (Element element : server)
            {
                if (element.getAttribute("name") != null &&
                        element.getAttribute("name").getValue().equalsIgnoreCase("Catalina"))
                {
                    List<Element> connectors = element.getChildren();
                    for (Element connector : connectors)
                    {
                        // Engine and Connector are siblings under the Service, so a single pass
                        // over its children finds both the Host and the HTTP connector.
                        if (connector.getName().equalsIgnoreCase("Engine") &&
                                connector.getAttribute("name") != null &&
                                connector.getAttribute("name").getValue().equalsIgnoreCase("Catalina"))
                        {

                            List<Element> hosts = connector.getChildren();
                            for (Element host : hosts)
                            {
                                if (host.getName().equalsIgnoreCase("Host") &&
                                        host.getAttribute("name") != null &&
                                        host.getAttribute("name").getValue().equalsIgnoreCase("localhost"))
                                {
                                    hostLocalHost = host;
                                }
                            }
                        }
                        else if (connector.getName().equalsIgnoreCase("Connector"))
                        {
                            String protocol = connector.getAttributeValue("protocol", "HTTP/1.1");
                            String SSLEnabled = connector.getAttributeValue("SSLEnabled");
                            // The non-SSL test here is case-sensitive, so SSLEnabled="False" does
                            // not match, unlike the test in updateThreadPoolCounts.
                            if (protocol.startsWith("HTTP") &&
                                    (SSLEnabled == null || SSLEnabled.equals("false")))
                            {
                                connectorHTTP = connector;
                            }
                        }
                    }
                }
            }
            if (hostLocalHost != null)
            {
                List<Element> valves = hostLocalHost.getChildren("Valve");
                boolean foundRemoteIpValve = false;
                // Every valve whose className matches is counted, so an existing valve is never
                // added a second time.
                for (int i = 0; i < valves.size(); i++)
                {
                    Element valve = valves.get(i);
                    if (valve.getAttributeValue("className").equalsIgnoreCase("org.apache.catalina.valves.RemoteIpValve"))
                    {
                        foundRemoteIpValve = true;
                        if (!remoteIPValve)
                        {
                            jamfLog.debug("Removing RemoteIpValve...");
                            hostLocalHost.removeContent(valve);
                        }
                    }
                }
                // The valve is added only when none exists and one is requested; a dated comment
                // is placed just before it.
                if (!foundRemoteIpValve && remoteIPValve)
                {
                    Element valve = new Element("Valve");
                    valve.setAttribute("className", "org.apache.catalina.valves.RemoteIpValve");
                    Comment comment = new Comment("RemoteIPValve added by JSS. " + new Date().toString());
                    hostLocalHost.addContent(comment);
                    hostLocalHost.addContent(valve);
                }
            }

            if (connectorHTTP != null)
            {
                // A port of zero or less clears proxyPort; for example, 443 sets proxyPort="443",
                // while 0 removes it.
                if (proxyPort > 0)
                {
                    connectorHTTP.setAttribute("proxyPort", Integer.toString(proxyPort));
                }
                else if (connectorHTTP.getAttribute("proxyPort") != null)
                {
                    connectorHTTP.removeAttribute("proxyPort");
                }

                // An empty scheme removes the attribute; a null scheme throws a
                // NullPointerException here, which the outer handler turns into false before the
                // file is written.
                if (!proxyScheme.equals(""))
                {
                    connectorHTTP.setAttribute("scheme", proxyScheme);
                }
                else if (connectorHTTP.getAttribute("scheme") != null)
                {
                    connectorHTTP.removeAttribute("scheme");
                }
            }

            XMLOutputter outputter = new XMLOutputter();
            jamfLog.info("Writing new server.xml file with org.apache.catalina.valves.RemoteIpValve.");
            FileWriter outFile = new FileWriter(getServerXML());
            PrintWriter out = new PrintWriter(outFile);
            out.write(outputter.outputString(doc));
            out.close();


            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Could not write to " + getServerXML() + ": " + e.toString());
            return false;
        }
    }

    /**
     * Sets maxThreads on the last plain HTTP connector and the last SSL connector of the Catalina
     * service; a connector that is missing is skipped.
     */
    public static boolean updateThreadPoolCounts(int http, int https)
    {
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to update thread pool counts.");
            return false;
        }

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // get server.xml
            Document doc = builder.build(getServerXML());

            Element connectorHTTP = null;
            Element connectorSSL = null;

            List<Element> server = doc.getRootElement().getChildren("Service");

            for (Element element : server)
            {
                if (element.getAttribute("name") != null &&
                        element.getAttribute("name").getValue().equalsIgnoreCase("Catalina"))
                {
                    List<Element> connectors = element.getChildren();
                    for (Element connector : connectors)
                    {
                        if (connector.getName().equalsIgnoreCase("Connector"))
                        {
                            String protocol = connector.getAttributeValue("protocol", "HTTP/1.1");
                            String SSLEnabled = connector.getAttributeValue("SSLEnabled");
                            // SSLEnabled is compared case-insensitively in both branches, so each
                            // HTTP connector lands in exactly one of the two groups.
                            if (protocol.startsWith("HTTP") &&
                                    (SSLEnabled == null || SSLEnabled.equalsIgnoreCase("false")))
                            {
                                connectorHTTP = connector;
                            }

                            else if (protocol.startsWith("HTTP") &&
                                    SSLEnabled != null && SSLEnabled.equalsIgnoreCase("true"))
                            {
                                connectorSSL = connector;
                            }
                        }
                    }
                }
            }


            if (connectorHTTP != null)
            {
                connectorHTTP.setAttribute("maxThreads", Integer.toString(http));
            }
            if (connectorSSL != null)
            {
                connectorSSL.setAttribute("maxThreads", Integer.toString(https));
            }

            XMLOutputter outputter = new XMLOutputter();
            jamfLog.info("Writing new server.xml file with org.apache.catalina.valves.RemoteIpValve.");
            FileWriter outFile = new FileWriter(getServerXML());
            PrintWriter out = new PrintWriter(outFile);
            out.write(outputter.outputString(doc));
            out.close();
        }
        catch (Exception e)
        {
            // ignored
        }

        // Once the root check passes, true is returned whether or not parsing and writing
        // succeeded, since every exception is swallowed.
        return true;
    }

    /**
     * Sets maxThreads on the last Executor element directly under the Catalina service; the file
     * is rewritten even when none is found.
     */
    public static boolean updateExecutorThreadPoolCount(int threadCount)
    {
        if (!webAppIsRoot())
        {
            jamfLog.debug("A non-root webapp attempted to update thread pool counts.");
            return false;
        }

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // get server.xml
            Document doc = builder.build(getServerXML());

            Element executor = null;

            List<Element> server = doc.getRootElement().getChildren("Service");

            for (Element element : server)
            {
                if (element.getAttribute("name") != null &&
                        element.getAttribute("name").getValue().equalsIgnoreCase("Catalina"))
                {
                    List<Element> connectors = element.getChildren();
                    for (Element connector : connectors)
                    {
                        if (connector.getName().equalsIgnoreCase("Executor"))
                        {
                            executor = connector;
                        }
                    }
                }
            }


            if (executor != null)
            {
                executor.setAttribute("maxThreads", Integer.toString(threadCount));
            }

            XMLOutputter outputter = new XMLOutputter();
            jamfLog.info("Writing new server.xml file with org.apache.catalina.valves.RemoteIpValve.");
            FileWriter outFile = new FileWriter(getServerXML());
            PrintWriter out = new PrintWriter(outFile);
            out.write(outputter.outputString(doc));
            out.close();
        }
        catch (Exception e)
        {
            // ignored
        }

        // Always true after the root check, because errors are ignored.
        return true;
    }

    /**
     * @return true if the given debug option is enabled
     */
    public static boolean isDebug(DebugOption option)
    {
        // Tests a single bit; for example, with a mask of 0x05, SQLWarnings (0x04) is on and LDAP
        // (0x02) is off.
        return (debugOptions & option.code) != 0;
    }

    /**
     * Enables or disables an array of debug options.
     * <p/>
     * Options that are already in the requested state are left untouched.
     */
    public static void setDebug(boolean enable, DebugOption... options)
    {
        // A null or empty array changes nothing, but the current level is still logged.
        if (options != null && options.length > 0)
        {
            for (DebugOption option : options)
            {
                // Skipping options already in the requested state keeps the add or subtract
                // correct: adding a bit that is already set would carry into another option's bit.
                // For example, enabling LDAP at 0x05 gives 0x07.
                if (isDebug(option) != enable)
                {
                    //Either adds or subtracts the option value
                    debugOptions += enable ? option.code : -option.code;
                    // update runs only on a real state change, so side effects such as logging
                    // setup do not repeat.
                    option.update(enable);
                }
            }
        }

        //Log the option as an int instead of having to loop through each and every option
        jamfLog.info("Entering Debug Level " + debugOptions);
    }

    /**
     * Initializes the system default debug level using the system property "jamfDebugLevel"
     */
    public static void initDebugLevel()
    {
        // The jamfDebugLevel property is read as a decimal byte; a missing or non-byte value
        // leaves the mask as it is.
        String value = System.getProperty("jamfDebugLevel");
        if (value != null && NumberUtils.isByte(value))
        {
            // Byte.parseByte accepts -128 to 127; a negative value sets the high bit, which
            // matches no option, so only the low six bits have any effect.
            setDebugLevel(Byte.parseByte(value));
        }
    }

    /**
     * Sets the debug level for the web application using a number representation of the debug options.
     * The current level is cleared first, then every option included in the number is enabled.
     *
     * @param level - Number representation of options
     */
    public static void setDebugLevel(byte level)
    {
        // Assigning zero directly means options that were on are not sent update(false); only
        // options in the new level get update(true).
        debugOptions = 0;
        setDebug(true, DebugOption.getDebugOptions(level));
    }

    /**
     * @return true if the JSS is running as a root webapp
     */
    public static boolean webAppIsRoot()
    {
        // The isRoot debug flag lets a webapp that is not deployed as ROOT still edit server.xml
        // and the keystore.
        if (getJAMFDebugOption(DebugOptions.WebAppIsRoot))
        {
            return true;
        }

        // Only the exact folder name ROOT counts, matched case-sensitively.
        return getWebAppFolder().getName().equals("ROOT");
    }

    /**
     * @return the host of the JSS Server's https url, without scheme, port or path
     */
    public static String getWebServerCommonName()
    {
        String cleanSubject = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        cleanSubject = cleanSubject.replaceAll("http://", "");
        cleanSubject = cleanSubject.replaceAll("https://", "");
        // When the URL has a port, cutting at the first colon also drops the path, so the slash is
        // only checked when no colon is present.
        if (cleanSubject.indexOf(":") != -1)
        {
            cleanSubject = cleanSubject.substring(0, cleanSubject.indexOf(":"));
        }
        else if (cleanSubject.indexOf("/") != -1)
        {
            cleanSubject = cleanSubject.substring(0, cleanSubject.indexOf("/"));
        }
        return cleanSubject;
    }

    /**
     * Matches by substring, so a jamfDebug value such as "debugOn,isRoot" turns on both flags, and
     * any value containing a flag's text turns that flag on.
     */
    public static boolean getJAMFDebugOption(DebugOptions debugFlag)
    {
        String val = System.getProperty("jamfDebug");
        if (val != null && val.contains(debugFlag.getValue()))
        {
            return true;
        }
        return false;
    }

    /**
     * Named flags read from the jamfDebug system property, separate from the numeric DebugOption
     * mask.
     */
    public enum DebugOptions
    {
        DebugOn("debugOn"),
        WebAppIsRoot("isRoot"),
        LocalSSApp("localSSApp");

        /**
         * Static fields of an enum are initialized after its constants, so EnumSet.allOf already
         * sees all three values when this map is built.
         */
        private static final Map<String, DebugOptions> lookup = getLookupMap();
        private String value;

        private static Map<String, DebugOptions> getLookupMap()
        {
            Map<String, DebugOptions> tempLookup = new HashMap<String, DebugOptions>();
            for (DebugOptions enumVal : EnumSet.allOf(DebugOptions.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private DebugOptions(String value)
        {
            this.value = value;
        }

        public static Set<String> getValues()
        {
            // The keys are the property strings, such as isRoot, not the constant names.
            return lookup.keySet();
        }

        public static Collection<DebugOptions> getTypes()
        {
            return lookup.values();
        }

        public String getValue()
        {
            return value;
        }

        public static DebugOptions fromValue(String value)
        {
            // Returns null for a string that matches no flag; matching is exact and
            // case-sensitive.
            return lookup.get(value);
        }
    }

    /**
     * Debug features that can be toggled, each owning one bit of the debugOptions mask; the codes
     * are powers of two so they combine without overlap.
     */
    public static enum DebugOption
    {
        DebugLogging(0x01)
                {
                    @Override
                    protected void update(boolean enabled)
                    {
                        //Implement logging for this option
                        Logging logger = new Logging();
                        logger.setDebug(enabled);
                        logger.setLogStatements(true);
                        logger.update(null);
                    }
                },

        LDAP(0x02),
        SQLWarnings(0x04),
        NestedQueries(0x08),
        DefaultMobileDevice(0x10),
        ByteToCertificateErrors(0x20);

        /**
         * The bit this option occupies in the mask; it must stay a distinct power of two for the
         * add and subtract in setDebug to work.
         */
        private int code;

        DebugOption(int code)
        {
            this.code = code;
        }

        protected void update(boolean enabled)
        {
            // Do nothing here. Each individual DebugOption can override
            // this method to cause their individual functionality within
            // the application.
        }

        public static DebugOption[] getDebugOptions(byte level)
        {
            // The array is sized from the set bits of level and then trimmed to the options
            // found; for example, level 0x05 gives length 2, holding DebugLogging and
            // SQLWarnings.
            DebugOption[] options = new DebugOption[Integer.bitCount(level)];
            int index = 0;
            for (DebugOption option : DebugOption.values())
            {
                if ((level & option.code) != 0)
                {
                    options[index++] = option;
                }
            }
            // The copy trims the array to the options actually found, so its length always equals
            // the number of filled slots.
            return Arrays.copyOf(options, index);
        }
    }

    /**
     * @return true if the initialization process has completed
     */
    public static boolean isInitializationComplete()
    {
        // Initialization counts as complete once the in-progress flag attribute is absent from the
        // servlet context, so the context must already be set.
        return getContext().getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) == null;
    }
}
