/*
 * Exposes printers through the API framework: a URI lookup by name or numeric ID, conversion of a
 * Printer to ordered XML pairs, and parsing of a request's XML children into name/value pairs.
 * createObject and updateObject apply those pairs through set_printer and then validate the
 * result, reporting any failure in the returned CRUDStatus. All lookups go through one
 * PrinterHelper obtained from SpringBridge.
 */
package com.pelreren.jss.objects.printer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrinterResource extends APIResource<Printer>
{
    /**
     * Fetched once when the class is loaded and shared by every instance, so the Spring beans must
     * be available before this class is first used.
     */
    private static PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();

    public PrinterResource()
    {
        super(new Printer(), printerHelper);
    }


    @Override
    protected Printer getObject(Map<String, Object> uriVariables)
    {
        Printer o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // A name takes precedence over an ID; with neither, or with an ID holding anything but
        // digits, the result is null.
        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // Decoding turns "Front%20Desk" into "Front Desk" before trimming; if UTF-8
                // decoding throws, the raw name is used.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
            }

            o = printerHelper.getPrinterByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            o = printerHelper.getPrinterByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // crudObject is the object held by the base class; the URI variables are not used here.
        Printer o = crudObject;
        return printerXML(o);
    }

    public static List<XMLObjectPair> printerXML(Printer p)
    {
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("printer", objectXML));
        objectXML.add(new XMLObjectPair("id", p.getID()));
        objectXML.add(new XMLObjectPair("name", p.getName()));
        objectXML.add(new XMLObjectPair("category", p.getCategoryName()));
        objectXML.add(new XMLObjectPair("uri", p.getDeviceURI()));
        objectXML.add(new XMLObjectPair("CUPS_name", p.getCupsName()));
        objectXML.add(new XMLObjectPair("location", p.getLocation()));
        objectXML.add(new XMLObjectPair("model", p.getModel()));
        objectXML.add(new XMLObjectPair("info", p.getInfo()));
        objectXML.add(new XMLObjectPair("notes", p.getNotes()));
        objectXML.add(new XMLObjectPair("make_default", p.isMakeDefault()));
        objectXML.add(new XMLObjectPair("use_generic", p.isUseGeneric()));
        objectXML.add(new XMLObjectPair("ppd", p.getPPD()));
        // The PPD contents are written only for printers not set to use the generic driver, and
        // are decoded with the default charset.
        if (!p.isUseGeneric())
        {
            objectXML.add(new XMLObjectPair("ppd_contents", new String(p.getContents(), EncodingUtils.DEFAULT_CHARSET)));
        }
        objectXML.add(new XMLObjectPair("ppd_path", p.getPPDPath()));
        objectXML.add(new XMLObjectPair("os_requirements", p.getOsRequirements()));

        return objectXML;

    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements = parse_printer(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_printer(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++)
        {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();
            // Whitespace text nodes between elements are skipped.
            if (!"#text".equals(nodeName))
            {
                // An empty element becomes an empty value and an element with one child becomes
                // its trimmed text, so <name> Laser </name> yields ("name", "Laser"); elements
                // with more than one child are left out.
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<Printer> createObject(List<XMLObjectPair> elements)
    {
        Printer o = new Printer();
        CRUDStatus<Printer> status = new CRUDStatus<>(true, o);

        // set_printer returns a blank string on success, otherwise an error message that becomes
        // the status message.
        String worked = o.set_printer(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            // The duplicate-name check runs after the required-field check, so its message
            // replaces the blank-name message when both apply.
            Printer check = this.printerHelper.getPrinterByName(o.getName());
            if (check != null)
            {
                // duplicate name
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            // object not valid
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<Printer> updateObject(Printer o, List<XMLObjectPair> elements)
    {
        // Changes are applied to the object from getCopy, and that object is what the returned
        // status carries.
        Printer crudObject = o.getCopy();
        CRUDStatus<Printer> status = new CRUDStatus<>(true, crudObject);
        String worked = crudObject.set_printer(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            Printer check = this.printerHelper.getPrinterByName(crudObject.getName());
            // Keeping the printer's own name is allowed; only a stored printer with a different ID
            // counts as a duplicate.
            if (check != null && check.getID() != crudObject.getID())
            {
                // duplicate name
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            // object not valid
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Only the name is required; a blank name marks the status failed but does not stop the
     * caller's later checks.
     */
    private CRUDStatus<Printer> checkRequiredFields(CRUDStatus<Printer> status)
    {
        Printer o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("Printer name is required");
        }
        return status;
    }


}
