/*
 * Exposes software titles through the generic API resource. getObject resolves a title from a name
 * or id URI variable, mapObjectToXML renders it with per-version computer lists, and
 * mapXMLToObject plus updateObject turn an incoming XML body into changes to a copy of the title.
 * Both XML trees are lists of name/value XMLObjectPair entries, where a value may itself be such a
 * list. Computer lists come from the patch service's active patch history for the current user's
 * site, and each device id is then expanded through ComputerHelper.
 */
package com.pelreren.jss.patch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.patch.ActivePatchHistory;
import com.pelreren.jss.core.objects.patch.SearchActivePatchHistoryParams;
import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.Operator;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchResource extends APIResource<SoftwareTitle>
{
    public PatchResource()
    {
        super(new SoftwareTitle(), SoftwareTitleHelper.getInstance());
    }

    /**
     * A non-blank name wins over the id. The name is URL-decoded, trimmed and resolved to a base
     * title's id; the id is used only when StringUtils.isNumeric accepts it. If nothing resolves,
     * softwareTitleId stays at -1. In that case, or when read finds no title, the method returns
     * null.
     */
    @Override
    protected SoftwareTitle getObject(Map<String, Object> uriVariables)
    {
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        int softwareTitleId = -1;

        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // If decoding fails, the raw value is kept untrimmed and still used for the
                // lookup.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
                jamfLog.error("Unable to decode uri variable name of " + name);
            }

            BaseSoftwareTitle baseTitle = SoftwareTitleHelper.getInstance().getBaseSoftwareTitleForSoftwareTitleName(name);
            if (baseTitle != null)
            {
                softwareTitleId = baseTitle.getID();
            }
        }
        else if (StringUtils.isNumeric(id))
        {
            softwareTitleId = Integer.parseInt(id);
        }

        if (softwareTitleId > -1)
        {
            SoftwareTitle softwareTitle = SoftwareTitleHelper.getInstance().read(softwareTitleId);
            if (softwareTitle != null)
            {
                return softwareTitle;
            }

            jamfLog.error("Unable to find software title with id of " + softwareTitleId);
        }
        else
        {
            jamfLog.error("Unable to find software title with id of " + softwareTitleId);
        }

        return null;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        SoftwareTitle title = crudObject;

        // If version is specified, it may be URL encoded. Decode it before doing the lookup.
        String version = (String) uriVariables.get("version");
        if (StringUtils.isNotBlank(version))
        {
            try
            {
                // On a decode failure the version falls back to an empty string, which the blank
                // check below treats as a request for every version.
                version = URLDecoder.decode(version, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
                jamfLog.error("Unable to decode uri variable name of " + version + ", returning all available versions");
                version = ""; // Default to returning all versions
            }
        }

        List<XMLObjectPair> objectXML = Lists.newArrayList();

        objectXML.add(new XMLObjectPair("software_title", objectXML));
        objectXML.add(new XMLObjectPair("id", title.getID()));
        objectXML.add(new XMLObjectPair("name", title.getName()));

        List<XMLObjectPair> categoryXML = Lists.newArrayList();
        objectXML.add(new XMLObjectPair("category", categoryXML));

        Category c = CategoryHelper.getCategoryByID(title.getCategoryID());
        if (c == null)
        {
            categoryXML.add(new XMLObjectPair("id", -1));
            categoryXML.add(new XMLObjectPair("name", UNKNOWN_VERSION_STR));
        }
        else
        {
            categoryXML.add(new XMLObjectPair("id", c.getID()));
            categoryXML.add(new XMLObjectPair("name", c.getName()));
        }

        List<XMLObjectPair> notificationsXML = Lists.newArrayList();
        objectXML.add(new XMLObjectPair("notifications", notificationsXML));
        notificationsXML.add(new XMLObjectPair("jss_notification", title.isWebNotificationForUpdatedSoftware()));
        notificationsXML.add(new XMLObjectPair("email_notification", title.isEmailNotificationForUpdatedSoftware()));

        // Each version appears as two entries: a software_version label, followed by a version
        // list that holds size and computers.
        List<XMLObjectPair> versionsXML = Lists.newArrayList();

        // A blank version adds total counts and every patch in getPatches order. It then adds an
        // extra bucket for devices whose installed version is recorded as the literal
        // UNKNOWN_VERSION.
        if (StringUtils.isBlank(version))
        {
            objectXML.add(new XMLObjectPair("total_versions", title.getPatches().size()));
            objectXML.add(new XMLObjectPair("total_computers",
                    PatchQueueHelper.getInstance().readCountWithSoftwareTitle(title.getID())));

            //Include patches
            for (Patch patch : title.getPatches())
            {
                versionsXML.add(new XMLObjectPair("software_version", patch.getVersion()));
                versionsXML.add(new XMLObjectPair("version", buildVersionXML(title.getID(), patch.getVersion())));
            }

            // Avail ALL versions, including unknown, so add it here
            versionsXML.add(new XMLObjectPair("software_version", UNKNOWN_VERSION_STR));
            versionsXML.add(new XMLObjectPair("version", buildVersionXML(title.getID(), "UNKNOWN_VERSION")));
        }
        else if (version.equalsIgnoreCase(LATEST_VERSION_STR)) // top of the list.
        {
            // Latest matches case-insensitively and takes the first entry of getPatches. The entry
            // is labelled Latest rather than with its real version. A title with no patches yields
            // an empty versions list.
            if (!title.getPatches().isEmpty())
            {
                Patch latestPatch = title.getPatches().get(0);
                versionsXML.add(new XMLObjectPair("software_version", LATEST_VERSION_STR));
                versionsXML.add(new XMLObjectPair("version", buildVersionXML(title.getID(), latestPatch.getVersion())));
            }
        }
        else if (version.equalsIgnoreCase(UNKNOWN_VERSION_STR))
        {
            // Unknown also matches case-insensitively and returns only the unrecorded-version
            // bucket.
            versionsXML.add(new XMLObjectPair("software_version", UNKNOWN_VERSION_STR));
            versionsXML.add(new XMLObjectPair("version", buildVersionXML(title.getID(), "UNKNOWN_VERSION")));
        }
        else
        {
            // Any other value must match a patch version exactly, case included. For patches 10.2
            // and 10.1, version 10.1 returns one entry and 10.3 returns none. Guava's uniqueIndex
            // throws IllegalArgumentException if two patches share a version.
            Map<String, Patch> patchesByVersion = Maps.uniqueIndex(title.getPatches(), Patch.TO_VERSION);

            Patch patch = patchesByVersion.get(version);
            if (patch != null)
            {
                versionsXML.add(new XMLObjectPair("software_version", patch.getVersion()));
                versionsXML.add(new XMLObjectPair("version", buildVersionXML(title.getID(), patch.getVersion())));
            }
        }

        objectXML.add(new XMLObjectPair("versions", versionsXML));

        return objectXML;
    }

    private static final String LATEST_VERSION_STR = "Latest";
    private static final String UNKNOWN_VERSION_STR = "Unknown";
    private static final int UNKNOWN_VERSION = -1;

    /**
     * Runs one history search per call, so the blank-version path searches once per patch plus
     * once for the unknown bucket. Size counts device ids, including ids that ComputerHelper
     * cannot resolve.
     */
    private List<XMLObjectPair> buildVersionXML(int titleId, String patchVersion)
    {
        List<XMLObjectPair> versionXML = Lists.newArrayList();
        List<Integer> devicesOnPatch = getDeviceIdsOnVersion(titleId, patchVersion);

        versionXML.add(new XMLObjectPair("size", devicesOnPatch.size()));
        versionXML.add(new XMLObjectPair("computers", buildComputersXMLByIds(devicesOnPatch)));

        return versionXML;
    }

    private List<XMLObjectPair> buildComputersXMLByIds(List<Integer> ids)
    {
        List<XMLObjectPair> computersXML = Lists.newArrayList();
        // An id with no matching computer still adds a computer entry with no children, so the
        // number of entries always equals ids.size().
        for (Integer id : ids)
        {
            List<XMLObjectPair> computerXML = Lists.newArrayList();

            ComputerShell computer = ComputerHelper.getComputerByID(id);

            if (computer != null)
            {
                computerXML.add(new XMLObjectPair("id", id));
                computerXML.add(new XMLObjectPair("name", computer.getName()));
                computerXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));
                computerXML.add(new XMLObjectPair("alt_mac_address", computer.getAltMacAddress()));
                computerXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
            }

            computersXML.add(new XMLObjectPair("computer", computerXML));
        }

        return computersXML;
    }

    /**
     * Searches active patch history by title id and installed version, scoped to the current
     * user's site.
     */
    private List<Integer> getDeviceIdsOnVersion(int titleId, String patchVersion)
    {
        List<Integer> devicesOnPatch = Lists.newArrayList();

        // Get list of devices who have version x installed for patch y (installedVersion == x && patchId == y)

        SearchActivePatchHistoryParams params = new SearchActivePatchHistoryParams();
        params.setPatchId(titleId);
        params.setPageSize(-1); // Get all results

        Filter filter = new Filter();
        filter.setField("installedVersion");
        filter.setOperator(Operator.EQUALS);
        filter.setValue(patchVersion);

        params.setFilter(Lists.newArrayList(filter));

        PagedList searchResults = SpringBridge.beans().getPatchService().searchActivePatchHistory(params, user.getCurrentSiteID());
        for (Object result : searchResults)
        {
            // The service returns an untyped PagedList. Entries that are not ActivePatchHistory
            // are skipped, and the installed version is checked again with case-sensitive equals
            // before the device id is kept.
            if (result instanceof ActivePatchHistory)
            {
                ActivePatchHistory patchResult = (ActivePatchHistory) result;
                if (patchVersion.equals(patchResult.getInstalledVersion()))
                {
                    devicesOnPatch.add(patchResult.getDeviceId());
                }
            }
        }

        return devicesOnPatch;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements = parseObject(root.getChildNodes());
        return elements;
    }

    /**
     * Flattens the request body. Notifications and category recurse into nested lists. A childless
     * element maps to an empty string, and an element with one child maps to that child's trimmed
     * text. Any other element with several children is left out, and DOM text nodes between
     * elements are skipped by their #text name.
     */
    private List<XMLObjectPair> parseObject(NodeList nl)
    {
        List<XMLObjectPair> arguments = Lists.newArrayList();

        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName))
            {
                // Text nodes between elements are skipped
            }
            else if ("notifications".equals(nodeName) || "category".equals(nodeName))
            {
                arguments.add(new XMLObjectPair(nodeName, parseObject(x)));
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

    @Override
    protected CRUDStatus<SoftwareTitle> createObject(List<XMLObjectPair> elements)
    {
        return null;
    }

    /**
     * Edits go to a copy, so the passed title is not changed here; the returned status carries the
     * copy and starts as successful. Fields are handled in order, and the first non-blank message
     * ends the loop. Later fields are then left unapplied, while earlier ones stay set on the
     * copy.
     */
    @Override
    protected CRUDStatus<SoftwareTitle> updateObject(SoftwareTitle crudObject, List<XMLObjectPair> elements)
    {
        SoftwareTitle title = crudObject.getCopy();

        CRUDStatus<SoftwareTitle> status = new CRUDStatus<>(true, title);

        String statusMessage = "";

        List<XMLObjectPair> fields = getObjectDefinition(elements);

        for (XMLObjectPair XMLField : fields)
        {
            String fieldName = XMLField.getFirst();
            Object fieldValue = XMLField.getSecond();

            try
            {
                if ("name".equals(fieldName))
                {
                    String newName = (String) fieldValue;
                    // A duplicate name records an error and keeps the old name.
                    if (SoftwareTitleHelper.getInstance().nameExists(newName, title.getID()))
                    {
                        statusMessage = "Software Title name of " + newName + " already exists";
                    }
                    else
                    {
                        title.setName((String) fieldValue);
                    }
                }
                else if ("category".equals(fieldName))
                {
                    // Category may arrive as plain text or as a nested list of pairs from
                    // parseObject. Each setter returns an error message, which is blank on
                    // success.
                    if (fieldValue instanceof String)
                    {
                        statusMessage = title.setCategory((String) fieldValue);
                    }
                    else
                    {
                        statusMessage = title.setCategory((List) fieldValue);
                    }
                }
                else if ("notifications".equals(fieldName))
                {
                    statusMessage = title.setNotifications((List) fieldValue);
                }

                if (StringUtils.isNotBlank(statusMessage))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a ClassCastException from an unexpected value type, is
                // logged and reported with a generic message.
                jamfLog.error(e, e);
                statusMessage = "Problem with Software Title";
                break;
            }
        }

        // A blank message means every recognised field was applied. Field names other than name,
        // category and notifications are ignored.
        if (!StringUtils.isBlank(statusMessage))
        {
            status.setSuccessful(false);
            status.setMessage(statusMessage);
        }


        return status;
    }
}
