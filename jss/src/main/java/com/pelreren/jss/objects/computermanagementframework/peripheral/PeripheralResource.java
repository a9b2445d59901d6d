/*
 * Exposes peripheral records through the XML API in both directions. For a read, getObject finds
 * the record by numeric id, then mapObjectToXML builds a nested XMLObjectPair tree holding the
 * general, location, purchasing and attachments sections that the request's subset selects.
 * mapObjectsToXMLList builds a short listing of all peripherals. For a write, mapXMLToObject and
 * the parse_ methods turn the posted DOM into the same kind of pair tree, which createObject or
 * updateObject load into a Peripheral and then check with checkRequiredFields. The section bitmask
 * in putTypes is instance state that mapObjectToXML both sets and reads.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PeripheralResource extends APIResource<Peripheral>
{
    // putType constants
    private static final int General = 1;
    /**
     * The section constants General, Location, Purchasing and Attachments are distinct powers of
     * two (1, 2, 4, 8). Any mix of them can therefore be ORed into putTypes and tested one at a
     * time with a bitwise AND.
     */
    private static final int Location = 2;
    private static final int Purchasing = 4;
    private static final int Attachments = 8;
    // instance variables
    private int putTypes = 0;

    /**
     * Gives the base class a blank Peripheral and a PeripheralHelper. The crudObject read in
     * mapObjectToXML is a field that the base class supplies.
     */
    public PeripheralResource()
    {
        super(new Peripheral(), new PeripheralHelper());
    }

    @Override
    protected Peripheral getObject(Map<String, Object> uriVariables)
    {
        Peripheral core = null;
        String id = (String)uriVariables.get("id");
        // Returns null unless the "id" URI variable is non-blank and all digits, so an id such as
        // "12a" never reaches the lookup. The blank test is needed because StringUtils.isNumeric
        // on its own accepts an empty string.
        if ( (StringUtils.isNotBlank(id)) && StringUtils.isNumeric(id) )
            core = PeripheralHelper.getPeripheralByID(id);
        return core;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        Peripheral target = crudObject;
        // The host identifier of the current request is kept so that it can prefix every
        // attachment link built further down.
        String server = request.getHostRef().getHostIdentifier();
        String putType = (String)uriVariables.get("subset");
        // A missing or blank subset selects every section: 0x0fff sets the low twelve bits, which
        // include all four section flags.
        if (StringUtils.isBlank(putType))
            putTypes |= 0x0fff;
        else
        {
            // Section names are matched as lower-case substrings anywhere in the subset. For
            // example, "General&Purchasing" gives 1 | 4 = 5, and case, order and separators make
            // no difference.
            putType = putType.toLowerCase();
            if (putType.indexOf("general") != -1)
                putTypes |= General;
            if (putType.indexOf("location") != -1)
                putTypes |= Location;
            if (putType.indexOf("purchasing") != -1)
                putTypes |= Purchasing;
            if (putType.indexOf("attachments") != -1)
                putTypes |= Attachments;
        }
        List<XMLObjectPair> peripheral = new ArrayList<XMLObjectPair>();
        peripheral.add(new XMLObjectPair("peripheral", peripheral));
        if( (putTypes & General) != 0)
        {
            List<XMLObjectPair> general = new ArrayList<XMLObjectPair>();
            peripheral.add(new XMLObjectPair("general", general));
            // The type is looked up by the peripheral's type name so that the field labels written
            // below come from the type's own definition rather than from the peripheral.
            PeripheralType periph_type = PeripheralTypeHelper.getPeripheralTypeByName(target.getType());
            general.add(new XMLObjectPair("id", target.getID()));
            general.add(new XMLObjectPair("bar_code_1", target.getBarCode1()));
            general.add(new XMLObjectPair("bar_code_2", target.getBarCode2()));

            general.add(new XMLObjectPair("type", periph_type.getName()));
            List<XMLObjectPair> field = new ArrayList<XMLObjectPair>();
            general.add(new XMLObjectPair("fields", field));
            // Seven field slots are read by index. A slot is written only when the type gives it a
            // non-blank name, so a type that names only slots 0 and 2 yields two field entries,
            // each pairing the name with the peripheral's stored value.
            for (int i = 0; i < 7; i++)
            {
                String fielddata = target.getField(i);
                String fieldname = periph_type.getFieldName(i);
                if (StringUtils.isNotBlank(fieldname))
                {
                    List<XMLObjectPair> dataField = new ArrayList<XMLObjectPair>();
                    field.add(new XMLObjectPair("field", dataField));
                    dataField.add(new XMLObjectPair("name", fieldname));
                    dataField.add(new XMLObjectPair("value", fielddata));
                }
            }
            // The site is turned into its own XML subtree by APIScopeSiteUtils instead of being
            // written as a single value.
            general.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(target.getSite())));

            general.add(new XMLObjectPair("computer_id", target.getParentComputerID()));
        }
        if( (putTypes & Location) != 0)
        {
            LocationInformation locationdata = target.getLocationInformation();
            // When the peripheral has no location data, the selected section is still emitted, but
            // as an empty "location" element.
            if (locationdata != null)
            {
                List<XMLObjectPair> location = new ArrayList<XMLObjectPair>();
                peripheral.add(new XMLObjectPair("location", location));
                location.add(new XMLObjectPair("username", locationdata.getUsername()));
                location.add(new XMLObjectPair("real_name", locationdata.getRealname()));
                location.add(new XMLObjectPair("email_address", locationdata.getEmail()));
                location.add(new XMLObjectPair("position", locationdata.getPosition()));
                location.add(new XMLObjectPair("phone", locationdata.getPhone()));
                location.add(new XMLObjectPair("department", locationdata.getDepartment().getName()));
                location.add(new XMLObjectPair("building", locationdata.getBuilding().getName()));
                location.add(new XMLObjectPair("room", locationdata.getRoom()));
            }
            else
                peripheral.add(new XMLObjectPair("location", ""));
        }
        if( (putTypes & Purchasing) != 0)
        { 
            PurchasingInformation poData = target.getPurchasingInformation();
            // As with location, missing purchasing data still produces an empty "purchasing"
            // element when that section is selected.
            if (poData != null)
            {
                List<XMLObjectPair> purchasing = new ArrayList<XMLObjectPair>();
                peripheral.add(new XMLObjectPair("purchasing", purchasing));
                purchasing.add(new XMLObjectPair("is_purchased", poData.isPurchased()));
                purchasing.add(new XMLObjectPair("is_leased", poData.isLeased()));
                purchasing.add(new XMLObjectPair("po_number", poData.getPoNumber()));
                purchasing.add(new XMLObjectPair("vendor", poData.getVendor()));
                purchasing.add(new XMLObjectPair("applecare_id", poData.getAppleCareID()));
                purchasing.add(new XMLObjectPair("purchase_price", poData.getPurchasePrice()));
                purchasing.add(new XMLObjectPair("purchasing_account", poData.getPurchasingAccount()));
                // Each of the purchase, warranty and lease dates is written three ways: a legacy
                // display string, epoch milliseconds taken from the Calendar, and a UTC display
                // string.
                purchasing.add(new XMLObjectPair("po_date", APIUtils.getLegacyDateDisplay(poData.getPoDate(), null)));
                purchasing.add(new XMLObjectPair("po_date_epoch", poData.getPoDate().getTimeInMillis()));
                purchasing.add(new XMLObjectPair("po_date_utc", APIUtils.getUTCDateTimeDisplay(poData.getPoDate(), null)));
                purchasing.add(new XMLObjectPair("warranty_expires", APIUtils.getLegacyDateDisplay(poData.getWarrantyDate(), null)));
                purchasing.add(new XMLObjectPair("warranty_expires_epoch", poData.getWarrantyDate().getTimeInMillis()));
                purchasing.add(new XMLObjectPair("warranty_expires_utc", APIUtils.getUTCDateTimeDisplay(poData.getWarrantyDate(), null)));
                purchasing.add(new XMLObjectPair("lease_expires", APIUtils.getLegacyDateDisplay(poData.getLeaseDate(), null)));
                purchasing.add(new XMLObjectPair("lease_expires_epoch", poData.getLeaseDate().getTimeInMillis()));
                purchasing.add(new XMLObjectPair("lease_expires_utc", APIUtils.getUTCDateTimeDisplay(poData.getLeaseDate(), null)));
                purchasing.add(new XMLObjectPair("life_expectancy", poData.getLifeExpectancy()));
                purchasing.add(new XMLObjectPair("purchasing_contact", poData.getPurchasingContact()));
            }
            else
                peripheral.add(new XMLObjectPair("purchasing", ""));
        }
        if( (putTypes & Attachments) != 0)
        {
            List<FileAttachment> attachments = target.getAttachments();
            // The attachments element is added whenever the section is selected, so a null list
            // gives an empty element rather than no element.
            List<XMLObjectPair> allattachments = new ArrayList<XMLObjectPair>();
            peripheral.add(new XMLObjectPair("attachments", allattachments));
            if (attachments != null)
            {
                for (FileAttachment i : attachments)
                {
                    String filename = i.getName();
                    // Each link is the request host, followed by the attachment page path, the
                    // attachment id and a fixed o=r parameter.
                    String uri = server + "/attachment.html?id=" + i.getID() + "&o=r";
                    List<XMLObjectPair> singleattachment = new ArrayList<XMLObjectPair>();
                    allattachments.add(new XMLObjectPair("attachment", singleattachment));
                    singleattachment.add(new XMLObjectPair("id", i.getID()));
                    singleattachment.add(new XMLObjectPair("filename", filename));
                    singleattachment.add(new XMLObjectPair("uri", uri));
                }
            }
        }
        return peripheral;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        List<XMLObjectPair> periphs = new ArrayList<XMLObjectPair>();
        try
        {
            List<Peripheral> pa = PeripheralHelper.getPeripherals();
            periphs.add(new XMLObjectPair("peripherals", periphs));
            // The size is computed by APIUtils.objectCount over the full list for this user. The
            // loop then walks a SiteIterable built from that same list and user, so both receive
            // the same inputs.
            periphs.add(new XMLObjectPair("size", APIUtils.objectCount(pa, user)));
            for(Peripheral core : new SiteIterable<Peripheral>(pa, user))
            {
                List<XMLObjectPair> p1 = new ArrayList<XMLObjectPair>();
                periphs.add(new XMLObjectPair("peripheral", p1));
                // List entries carry only identity fields (id, name, type, bar codes and parent
                // computer id), not the location, purchasing or attachment sections.
                p1.add(new XMLObjectPair("id", core.getID()));
                p1.add(new XMLObjectPair("name", core.getName()));
                p1.add(new XMLObjectPair("type", core.getType()));
                p1.add(new XMLObjectPair("bar_code_1", core.getBarCode1()));
                p1.add(new XMLObjectPair("bar_code_2", core.getBarCode2()));
                p1.add(new XMLObjectPair("computer_id", core.getParentComputerID()));
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at debug level, and the entries built so far are returned. The
            // caller therefore gets a possibly partial list rather than an exception.
            jamfLog.debug("Exception in class mapXMLObjectsToList"+e,e);
        }

        return periphs;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element object)
    {
        // Only the direct children of the root element are walked, and each recognised child
        // becomes one pair in the returned list.
        List<XMLObjectPair> elements = parse_peripheral(object.getChildNodes());
        return elements;
    }

    /**
     * Dispatches on element name. The general, location, purchasing and attachments sections are
     * parsed by their own methods into nested lists, and any other element is read as a leaf.
     */
    protected List<XMLObjectPair> parse_peripheral(NodeList args)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < args.getLength(); i++)
        {
            Node node1 = args.item(i);
            NodeList childNodes = node1.getChildNodes();
            String node_name = node1.getNodeName();
            // DOM "#text" nodes, such as the whitespace between elements, are skipped so that
            // indentation in the posted XML adds no pairs.
            if( "#text".equals(node_name) )
                continue;
            if("general".equals(node_name))
            {
                NodeList generalNodes = childNodes;
                arguments.add(new XMLObjectPair(node_name, parse_general(generalNodes)));
            }
            else if("location".equals(node_name))
            {
                NodeList locationNodes = childNodes;
                arguments.add(new XMLObjectPair(node_name, parse_location(locationNodes)));
            }
            else if("purchasing".equals(node_name))
            {
                NodeList purchasingNodes = childNodes;
                arguments.add(new XMLObjectPair(node_name, parse_purchasing(purchasingNodes)));
            }
            else if("attachments".equals(node_name))
            {
                NodeList attachmentNodes = childNodes;
                arguments.add(new XMLObjectPair(node_name, parse_attachments(attachmentNodes)));
            }
            else if(childNodes.getLength() == 0)
                arguments.add(new XMLObjectPair(node_name, ""));
            else if(childNodes.getLength() == 1)
                arguments.add(new XMLObjectPair(node_name, node1.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }

    /**
     * Reads the general section with the leaf rule, except that "fields" and "site" are descended
     * into and kept as nested lists.
     */
    protected List<XMLObjectPair> parse_general(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < args.getLength(); i++)
        {
            Node node2 = args.item(i);
            NodeList argx = node2.getChildNodes();
            String node_name = node2.getNodeName();
            if( "#text".equals(node_name) )
                continue;
            if("fields".equals(node_name))
            {
                NodeList fieldNodes = argx;
                fields.add(new XMLObjectPair(node_name, parse_fields(fieldNodes)));
            }
            else if("site".equals(node_name))
            {
                NodeList siteNodes = argx;
                fields.add(new XMLObjectPair(node_name, parse_site(siteNodes)));
            }
            else if(argx.getLength() == 0)
                fields.add(new XMLObjectPair(node_name, ""));
            else if(argx.getLength() == 1)
                fields.add(new XMLObjectPair(node_name, node2.getFirstChild().getTextContent().trim()));
            }
            return fields;
    }

    /**
     * Inside "fields", each "field" element becomes a nested list of its name and value leaves.
     * Other children fall back to the leaf rule.
     */
    protected List<XMLObjectPair> parse_fields(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < args.getLength(); i++)
        {
            Node node3 = args.item(i);
            NodeList argx = node3.getChildNodes();
            String node_name = node3.getNodeName();
            if( "#text".equals(node_name) )
                continue;
            if("field".equals(node_name))
            {
                NodeList fieldNodes = argx;
                fields.add(new XMLObjectPair(node_name, parse_field(fieldNodes)));
            }
            else if(argx.getLength() == 0)
                fields.add(new XMLObjectPair(node_name, ""));
            else if(argx.getLength() == 1)
                fields.add(new XMLObjectPair(node_name, node3.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }

    /**
     * A single field holds only leaves, normally its name and value. A child with nested elements
     * of its own is dropped by the leaf rule.
     */
    protected List<XMLObjectPair> parse_field(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < args.getLength(); i++)
        {
            Node node4 = args.item(i);
            NodeList argx = node4.getChildNodes();
            String node_name = node4.getNodeName();
            if( "#text".equals(node_name) )
                continue;
            if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(node_name, ""));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(node_name, node4.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }

    /**
     * The site children are read as flat leaves, giving a list such as an id pair and a name pair.
     */
    protected List<XMLObjectPair> parse_site(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < args.getLength(); i++)
        {
            Node node5 = args.item(i);
            NodeList argx = node5.getChildNodes();
            String nodename = node5.getNodeName();
            if( "#text".equals(nodename) )
                continue;
            if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(nodename, "" ));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(nodename, node5.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }

    /**
     * Location children are read as flat leaves. Department and building arrive here as plain text
     * values, not as nested objects.
     */
    protected List<XMLObjectPair> parse_location(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < args.getLength(); i++)
        {
            Node node6 = args.item(i);
            NodeList argx = node6.getChildNodes();
            String nodename = node6.getNodeName();
            if( "#text".equals(nodename) )
                continue;
            if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(nodename, "" ));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(nodename, node6.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }

    /**
     * Purchasing children are read as flat leaves, so every date and flag reaches the object
     * definition as trimmed text.
     */
    protected List<XMLObjectPair> parse_purchasing(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < args.getLength(); i++)
        {
            Node node7 = args.item(i);
            NodeList argx = node7.getChildNodes();
            String nodename = node7.getNodeName();
            if( "#text".equals(nodename) )
                continue;
            if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(nodename, "" ));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(nodename, node7.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }

    /**
     * Each "attachment" element is handed to parse_attachment. Other children fall back to the
     * leaf rule.
     */
    protected List<XMLObjectPair> parse_attachments(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < args.getLength(); i++)
        {
            Node node8 = args.item(i);
            NodeList argx = node8.getChildNodes();
            String nodename = node8.getNodeName();
            if( "#text".equals(nodename) )
                continue;
            if("attachment".equals(nodename))
                fields.add(new XMLObjectPair(nodename, parse_attachment(argx)));
            else if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(nodename, "" ));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(nodename, node8.getFirstChild().getTextContent().trim()));
        }
            return fields;
    }
    /**
     * The fields of a single attachment, such as id and filename, are read as flat leaves.
     */
    protected List<XMLObjectPair> parse_attachment(NodeList args)
    {
        List<XMLObjectPair> fields = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < args.getLength(); i++)
        {
            Node node9 = args.item(i);
            NodeList argx = node9.getChildNodes();
            String nodename = node9.getNodeName();
            if( "#text".equals(nodename) )
                continue;
            if( argx.getLength() == 0 )
                fields.add(new XMLObjectPair(nodename, "" ));
            else if( argx.getLength() == 1 )
                fields.add(new XMLObjectPair(node9.getNodeName(), node9.getFirstChild().getTextContent().trim()));
        }
        return fields;
    }
    @Override
    protected CRUDStatus<Peripheral> createObject(List<XMLObjectPair> elements)
    {
        Peripheral core = new Peripheral();
        // The status starts out successful and carries the new Peripheral. It is only marked
        // failed by a setter error or by checkRequiredFields.
        CRUDStatus<Peripheral> status = new CRUDStatus<Peripheral>(true,core);
        // set_peripheral returns error text. A blank result means the values were accepted, and
        // only then are type and field checks run.
        String bean_error = core.set_peripheral(getObjectDefinition(elements));
        if ( StringUtils.isBlank(bean_error) )
            status = checkRequiredFields(status);
        else
        {
            status.setSuccessful(false);
            status.setMessage(bean_error);
        }
        return status;
    }

    @Override
    protected CRUDStatus<Peripheral> updateObject(Peripheral crudObject, List<XMLObjectPair> elements)
    {
        // Setters and validation act on the object returned by getCopy rather than on crudObject
        // itself, and the status returned carries that copy.
        Peripheral core = crudObject.getCopy();
        CRUDStatus<Peripheral> status = new CRUDStatus<Peripheral>(true,core);
        String bean_error = core.set_peripheral(getObjectDefinition(elements));
        if ( StringUtils.isBlank(bean_error) )
            status = checkRequiredFields(status);
        else
        {
            status.setSuccessful(false);
            status.setMessage(bean_error);
        }

        // The location step runs only after the copy has passed every check.
        if (status.isSuccessful() )
        {
            // The location is copied before LocationInformationHelper.clearLocation runs and is
            // set back afterwards, so the values loaded from the request survive the clear.
            LocationInformation loc = core.getLocationInformation().getCopy();
            LocationInformationHelper.clearLocation(core, false);
            core.setLocationInformation(loc);
        }

        return status;
    }
    /**
     * Checks run in order: the type name must be non-blank, it must name a defined PeripheralType,
     * and then each sent field is validated against that type and stored. The first two checks
     * return at once with their own message.
     */
    private CRUDStatus<Peripheral> checkRequiredFields(CRUDStatus<Peripheral> status)
    {
        Peripheral core = status.getCrudObject();
        if ( StringUtils.isBlank(core.getType()) )
        {
            status.setSuccessful(false);
            status.setMessage("Field type must be specified");
            return status;
        }
        PeripheralType perType = PeripheralTypeHelper.getPeripheralTypeByName(core.getType());
        if(perType == null)
        {
            status.setSuccessful(false);
            status.setMessage("Problem with peripheral type that is not defined");
            return status;
        }
        else
        {
            // An undefined field name marks the status failed but the loop continues, so with
            // fields ("Color","Red"), ("Bogus","x") and ("Size","L"), Color and Size are still
            // stored while the status reports failure. The message left on the status is from the
            // last problem found.
            for (Pair<String, String> newData : core.getPeripheralTypeFields())
            {
                int fieldNumber = perType.getFieldNumber(newData.getFirst());
                // check to make sure field is a vaild field.
                if (fieldNumber == -1)
                {
                    status.setSuccessful(false);
                    status.setMessage("Problem with field type that is not defined");
                    continue;
                }
                // The index from getFieldNumber is used both to pick the field definition from
                // getFields and to choose which slot setField writes.
                PeripheralTypeField field = perType.getFields()[fieldNumber]; // fieldnum here is determined previously
                if (field.getType().equals("menu"))
                {
                    // a menu field only accepts one of its defined choices
                    if (!field.getChoices().contains(newData.getSecond()))
                    {
                        status.setSuccessful(false);
                        status.setMessage("Problem with field menu value that is not defined");
                        // A menu value outside the defined choices stops the loop, so neither this
                        // field nor any later one is stored.
                        break;
                    }
                }
                // Only the fields that were sent are set; other field values are left as they were.
                core.setField(fieldNumber, newData.getSecond());
            }
        }
        return status;
    }
}
