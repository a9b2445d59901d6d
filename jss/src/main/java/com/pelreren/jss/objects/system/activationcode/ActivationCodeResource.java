/*
 * Exposes the single activation code as an API resource. Reads return the code cached by
 * ActivationCodeHelper. Writes parse the posted XML into name/value pairs, apply them to a copy of
 * the current object and then validate the result. Validation stops at the first failure and puts
 * its reason in the status message: a missing organization name, a missing code, a code with no
 * validator, an expired code, or any problem text the validator reports.
 */
package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivationCodeResource extends OneToOneAPIResource<ActivationCode> {

    public ActivationCodeResource() {
        super(new ActivationCode(), new ActivationCodeHelper());
    }

    @Override
    protected ActivationCode getObject(Map<String, Object> uriVariables) {
        // The URI variables are ignored because only one activation code exists; the result is
        // null until the helper's refresh has run.
        return ActivationCodeHelper.getActivationCode();
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        ActivationCode o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("activation_code", objectXML));
        objectXML.add(new XMLObjectPair("organization_name", o.getInstitutionName()));
        objectXML.add(new XMLObjectPair("code", o.getActivationCode()));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_activation_code(root.getChildNodes());
        return elements;
    }

    /**
     * Flattens only the direct children of the root into name/value pairs; whitespace between
     * elements arrives as #text nodes, which are skipped by name.
     */
    protected List<XMLObjectPair> parse_activation_code(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                // An element with no children, such as <code/>, yields an empty string value
                // rather than being dropped.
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
    protected CRUDStatus<ActivationCode> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {
        // The values are applied to the object returned by getCopy, and that object is the one the
        // status carries.
        ActivationCode o = ((ActivationCode) crudObject).getCopy();
        CRUDStatus<ActivationCode> status = new CRUDStatus<>(true, o);
        // A blank return means the values were applied and the required-field checks follow; any
        // other text becomes the failure message, and the checks are skipped.
        String worked = o.set_activation_code(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
            status = checkRequiredFields(status);
        else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * The checks run in a fixed order and only the first failure sets the message; when every
     * check passes, the status keeps the successful state it came in with.
     */
    private CRUDStatus<ActivationCode> checkRequiredFields(CRUDStatus<ActivationCode> status) {
        ActivationCode o = status.getCrudObject();
        if (StringUtils.isBlank(o.getInstitutionName())) {
            status.setSuccessful(false);
            status.setMessage("Organization name is required");
        } else if (StringUtils.isBlank(o.getActivationCode())) {
            status.setSuccessful(false);
            status.setMessage("Activation code is required");
        } else {
            ActivationCodeInterface acValidator = o.getACValidator();
            if (acValidator == null) {
                status.setSuccessful(false);
                status.setMessage("Activation code is invalid");
            } else {
                // Expiry is tested before the problem text, so an expired code gets the expired
                // message even when the validator also reports problems.
                if (acValidator.hasExpired()) {
                    status.setSuccessful(false);
                    status.setMessage("Activation code is expired");
                } else if (!acValidator.getProblems().equals("")) {
                    status.setSuccessful(false);
                    status.setMessage(acValidator.getProblems());
                }
            }
        }
        return status;
    }
}
