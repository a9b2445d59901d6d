package com.pelreren.jss.objects.printer;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PrinterHTMLResponse extends HTMLResponse<Printer>
{
    private static Logger jamfLog = Logger.getLogger(PrinterHTMLResponse.class);
    private PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
    public static final String TAB_GENERAL = "General";
    public static final String FIELD_DISPLAY_NAME = "name";
    public static final String FIELD_CATEGORY_ID = "categoryID";
    public static final String FIELD_SET_DEFAULT = "setDefault";
    public static final String FIELD_INFO = "info";
    public static final String FIELD_NOTES = "notes";
    public static final String TAB_DEFINITION = "Definition";
    public static final String FIELD_CUPS_NAME = "cupsName";
    public static final String FIELD_MODEL = "model";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_DEVICE_URI = "deviceURI";
    public static final String FIELD_USE_GENERIC = "FIELD_USE_GENERIC";
    public static final String FIELD_UPLOAD_PPD = "PPD";
    public static final String FIELD_PPD_PATH = "FIELD_PPD_PATH";
    public static final String TAB_LIMITATIONS = "Limitations";
    public static final String FIELD_OS_REQUIREMENTS = "osRequirements";

    Printer printer;

    public PrinterHTMLResponse()
    {
        respondToURI = "printers.html";
        redirectParentURI = "printers.html";
        includePageListObjects = "printers.jsp";
        includePageCRUDForObject = "printer.jsp";
        targetObject = new Printer();
        parentTabURI = "view/settings/all";
    }

    /**
     * Convenience method to properly cast the targetObject to a Printer.
     */
    protected void castObject()
    {
        printer = (Printer) targetObject;
    }

    /**
     * Place logic to construct the Printer list page in this method.
     *
     * @return 1 when the list page is ready to be displayed.
     */
    protected int prepareListView()
    {
        // Set list headings
        listHeadings.add("Name");
        listHeadings.add("Model");
        listHeadings.add("Device URI");

        // Add the printers
        for (Printer printer : printerHelper.getPrinters())
        {
            listObjects.add(printer);
            printer.getDisplayFieldValues().add(printer.getModel());
            printer.getDisplayFieldValues().add(printer.getDeviceURI());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * Place any logic the prepare the edit Printer page.
     *
     * @return 2 when the page is ready to be displayed.
     */
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Update the Printer object from the request.
     *
     * @return True if the printer was correctly updated, false otherwise.
     */
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating printer from request...");
        boolean ok = true;

        // Get the name
        String name = request.getParameter(FIELD_DISPLAY_NAME);
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
        } else
        {
            printer.setName(name.trim());
        }

        // Ensure the name does not yet exist
        if (printerHelper.nameExists(printer))
        {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate", TAB_GENERAL, null, null, null);
        }

        // Get the CUPS name
        String cupsName = request.getParameter(FIELD_CUPS_NAME);
        if (StringUtils.isBlank(cupsName))
        {
            ok = false;
            addErrorToRequest(FIELD_CUPS_NAME, "", TAB_DEFINITION, null, null, null);
        } else
        {
            printer.setCupsName(cupsName.trim());
        }

        // Model string
        String model = request.getParameter(FIELD_MODEL);
        if (StringUtils.isNotBlank(model))
        {
            // A blank model or location leaves the previous value in place rather than clearing
            // it.
            printer.setModel(model.trim());
        }

        // Location
        String location = request.getParameter(FIELD_LOCATION);
        if (StringUtils.isNotBlank(location))
        {
            printer.setLocation(location.trim());
        }

        // Info and Notes
        printer.setInfo(request.getParameter(FIELD_INFO));
        // Info and notes are stored untrimmed and may become null if the parameter is absent.
        printer.setNotes(request.getParameter(FIELD_NOTES));

        // Category ID (the category ID may be -1 for no category)
        printer.setCategoryID(Integer.parseInt(request.getParameter(FIELD_CATEGORY_ID)));

        // Device URI
        String deviceURI = request.getParameter(FIELD_DEVICE_URI);
        if (StringUtils.isNotBlank(deviceURI))
        {
            printer.setDeviceURI(deviceURI.trim());
        } else
        {
            ok = false;
            addErrorToRequest(FIELD_DEVICE_URI, "", TAB_DEFINITION, null, null, null);
        }

        // Set as default
        printer.setMakeDefault(request.getParameter(FIELD_SET_DEFAULT) != null);

        // OS Requirements
        String osRequirements = request.getParameter(FIELD_OS_REQUIREMENTS);
        printer.setOsRequirements(StringUtils.stripToEmpty(osRequirements));

        // HANDLE PPD PATH
        // Check if they chose to use the generic
        boolean useGeneric = request.getParameter(FIELD_USE_GENERIC) != null;
        if (!useGeneric)
        {
            String ppdPath = request.getParameter(FIELD_PPD_PATH);
            if (StringUtils.isNotBlank(ppdPath))
            {
                printer.setPPDPath(ppdPath.trim());
            } else
            {
                // With no path given, the path is built from the PPD name already on the printer,
                // e.g. from an earlier upload.
                printer.setPPDPath(Printer.DEFAULT_PATH + printer.getPPD());
            }
        } else
        {
            printer.setPPDPath(Printer.GENERIC_PATH);
        }
        return ok;
    }
}
