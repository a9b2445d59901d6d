/*
 * Exposes imaging configurations through the API resource base class: it reads one by decoded name
 * or numeric id, lists all of them as id/name pairs, renders one in full, and turns posted XML
 * back into name/value pairs. Output is built from nested lists of XMLObjectPair, with each
 * section list attached under its parent. Input flows from mapXMLToObject into
 * parse_configuration, which hands each known section to its own parser. The resulting pairs reach
 * createObject or updateObject, which pass them to set_configuration and then check the name.
 * Related packages, scripts, printers and bindings are rendered by their own resources' static
 * helpers.
 */
package com.pelreren.jss.objects.client.imaging;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingResource;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.packages.PackageResource;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterResource;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptResource;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationResource extends APIResource<Configuration>
{
    /**
     * Hands the base class a fresh Configuration and a ConfigurationHelper, which it keeps for its
     * own use.
     */
    public ConfigurationResource()
    {
        super(new Configuration(), new ConfigurationHelper());
    }

    /**
     * A name takes precedence over an id when both are present. If neither is usable, the method
     * returns null.
     */
    @Override
    protected Configuration getObject(final Map<String, Object> uriVariables)
    {
        Configuration o = null;
        String name = (String) uriVariables.get("name");
        final String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name))
        {

            // Decoding turns "Lab%20Macs" into "Lab Macs". If decoding throws, name keeps its raw
            // value untrimmed, because trim runs inside the try.
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // Its ok continue without it.
            }

            // The name is first resolved to an id and then read the same way as the id branch
            // below.
            int cid = ConfigurationHelper.getIDFromName(name);
            o = new ConfigurationHelper().read(cid);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            // isNumeric accepts digits only, so "-1", "12a" and "" skip this branch. A digit
            // string above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
            o = new ConfigurationHelper().read(Integer.parseInt(id));
        }

        return o;
    }


    /**
     * Any exception is logged at debug level and the pairs built so far are returned. A failure
     * part way through the loop therefore yields a shorter list rather than an error.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(final Map<String, Object> uriVariables)
    {
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try
        {
            final List<Configuration> results = ConfigurationHelper.getConfigurations();

            // The first pair carries the root name, with the list itself as its value.
            objectListXML.add(new XMLObjectPair( "computer_configurations", objectListXML));
            // size is counted by APIUtils.objectCount over the same results and user that the
            // SiteIterable below walks.
            objectListXML.add(new XMLObjectPair( "size", APIUtils.objectCount(results, user)));
            for (Configuration o : new SiteIterable<>(results, user))
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                // Each configuration gets its own child list, holding only id and name.
                objectListXML.add(new XMLObjectPair("computer_configuration", objectXML));

                objectXML.add(new XMLObjectPair( "id", o.getID()));          //id : Int: <consecutive integer>
                objectXML.add(new XMLObjectPair( "name", o.getName()));      //name : String: <Configuration name>
            }
        }
        catch (Exception e)
        {
            jamfLog.debug("Exception in computer_configuration mapXMLObjectsToList" + e, e);
        }

        return objectListXML;
    }


    /**
     * Renders crudObject, which must already be set when this runs; uriVariables is not read.
     * Sections go out in a fixed order: general, packages, scripts, printers, directory_bindings,
     * management, home_page and partitions.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(final Map<String, Object> uriVariables)
    {
        final Configuration o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "computer_configuration", objectXML));

        // ---------- GENERAL ----------
        List<XMLObjectPair> generalXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "general", generalXML));
        generalXML.add(new XMLObjectPair( "id", o.getID())); //id : Int: <consecutive integer>
        generalXML.add(new XMLObjectPair( "name", o.getName())); //name : String: <Configuration name>
        generalXML.add(new XMLObjectPair( "description", o.getDescription())); //description : String: <Configuration description>
        generalXML.add(new XMLObjectPair( "type", o.getTypeDisplay())); //type : String: <"Static" or "Smart">
        // parent is emitted, and getParentConfiguration called, only for smart configurations;
        // static ones have no parent element.
        if (o.isSmartConfiguration())
            generalXML.add(new XMLObjectPair( "parent", o.getParentConfiguration().getName())); // parent : String: <Name of static Configuration that Smart Configuration is parented under>

        // ---------- PACKAGES ----------
        List<XMLObjectPair> packagesXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "packages", packagesXML));
        // Each related package, script, printer and binding is rendered by its resource's static
        // helper and wrapped by APIUtils.getXMLListPair under a singular element name. An empty
        // collection leaves just the empty plural element.
        for (com.pelreren.jss.objects.packages.Package p : o.getPackages())
        {
            packagesXML.add(APIUtils.getXMLListPair(
                    "package",
                    PackageResource.packageXML(p))); //id/name : Int/String: <Package id/name>
        }

        // ---------- SCRIPTS ----------
        List<XMLObjectPair> scriptsXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "scripts", scriptsXML));
        for (Script s : o.getScripts())
        {
            scriptsXML.add(APIUtils.getXMLListPair(
                    "script",
                    ScriptResource.scriptXML(s))); //id/name : Int/String: <Script id/name>
        }

        // ---------- PRINTERS ----------
        List<XMLObjectPair> printersXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "printers", printersXML));
        for (Printer p : o.getPrinters())
        {
            printersXML.add(APIUtils.getXMLListPair(
                    "printer",
                    PrinterResource.printerXML(p))); //id/name : Int/String: <Printer id/name>
        }

        // ---------- DIRECTORY-BINDINGS ----------
        List<XMLObjectPair> bindingsXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "directory_bindings", bindingsXML));
        for (DirectoryBinding db : o.getDirectoryBindings())
        {
            bindingsXML.add(APIUtils.getXMLListPair(
                    "directory_binding",
                    DirectoryBindingResource.directoryBindingXML(db))); //id/name : Int/String: <Directory Binding id/name>
        }

        // ---------- MANAGEMENT ----------
        List<XMLObjectPair> managementXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "management", managementXML));
        managementXML.add(new XMLObjectPair( "username", o.getSshUsername())); //username : String: <username>
        // Unlike the other fields, the password pair is built with HashUtils.HashAlgorithm.SHA256
        // and a SINCE attribute of "9.5", as well as the getSshPassword value.
        managementXML.add(new XMLObjectPair(   "password", o.getSshPassword()
                , HashUtils.HashAlgorithm.SHA256
                , new Pair<XMLObjectPair.XMLAttribute,String>(XMLObjectPair.XMLAttribute.SINCE, "9.5"))); //password : String: <password>
        managementXML.add(new XMLObjectPair( "create_account", o.isCreateIfNeeded()));   //create_account : boolean: <Management Account>
        managementXML.add(new XMLObjectPair( "hide_account", o.isHide()));               //hide_account : boolean: <Hide from Users>
        managementXML.add(new XMLObjectPair( "allow_ssh_for_management_only", o.isSecureSSH()));        //allow_ssh_for_management_only : boolean: <Enable Secure SSH>

        // ---------- HOME_PAGE ----------
        objectXML.add( new XMLObjectPair(   "home_page", o.getHomepage()));

        // ---------- PARTITIONS ----------
        List<XMLObjectPair> partitionsXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair( "partitions", partitionsXML));
        // Each partition gets name, size_gb, maximum_percentage and format, then exactly one field
        // chosen by format and restore flag, then reimage and append_to_name.
        for (PartitionForImaging partition : o.getPartitions())
        {
            List<XMLObjectPair> partitionXML = new ArrayList<>();
            partitionsXML.add(new XMLObjectPair("partition", partitionXML));
            partitionXML.add(new XMLObjectPair(   "name", partition.getName()));              //name : String: <Partition name>
            partitionXML.add(new XMLObjectPair(   "size_gb", partition.getSize()));              //size_gb : Int: <Partition size>
            partitionXML.add(new XMLObjectPair(   "maximum_percentage", partition.getMaxPercent()));      //maximum_percentage : Int: <Maximum, as a percentage, available to Partition>
            partitionXML.add(new XMLObjectPair(   "format", partition.getFormat()));           //format : String: <Partition imaging format>

            // ---------- Winclone Image & OS-Package ----------
            com.pelreren.jss.objects.packages.Package parentPackage = PackageHelper.getPackageByID(partition.getPackageID());                             //winclone_image/os_package : String: <name of Winclone Image or OS Package>
            // This is a case-sensitive substring test. The PartitionForImaging default "Journaled
            // HFS+" takes this branch, while "NTFS" or a lowercase "hfs" falls through to the
            // winclone_image branch.
            if (partition.getFormat().contains("HFS"))// HFS partition
            {
                partitionXML.add(new XMLObjectPair(   "is_restore_partition", partition.isRestorePartition()));  //is_restore_partition : boolean
                // An HFS restore partition reports the package it installs. Any other HFS
                // partition reports the configuration it installs.
                if (partition.isRestorePartition())
                {
                    if (parentPackage != null)
                    {
                        partitionXML.add(new XMLObjectPair(   "os_package", parentPackage.getName()));
                    }
                    else
                    {
                        // When getPackageByID returns null, the literal "None" is written in place
                        // of a name.
                        partitionXML.add(new XMLObjectPair(   "os_package", "None"));
                    }
                }
                else
                {
                    // Example: format "Journaled HFS+", restore false and configurationID 7 give
                    // computer_configuration set to configuration 7's name, or "None" if the
                    // lookup returns null.
                    Configuration configuration = ConfigurationHelper.getConfigurationByID(partition.getConfigurationID());      // computer_configuration : String: <name of Computer Configuration>
                    if (configuration != null)
                        partitionXML.add(new XMLObjectPair(   "computer_configuration", configuration.getName()));
                    else
                        partitionXML.add(new XMLObjectPair(   "computer_configuration", "None"));
                }
            }
            else//winclone image
            {
                if (parentPackage != null)
                {
                    partitionXML.add(new XMLObjectPair(   "winclone_image", parentPackage.getName()));
                }
                else
                {
                    // Same fallback as os_package: no package found means the value "None".
                    partitionXML.add(new XMLObjectPair(   "winclone_image", "None"));
                }
            }

            partitionXML.add(new XMLObjectPair(   "reimage", partition.isShouldReImage()));           //reimage : boolean: <ReImage>
            partitionXML.add(new XMLObjectPair(   "append_to_name", partition.getAppendToComputerName())); //append_to_name : String: <Text appended to Computer Name>
        }

        return objectXML;
    }


    /**
     * Only the root's direct children are parsed; the root element's own name is never checked.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(final Element root)
    {
        final NodeList nl = root.getChildNodes();
        List<XMLObjectPair> elements = parse_configuration(nl);

        return elements;
    }


    /**
     * Known section names are handed to their parsers. Any other element is a leaf: no children
     * gives "", and exactly one child gives that child's trimmed text. An unknown element with two
     * or more children matches no branch and is dropped.
     */
    protected List<XMLObjectPair> parse_configuration(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // "#text" nodes, such as whitespace between elements, are skipped here and in every
            // parser below.
            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "general".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
            }
            else if ( "packages".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_packages(x)));
            }
            else if ( "scripts".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_scripts(x)));
            }
            else if ( "printers".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_printers(x)));
            }
            else if ( "directory_bindings".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_directory_bindings(x)));
            }
            else if ( "management".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_management(x)));
            }
            else if ( "partitions".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_partitions(x)));
            }
            else if (x.getLength() == 0)
            {
                // An element with no children, such as <description/>, still produces a pair, with
                // an empty-string value.
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                // <name> Lab </name> has one text child and yields "Lab".
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }


    /**
     * This is a generic parse method that will handle the general section of a General{} section
     *
     * @param nl node list
     * @return the parsed name/value pairs
     */
    protected List<XMLObjectPair> parse_general(final NodeList nl)
    {
        // Flat parser: it never recurses, so a child element holding further elements, other than
        // a single text node, is dropped.
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }


    /**
     * Each <package> goes to a new PackageResource's parse_package. Other children follow the leaf
     * rules of parse_configuration.
     */
    protected List<XMLObjectPair> parse_packages(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "package".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, new PackageResource().parse_package(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Flat leaf parser for one package's children, such as id and name, with the same empty and
     * single-child rules.
     */
    protected List<XMLObjectPair> parse_package(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Each <script> goes to parse_script; any other element is treated as a leaf.
     */
    protected List<XMLObjectPair> parse_scripts(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "script".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_script(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Flat leaf parser for one script's children.
     */
    protected List<XMLObjectPair> parse_script(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Each <printer> goes to parse_printer; any other element is treated as a leaf.
     */
    protected List<XMLObjectPair> parse_printers(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "printer".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_printer(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Flat leaf parser for one printer's children.
     */
    protected List<XMLObjectPair> parse_printer(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Each <directory_binding> goes to parse_directory_binding; any other element is treated as a
     * leaf.
     */
    protected List<XMLObjectPair> parse_directory_bindings(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "directory_binding".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_directory_binding(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Directory bindings are the only section nested one level deeper: <active_directory> has its
     * own parser, and other children are leaves.
     */
    protected List<XMLObjectPair> parse_directory_binding(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "active_directory".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_active_directory(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Flat leaf parser for the active_directory block inside a directory binding.
     */
    protected List<XMLObjectPair> parse_active_directory(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Flat leaf parser: username, password and the account flags all stay trimmed strings at this
     * stage.
     */
    protected List<XMLObjectPair> parse_management(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * Each <partition> goes to parse_partition; any other element is treated as a leaf.
     */
    protected List<XMLObjectPair> parse_partitions(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if ( "partition".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parse_partition(x)));
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }



    /**
     * Flat leaf parser for one partition's fields, such as name, size_gb and format.
     */
    protected List<XMLObjectPair> parse_partition(final NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // do nothing
            }
            else if (x.getLength() == 0)
            {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1)
            {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;

    }


    /**
     * The status starts successful and holds the new object. set_configuration returns a blank
     * string on success or an error message otherwise. On failure the status is marked failed and
     * carries that message, and the partly filled object is still returned in it.
     */
    @Override
    protected CRUDStatus<Configuration> createObject(final List<XMLObjectPair> elements)
    {
        final Configuration o = new Configuration();
        CRUDStatus<Configuration> status = new CRUDStatus<>(true, o);

        String worked = o.set_configuration(this.getObjectDefinition(elements));

        if (StringUtils.isBlank(worked))
        {
            // The required-field check runs before the duplicate check, so when both fail the
            // later "Duplicate name" message replaces the earlier one.
            status = this.checkRequiredFields(status);

            int cid = ConfigurationHelper.getIDFromName(o.getName());
            // Any positive id already mapped to this name counts as a duplicate, because a new
            // object has no id of its own to exempt.
            if (cid > 0)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }

            if (!o.isSmartConfiguration())
            {

                // A static configuration has its parent id forced to -1, which discards any parent
                // given in the input.
                o.setParentConfigID(-1);
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }


    /**
     * Edits are applied to the object returned by getCopy, not to crudObject itself, and that copy
     * travels in the returned status.
     */
    @Override
    protected CRUDStatus<Configuration> updateObject(Configuration crudObject, final List<XMLObjectPair> elements)
    {
        final Configuration o = crudObject.getCopy();
        CRUDStatus<Configuration> status = new CRUDStatus<>(true, o);

        String worked = o.set_configuration(this.getObjectDefinition(elements));

        if (StringUtils.isBlank(worked))
        {
            status = this.checkRequiredFields(status);

            int cid = ConfigurationHelper.getIDFromName(o.getName());
            // A configuration's own id is exempt. If configuration 5 is named "Lab", saving 5 as
            // "Lab" passes, while renaming 9 to "Lab" fails with "Duplicate name".
            if (cid > 0 && cid != o.getID())
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }

            if (!o.isSmartConfiguration())
            {
                o.setParentConfigID(-1);
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }


    /**
     * Only the name is required. The same status object is changed in place and returned, so
     * callers may ignore the return value or reassign it.
     */
    private CRUDStatus<Configuration> checkRequiredFields(CRUDStatus<Configuration> status)
    {
        Configuration configuration = status.getCrudObject();

        if ( StringUtils.isBlank(configuration.getName()) )
        {
            status.setSuccessful(false);
            status.setMessage( "Configuration name is required" );
        }

        return status;
    }

}
