/*
 * Maps VPP admin accounts between API XML and objects, using VPPAdminAccountHelper for lookups and
 * storage. Incoming XML is flattened into name and value pairs, applied through
 * set_vpp_admin_account, then checked for a name and a service token that no other account uses.
 * Outgoing XML is a list of pairs read from the account and its purchasing info.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VPPAdminAccountResource extends APIResource<VPPAdminAccount>
{

    public VPPAdminAccountResource()
    {
        super(new VPPAdminAccount(), new VPPAdminAccountHelper());
    }

    @Override
    protected VPPAdminAccount getObject(Map<String, Object> uriVariables)
    {
        VPPAdminAccount account = null;
        // An empty or non-numeric id returns null without a lookup; isNumeric also rejects a minus
        // sign.
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id))
        {
            account = VPPAdminAccountHelper.getVppAdminAccount(Integer.parseInt(id));
        }
        return account;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // Uses the crudObject field inherited from APIResource rather than a lookup from
        // uriVariables.
        VPPAdminAccount account = crudObject;

        List<XMLObjectPair> objectXML = new ArrayList();
        objectXML.add(new XMLObjectPair("vpp_account", objectXML));
        objectXML.add(new XMLObjectPair("id", account.getID()));
        objectXML.add(new XMLObjectPair("name", account.getName()));
        objectXML.add(new XMLObjectPair("contact", account.getPurchasingInfo().getContact()));
        objectXML.add(new XMLObjectPair("service_token", account.getServiceToken()));
        // The API field names differ from the getters: account_name carries the org name and
        // country carries the iTunes store region.
        objectXML.add(new XMLObjectPair("account_name", account.getOrgName()));
        objectXML.add(new XMLObjectPair("expiration_date", account.getExpirationDateDisplay()));
        objectXML.add(new XMLObjectPair("country", account.getItunesStoreRegion()));
        objectXML.add(new XMLObjectPair("apple_id", account.getPurchasingInfo().getOrgAppleID()));
        objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(account.getSite())));
        objectXML.add(new XMLObjectPair("populate_catalog_from_vpp_content", account.isPopulateCatalogFromVppContent()));
        objectXML.add(new XMLObjectPair("notify_disassociation", account.isNotifyDisassociation()));
        objectXML.add(new XMLObjectPair("auto_register_managed_users", account.isAutoRegisterManagedUsersToVPP()));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements;
        elements = parse_vppaccount(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_vppaccount(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList();

        // Text nodes are skipped; a site element is parsed by APIScopeSiteUtils, an empty element
        // becomes "", one with one child gives that child's text trimmed (so " Foo " gives "Foo"),
        // and elements with more children are dropped.
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();

            if (!"#text".equals(nodeName))
            {
                if ("site".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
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
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<VPPAdminAccount> createObject(List<XMLObjectPair> elements)
    {
        VPPAdminAccount o = new VPPAdminAccount();
        CRUDStatus<VPPAdminAccount> status = new CRUDStatus(true, o);

        // set_vpp_admin_account returns an error message; a blank one means the values were
        // applied.
        String worked = o.set_vpp_admin_account(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            // The name check runs first, but a later failed check replaces its message.
            status = checkRequiredFields(status);

            if (StringUtils.isBlank(o.getServiceToken()))
            {
                status.setSuccessful(false);
                status.setMessage("Service token is required");
                // Without a token there is nothing to compare, so the method returns before the
                // duplicate check.
                return status;
            }

            VPPAdminAccount existingAccount = VPPAdminAccountHelper.getVppAdminAccountByToken(o.getServiceToken());
            // The blank account returned when no token matches has ID -1, so only a real match
            // counts as a duplicate.
            if (existingAccount != null && existingAccount.getID() != -1)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate service token");
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    @Override
    protected CRUDStatus<VPPAdminAccount> updateObject(VPPAdminAccount crudObject, List<XMLObjectPair> elements)
    {
        // Changes are applied to the object from getCopy, and the status carries that object.
        VPPAdminAccount account = crudObject.getCopy();
        CRUDStatus<VPPAdminAccount> status = new CRUDStatus(true, account);

        String worked = account.set_vpp_admin_account(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);

            // On update a blank token is allowed and skips the duplicate check, unlike create.
            if (StringUtils.isNotBlank(account.getServiceToken()))
            {
                VPPAdminAccount existingAccount = VPPAdminAccountHelper.getVppAdminAccountByToken(account.getServiceToken());
                // A match on the account's own ID is not a duplicate, so saving an unchanged token
                // works.
                if (existingAccount != null && existingAccount.getID() != -1 && existingAccount.getID() != account.getID())
                {
                    status.setSuccessful(false);
                    status.setMessage("Duplicate service token");
                }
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
     * Only the name is required here; the token rules are checked in createObject and
     * updateObject.
     */
    private CRUDStatus<VPPAdminAccount> checkRequiredFields(CRUDStatus<VPPAdminAccount> status)
    {
        VPPAdminAccount account = status.getCrudObject();

        if (StringUtils.isBlank(account.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("Name is required");
            return status;
        }

        return status;
    }
}
