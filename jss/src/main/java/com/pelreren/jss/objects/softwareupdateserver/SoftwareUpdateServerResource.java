/*
 * Serves software update servers through the API resource base class, using
 * SoftwareUpdateServerHelper for persistence and for its cached lookups. getObject finds a server
 * by URL-decoded name or by numeric id from the URI variables. createObject and updateObject apply
 * parsed XML elements through set_software_update_server, then check required fields and duplicate
 * names, turning any problem into a failed CRUDStatus with a message. mapObjectToXML and
 * parse_software_update_server convert between a server and flat element/value pairs.
 */
package com.pelreren.jss.objects.softwareupdateserver;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoftwareUpdateServerResource extends APIResource<SoftwareUpdateServer> {

    public SoftwareUpdateServerResource() {
        super(new SoftwareUpdateServer(), new SoftwareUpdateServerHelper());
    }

    @Override
    protected SoftwareUpdateServer getObject( Map<String, Object> uriVariables ) {
        SoftwareUpdateServer o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // Name wins over id when both are present; "Main%20SUS" decodes to "Main SUS", and if
        // decoding throws, the undecoded name is used.
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {}
            o = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(id);
        }
        return o;
    }

    @Override
    protected CRUDStatus<SoftwareUpdateServer> createObject( List<XMLObjectPair> elements ) {
        SoftwareUpdateServer o = new SoftwareUpdateServer();
        // The status starts out successful, and each later check can only mark it failed, so the
        // last failing check's message is the one kept.
        CRUDStatus<SoftwareUpdateServer> status = new CRUDStatus<SoftwareUpdateServer>(true, o);
        // A non-blank return from the setter is an error message and skips the remaining
        // validation.
        String worked = o.set_software_update_server(getObjectDefinition(elements));
        if( StringUtils.isBlank(worked)){
            status = checkRequiredFields(status);
            // Any existing server with this name, compared case-insensitively, rejects the create,
            // since the new object has no record of its own yet.
            SoftwareUpdateServer check = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(o.getName());
            if( check != null){
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<SoftwareUpdateServer> updateObject( SoftwareUpdateServer crudObject, List<XMLObjectPair> elements ) {
        // The elements are applied to the copy from getCopy, not to crudObject itself.
        SoftwareUpdateServer o = crudObject.getCopy();
        CRUDStatus<SoftwareUpdateServer> status = new CRUDStatus<SoftwareUpdateServer>(true, o);
        String worked = o.set_software_update_server(getObjectDefinition(elements));
        if( StringUtils.isBlank(worked)){
            status = checkRequiredFields(status);
            SoftwareUpdateServer check = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(o.getName());
            // A match with the same ID is the server's own current name and is allowed.
            if( check != null && check.getID() != o.getID() ){
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Name is checked before address, so when both are blank only the name message is set.
     */
    private CRUDStatus<SoftwareUpdateServer> checkRequiredFields( CRUDStatus<SoftwareUpdateServer> status ) {
        SoftwareUpdateServer o = status.getCrudObject();
        if( StringUtils.isBlank(o.getName())){
            status.setSuccessful(false);
            status.setMessage("SoftwareUpdateServer name is required");
        } else if( StringUtils.isBlank(o.getAddress())){
            status.setSuccessful(false);
            status.setMessage("SoftwareUpdateServer address is required");
        }
        return status;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML( Map<String, Object> uriVariables ) {
        SoftwareUpdateServer o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The first pair carries the wrapper element name, followed by one pair per field; the
        // address is sent as "ip_address" and the system-wide flag as "set_system_wide".
        objectXML.add(new XMLObjectPair("software_update_server", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("ip_address", o.getAddress()));
        objectXML.add(new XMLObjectPair("port", o.getPort()));
        objectXML.add(new XMLObjectPair("set_system_wide", o.isSystemWide()));
        return objectXML;
    }



    @Override
    protected List<XMLObjectPair> mapXMLToObject( Element root ) {
        List<XMLObjectPair> elements = parse_software_update_server(root.getChildNodes());
        return elements;
    }

    /**
     * Reads only the direct children of the root and skips text nodes; an empty element yields an
     * empty value, a single-child element yields its trimmed text (for example, a name element
     * holding " Main " gives ("name", "Main")), and elements with more than one child are left
     * out.
     */
    protected List<XMLObjectPair> parse_software_update_server( NodeList nl ) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text".equals(nodeName))) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

}
