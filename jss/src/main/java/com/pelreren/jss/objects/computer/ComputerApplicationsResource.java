/*
 * Answers a read-only XML query for computers that have given applications installed, optionally
 * narrowed to given versions. mapObjectsToXMLList turns the application, version and inventory URI
 * variables into search terms and display fields. It runs an asset search limited to the user's
 * current site unless the account has full access, and emits one element per matching version
 * listing its computers. It then lists every computer once under unique_computers. addComputerXML
 * writes the per-computer fields for both parts, getHeadings picks the extra inventory fields, and
 * the single-object, create, update and delete paths produce nothing.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountPreferences;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

/**
 * This class implements the API to retrieve Computers with the
 * specified application installed, (with optional version).
 * 
 */
public class ComputerApplicationsResource extends APIResource<AdvancedComputerSearch>
{
    /**
     * Value of the inventory URI variable, compared ignoring case, that selects the user's saved
     * computer display headings instead of an explicit field list.
     */
    private static final String DEFAULT_HEADINGS = "default";

    /**
     * Name of the URI variable listing extra inventory fields to show for each computer under
     * versions.
     */
    private static final String INVENTORY = "inventory";

    /**
     * Constructor of class.
     */
    public ComputerApplicationsResource()
    {
        super(new AdvancedComputerSearch(), new AdvancedComputerSearchHelper());
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#getObject(java.util.Map)
     */
    @Override
    protected AdvancedComputerSearch getObject(Map<String, Object> uriVariables)
    {
        // Not applicable.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapObjectToXML(java.util.Map)
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // Not applicable.
        return new ArrayList<XMLObjectPair>();
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapObjectsToXMLList(java.util.Map)
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // A null site leaves the search unrestricted; only accounts without full access are
        // limited to the site they are currently working in.
        Site currentSite = null;
        if (this.user.getAccessLevel() != Account.FULL_ACCESS)
        {
            currentSite = SiteHelper.getSiteByID(this.user.getCurrentSiteID());
        }

        List<ReconField> headings = getHeadings(uriVariables);
        // Comma-separated application names become terms matched with the MATCHES search type; the
        // version list is split the same way without a search type.
        List<String> searchTerms = StringUtils.getSearchTerms((String)uriVariables.get("application"),
                                                        ',',
                                                        AccountPreferences.SearchType.SEARCH_TYPE_MATCHES);
        List<String> searchVersions = StringUtils.getSearchTerms((String)uriVariables.get("version"),
                                                        ',');

        // Each returned category carries a version string and a collection of computer IDs, both
        // read in the loop below.
        List<ComputerHTMLResponse.SearchResultCategory> results = ComputerHelper.getComputersByAssetSearch(currentSite,
                                                                                        "Applications",
                                                                                        searchTerms,
                                                                                        searchVersions,
                                                                                        null);

        // Gathers computers across all versions, so a computer matching several versions appears
        // once under unique_computers. Duplicates are judged by Computer's equals and hashCode,
        // and output order follows HashSet iteration, which is unspecified.
        Set<Computer> uniqueComputers = new HashSet<Computer>();

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        // Same list as objectXML, so versions and unique_computers both end up in the returned
        // list beside the root pair.
        List<XMLObjectPair> computerAppsXML = objectXML;
        objectXML.add(new XMLObjectPair("computer_applications", computerAppsXML));

        List<XMLObjectPair> versionsXML = new ArrayList<XMLObjectPair>();
        computerAppsXML.add(new XMLObjectPair("versions", versionsXML));

        for (ComputerHTMLResponse.SearchResultCategory resultCategory : results)
        {
            List<Computer> computers = ComputerHelper.lookupComputerOverviews(new ArrayList<Integer>(
                    resultCategory.getComputerIDs()));

            uniqueComputers.addAll(computers);

            // Extension attributes are loaded only when extra fields were requested; with no
            // headings, no field values are read for these computers.
            if (!headings.isEmpty())
            {
                ComputerHelper.lookupExtensionAttributesForComputers(computers);
            }

            List<XMLObjectPair> versionXML = new ArrayList<XMLObjectPair>();
            versionsXML.add(new XMLObjectPair("version", versionXML));
            versionXML.add(new XMLObjectPair("number", resultCategory.getVersion()));

            List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
            versionXML.add(new XMLObjectPair("computers", computersXML));

            // Computers are iterated as ComputerShell, the type addComputerXML takes, so Computer
            // must be assignable to it.
            for (ComputerShell computer : computers)
            {
                addComputerXML(computer, computersXML, headings);
            }
        }

        List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("unique_computers", computersXML));
        for (Computer computer : uniqueComputers)
        {
            // An empty heading list limits each unique_computers entry to the five basic fields.
            addComputerXML(computer, computersXML, new ArrayList<ReconField>());
        }

        return objectXML;
    }

    /**
     * Appends one computer element with id, name, udid, serial number and MAC address. It then
     * adds one pair per heading, in list order, named after the field and holding that field's
     * value for this computer.
     */
    private void addComputerXML(ComputerShell computer,
                                List<XMLObjectPair> computersXML,
                                List<ReconField> headings)
    {
        List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
        computersXML.add(new XMLObjectPair("computer", computerXML));
        computerXML.add(new XMLObjectPair("id", computer.getID()));
        computerXML.add(new XMLObjectPair("name", computer.getName()));
        computerXML.add(new XMLObjectPair("udid", computer.getUdid()));
        computerXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
        computerXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));

        for (ReconField field : headings)
        {
            computerXML.add(new XMLObjectPair(field.getName(), field.getValue(computer)));
        }
    }

    /**
     * Returns the list of Inventory fields to display per Computer.
     * If inventory=default, then list should contain the user's default
     * computer display headings.
     * If inventory=x,y,z, then list should contain all of those specified
     * fields.
     */
    private List<ReconField> getHeadings(Map<String, Object> uriVariables)
    {
        // No inventory variable means no extra fields, which also makes the caller skip the
        // extension attribute lookup.
        if (uriVariables.get(INVENTORY) == null)
        {
            return new ArrayList<ReconField>();
        }

        // The raw value, before any URL decoding, is compared against default ignoring case.
        if (uriVariables.get(INVENTORY)
                        .toString()
                        .equalsIgnoreCase(DEFAULT_HEADINGS))
        {
            // Find the default Inventory fields.
            return ReconFieldHelper.getFields(DefaultsCommand.defaultsReadArrayList(this.user,
                                                                                    "computerDisplayHeadings"),
                                                ReconFieldHelper.ReconFieldType.COMPUTER);
        }
        else
        {
            // Will be list of requested recon fields.
            List<ReconField> headings = new ArrayList<ReconField>();

            // Handle list passed in, to create headings list.
            String uriInventory = uriVariables.get(INVENTORY).toString();

            try
            {
                // UTF-8 is supported on every Java platform, so this decode does not throw in
                // practice; if it did, the undecoded value would be split.
                uriInventory = URLDecoder.decode(uriInventory, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException error)
            {
                this.jamfLog.debug("URL decoding problem: " + error);
            }

            // Only the whole string was trimmed, so for a value such as x, y the second name
            // reaches getField with its leading space.
            String[] headingsString = uriInventory.split(",");

            for (String heading : headingsString)
            {
                ReconField field = ReconFieldHelper.getField(heading,
                                                                    ReconFieldHelper.ReconFieldType.COMPUTER);
                // Names getField cannot resolve come back null and are dropped. For x,y where y is
                // not a known field, only x's field is returned; a list with no known names gives
                // an empty list.
                if (field != null)
                {
                    headings.add(field);
                }
            }

            return headings;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#mapXMLToObject(org.w3c.dom.Element)
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        // Not applicable.
        return new ArrayList<XMLObjectPair>();
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#createObject(java.util.List)
     */
    @Override
    protected CRUDStatus<AdvancedComputerSearch> createObject(List<XMLObjectPair> elements)
    {
        // not applicable
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.pelreren.jss.api.APIResource#updateObject(com.pelreren.jss.api.JSSObject, java.util.List)
     */
    @Override
    protected CRUDStatus<AdvancedComputerSearch> updateObject(	AdvancedComputerSearch crudObject,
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
        // DELETE is rejected with 400 Bad Request and no representation.
        setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                  "DELETE not supported");
        return null;
    }

}
