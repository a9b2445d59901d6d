/*
 * Serves a read-only XML view of one computer's application usage logs over a date range, grouped
 * by day. getObject reuses the computer lookup of ComputerResource. mapObjectToXML reads the
 * start_date and end_date URI variables and has ComputerHelper load the logs into the computer
 * held in crudObject. It then walks those logs to build nested name/value pairs. The list, create
 * and update hooks produce nothing, and DELETE is answered with a bad-request status.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.utils.DateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

/**
 * This class implements the API to retrieve application usage
 * for the selected Computer.
 * 
 */
public class ComputerApplicationUsageResource extends APIResource<Computer>
{
    /**
     * Constructor of class.
     */
    public ComputerApplicationUsageResource()
    {
        super(new Computer(), new ComputerHelper());
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#getObject(java.util.Map)
     */
    @Override
    protected Computer getObject(Map<String, Object> uriVariables)
    {
        // Delegates to a new ComputerResource, so this resource finds the computer from the URI
        // variables the same way that resource does.
        return new ComputerResource().getObject(uriVariables);
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapObjectToXML(java.util.Map)
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // Works on the computer held in crudObject, into which the usage logs are loaded below.
        Computer computer = this.crudObject;

        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();

        String startDateString = (String)uriVariables.get("start_date");
        String endDateString = (String)uriVariables.get("end_date");
        if (StringUtils.isNotBlank(startDateString))
        {
            try
            {
                // Every Java platform supports UTF-8, so this decode does not fail in practice; if
                // it did, the catch only logs and the raw string is kept.
                startDateString = URLDecoder.decode(startDateString, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException error)
            {
                this.jamfLog.debug("Cannot parse start date: " + error);
            }
        }
        if (StringUtils.isNotBlank(endDateString))
        {
            try
            {
                endDateString = URLDecoder.decode(endDateString, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException error)
            {
                this.jamfLog.debug("Cannot parse end date: " + error);
            }
        }

        // Handle dates passed in, or default to last 3 months, if not.
        if (StringUtils.isNotBlank(startDateString)
            && StringUtils.isNotBlank(endDateString))
        {
            // Reached only when both dates are non-blank after decoding; a lone start_date or
            // end_date is ignored and the default range is used instead.
            startDate.setTimeInMillis(DateUtils.getStandardDate(startDateString)
                                                .getTime());
            endDate.setTimeInMillis(DateUtils.getStandardDate(endDateString)
                                                .getTime());
        }
        else
        {
            // default to last 3 months.
            startDate.setTimeInMillis(System.currentTimeMillis());
            // The calendar subtracts three months from the current instant and rolls the year back
            // when needed; the time of day is kept.
            startDate.add(GregorianCalendar.MONTH, -3);
            endDate.setTimeInMillis(System.currentTimeMillis());
        }

        // Fills the computer's usage logs for the range, which the loop below reads back through
        // getApplicationUsageLogs.
        ComputerHelper.lookupApplicationUsageLogs(computer, startDate, endDate);

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        // Refers to the same list as objectXML, so the root pair's value is the returned list
        // itself and every usage entry added below lands in that list too.
        List<XMLObjectPair> computerUsageXML = objectXML;
        objectXML.add(new XMLObjectPair("computer_application_usage", computerUsageXML));

        List<XMLObjectPair> appsXML = null;
        // -1 never equals a DAY_OF_MONTH value (1 to 31), so the first log always opens a group
        // and appsXML is set before its first use.
        int dayOfMonth = -1;

        for (Computer.ApplicationUsage applicationUsage : computer
                .getApplicationUsageLogs())
        {
            int logDate = applicationUsage.getLogDate().get(GregorianCalendar.DAY_OF_MONTH);
            // A new usage group starts whenever this log's day of month differs from the previous
            // log's; logs on days 5, 5, 6 give two groups holding two apps and one app. Only the
            // day of month is compared, so groups follow runs in the order the logs are returned.
            if (dayOfMonth != logDate)
            {
                dayOfMonth = logDate;

                List<XMLObjectPair> usageXML = new ArrayList<XMLObjectPair>();
                computerUsageXML.add(new XMLObjectPair("usage", usageXML));
                usageXML.add(new XMLObjectPair("date", DateUtils.getDisplayDate(applicationUsage
                                                                                                .getLogDate(),
                                                                                            null)));

                appsXML = new ArrayList<XMLObjectPair>();    // new one each time "date" changes.
                usageXML.add(new XMLObjectPair("apps", appsXML));
            }
            // Each log becomes one app entry under the current day's apps list, carrying its
            // foreground and open minutes.
            List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
            appsXML.add(new XMLObjectPair("app", appXML));
            appXML.add(new XMLObjectPair("name", applicationUsage.getApplicationName()));
            appXML.add(new XMLObjectPair("version", applicationUsage.getApplicationVersion()));
            appXML.add(new XMLObjectPair("foreground", applicationUsage.getMinutesForeground()));
            appXML.add(new XMLObjectPair("open", applicationUsage.getMinutesOpen()));
        }

        return objectXML;
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapObjectsToXMLList(java.util.Map)
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // No list view is offered; this resource describes a single computer's usage.
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapXMLToObject(org.w3c.dom.Element)
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#createObject(java.util.List)
     */
    @Override
    protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements)
    {
        // not applicable
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#updateObject(com.pelreren.jss.api.JSSObject, java.util.List)
     */
    @Override
    protected CRUDStatus<Computer> updateObject(	Computer crudObject,
                                                    List<XMLObjectPair> elements)
    {
        // not applicable
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#deleteJSSObject()
     */
    @Override
    @Delete("xml")
    public Representation deleteJSSObject()
    {
        // DELETE is rejected with 400 and no body.
        setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                  "DELETE not supported");
        return null;
    }

}
