/*
 * Exposes disk encryption configurations through the API layer by converting between
 * DiskEncryption objects and lists of XMLObjectPair entries. Single-object lookups go through
 * DiskEncryptionHelper's static caches: by name when a name variable is present, otherwise by
 * numeric ID. List responses read the same caches. Incoming XML is flattened into name/value
 * pairs, with the recovery key element parsed into a nested list. create and update pass those
 * pairs to DiskEncryption.set_disk_encryption, then check that the name is present and not used by
 * another configuration.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.utils.EncodingUtils;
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

public class DiskEncryptionResource extends APIResource<DiskEncryption> {
    public DiskEncryptionResource() {
        super(new DiskEncryption(), new DiskEncryptionHelper());
    }

    @Override
    protected DiskEncryption getObject(Map<String, Object> uriVariables) {
        DiskEncryption o = null;
        // Name takes priority over ID when both variables are present.
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // The name is URL-decoded and trimmed, so "My%20Config" looks up "My Config" and
                // matches any case; UTF-8 is always supported, so the empty catch does not
                // trigger.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            o = DiskEncryptionHelper.getDiskEncryptionByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            // Only all-digit IDs are looked up; any other value leaves the result null.
            o = DiskEncryptionHelper.getDiskEncryptionByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Serialises the object already loaded into crudObject, not one looked up from
        // uriVariables.
        DiskEncryption o = this.crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();
        // The first entry names the enclosing element and holds the list itself as its value;
        // mapObjectsToXMLList builds its list the same way.
        objectXML.add(new XMLObjectPair("disk_encryption_configuration", objectXML));
        objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        // Any key type other than institutional or hybrid is reported as "Individual".
        String type = "Individual";
        if (o.getKeyType() == DiskEncryption.EncryptionKeyType.INSTITUTIONAL) {
            type = "Institutional";
        } else if (o.getKeyType() == DiskEncryption.EncryptionKeyType.HYBRID) {
            type = "Individual and Institutional";
        }
        objectXML.add(new XMLObjectPair("key_type", type));
        objectXML.add(new XMLObjectPair("file_vault_enabled_users", o.getTargetUsers()));
        String data = "";
        // Certificate fields are read inside try blocks, so a configuration without a certificate
        // yields empty strings instead of failing.
        try {
            byte[] byteData = EncodingUtils.base64Encode(o.getFv2Certificate().getContents());
            data = new String(byteData);
        } catch (Exception e) {
        }
        String certificateType = "";
        try {
            int t = o.getFv2Certificate().getContentType();
            // Content type 0 is labelled PKCS12 and 1 is labelled DER; any other value leaves the
            // label empty.
            switch (t) {
                case 0:
                    certificateType = "PKCS12";
                    break;
                case 1:
                    certificateType = "DER";
                    break;
            }
        } catch (Exception e) {
        }
        String password = "";
        try {
            password = o.getFv2Certificate().getKeystorePassword();
        } catch (Exception e) {
        }
        List<XMLObjectPair> keyXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("institutional_recovery_key", keyXML));
        keyXML.add(new XMLObjectPair("key", o.getPublicCertificateName()));
        keyXML.add(new XMLObjectPair("certificate_type", certificateType));
        // The password is passed with a SHA-256 hash option and a SINCE attribute, and
        // XMLObjectPair decides how these shape the output.
        keyXML.add(new XMLObjectPair("password", password, HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        keyXML.add(new XMLObjectPair("data", data));
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try {
            List<DiskEncryption> results = DiskEncryptionHelper.getDiskEncryptions();
            objectListXML.add(new XMLObjectPair("disk_encryption_configurations", objectListXML));
            // size comes from APIUtils.objectCount for the calling user, while the loop below
            // lists every cached configuration.
            objectListXML.add(new XMLObjectPair("size", Integer.valueOf(APIUtils.objectCount(results, this.user))));
            for (DiskEncryption o : results) {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                objectListXML.add(new XMLObjectPair("disk_encryption_configuration", objectXML));
                objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            // Any failure, such as a null cached list, is logged at debug level and the partly
            // filled list is returned.
            jamfLog.debug("Exception in disk encryptions mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_disk_encryption(root.getChildNodes());
        return elements;
    }

    /**
     * Walks the direct children and skips whitespace text nodes. A child with no nodes of its own
     * becomes an empty string, and one with a single node becomes its trimmed text, so "<name>
     * Office </name>" gives (name, "Office"). Children with more nodes are dropped, except
     * institutional_recovery_key, which becomes a nested list.
     */
    protected List<XMLObjectPair> parse_disk_encryption(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("institutional_recovery_key".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_institutional_recovery_key(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Applies the same rules one level down with no further nesting, so child elements with more
     * than one node are ignored.
     */
    protected List<XMLObjectPair> parse_institutional_recovery_key(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<DiskEncryption> createObject(List<XMLObjectPair> elements) {
        DiskEncryption o = new DiskEncryption();
        // The status starts as successful and is only switched to failure below.
        CRUDStatus<DiskEncryption> status = new CRUDStatus<>(true, o);
        // set_disk_encryption returns a blank string on success or an error message, which becomes
        // the status message.
        String worked = o.set_disk_encryption(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            // Any existing configuration with the same name, ignoring case, blocks creation.
            DiskEncryption check = DiskEncryptionHelper.getDiskEncryptionByName(o.getName());
            if (check != null) {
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
    protected CRUDStatus<DiskEncryption> updateObject(DiskEncryption crudObject, List<XMLObjectPair> elements) {
        // Changes are applied to the object returned by getCopy rather than to crudObject itself,
        // and that object is what the status carries.
        DiskEncryption o = crudObject.getCopy();
        CRUDStatus<DiskEncryption> status = new CRUDStatus<>(true, o);
        String worked = o.set_disk_encryption(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            DiskEncryption check = DiskEncryptionHelper.getDiskEncryptionByName(o.getName());
            // A name match is a conflict only when it belongs to a different ID, so keeping the
            // current name, or changing only its case, passes.
            if (check != null && check.getID() != o.getID()) {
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
     * Marks the status failed when the name is blank, and returns the same status object it was
     * given.
     */
    private CRUDStatus<DiskEncryption> checkRequiredFields(CRUDStatus<DiskEncryption> status) {
        DiskEncryption o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Disk Encryption name is required");
        }
        return status;
    }
}
