/*
 * Keeps a list of AirPrint printers for one configuration profile payload, each holding an IP
 * address and a resource path. Entries come from stored XML through setAirPrint, or from AJAX
 * handlers that edit, delete or read the list. Every handler ends by writing the full current list
 * into the response document as key and value elements. appendXML writes the whole list under the
 * AirPrint key, after the common payload keys.
 */
package com.pelreren.jss.mdm.ipcu.payloads.airprint;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AirPrint extends Payload
{
    
    public static final String PayloadType = "com.apple.airprint";

    public static final String SIDE_TAB_AIRPRINT = "AirPrint";

    public static final String FIELD_CONFIGURE_AIRPRINT = "FIELD_CONFIGURE_AIRPRINT";
    public static final String FIELD_AIRPRINT_PRINTER_LABEL = "FIELD_AIRPRINT_PRINTER_LABEL";

    public static final String AJAX_AIRPRINT_EDIT_PRINTERS = "AJAX_AIRPRINT_EDIT_PRINTERS";
    public static final String AJAX_AIRPRINT_DELETE_PRINTERS = "AJAX_AIRPRINT_DELETE_PRINTERS";
    public static final String AJAX_AIRPRINT_READ_PRINTERS = "AJAX_AIRPRINT_READ_PRINTERS";


    /**
     * Ordered printer list; new entries always go to the end.
     */
    private List<AirPrintDictionary> AirPrint;

    
    public AirPrint ()
    {       
        super(PayloadType,"AirPrint","");
        setDefaults();
    }
    
    public AirPrint (String description)
    {       
        super(PayloadType,"AirPrint",description);
        setDefaults();
    }

    
    @Override 
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        AirPrint = new ArrayList<AirPrintDictionary>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device,Configuration configuration) throws ConfigurationProfileException       
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(AirPrint, "AirPrint",doc,parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent,this);
    }

    /**
     * @return the AirPrint
     */
    public List<AirPrintDictionary> getAirPrint()
    {
        return AirPrint;
    }

    /**
     * @param n the AirPrint to set
     */
    public void setAirPrint(Node n)
    {
        NodeList nl = n.getChildNodes();
        for (int i=0;i < nl.getLength(); i++)
        {
            AirPrintDictionary data = new AirPrintDictionary(nl.item(i));
            // Child nodes that yield no IPAddress are skipped. Parsed entries are appended to
            // whatever the list already holds.
            if (data.get("IPAddress") != null)
            {
                AirPrint.add(data);
            }
        }
    }

    /**
     * @param IPAddress the IP address of the AirPrint to add
     * @param ResourcePath the resource path of the AirPrint to add
     */
    public void addAirPrint(String IPAddress, String ResourcePath)
    {
        AirPrintDictionary data = new AirPrintDictionary(IPAddress, ResourcePath);
        AirPrint.add(data);
    }

    /**
     * @param IPAddress the IP address of the AirPrint to remove
     */
    public void removeAirPrint(String IPAddress)
    {
        if (IPAddress != null)
        {
            for (int i=0;i<AirPrint.size();i++)
            {
                // Matching ignores case, so "PRINTER.local" matches a stored "printer.local"; only
                // the first match is removed.
                if (AirPrint.get(i).get("IPAddress").toString().toLowerCase().equals(IPAddress.toLowerCase()))
                {
                    AirPrint.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * @param index the index of the AirPrint to remove
     */
    public void removeAirPrint(int index)
    {
        // Out-of-range indices, including negative ones, are ignored.
        if (index >= 0 && index < AirPrint.size())
        {
            AirPrint.remove(index);
        }
    }
    
    @Override 
    public boolean isAllowMultiplePayloads()
    {
        // Reports that this payload type does not allow multiple instances.
        return false;
    }


    public static Triple<String,String,String> getPayloadOption()
    {
        // Returns the side tab name, the payload type and the configure field, in that order.
        return new Triple<String,String,String>(SIDE_TAB_AIRPRINT,PayloadType,FIELD_CONFIGURE_AIRPRINT);
    }


    public void ajaxEditPrinters(Document xmldoc, Element root, HttpServletRequest request) 
        {
            //edit works by removing the old one (just in case a key has changed) and adding a new one
            String oldKey = request.getParameter("oldKey");
            // Removing first means an edit that changes the address leaves no stale entry, and the
            // edited printer moves to the end of the list. A null oldKey removes nothing, so the
            // call then acts as a plain add.
            removeAirPrint(oldKey);
            
            String key = request.getParameter("key");
            String value = request.getParameter("value");
            addAirPrint(key, value);
           writeAirPrintPrinters(xmldoc, root);
    
        }
    
    
    public void ajaxDeletePrinters(Document xmldoc, Element root, HttpServletRequest request) 
        {
            String key = request.getParameter("key");
            // Deletes the first printer whose address matches the key, ignoring case.
            removeAirPrint(key);
           writeAirPrintPrinters(xmldoc, root);
            
        }

    public void ajaxReadPrinters(Document xmldoc, Element root) 
        {
            writeAirPrintPrinters(xmldoc, root);
        }

    private void writeAirPrintPrinters(Document xmldoc, Element root) {
        for ( AirPrintDictionary dictionary : getAirPrint() )
            {
                if ( dictionary != null )
                    {
                        // Each printer adds a key element holding its address and then a value
                        // element holding its path, so the pairs appear as alternating siblings
                        // under root, in list order.
                        XMLUtils.addElementToDocument(xmldoc, root, "key", dictionary.getIPAddress());
                        XMLUtils.addElementToDocument(xmldoc, root, "value", dictionary.getResourcePath());
                    }
            }
    }
}
