/*
 * Exposes the computer inventory collection settings as one XML resource, working in both
 * directions. For output, mapObjectToXML turns the current settings object into nested
 * XMLObjectPair lists. These hold the boolean flags plus one container each for custom
 * application, font and plugin paths, and each path becomes a path/platform pair. For input,
 * mapXMLToObject walks the root element's children into the same shape: leaves become trimmed
 * text, and the three path containers are descended through their own parse methods. updateObject
 * then applies those pairs to a copy of the settings. It reports failure with the setter's message
 * and forces dependent account flags off when accounts are excluded.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComputerInventoryCollectionResource extends OneToOneAPIResource<ComputerInventoryCollection> {


    /**
     * Hands the superclass a settings instance and the helper it works with.
     */
    public ComputerInventoryCollectionResource() {
        super(new ComputerInventoryCollection(), new ComputerInventoryCollectionHelper());
    }


    @Override
    protected ComputerInventoryCollection getObject(Map<String, Object> uriVariables) {
        // The URI variables are ignored, because there is only one settings object: the helper's.
        return ComputerInventoryCollectionHelper.getComputerInventoryCollection();
    }


    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // crudObject is the inherited field holding the settings being written out.
        ComputerInventoryCollection o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("computer_inventory_collection", objectXML));
        objectXML.add(new XMLObjectPair("local_user_accounts", o.isIncludeAccounts()));
        objectXML.add(new XMLObjectPair("home_directory_sizes", o.isCalculateSizes()));
        objectXML.add(new XMLObjectPair("hidden_accounts", o.isIncludeHiddenAccounts()));
        objectXML.add(new XMLObjectPair("printers", o.isIncludePrinters()));
        objectXML.add(new XMLObjectPair("active_services", o.isIncludeServices()));
        objectXML.add(new XMLObjectPair("mobile_device_app_purchasing_info", o.isCollectSycnedMobileDeviceInfo()));
        objectXML.add(new XMLObjectPair("computer_location_information", o.isUpdateLDAPInfoOnComputerInventorySubmissions()));
        objectXML.add(new XMLObjectPair("package_receipts", o.isIncludePackages()));
        objectXML.add(new XMLObjectPair("available_software_updates", o.isIncludeSWU()));

        // These three flags sit beside the matching custom path containers emitted below.
        objectXML.add(new XMLObjectPair("include_applications", o.isMonitorApplicationUsage()));
        objectXML.add(new XMLObjectPair("include_fonts", o.isIncludeFonts()));
        objectXML.add(new XMLObjectPair("include_plugins", o.isIncludePlugins()));

        List<XMLObjectPair> appPathsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("applications", appPathsXML));
        List<XMLObjectPair> pathXML;
        // Each path becomes an application element holding path and platform, e.g. path
        // "/Apps/Tool" on platform Mac gives application -> (path "/Apps/Tool", platform Mac); an
        // empty path list leaves an empty applications container.
        for (InventoryPath path : o.getCustomApplicationPaths()) {
            pathXML = new ArrayList<XMLObjectPair>();
            appPathsXML.add(new XMLObjectPair("application", pathXML));
            pathXML.add(new XMLObjectPair("path", path.getPath()));
            pathXML.add(new XMLObjectPair("platform", path.getPlatform()));
        }

        List<XMLObjectPair> fontsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("fonts", fontsXML));
        // Same shape as applications, with a font element per path.
        for (InventoryPath path : o.getCustomFontPaths()) {
            pathXML = new ArrayList<XMLObjectPair>();
            fontsXML.add(new XMLObjectPair("font", pathXML));
            pathXML.add(new XMLObjectPair("path", path.getPath()));
            pathXML.add(new XMLObjectPair("platform", path.getPlatform()));
        }

        List<XMLObjectPair> pluginsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("plugins", pluginsXML));
        // Same shape again, with a plugin element per path.
        for (InventoryPath path : o.getCustomPluginPaths()) {
            pathXML = new ArrayList<XMLObjectPair>();
            pluginsXML.add(new XMLObjectPair("plugin", pathXML));
            pathXML.add(new XMLObjectPair("path", path.getPath()));
            pathXML.add(new XMLObjectPair("platform", path.getPlatform()));
        }
        return objectXML;
    }


    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements;
        // Only the root's children are parsed, so the root element's own name never appears among
        // the returned pairs.
        elements = parse_computer_inventory_collection(root.getChildNodes());
        return elements;
    }

    /**
     * Turns the top-level children into name/value pairs. Known containers get a nested list, and
     * everything else is read as a leaf. Order follows the document.
     */
    protected List<XMLObjectPair> parse_computer_inventory_collection(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Whitespace and text between elements show up as "#text" nodes; skipping them keeps
            // indentation from producing pairs.
            if ("#text".equals(nodeName)) continue;
            else if ("applications".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_applications(x)));
            } else if ("fonts".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_fonts(x)));
            } else if ("plugins".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_plugins(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Each application child is parsed into its own list of pairs. Other elements fall back to the
     * same leaf rules as the top level.
     */
    protected List<XMLObjectPair> parse_applications(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            else if ("application".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_application(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Reads one entry's children, normally path and platform, as flat leaves. Nothing here
     * descends further, so a child with several nodes is dropped.
     */
    protected List<XMLObjectPair> parse_application(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Mirrors parse_applications for font entries.
     */
    protected List<XMLObjectPair> parse_fonts(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            else if ("font".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_font(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Mirrors parse_application for one font entry's leaves.
     */
    protected List<XMLObjectPair> parse_font(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Mirrors parse_applications for plugin entries.
     */
    protected List<XMLObjectPair> parse_plugins(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            else if ("plugin".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_plugin(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }

    /**
     * Mirrors parse_application for one plugin entry's leaves.
     */
    protected List<XMLObjectPair> parse_plugin(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) continue;
            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }

        return arguments;
    }



    /**
     * Applies parsed pairs to the copy returned by getCopy, not to the passed object, and returns
     * that copy inside the status. Success starts true and is cleared only when the setter reports
     * a problem.
     */
    @Override
    protected CRUDStatus<ComputerInventoryCollection> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {
        ComputerInventoryCollection computerInventoryCollection = ((ComputerInventoryCollection) crudObject).getCopy();
        CRUDStatus<ComputerInventoryCollection> status = new CRUDStatus<ComputerInventoryCollection>(true, computerInventoryCollection);

        // The setter returns a message on failure; a null or blank result means every pair was
        // accepted.
        String worked = computerInventoryCollection.set_computer_inventory_collection(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        // Home directory sizes and hidden accounts only make sense with local accounts included.
        // This runs after the setter, so input cannot switch them on while accounts are off, and
        // it runs whether or not the update succeeded.
        if (!computerInventoryCollection.isIncludeAccounts()) {
            computerInventoryCollection.setCalculateSizes(false);
            computerInventoryCollection.setIncludeHiddenAccounts(false);
        }

        return status;
    }

    private CRUDStatus<ComputerInventoryCollection> checkRequiredFields(CRUDStatus<ComputerInventoryCollection> status) {
        return status;
    }
}
