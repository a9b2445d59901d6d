/*
 * Holds a printing payload: a list of printers, a default printer and five flags. appendXML writes
 * these after the parent payload's keys, each under the same name as its field. Reading a profile
 * is handed to the parent class's fromXML. setUserPrinterList accepts the raw array node rather
 * than a list and converts each element to a string.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Printers offered to the user, the default printer and what may be changed.
 */
public class Printing extends Payload
{
    /**
     * Passed to the parent constructor as this payload's type.
     */
    public static final String PayloadType = "com.apple.mcxprinting";

    /**
     * Field names match the keys that appendXML writes.
     */
    private List<String> UserPrinterList;
    private String DefaultPrinter;
    private boolean RequireAdminToAddPrinters;
    private boolean AllowLocalPrinters;
    private boolean ShowOnlyManagedPrinters;
    private boolean PrintFooter;
    private boolean PrintMACAddress;

    public Printing()
    {
        super(PayloadType, "Printing", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // The list starts empty rather than null; DefaultPrinter stays null, and every flag except
        // AllowLocalPrinters starts false.
        UserPrinterList = new ArrayList<String>();
        AllowLocalPrinters = true;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The list and the default printer pass the extra true flag, which the boolean keys below
        // do not.
        XMLFormatUtility.appendValue(UserPrinterList, "UserPrinterList", doc, parent, true);
        XMLFormatUtility.appendValue(DefaultPrinter, "DefaultPrinter", doc, parent, true);
        XMLFormatUtility.appendValue(RequireAdminToAddPrinters, "RequireAdminToAddPrinters", doc, parent);
        XMLFormatUtility.appendValue(AllowLocalPrinters, "AllowLocalPrinters", doc, parent);
        XMLFormatUtility.appendValue(ShowOnlyManagedPrinters, "ShowOnlyManagedPrinters", doc, parent);
        XMLFormatUtility.appendValue(PrintFooter, "PrintFooter", doc, parent);
        XMLFormatUtility.appendValue(PrintMACAddress, "PrintMACAddress", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        // Hands this payload to the parent so it can fill its fields from the node.
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    public List<String> getUserPrinterList()
    {
        // Returns the live list, so changes a caller makes to it show up in the next appendXML.
        return UserPrinterList;
    }

    public void setUserPrinterList(Node array)
    {
        // Builds a fresh list rather than adding to the old one, so the node's elements replace
        // the previous printers completely.
        UserPrinterList = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            // Each element becomes its String.valueOf text, whatever type DefaultData produced for
            // it.
            UserPrinterList.add(String.valueOf(o));
        }
    }

    public String getDefaultPrinter()
    {
        return DefaultPrinter;
    }

    public void setDefaultPrinter(String defaultPrinter)
    {
        DefaultPrinter = defaultPrinter;
    }

    public boolean isRequireAdminToAddPrinters()
    {
        return RequireAdminToAddPrinters;
    }

    public void setRequireAdminToAddPrinters(boolean requireAdminToAddPrinters)
    {
        RequireAdminToAddPrinters = requireAdminToAddPrinters;
    }

    public boolean isAllowLocalPrinters()
    {
        return AllowLocalPrinters;
    }

    public void setAllowLocalPrinters(boolean allowLocalPrinters)
    {
        AllowLocalPrinters = allowLocalPrinters;
    }

    public boolean isShowOnlyManagedPrinters()
    {
        return ShowOnlyManagedPrinters;
    }

    public void setShowOnlyManagedPrinters(boolean showOnlyManagedPrinters)
    {
        ShowOnlyManagedPrinters = showOnlyManagedPrinters;
    }

    public boolean isPrintFooter()
    {
        return PrintFooter;
    }

    public void setPrintFooter(boolean printFooter)
    {
        PrintFooter = printFooter;
    }

    public boolean isPrintMACAddress()
    {
        return PrintMACAddress;
    }

    public void setPrintMACAddress(boolean printMACAddress)
    {
        PrintMACAddress = printMACAddress;
    }
}
