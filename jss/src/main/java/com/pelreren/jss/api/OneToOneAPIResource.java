/*
 * Serves one stored object over REST in XML and JSON. doInit runs first: it checks the request
 * method and the caller's role, loads the object through the subclass's getObject, and flattens it
 * with mapObjectToXML into a tree of XMLObjectPair name/value entries. The GET handlers render
 * that tree, using the first entry as the root name and nesting list values as child elements or
 * objects. The PUT handler parses an XML body with entity expansion off and external entities
 * resolved to empty input, passes the pairs to the subclass's updateObject, and saves the result
 * through the CRUDHelper. A static generator, run from main, prints Java parse and setter methods
 * inferred from the shape of a sample XML file.
 */
package com.pelreren.jss.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.wadl.WadlServerResource;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Restlet server resource that reads (GET) and updates (PUT) a single JSS object,
 * using XML and JSON representations.
 */
public abstract class OneToOneAPIResource<T extends CRUDObject> extends WadlServerResource {

    /**
     * Static so that both the request handlers and the static code generator can log through it.
     */
    protected final static Logger jamfLog = Logger.getLogger(OneToOneAPIResource.class);

    protected final static String URL_ENCODING = "UTF-8";
    protected final static int Basic = 1;

    // external entities and DTDs resolve to empty content
    private final static EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        // Returns empty input for every public or system identifier, so the parser reads nothing
        // from external DTDs or entity references.
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };


    /**
     * Holds the constructor's instance until doInit finds the object addressed by the URI and
     * replaces it. Until then it is used only to look up the required privilege.
     */
    protected T crudObject;
    /**
     * Its update method saves the changed copy in updateJSSObject.
     */
    protected CRUDHelper<T> crudHelper;
    /**
     * Filled by mapObjectToXML in doInit, and the name of its first entry is the root label. It
     * stays null when doInit ends with an error status, because the lookup never runs.
     */
    protected List<XMLObjectPair> objectPairs = null;
    /**
     * Read from the response attribute "user", which must be set before doInit. It is passed to
     * crudHelper.update as the account making the change.
     */
    protected Account user;
    protected Request request;


    // look up the object addressed by the URI variables
    abstract protected T getObject(Map<String, Object> uriVariables);

    // then we have to map any database element to simple java object using field keys and objects
    abstract protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables);

    // this abstract class needs to be able to parse and create the appropriate XML element
    abstract protected List<XMLObjectPair> mapXMLToObject(Element root);

    /**
     * The subclass applies the parsed pairs. The returned status says whether they were accepted
     * and carries the object that will be saved.
     */
    abstract protected CRUDStatus<T> updateObject(CRUDObject crudObject, List<XMLObjectPair> objectPairs);

    public OneToOneAPIResource(T crudObject, CRUDHelper<T> crudHelper) {
        this.crudObject = crudObject;
        this.crudHelper = crudHelper;
    }

    /**
     * The double cast through raw CRUDHelper lets a search-specific helper be stored as
     * CRUDHelper<T>. It is unchecked, so T must match the search type.
     */
    public OneToOneAPIResource(AdvancedComputerSearch advancedComputerSearch, AdvancedComputerSearchHelper advancedComputerSearchHelper) {
        crudObject = (T) advancedComputerSearch;
        crudHelper = (CRUDHelper<T>) (CRUDHelper) advancedComputerSearchHelper;
    }

    /**
     * Same unchecked pairing as the computer-search constructor, for mobile device searches.
     */
    public OneToOneAPIResource(AdvancedMobileDeviceSearch advancedMobileDeviceSearch, AdvancedMobileDeviceSearchHelper advancedMobileDeviceSearchHelper) {
        crudObject = (T) advancedMobileDeviceSearch;
        crudHelper = (CRUDHelper<T>) (CRUDHelper) advancedMobileDeviceSearchHelper;
    }

    /**
     * initialize the request
     *
     * @throws ResourceException
     */

    protected void doInit() throws ResourceException {

        // Kept in a field so the object lookup and later handlers use the same request.
        request = getRequest();
        ClientInfo cli = request.getClientInfo();
        user = (Account) getResponse().getAttributes().get("user");

        /**
         * ensure method is supported
         */
        Status status = Status.SUCCESS_OK;
        // Get the item name from the URL.

        Map<String, Object> uriVariables = request.getAttributes();

        jamfLog.debug("request.getMethod():" + request.getMethod());
        jamfLog.debug("request.getMethod():" + request.getMethod().equals(Method.GET));

        // Any method other than PUT or GET gets 405, and neither the privilege check nor the
        // lookup runs.
        if (!(request.getMethod().equals(Method.PUT) || request.getMethod().equals(Method.GET))) {
            status = Status.CLIENT_ERROR_METHOD_NOT_ALLOWED;
        }
        /**
         * Check user access to the object
         */
        else if (!APIUtils.isInRole(cli.getRoles(), getPrivilege(crudObject, request.getMethod().getName()))) {
            // The privilege name comes from getPrivilege for this method, so GET needs the
            // object's read privilege and PUT needs its update privilege.
            status = Status.CLIENT_ERROR_UNAUTHORIZED;
        }
        /**
         * Get Unique Object. If not available endgame.
         */
        else {
            // A null lookup gives 404 and leaves objectPairs null.
            T o = getObject(uriVariables);
            if (o == null) {
                status = Status.CLIENT_ERROR_NOT_FOUND;
            } else {
                crudObject = o;
                // The tree is built only after crudObject holds the found object, so the subclass
                // maps the requested record and not the constructor's placeholder.
                objectPairs = mapObjectToXML(uriVariables);
            }
        }
        /**
         * if status is anything but success, get out of here...
         */
        setStatus(status);
    }


    /**
     * Return the read or update privilege needed for the given request method
     */

    public static String getPrivilege(final CRUDObject object, String privilege) {
        // Stays empty for any method other than GET or PUT. doInit never asks for those, because
        // it rejects them earlier.
        String s = "";
        if ("GET".equals(privilege)) {
            s = object.getPrivilegeRead();
        } else if ("PUT".equals(privilege)) {
            s = object.getPrivilegeUpdate();
        }
        jamfLog.debug("Check 1-1 API Privilege: " + s);
        return s;
    }


    /**
     * Retrieve JSSObject.
     *
     * @return success or failure Representation
     */

    @Get("xml")
    public Representation getJSSObject() {

        try {
            DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
            Document d = representation.getDocument();
            // The root tag comes from the first pair's name, lowercased and passed through
            // APIUtils.getXMLLabel.
            Element element = d.createElement(APIUtils.getXMLLabel(objectPairs.get(0).getFirst().toLowerCase()));
            d.appendChild(element);
            // Drops the root pair from the list in place, so parseXML sees only its children.
            objectPairs.remove(0);
            parseXML(element, objectPairs, d);
            d.normalizeDocument();
            return representation;
        } catch (IOException e) {
            jamfLog.error("to XML Exception:" + e);
        }
        // Reached only when creating the DOM representation throws IOException.
        return null;
    }

    /**
     * Walks the pairs in order and picks how to write each value by its runtime type: null becomes
     * an empty element, a List becomes a nested element built by recursion, and Integer, Boolean,
     * Long or String become leaf values. An exception is logged and ends this level, leaving the
     * children appended so far.
     */
    private Element parseXML(Element element, final List<XMLObjectPair> objectPairs, final Document d) {
        try {
            for (XMLObjectPair objectPair : objectPairs) {
                Element newElement = null;
                if (objectPair.getSecond() == null) {
                    element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), "", d));
                } else if (List.class.isAssignableFrom(objectPair.getSecond().getClass())) {
                    element.appendChild(newElement = d.createElement(APIUtils.getXMLLabel(objectPair.getFirst())));
                    parseXML(newElement, (List<XMLObjectPair>) objectPair.getSecond(), d);
                } else {
                    if (objectPair.getSecond().getClass().equals(Integer.class)) {
                        element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), ((Integer) objectPair.getSecond()).intValue(), d));
                    } else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
                        element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), ((Boolean) objectPair.getSecond()).booleanValue(), d));
                    } else if (objectPair.getSecond().getClass().equals(Long.class)) {
                        // A Long is written through its text form, so 42L becomes "42".
                        element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), objectPair.getSecond().toString(), d));
                    } else {
                        // Any other type is cast to String. A non-String value throws
                        // ClassCastException, which the catch below logs, and the remaining
                        // siblings at this level are not written.
                        element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (String) objectPair.getSecond(), d));
                    }
                }

                // Attributes attached to the pair are copied onto the element that was just
                // created, whether it is a leaf or nested.
                if (newElement != null) {
                    for (Pair<XMLObjectPair.XMLAttribute, String> attribute : objectPair.getAttributes()) {
                        newElement.setAttribute(attribute.getFirst().getName(), attribute.getSecond());
                    }
                }
            }
        } catch (Exception e) {
            jamfLog.error("parseXML Exception:" + e);
        }
        return element;
    }

    /**
     * Retrieve JSSObject.
     *
     * @return success or failure Representation
     */
    @Get("json")
    public Representation toJSOn() {
        // Stays null and is returned when building the JSON fails.
        Representation representation = null;

        try {
            JsonNodeFactory f = JsonNodeFactory.instance;
            ObjectNode o = new ObjectNode(f);
            // Unlike the XML root, the JSON key is only lowercased and not passed through
            // getXMLLabel. For example, a first pair "Computer" followed by ("id", 5) gives
            // {"computer":{"id":5}}.
            String objectName = objectPairs.get(0).getFirst().toLowerCase();
            // Removes the root pair in place, as the XML handler does.
            objectPairs.remove(0);

            // The path starts as "/" plus the root key, and parseJSON extends it with each nested
            // name so isAnArray can match known list locations.
            o.put(objectName, parseJSON("/" + objectName, objectPairs, f));

            return new StringRepresentation(o.toString());
        } catch (Exception e) {
            jamfLog.error("to JSON Exception:" + e);
        }

        return representation;
    }

    /**
     * Builds one JSON object per pair list. A path such as
     * "/computer_inventory_collection/applications" records where in the tree this list sits.
     */
    private ObjectNode parseJSON(String path, List<XMLObjectPair> objectPairs, JsonNodeFactory f) {
        ObjectNode o = new ObjectNode(f);

        try {
            for (XMLObjectPair objectPair : objectPairs) {
                if (objectPair.getSecond() == null) {
                    // A null value is written as an empty string.
                    o.put(objectPair.getFirst(), "");
                } else if (List.class.isAssignableFrom(objectPair.getSecond().getClass())) {
                    String nextPath = path + "/" + objectPair.getFirst();

                    // Only lists whose path is in arrayPaths become JSON arrays. Any other list
                    // becomes an object keyed by child name, and ObjectNode.put keeps only the
                    // last value for a repeated key.
                    if (isAnArray(nextPath)) {
                        ArrayNode oo = new ArrayNode(f);
                        o.put(objectPair.getFirst(), oo);

                        for (XMLObjectPair next : (List<XMLObjectPair>) objectPair.getSecond()) {
                            // Entries named "size" are left out of the array elements.
                            if ("size".equals(next.getFirst())) {
                                continue;
                            }

                            if (next.getSecond() == null) {
                                oo.add("");
                            }
                            else if (Integer.class.isAssignableFrom(next.getSecond().getClass())) {
                                oo.add((Integer) next.getSecond());
                            }
                            else if (Long.class.isAssignableFrom(next.getSecond().getClass())) {
                                oo.add((Long) next.getSecond());
                            }
                            else if (Boolean.class.isAssignableFrom(next.getSecond().getClass())) {
                                oo.add((Boolean) next.getSecond());
                            }
                            else if (String.class.isAssignableFrom(next.getSecond().getClass())) {
                                oo.add((String) next.getSecond());
                            }
                            else {
                                // An element that is not a scalar is treated as a list and
                                // rendered as an object. It keeps the parent array's path, so its
                                // own name does not extend the path.
                                ObjectNode on = parseJSON(nextPath, (List<XMLObjectPair>) next.getSecond(), f);
                                oo.add(on);
                            }
                        }
                    } else {
                        o.put(objectPair.getFirst(), parseJSON(nextPath, (List<XMLObjectPair>) objectPair.getSecond(), f));
                    }
                } else {
                    if (objectPair.getSecond().getClass().equals(Integer.class)) {
                        o.put(objectPair.getFirst(), (Integer) objectPair.getSecond());
                    }
                    else if (objectPair.getSecond().getClass().equals(Long.class)) {
                        o.put(objectPair.getFirst(), (Long) objectPair.getSecond());
                    }
                    else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
                        o.put(objectPair.getFirst(), (Boolean) objectPair.getSecond());
                    }
                    else {
                        // Types not matched above are cast to String, and a failing cast is logged
                        // by the catch below.
                        o.put(objectPair.getFirst(), (String) objectPair.getSecond());
                    }

                }
            }
        } catch (Exception e) {
            jamfLog.error("parseJSON Exception:" + e);
            jamfLog.debug("parseJSON Exception:", e);
        }
        return o;
    }

    /**
     * The table is filled on the first call, when it is still empty.
     */
    private boolean isAnArray(String path) {
        if (arrayPaths.isEmpty()) {
            initializeArrayPaths();
        }

        return arrayPaths.containsKey(path);
    }

    /**
     * Only the keys matter, and the values are left empty. Each resource instance has its own
     * table.
     */
    private Hashtable<String, String> arrayPaths = new Hashtable<String, String>();

    private void initializeArrayPaths() {
        // Each key is the full path from the lowercased root, so these apply only when the root is
        // computer_inventory_collection.
        arrayPaths.put("/computer_inventory_collection/applications", "");
        arrayPaths.put("/computer_inventory_collection/fonts", "");
        arrayPaths.put("/computer_inventory_collection/plugins", "");
    }

    /**
     * Process form data and write Representation.
     *
     * @param entity Form on which to read on.
     * @return returnedJSSText
     */
    @Put("xml")
    public Representation updateJSSObject(Representation entity) throws IOException {

        Representation returnRep = null;

        // May be null when the request has no media type, and in that case the body is parsed as
        // XML.
        MediaType t = entity.getMediaType();

        List<XMLObjectPair> form = null;

        // form-encoded entities are rejected; only XML is accepted

        if (t != null && t.toString().contains("form")) {
            // Matches any media type whose text contains "form", such as
            // application/x-www-form-urlencoded or multipart/form-data.
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Object must be specified as an xml file.");
            return returnRep;
        } else {
            // Throws ResourceException with 500 when the body cannot be parsed.
            form = createFormFromXml(entity);
        }

        // The form is empty when the body's root tag does not match the object's label, and that
        // case gives 400.
        if (form.isEmpty() || crudObject == null) {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Error in XML file");
        } else {
            // Applies the changes to the object loaded in doInit.
            CRUDStatus<T> crudStatus = updateObject(crudObject, form);

            if (crudStatus.isSuccessful()) {
                // Saves the object carried in the status, which may be a copy and not crudObject
                // itself.
                boolean successful = crudHelper.update(crudStatus.getCrudObject(), user);
                if (successful) {
                    // Replies with an element named like the object, containing its id, plus
                    // status 201. The id is read from crudObject, the object loaded in doInit.
                    returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase()), Integer.toString(crudObject.getID()));
                    setStatus(Status.SUCCESS_CREATED);
                } else {
                    // The helper returned false, so the reply is 409 with no body.
                    setStatus(Status.CLIENT_ERROR_CONFLICT, "Unable to update the database");
                }
            } else {
                setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + crudStatus.getMessage());
            }
        }

        return returnRep;
    }

    /**
     * The form from createFormFromXml holds one root pair whose value is the list of top-level
     * fields. This returns that inner list, which the generated updateObject passes to set_<root>.
     */
    protected List<XMLObjectPair> getObjectDefinition(List<XMLObjectPair> fields) {
        return (List<XMLObjectPair>) fields.get(0).getSecond();
    }

    /**
     * Parse the XML entity into field pairs under the object's root element.
     *
     * @return the parsed pairs, empty if the root element does not match the object
     */
    private List<XMLObjectPair> createFormFromXml(Representation entity) throws ResourceException {

        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            // Entity references are left unexpanded, and the resolver below supplies empty input
            // for any external reference.
            xmlRep.setExpandingEntityRefs(false);
            xmlRep.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            // The expected root tag is derived the same way as the GET output tag, so a document
            // fetched with GET can be sent back with PUT.
            String rootName = APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase());

            jamfLog.debug("Form for " + rootName);

            jamfLog.debug("Root " + root.getNodeName());

            // On a mismatch, arguments stays empty and updateJSSObject answers 400.
            if (root != null && root.getNodeName().equals(rootName)) {
                arguments.add(new XMLObjectPair(rootName, mapXMLToObject(root)));
            }

        } catch (Exception e) {
            jamfLog.error("createFormFromXml exception: " + e);
            // Any parse or mapping failure is logged and rethrown as 500.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
        return arguments;
    }

    // prints generated parsing and assignment code for a sample XML document
    private static void generateJava(Representation entity) throws ResourceException {

        // Prints two blocks to standard output: resource methods (mapXMLToObject, parse_
        // functions, updateObject and checkRequiredFields) and CRUDObject setter methods, all
        // inferred from the element structure of the sample document.
        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            xmlRep.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();

            String s = "\n\n";
            s += "import org.w3c.dom.Element;\n";
            s += "import org.w3c.dom.Node;\n";
            s += "import org.w3c.dom.NodeList;\n";

            s += "import com.pelreren.jss.api.APIUtils;\n";

            s += "\n\n";

            s = "\n\n/******************************  Generated code for API Parsing Functions  *****************************/\n\n";

            // The top level mapXMLToObject

            s += "\n\n/******************************        Insert into Resource File  *****************************/\n\n";

            s += "protected List<XMLObjectPair> mapXMLToObject(Element root) {\n";
            // The generated mapXMLToObject delegates to parse_<root>, which buildParseFunctions
            // emits below.
            s += String.format("List<XMLObjectPair> elements = parse_%s(root.getChildNodes());\n", root.getNodeName());

            s += "\n";
            s += "//\t\t\t\tprintElements(elements);\n";
            s += "\n";
            s += "return elements;\n";
            s += "}\n";

            s += "\n";

            s = buildParseFunctions(s, root.getNodeName(), root.getChildNodes());

            // For example, a root tag activation_code gives the type name ActivationCode in the
            // generated signatures.
            String objectName = toJavaName(root.getNodeName());

            s += "@Override\n";
            s += String.format("protected CRUDStatus<%s> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {\n", objectName);
            s += String.format("%s o = ((%s)crudObject).getCopy();\n", objectName, objectName);
            s += "\n";
            s += String.format("CRUDStatus<%s> status =  new CRUDStatus<%s>(true, o);\n", objectName, objectName);
            // The generated update calls the root setter on the root's field list. An empty result
            // means success, and anything else is treated as an error message.
            s += String.format("String worked = o.set_%s(getObjectDefinition(elements));\n", root.getNodeName());
            s += "\n";
            s += "if(StringUtils.isBlank(worked)) {\n";
            s += "status = checkRequiredFields(status);\n";
            s += "\t\n";
            // The generated code also rejects a name already used by a different ID.
            s += String.format("%s check = %sHelper.get%sByName(o.getName());\n", objectName, objectName, objectName);
            s += "\n";
            s += "if(check != null && check.getID() != o.getID()) {\n";
            s += "status.setSuccessful(false);\n";
            s += "status.setMessage(\"Duplicate name\");\n";
            s += "}\t\t\t\n";
            s += "}\n";
            s += "else {\n";
            s += "status.setSuccessful(false);\n";
            s += "status.setMessage(worked);\n";
            s += "}\n";
            s += "\n";
            s += "return status;\n";
            s += "}\n";
            s += "\n";
            s += String.format("private CRUDStatus<%s> checkRequiredFields(CRUDStatus<%s> status) {\n", objectName, objectName);
            s += String.format("%s o = (%s)status.getCrudObject();\n", objectName, objectName);
            s += "\n";
            s += "return status;\n";
            s += "}\n";
            s += "\n";

            System.out.println(s);

            s = "\n\n/******************************  Generated code for API Helper Functions  *****************************/\n\n";

            s += "\n\n/******************************        Insert into CRUDObject File  *****************************/\n\n";

            // Emits set_<name> methods for the root and, recursively, for each composite child.
            s = buildAssignmentFunctions(s, root.getNodeName(), root.getChildNodes());

            System.out.println(s);

        } catch (Exception e) {
            System.out.println("createFormFromXml exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
    }

    /**
     * Emits a parse_<name> method for this element and then, recursively, for each distinct
     * composite child. An element counts as composite when it has more than one child node. For
     * example, <general> containing an <id> element between two whitespace text nodes has 3
     * children and is composite, while <id>1</id> has one text child and is a leaf.
     */
    private static String buildParseFunctions(String s, String elementName, NodeList nodelist) {

        List<XMLObjectPair> subElements = new ArrayList<XMLObjectPair>();
        Set<String> uniqueElements = new HashSet<String>();

        s += String.format("protected List<XMLObjectPair> parse_%s(NodeList nl) {\n", elementName);

        s += "List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();\n";

        s += "\n";

        s += "for(int i = 0; i < nl.getLength(); i++) {\n";
        s += "Node n = nl.item(i);\n";
        s += "NodeList x = n.getChildNodes();\n";
        s += "String nodeName = n.getNodeName();\n";
        s += "\n";
        // The generated loop skips whitespace text nodes before checking element names.
        s += "if(APIUtils.Text.equals(nodeName)) {\n";
        s += "continue;\n";
        s += "}\n";

        // construct the node parsing elements
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node n = nodelist.item(i);
            NodeList childNodes = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Repeated sibling names, such as entries of a list, get one branch and one parse
            // function, built from the first occurrence.
            if (childNodes.getLength() > 1 && !uniqueElements.contains(nodeName)) {
                s += String.format("else if (\"%s\".equals(nodeName)) {\n", nodeName);
                s += String.format("arguments.add(new XMLObjectPair(nodeName, parse_%s(x)));\n", nodeName);
                s += "}\n";

                subElements.add(new XMLObjectPair(nodeName, n.getChildNodes()));

                uniqueElements.add(nodeName);
            }

        }

        // The generated fallbacks map an element with no children to APIUtils.Blank and an element
        // with one child to its trimmed text.
        s += "else if (x.getLength() == 0) {\n";
        s += "arguments.add(new XMLObjectPair(nodeName, APIUtils.Blank));\n";
        s += "}\n";
        s += "else if (x.getLength() == 1) {\n";
        s += "arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));\n";
        s += "}\n";
        s += "}\n";
        s += "return arguments;\n";
        s += "}\n";

        s += "\n";

        // Sub-functions are appended after this one is complete, and each recursive call starts
        // from "\n", so the output lists parents before children.
        for (XMLObjectPair subElement : subElements) {
            jamfLog.debug("subElement: " + subElement);
            s += buildParseFunctions("\n", subElement.getFirst(), (NodeList) subElement.getSecond());
        }
        return s;
    }


    /**
     * Mirrors buildParseFunctions for the object side. Composite children get a set_<name>(List)
     * branch and leaves get set_<name>(String). isFirst makes the first branch an "if" and the
     * rest "else if".
     */
    private static String buildAssignmentFunctions(String s, String elementName, NodeList nodelist) {

        List<XMLObjectPair> subElements = new ArrayList<XMLObjectPair>();
        Set<String> uniqueElements = new HashSet<String>();
        boolean isFirst = true;

        s += "\n";

        s += "@SuppressWarnings(\"unchecked\")\n";
        s += String.format("public String set_%s(List<XMLObjectPair> fields) {\n", elementName);

        s += "String worked = \"\";\n";
        s += "\n";
        s += "\tfor(XMLObjectPair field: fields) {\n";
        s += "\t\tString fieldName = field.getFirst();\n";
        s += "\t\tObject fieldValue = field.getSecond();\n";
        s += "\n";
        s += " \t\t\ttry {\n";

        // construct the node parsing elements
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node n = nodelist.item(i);
            NodeList childNodes = n.getChildNodes();
            String nodeName = n.getNodeName();
            int length = childNodes.getLength();

            // "#text" is the DOM node name of text nodes, so whitespace between tags produces no
            // setter branch.
            if ("#text".equals(nodeName)) {
                continue;
            }

            // Only composite names are de-duplicated. A leaf name repeated among siblings produces
            // one branch per occurrence.
            if (length > 1) {
                if (!uniqueElements.contains(nodeName)) {
                    s += String.format("%sif (\"%s\".equals(fieldName)) {\n", isFirst ? "" : "else ", nodeName);
                    s += String.format("\tset_%s((List<XMLObjectPair>)fieldValue);\n", nodeName);
                    s += "}\n";

                    subElements.add(new XMLObjectPair(nodeName, n.getChildNodes()));

                    uniqueElements.add(nodeName);

                    isFirst = false;

                }
            } else if (length == 0 || length == 1) {
                s += String.format("%sif (\"%s\".equals(fieldName)) {\n", isFirst ? "" : "else ", nodeName);
                s += String.format("\tset_%s((String)fieldValue);\n", nodeName);
                s += "}\n";

                isFirst = false;
            }
        }
        s += "\n";

        // The generated loop stops at the first field whose setter reports a non-blank message.
        s += "if(StringUtils.isNotBlank(worked)) {\n";
        s += "\tbreak;\n";
        s += "}\n";


        s += "}\n";

        // In the generated code, any exception from a setter becomes a message naming this
        // element.
        s += "catch (Exception e) {\n";
        s += "worked = \"Problem with " + elementName + "\";\n";
        s += "}\n";

        s += "}\n";

        s += "\n";

        s += "return worked;\n";
        s += "}\n";
        s += "\n\n";

        // Composite children get their own setter methods after this one, mirroring the
        // parse-function order.
        for (XMLObjectPair subElement : subElements) {
            jamfLog.debug("subElement: " + subElement);
            s += buildAssignmentFunctions(
                    "\n", subElement.getFirst(), (NodeList) subElement.getSecond());
        }

        return s;
    }

    /**
     * Builds <elementName><id>returnVal</id></elementName> with no namespace. It is returned null
     * only if creating the representation throws IOException.
     */
    private Representation getReturnRep(String elementName, String returnVal) {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);

            Document d = representation.getDocument();
            Element element = d.createElementNS(null, elementName);

            d.appendChild(element);

            element.appendChild(APIUtils.getValue("id", returnVal, d));

            d.normalizeDocument();
        } catch (IOException e) {
            jamfLog.error("Return Representation Exception:" + e);
        }

        return representation;
    }

    /**
     * Same as the two-argument form, plus a "successful" child after the id.
     */
    private Representation getReturnRep(String elementName, String returnVal, final boolean successful) {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);

            Document d = representation.getDocument();
            Element element = d.createElementNS(null, elementName);

            d.appendChild(element);

            element.appendChild(APIUtils.getValue("id", returnVal, d));

            element.appendChild(APIUtils.getValue("successful", successful, d));

            d.normalizeDocument();
        } catch (IOException e) {
            jamfLog.error("Return Representation Exception:" + e);
        }

        return representation;
    }

    /**
     * Logs a pair tree for debugging. String values are logged as "name = value", and every other
     * value is cast to a pair list and walked recursively.
     */
    protected void printElements(List<XMLObjectPair> elements) {
        for (XMLObjectPair element : elements) {
            Object o = element.getSecond();
            if (o.getClass().equals(String.class)) {
                jamfLog.debug(element.getFirst() + " = " + o.toString());
            } else {
                jamfLog.debug("Composite: " + element.getFirst());
                printElements((List<XMLObjectPair>) o);
            }
        }
    }


    /**
     * Expects a non-empty name. It uppercases the first character, drops each underscore and
     * uppercases the character after it, so "mobile_device_group" becomes "MobileDeviceGroup".
     */
    private static String toJavaName(String s) {
        String t = "" + Character.toUpperCase(s.charAt(0));
        for (int i = 1; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '_') {
                t += Character.toUpperCase(s.charAt(++i));
            } else {
                t += ch;
            }
        }

        return t;
    }


    /**
     * Runs the code generator on a sample XML file read from local disk and prints the generated
     * source.
     */
    public static void main(String[] args) {
        FileRepresentation sampleXML = new FileRepresentation("/Users/developer/Documents/9.0/API Stuff/activationcode.xml", MediaType.TEXT_XML);
        generateJava(sampleXML);

    }
}
