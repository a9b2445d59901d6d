/*
 * Serves the account that made the request as XML, and refuses to change it. mapObjectToXML turns
 * the account into name/value pairs: its ID, names, email and directory flag, an access level
 * label, a nested site and a nested list of privilege names. mapXMLToObject reduces a posted
 * element's leaf children to name and trimmed-text pairs. updateObject returns a failed status
 * whatever it is given, so nothing posted is ever applied.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * /jssuser: the account whose credentials the request carries, with the privileges it has.
 * JSSUserVerifier lets any account that logs in read it; it cannot be changed here.
 */
public class JSSUserResource extends OneToOneAPIResource<Account> {

    public JSSUserResource() {
        super(new Account(), new AccountHelper());
    }

    /**
     * The account the verifier authenticated.
     */
    @Override
    protected Account getObject(Map<String, Object> uriVariables) {
        return user;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        Account o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("user", objectXML));

        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("full_name", o.getRealname()));
        objectXML.add(new XMLObjectPair("email", o.getEmail()));
        objectXML.add(new XMLObjectPair("directory_user", o.isDirectoryUser()));

        // Any access level other than site or group access, including a null one, is reported as
        // "Full Access", because both comparisons fail and the starting value stays.
        String accessLevel = "Full Access";
        if (o.getAccessLevel() == Account.AccessLevelType.SiteAccess) {
            accessLevel = "Site Access";
        } else if (o.getAccessLevel() == Account.AccessLevelType.GroupBasedAccess) {
            accessLevel = "Group Access";
        }
        objectXML.add(new XMLObjectPair("access_level", accessLevel));

        // The site's pairs are kept in their own list, which is added under the "site" name so
        // that its id and name sit apart from the account's own id and name.
        List<XMLObjectPair> siteXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("site", siteXML));
        // If the current site ID matches no site and the lookup returns null, the site is reported
        // as id -1 and name "None" instead of failing.
        Site site = SiteHelper.getSiteByID(o.getCurrentSiteID());
        if (site == null) {
            siteXML.add(new XMLObjectPair("id", -1));
            siteXML.add(new XMLObjectPair("name", "None"));
        } else {
            siteXML.add(new XMLObjectPair("id", site.getID()));
            siteXML.add(new XMLObjectPair("name", site.getName()));
        }

        List<XMLObjectPair> privilegesXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("privileges", privilegesXML));
        // Adds one "privilege" pair per privilege, in the order getPrivileges returns them; an
        // account without privileges gets an empty "privileges" list.
        for (Privilege p : o.getPrivileges()) {
            privilegesXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
        }

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Text nodes are skipped, and so are elements with more than one child node. For
            // example, <name> Bob </name> gives ("name", "Bob"), but
            // <site><id>1</id><name>x</name></site> has two children and is left out.
            if (!"#text".equals(n.getNodeName()) && n.getChildNodes().getLength() <= 1) {
                arguments.add(new XMLObjectPair(n.getNodeName(), n.getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * The account is read-only here; accounts are changed through /accounts.
     */
    @Override
    protected CRUDStatus<Account> updateObject(CRUDObject crudObject, List<XMLObjectPair> objectPairs) {
        return new CRUDStatus<>(false, "The JSS user cannot be changed through /jssuser, use /accounts");
    }
}
