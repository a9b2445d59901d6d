/*
 * Serves netboot server records through the API by turning them into XML and back. getObject finds
 * the target server from a name or numeric id in the URI variables. mapObjectToXML and
 * mapObjectsToXMLList build ordered XMLObjectPair lists for single and list responses, and
 * mapXMLToObject flattens request elements into name/text pairs. createObject and updateObject
 * pass those pairs to set_netboot_server, then run checkRequiredFields and a duplicate-name lookup
 * through NetbootServerHelper, reporting the outcome in the returned CRUDStatus.
 */
package com.pelreren.jss.objects.netbootserver;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.SelectHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetbootServerResource extends APIResource<NetbootServer>
{

    public NetbootServerResource()
    {
        super(new NetbootServer(), new NetbootServerHelper());
    }

    /**
     * Name takes precedence over id: the id is consulted only when no non-blank name was given,
     * and only if it is all digits, so "12" is looked up but "12a" is not. When neither applies,
     * null is returned.
     */
    protected NetbootServer getObject(Map<String, Object> uriVariables)
    {
        NetbootServer o = null;

        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // Decode the url name in case it was sent encoded
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e)
            {
                // this should be impossible.
            }
            o = NetbootServerHelper.getNetbootServerByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            o = NetbootServerHelper.getNetbootServerByID(id);
        }

        return o;
    }

    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        NetbootServer o = this.crudObject;
        // The first pair names the wrapping element and carries this same list as its value; the
        // pairs added after it become that element's children in output order.
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        //mapping from bean to XML.
        objectXML.add(new XMLObjectPair("netboot_server", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("ip_address", o.getAddress()));

        // The config type sets three booleans: "ip" makes default_image true, "specific" makes
        // specific_image true, and "advanced" makes configure_manually true. Any other value
        // leaves all three false.
        objectXML.add(new XMLObjectPair("default_image", "ip".equals(o.getConfigType())));
        objectXML.add(new XMLObjectPair("specific_image", "specific".equals(o.getConfigType())));

        // Only a platform equal to the PowerPC option value is reported as PowerPC; any other
        // value, including null, is reported as Intel.
        objectXML.add(new XMLObjectPair("target_platform", SelectHelper.ProcessorOptions.PowerPC.toValue().equals(o.getPlatform())
                ? SelectHelper.ProcessorOptions.PowerPC.toString() : SelectHelper.ProcessorOptions.Intel.toString()));

        objectXML.add(new XMLObjectPair("share_point", o.getSharePoint()));
        objectXML.add(new XMLObjectPair("set", o.getSetName()));
        objectXML.add(new XMLObjectPair("image", o.getImageName()));
        objectXML.add(new XMLObjectPair("protocol", o.getProtocol()));
        objectXML.add(new XMLObjectPair("configure_manually", "advanced".equals(o.getConfigType())));
        objectXML.add(new XMLObjectPair("boot_args", o.getBootArgs()));
        objectXML.add(new XMLObjectPair("boot_file", o.getBootFile()));
        objectXML.add(new XMLObjectPair("boot_device", o.getBootDevice()));

        return objectXML;
    }

    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements = parse_netboot_server(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        try
        {
            List<NetbootServer> results = NetbootServerHelper.getNetbootServers();

            // As with the single mapping, the root pair holds the list itself. Each server then
            // contributes a child list with only its id and name.
            objectListXML.add(new XMLObjectPair(APIUtils.getXMLLabel(crudObject.getHumanReadableNamePlural()), objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, this.user)));
            for (CRUDObject o : results)
            {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

                objectListXML.add(new XMLObjectPair(crudObject.getHumanReadableName().toLowerCase(), objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e)
        {
            // A failure part-way through is only logged, so the caller receives whatever pairs
            // were added before the exception.
            jamfLog.debug("Exception in default mapObjectsToXMLList" + e, e);
        }

        return objectListXML;
    }


    /**
     * "#text" nodes, such as whitespace between elements, are skipped. An element with no children
     * maps to an empty string, and one with a single child maps to that child's trimmed text:
     * <name> Lab </name> gives ("name", "Lab"). Elements with two or more children, such as nested
     * structures, are dropped.
     */
    protected List<XMLObjectPair> parse_netboot_server(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                continue;
            }
            if (x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }

    /**
     * set_netboot_server returns a blank string on success or an error message. Any message fails
     * the create without running further checks.
     */
    protected CRUDStatus<NetbootServer> createObject(List<XMLObjectPair> elements)
    {
        NetbootServer netbootServer = new NetbootServer();
        CRUDStatus<NetbootServer> status = new CRUDStatus<NetbootServer>(true, netbootServer);

        // Populate the object from the request elements.
        String worked = netbootServer.set_netboot_server(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked))
        {
            // The duplicate-name check runs after the required-field check, so a duplicate
            // replaces any message that check set.
            status = checkRequiredFields(status);
            NetbootServer check = NetbootServerHelper.getNetbootServerByName(netbootServer.getName());
            if (check != null)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

     protected CRUDStatus<NetbootServer> updateObject(NetbootServer crudObject, List<XMLObjectPair> elements)
     {
         // Request values are applied to the object returned by getCopy, and the returned status
         // carries that object.
         NetbootServer netbootServer = crudObject.getCopy();
         CRUDStatus<NetbootServer> status = new CRUDStatus<NetbootServer>(true, netbootServer);

         // Populate the copy from the request elements.
         String worked = netbootServer.set_netboot_server(getObjectDefinition(elements));

         if (StringUtils.isBlank(worked))
         {
            status = checkRequiredFields(status);
            NetbootServer check = NetbootServerHelper.getNetbootServerByName(netbootServer.getName());
            // A match whose ID equals this server's ID is the server itself, so only a match with
            // a different ID counts as a duplicate.
            if (check != null && check.getID() != netbootServer.getID())
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
         } else
         {
            status.setSuccessful(false);
            status.setMessage(worked);
         }

         return status;
     }

    /**
     * Checks run in a fixed order and the first failure sets the message: name, then address, then
     * mode-specific fields. "specific" needs share point, set and image, and "advanced" needs boot
     * args, device and file. Other config types need only name and address. The same status object
     * is returned, with only its flag and message changed.
     */
    private CRUDStatus<NetbootServer> checkRequiredFields(CRUDStatus<NetbootServer>status)
    {
        NetbootServer netbootServer = status.getCrudObject();
        jamfLog.debug("NetbootServerBaby:" + netbootServer);
        if (StringUtils.isBlank(netbootServer.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("Netboot server name is required");
        } else if (StringUtils.isBlank(netbootServer.getAddress()))
        {
            status.setSuccessful(false);
            status.setMessage("Netboot address is required");
        } else if (netbootServer.getConfigType().equals("specific"))
        {
            if (StringUtils.isBlank(netbootServer.getSharePoint()) || StringUtils.isBlank(netbootServer.getSetName()) || StringUtils.isBlank(netbootServer.getImageName()))
            {
               status.setSuccessful(false);
               status.setMessage("<share_point> <set> <image> are required for a specific image>");
            }
        } else if (netbootServer.getConfigType().equals("advanced"))
        {
            if (StringUtils.isBlank(netbootServer.getBootArgs()) || StringUtils.isBlank(netbootServer.getBootDevice()) || StringUtils.isBlank(netbootServer.getBootFile()))
            {
               status.setSuccessful(false);
               status.setMessage("<boot_args> <boot_file> <boot_device> are required for a manual image>");
            }
        }
        return status;
    }

}
