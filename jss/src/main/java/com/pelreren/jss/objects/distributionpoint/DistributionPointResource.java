/*
 * Serves the distribution point API resource. getObject finds a record from a name or a numeric id
 * in the URI variables. mapObjectToXML and mapObjectsToXMLList turn one record, or all records,
 * into nested lists of XMLObjectPair tag/value pairs, and mapXMLToObject flattens an incoming
 * element's children into pairs. createObject and updateObject pass those pairs through
 * getObjectDefinition into set_distribution_point, then apply checkRequiredFields and a name
 * uniqueness check, reporting the outcome in a CRUDStatus. mapObjectToXML reads the inherited
 * crudObject field rather than a parameter, so that field must hold the record before it is
 * called.
 */
package com.pelreren.jss.objects.distributionpoint;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DistributionPointResource extends APIResource<DistributionPoint> {

    public DistributionPointResource() {
        super(new DistributionPoint(), new DistributionPointHelper());
    }

    /**
     * Name takes priority over id. A non-blank name is URL-decoded as UTF-8 and trimmed, so
     * "Main%20DP" looks up "Main DP". Otherwise an id is used only when it is non-blank and all
     * digits, so "12a" or "" yields null, as does a lookup that finds nothing.
     */
    protected DistributionPoint getObject(Map<String, Object> uriVariables) {

        DistributionPoint o = null;
        String name = (String) uriVariables.get("name");
        String  id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name)) {

            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, the undecoded, untrimmed name would be used.
                ;
            }

            o = DistributionPointHelper.getDistributionPointByName(name);

        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = DistributionPointHelper.getDistributionPointByID(id);
        }

        return o;
    }

    /**
     * Builds the single-record response from crudObject as a flat list of tag/value pairs;
     * uriVariables is not read.
     */
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // set up the output XML
        DistributionPoint o = crudObject;
        
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        // The first pair carries the root tag and refers to this same list, the same layout
        // mapObjectsToXMLList uses for its root.
        objectXML.add(new XMLObjectPair("distribution_point", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        // Both the ipAddress and ip_address tags carry the server name, so a reader of either tag
        // name gets the same value.
        objectXML.add(new XMLObjectPair("ipAddress", o.getServerName()));
        objectXML.add(new XMLObjectPair("ip_address", o.getServerName()));
        objectXML.add(new XMLObjectPair("is_master", o.isMaster()));

        String name = "";
        String url = "";
        // The backup id is resolved to a record; checkRequiredFields treats -1 as no failover.
        // When no record is found, both failover tags are written as empty strings.
        DistributionPoint failover = DistributionPointHelper.getDistributionPointByID(o.getBackupDistributionPointID());
        if (failover != null) {
            name = failover.getName();
            url = failover.getFileSharingURL();
        }
        objectXML.add(new XMLObjectPair("failover_point", name));
        objectXML.add(new XMLObjectPair("failover_point_url", url));

        objectXML.add(new XMLObjectPair("enable_load_balancing", o.isEnableLoadBalancing()));
        objectXML.add(new XMLObjectPair("local_path", o.getLocalPathToShare()));
        objectXML.add(new XMLObjectPair("ssh_username", o.getSSHUsername()));
        // Password fields are built with SHA256 and a SINCE attribute pair rather than as plain
        // values; the three other password tags below follow the same form.
        objectXML.add(new XMLObjectPair("ssh_password", o.getSSHPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        objectXML.add(new XMLObjectPair("connection_type", o.getFileSharingConnectionType()));
        objectXML.add(new XMLObjectPair("share_name", o.getShare()));
        objectXML.add(new XMLObjectPair("workgroup_or_domain", o.getWorkgroup()));
        objectXML.add(new XMLObjectPair("share_port", o.getPort()));

        objectXML.add(new XMLObjectPair("read_only_username", o.getFileSharingReadOnlyUsername()));
        objectXML.add(new XMLObjectPair("read_only_password", o.getFileSharingReadOnlyPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        objectXML.add(new XMLObjectPair("read_write_username", o.getFileSharingReadWriteUsername()));
        objectXML.add(new XMLObjectPair("read_write_password", o.getFileSharingReadWritePassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));

        //HTTP downloads
        objectXML.add(new XMLObjectPair("http_downloads_enabled", o.isHTTPEnabled()));
        objectXML.add(new XMLObjectPair("http_url", o.getHTTPURL()));

        objectXML.add(new XMLObjectPair("context", o.getHttpContext()));
        // The HTTPS flag becomes the literal "https" or "http" rather than a boolean.
        objectXML.add(new XMLObjectPair("protocol", o.isHTTPS() ? "https" : "http"));
        objectXML.add(new XMLObjectPair("port", o.getHttpPort()));
        // The single security type string fans out into three booleans. "none", "username" and
        // "certificate" each set one of them, so at most one is true, and any other value leaves
        // all three false.
        objectXML.add(new XMLObjectPair("no_authentication_required", "none".equals(o.getHTTPSecurityType())));
        objectXML.add(new XMLObjectPair("username_password_required", "username".equals(o.getHTTPSecurityType())));
        objectXML.add(new XMLObjectPair("http_username",o.getHttpUsername()));
        objectXML.add(new XMLObjectPair("http_password",o.getHttpPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        objectXML.add(new XMLObjectPair("certificate_required", "certificate".equals(o.getHTTPSecurityType())));
        objectXML.add(new XMLObjectPair("certificate", o.getCertificateFileName()));

        return objectXML;
    }

    /**
     * Lists every distribution point as id and name only, preceded by a size entry, under a
     * distribution_points root whose pair holds this same list. Each record gets its own child
     * list, which is added to the parent before it is filled.
     */
    protected List<XMLObjectPair> mapObjectsToXMLList (Map<String, Object> uriVariables){
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        try {
            List<DistributionPoint> results = DistributionPointHelper.getDistributionPoints();

            objectListXML.add(new XMLObjectPair("distribution_points", objectListXML));
            objectListXML.add(new XMLObjectPair("size", results.size()));

            for (DistributionPoint o : results) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

                objectListXML.add(new XMLObjectPair("distribution_point", objectXML));

                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));

            }
        }
        catch (Exception e){
            // A failure is logged at debug level only, and whatever pairs were added so far are
            // returned. A failed fetch therefore yields an empty or partial list rather than an
            // error.
            jamfLog.debug("Exception in distribution points mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    /**
     * Only the direct children of root are read, through parse_distribution_point.
     */
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_distribution_point(root.getChildNodes());
        return elements;
    }

    /**
     * Turns each child node into a name/value pair. Text nodes, such as whitespace between
     * elements, are skipped. An empty element like <share/> becomes ("share", ""). A node with
     * exactly one child takes that child's trimmed text content, so <name> Main </name> gives
     * ("name", "Main"). Nodes with two or more children are dropped, so nested structures never
     * reach the argument list.
     */
    protected List<XMLObjectPair> parse_distribution_point(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        // build up the argument list
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                // do nothing
            }
            else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

        }
        return arguments;
    }

    /**
     * Fills a new record from the parsed pairs; set_distribution_point returns a blank string on
     * success and an error message otherwise. On success the required-field checks run first. A
     * name clash with any existing record then fails the call with "Duplicate name", replacing any
     * message the checks set.
     */
    protected CRUDStatus<DistributionPoint> createObject(List<XMLObjectPair> elements) {

        DistributionPoint o = new DistributionPoint();
        CRUDStatus<DistributionPoint> status = new CRUDStatus<DistributionPoint>(true,o);
        String worked = o.set_distribution_point(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            DistributionPoint check = DistributionPointHelper.getDistributionPointByName(o.getName());
            if (check != null) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    protected CRUDStatus<DistributionPoint> updateObject(DistributionPoint crudObject, List<XMLObjectPair> elements) {
        // Edits a copy, so the caller's record is left untouched when validation fails; the copy
        // is what the returned status carries.
        DistributionPoint o = crudObject.getCopy();
        CRUDStatus<DistributionPoint> status = new CRUDStatus<DistributionPoint>(true, o);
        String worked = o.set_distribution_point(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            DistributionPoint check = DistributionPointHelper.getDistributionPointByName(o.getName());
            // A name match is a clash only when it belongs to a different record, so an update
            // that keeps its own name passes.
            if (check != null && check.getID() != o.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    /**
     * Applies the rules in order and reports only the first that fails: share, read-only username,
     * read-write username, load balancing without failover, then HTTP username when the security
     * type is "username". It never sets success back to true.
     */
    private CRUDStatus<DistributionPoint> checkRequiredFields(CRUDStatus<DistributionPoint> status) {
        DistributionPoint dp = status.getCrudObject();
        if (StringUtils.isBlank(dp.getShare())) {
            status.setSuccessful(false);
            status.setMessage("Share is required.");
        }

        else if (StringUtils.isBlank(dp.getFileSharingReadOnlyUsername())) {
            status.setSuccessful(false);
            status.setMessage("Read only username is required.");
        }

        else if (StringUtils.isBlank(dp.getFileSharingReadWriteUsername())) {
            status.setSuccessful(false);
            status.setMessage("Read write username is required.");
        }

        else if (dp.getBackupDistributionPointID() == -1 && dp.isLoadBalancingForAPI()) {
            status.setSuccessful(false);
            status.setMessage("Load balancing can only be enabled if a failover point is enabled.");
        } 

        else if ("username".equals(dp.getHTTPSecurityType()) && StringUtils.isBlank(dp.getHttpUsername())) {
            status.setSuccessful(false);
            status.setMessage("Http Account Username must be specified");
        }

        return status;
    }

}
