/*
 * Serves one kind of stored object over a REST interface as an abstract Restlet server resource.
 * doInit reads the request's URI variables, checks role privileges and site membership, and fills
 * crudObject and objectPairs, a tree of label/value pairs whose first entry carries the root
 * label. The GET handlers render that tree as XML through parseXML or as JSON through parseJSON
 * and parseJSONOList, so they depend on doInit having filled it. POST and PUT parse the XML body
 * into the same kind of tree with createFormFromXml, pass it to the subclass's createObject or
 * updateObject, persist through crudHelper, apply site checks and announce a RestAPIOperation
 * event when monitors are registered. Static helpers at the end print Java parsing code built from
 * a sample XML document.
 */
package com.pelreren.jss.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelreren.eventnotifications.eventobjects.RestAPIEventObject;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.RestAPIOperation;
import com.pelreren.eventnotifications.shellobjects.RestAPIOperationEventShell;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearch;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.ClassroomResource;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * T is the type served; subclasses supply lookup (getObject), both mapping directions and
 * create/update, while this class holds the shared request flow, listing, rendering and
 * persistence. The non-static fields are per-request state written in doInit and read by the
 * handler methods.
 */
public abstract class APIResource<T extends CRUDObject> extends ServerResource {

	/**
	 * Message paired with CLIENT_ERROR_CONFLICT whenever a save step in createJSSObject or
	 * updateJSSObject reports failure.
	 */
	private static final String UNABLE_TO_UPDATE_THE_DATABASE = "Unable to update the database";
	protected static final Logger jamfLog = Logger.getLogger(APIResource.class);


    //used for subsets of complex objects
    protected static final int Basic = 1;

    //action flags for resource-specific behaviour
    protected static final int ACTION_REFRESH = 1;
    /**
     * Bit flags meant to be OR-ed into the action field: ACTION_REFRESH is 1, this is 2, update is
     * 4 and delete is 8, so an action of 6 selects both the create and update no-refresh paths.
     * Basic also has the value 1, so the "action & Basic" tests in the create and update handlers
     * fire whenever the refresh bit is set.
     */
    protected static final int ACTION_CREATE_NO_REFRESH = 1 << 1;
    protected static final int ACTION_UPDATE_NO_REFRESH = 1 << 2;
    /**
     * Tested only in deleteJSSObject, and there only for ClassroomResource.
     */
    protected static final int ACTION_DELETE_NO_REFRESH = 1 << 3;
    /**
     * String names for the four flags; the actions array lists them in flag order, so position i
     * pairs with the bit value 1 << i.
     */
    protected static final String ActionRefresh = "refresh";
    protected static final String ActionCreateNoRefresh = "createNoRefresh";
    protected static final String ActionUpdateNoRefresh = "updateNoRefresh";
    protected static final String ActionDeleteNoRefresh = "deleteNoRefresh";

    /**
     * Shared label strings for date/time values, visible to subclasses.
     */
    protected static final String DATE_TIME = "date_time";
    protected static final String DATE_TIME_EPOCH = "date_time_epoch";
    protected static final String DATE_TIME_UTC = "date_time_utc";

	protected static final String []actions = new String []{ActionRefresh, ActionCreateNoRefresh, ActionUpdateNoRefresh, ActionDeleteNoRefresh};
	/**
	 * Arrays.asList gives a fixed-size list view backed by the actions array, so adding or
	 * removing entries throws UnsupportedOperationException.
	 */
	protected final List<String> actionList = Arrays.asList(actions);

	/**
	 * Charset name handed to URLDecoder in prepareDates.
	 */
	public static final String URL_ENCODING = "UTF-8";

	/**
	 * Null until doInit assigns it; the XML renderer uses and then removes entry 0 as the root
	 * element name, and the JSON renderer reads its label.
	 */
	protected List<XMLObjectPair> objectPairs = null;

	/**
	 * Starts as the template instance passed to the constructor, which supplies privilege names
	 * and labels; doInit replaces it with the looked-up object on single-object requests, and
	 * mapDuplicateObjectsToXMLList overwrites it once per match.
	 */
	protected T crudObject;
	/**
	 * Persistence helper used for create, update and delete; getResourcesFromHelper also calls its
	 * plural getter by reflection to list every object.
	 */
	protected CRUDHelper<T> crudHelper;

	/**
	 * Requesting account read from the response's "user" attribute in doInit; site checks,
	 * persistence calls and event shells all read it.
	 */
	protected Account user;
	/**
	 * Filled only on the single-object path when sites are enabled and the account lacks full
	 * access.
	 */
	protected Sites currentObjectSites;

	/**
	 * Cached by doInit because isPrivileged(ClientInfo, T) reads the HTTP method from this field.
	 */
	protected Request request;

	/**
	 * Both start at 0, so the flag tests in the handlers pass only when a subclass assigns these
	 * values.
	 */
	protected int subset = 0; //specific subset of an object of given type
	protected int action = 0; //specific action within a given resource (e.g, update...)


	/**
	 * General constructor: the template object and its helper, which doInit and the list mapping
	 * use before any stored object is loaded.
	 */
	public APIResource(T crudObject, CRUDHelper<T> crudHelper) {

		this.crudObject = crudObject;
		this.crudHelper = crudHelper;
	}


    //advanced computer search
    public APIResource(AdvancedComputerSearch advancedComputerSearch, AdvancedComputerSearchHelper advancedComputerSearchHelper) {
        // The casts are unchecked because of erasure, so nothing is verified here; a mismatch
        // between T and the search type would surface as a ClassCastException later, wherever T is
        // used concretely.
        this.crudObject = (T)advancedComputerSearch;
        this.crudHelper = (CRUDHelper<T>)advancedComputerSearchHelper;
    }


    //advanced mobile device search
    public APIResource(AdvancedMobileDeviceSearch advancedMobileDeviceSearch, AdvancedMobileDeviceSearchHelper advancedMobileDeviceSearchHelper) {
        // Same unchecked pairing as above, for mobile device searches.
        this.crudObject = (T)advancedMobileDeviceSearch;
        this.crudHelper = (CRUDHelper<T>)advancedMobileDeviceSearchHelper;
    }


    //advanced user search
    public APIResource(AdvancedUserSearch advancedUserSearch, GenericAdvancedSearchHelper<?> advancedUserSearchHelper) {
        // Same unchecked pairing, with a wildcard-typed generic search helper.
        this.crudObject = (T)advancedUserSearch;
        this.crudHelper = (CRUDHelper<T>)advancedUserSearchHelper;
    }



	/**
	 * Resolves the requested object(s) for the incoming request and checks privileges
	 */
	protected void doInit() throws ResourceException {

		// Must be assigned before the first isPrivileged call below, since that call reads
		// request.getMethod().
		request = getRequest();
		ClientInfo cli = request.getClientInfo();

		// The account comes from a response attribute, not from ClientInfo; it is used below for
		// site checks and later for every save.
		user = (Account) getResponse().getAttributes().get("user");

		// Collects the outcome and is written to the response once at the end; only the two
		// forbidden site branches set a status directly and return early.
		Status status = Status.SUCCESS_OK;
		// Restlet request attributes hold the values matched from the URI template, such as "id"
		// or "name".
		Map<String, Object> uriVariables = request.getAttributes();

		// Role check against the template object: the HTTP method picks which privilege name is
		// needed, e.g. a GET requires crudObject.getPrivilegeRead().
		if (!isPrivileged(cli, crudObject)) {
			status = Status.CLIENT_ERROR_UNAUTHORIZED;
		} else if (isDuplicateObject(uriVariables)) {

			// Checked before the single-object test, so a URI with "email" takes this branch even
			// if it also carries "id".
			List<T> objects = getDuplicateObjects(uriVariables, user);
			// With the default getDuplicateObjects, which returns an empty list, every email
			// lookup ends here as 404.
			if (objects.isEmpty()) {
				//No matching objects
				status = Status.CLIENT_ERROR_NOT_FOUND;
			} else {
				//Matching objects
				objectPairs = mapDuplicateObjectsToXMLList(objects);
			}
		} else if (isSingleObject(uriVariables)) {

			// This covers single object calls, covers general case as well
			//<id>|[update|delete}

			T o = getObject(uriVariables); //CONCERN - is there a better way to do this?

			// Per-object hook; the default always returns true, so only subclasses that override
			// it can reject here.
			if (isPrivileged(o)) {

                //check site - system admin can do everything, but site admins only their site(s) and resources
                if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS && o != null) {

                    // The o != null guard means a missing object skips the site check and falls
                    // through to the 404 handling below.
                    currentObjectSites = SiteHelper.getSitesForObject(o);
                    // Site that the requesting account currently has selected.
                    Site currentUserSite = SiteHelper.getSiteByID(user.getCurrentSiteID());

                    // A Site object is compared by id with the account's current site, so a site
                    // admin may only act on the site they are working in.
                    if (o instanceof Site) {
                        //site can only update their site
                        if (user.getCurrentSiteID() != o.getID()) {
                            // Return skips the final setStatus(status), so this 403 is what the
                            // client receives.
                            setStatus(Status.CLIENT_ERROR_FORBIDDEN);
                            return;
                        }
                    } else {
                        //object must be part of the user's selected site
                        if (!currentObjectSites.contains(currentUserSite)) {
                            // Same early return: the object belongs to none of the sites that
                            // include the account's current one.
                            setStatus(Status.CLIENT_ERROR_FORBIDDEN);
                            return;
                        }
                    }
                }


                // GET, PUT and DELETE need the object to exist, while POST needs it to be absent;
                // the branches below encode both rules.
                if (request.getMethod() != Method.POST) {
                    if (o == null) {
                        // Keeps a conflict status already on the response, so a lookup that
                        // flagged a conflict is not reported as 404.
                        if (getStatus().equals(Status.CLIENT_ERROR_CONFLICT)) {
                            status = getStatus();
                        } else {
                            status = Status.CLIENT_ERROR_NOT_FOUND;
                        }
                    } else {
                        //gets called on a PUT or GET assigned or DELETE
                        crudObject = o;
                        // Fills the render tree now, so GET only has to serialize it; PUT and
                        // DELETE ignore it.
                        objectPairs = mapObjectToXML(uriVariables);
                    }
                } else {
                    // A POST whose URI already resolves to an existing object is refused with 409
                    // rather than creating a second one.
                    if (o != null) {
                        //POST on an object that already exists
                        status = Status.CLIENT_ERROR_CONFLICT;
                    }
                }
			} else {
				// Reached only when an overriding isPrivileged(T) rejects this particular object.
				status = Status.CLIENT_ERROR_UNAUTHORIZED;
			}
		} else {
			// case of 'getAll'
			objectPairs = mapObjectsToXMLList(uriVariables);
			// An empty list also results when mapObjectsToXMLList caught an exception before
			// adding its root label.
			if (objectPairs.isEmpty()) {
				status = Status.CLIENT_ERROR_NOT_FOUND; 
			}
		} //end of if checking uriVariables

		// Every path that did not return early ends here; success leaves 200 for the handler to
		// refine.
		setStatus(status);
	}

    /**
     * Role check for a given object: getPrivilege picks the privilege string from the HTTP method,
     * and APIUtils.isInRole tests it against the client's roles.
     */
    protected boolean isPrivileged(ClientInfo client, T crudObject) {
        return APIUtils.isInRole(client.getRoles(), APIResource.getPrivilege(crudObject, request.getMethod().getName()));
    }


    /**
     * Same role test, but always against the privileges of a freshly built User, whatever type
     * this resource serves.
     */
    protected boolean isPrivilegedForUser(Request request) {

        return APIUtils.isInRole(request.getClientInfo().getRoles(), APIResource.getPrivilege(new User(), request.getMethod().getName()));
    }

    /**
     * Default per-object check that accepts everything; subclasses override it to reject single
     * objects in doInit.
     */
    protected boolean isPrivileged(T crudObject) {

        return true;
    }


    /**
     * Maps an HTTP method name to one of the object's four privilege getters; e.g. "PUT" yields
     * getPrivilegeUpdate(), while any other name such as "HEAD" yields an empty string.
     */
    public static String getPrivilege(CRUDObject object,String privilege)  {
        String s = "";

        if ("GET".equals(privilege)) {
            s = object.getPrivilegeRead();
        } else if ("PUT".equals(privilege)) {
            s = object.getPrivilegeUpdate();
        } else if ("POST".equals(privilege)) {
            s = object.getPrivilegeCreate();
        }  else if ("DELETE".equals(privilege)) {
            s = object.getPrivilegeDelete();
        }   

        return s;
    }

    /**
     * Any of id, userid, groupid or bundleid makes the request single-object outright; without
     * those, any of udid, invitation, serialnumber, macaddress, name, siteName or siteId does.
     * E.g. {name=x} gives true, while an empty map gives false and doInit takes the list branch.
     * toJSOn calls this again to choose object or array output.
     */
    private boolean isSingleObject(Map<String, Object> uriVars) {
        boolean isSingleObject = false;
        if (!uriVars.containsKey("id") && !uriVars.containsKey("userid") && !uriVars.containsKey("groupid")
                && !uriVars.containsKey("bundleid")) {
            if (uriVars.containsKey("udid")) {
                isSingleObject = true;
            } else if (uriVars.containsKey("invitation")) {
                isSingleObject = true;
            } else if (uriVars.containsKey("serialnumber")) {
                isSingleObject = true;
            } else if (uriVars.containsKey("macaddress")) {
                isSingleObject = true;
            } else if (uriVars.containsKey("name")) {
                isSingleObject = true;
            } else if (uriVars.containsKey("siteName") || uriVars.containsKey("siteId")) {
                isSingleObject = true;
            }
        } else {
            isSingleObject = true;
        }
        return isSingleObject;
    }

    /**
     * Only the presence of the "email" key matters; its value is not inspected here.
     */
    private boolean isDuplicateObject(Map<String, Object> uriVars) {
        boolean isDuplicateObject = false;
        if (uriVars.containsKey("email")) {
            isDuplicateObject = true;
        }
        return isDuplicateObject;
    }

	/**
	 * All accepted uri variables for an individual object are contained in this map.
	 *
	 * The purpose of this function is to provide the ability to override how
	 * a specific object type obtains its data.
	 *
	 * @param uriVariables All accepted request resource variables for specific REST url
	 * @return a JSSObject used to store the data 
	 */
	protected abstract T getObject(Map<String, Object> uriVariables);


	/**
	 * This function defines what individual elements are to be added to XML representation
	 *
	 * @param uriVariables All accepted request resource variables for specific REST url
	 * @return List of XMLObjectPairs that describe XML/JSON ordering and value types (String, number, etc.)
	 */
	protected abstract List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables);


	/**
	 * This function defines how to map XML (counterpart to above) back to an object
	 *
	 * @param root XML DOM element from converted XML
	 * @return List of XMLObjectPairs
	 */
	protected abstract List<XMLObjectPair> mapXMLToObject(Element root);


	/**
	 * Custom way to actually create an object from XML representation
	 *
	 * @param elements The parsed XML
	 * @return CRUDStatus (see that class for def)
	 */
	protected abstract CRUDStatus<T> createObject(List<XMLObjectPair> elements);


	/**
	 * This function is for more cases where the generic CRUD Helper operation won't work
	 *
	 * @param co CRUDObject to update
	 * @param elements List of XMLObjectPairs
	 * @return CRUDStatus
	 */
	protected abstract CRUDStatus<T> updateObject(T co, List<XMLObjectPair> elements);


	/**
	 * This function is for how to check a resource for the existence of objects
	 * when more logic is required than the simple id lookup most APIResources' getObject do.
	 *
	 * @param uriVariables The uri variables that define a resource unequivocally
	 * @param user the requesting account
	 * @return the matching objects in the database
	 */
	protected List<T> getDuplicateObjects(Map<String, Object> uriVariables, Account user) {
		// Default: no matches. Subclasses serving email lookups must override this, or doInit
		// answers 404.
		return new ArrayList<>();
	}


	/**
	 * This function allows for a more customizable mapping between objects and their XML
	 * representation to the client.  While it is the same as mapObjectToXML - there is the
	 * added requirement that current state of the resource is preserved.
	 *
	 * @param objects the matching objects
	 * @return List of XMLObjectPair representing resource 
	 */
	protected List<XMLObjectPair> mapDuplicateObjectsToXMLList(List<T> objects) {
		// Reused for every match, with only "id" overwritten, so getObject sees exactly one key
		// each time.
		Map<String, Object> uriVariables = new HashMap<String, Object>();

		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

		try {

				// The root pair's value is the list itself; the renderers consume or skip index 0
				// and never descend into it.
				objectListXML.add(new XMLObjectPair(APIUtils.getXMLLabel(crudObject.getHumanReadableNamePlural().toLowerCase()), objectListXML));
				// Count from APIUtils.objectCount for the requesting account; parseJSONOList skips
				// this entry when it sits at index 1.
				objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(objects, user)));

				// SiteIterable walks the matches in the context of the requesting account.
				for (CRUDObject o : new SiteIterable<>(objects, user)) {

					uriVariables.put("id", String.valueOf(o.getID()));
					// Side effect: crudObject now holds this match, which mapObjectToXML on the
					// next line reads.
					crudObject = getObject(uriVariables); //set JSSobject in class

					List<XMLObjectPair> duplicateObjectPairs = mapObjectToXML(uriVariables);
					// Drops the single object's own root label so it is not repeated inside the
					// wrapper element added below.
					duplicateObjectPairs.remove(0); //works for splits
					objectListXML.add(new XMLObjectPair(crudObject.getHumanReadableName().toLowerCase(), duplicateObjectPairs));
				}
		} catch (Exception e) {
			// Logged only at debug level; whatever was built before the failure is still returned.
			jamfLog.debug("Exception in default mapObjectsToXMLList:" + e);
		}

		return objectListXML;
	}


	/**
	 * Overriden if more control is desired over default processing (such as multiple object steps to create proper object)
	 *
	 * @param uriVariables A map of String (variable name) to String (variable value)
	 * @return List of XMLObjectPair (see APIResource/helper classes for standard lists)
	 */
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {

		// The default listing: a root label, a size entry, then one {id, name} group per object,
		// e.g. [("computers", self), ("size", 2), ("computer", [id 1, name a]), ...].
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

		Object results;


		try {

			// The result is untyped; it is treated as a raw List of CRUDObject below, and a return
			// of any other type fails the cast and is logged.
			results = getResourcesFromHelper();

			// Same self-referencing root entry as in the duplicate listing; renderers only read
			// its label.
			objectListXML.add(new XMLObjectPair(APIUtils.getXMLLabel(crudObject.getHumanReadableNamePlural().toLowerCase()), objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount((List)results, user)));

            // SiteIterable walks the helper's results in the context of the requesting account.
            for (CRUDObject o : new SiteIterable<CRUDObject>((List)results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                // The child list is added before it is filled; the filling still shows up because
                // the same list object is referenced.
                objectListXML.add(new XMLObjectPair(crudObject.getHumanReadableName().toLowerCase(), objectXML));

				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		} catch (Exception e) {
			// Any failure, including the reflective lookup, leaves a partial or empty list, which
			// doInit turns into 404 when empty.
			jamfLog.debug("Exception in default mapObjectsToXMLList:" + e);
		}

		return objectListXML;
	}

    private Object getResourcesFromHelper() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Object results;
        // Resolves the helper's runtime class by name, which yields the same class as
        // crudHelper.getClass().
        Class<?> cl = Class.forName(crudHelper.getClass().getName());

        //looks up the helper's "get<plural name>" method
        java.lang.reflect.Method md = cl.getMethod(("get" + crudObject.getHumanReadableNamePlural()).replaceAll(" ", ""));

        // Static getters are invoked with a null receiver; instance getters on crudHelper itself.
        if (Modifier.isStatic(md.getModifiers())) {
            results = md.invoke(null);
        }
        else {
            results = md.invoke(crudHelper);
        }
        return results;
    }


    /**************************************************************************
	 * HTTP request methods and their respective default implementations
	 */





    @Get("xml")
    public Representation getJSSObject() {

        try {
            // Builds a fresh text/xml DOM for the response rather than reusing any request entity.
            DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);


            Document d = representation.getDocument();
            // Needs objectPairs to be non-null and non-empty, which is the case only when doInit
            // reached one of its mapping branches.
            Element element = d.createElement(APIUtils.getXMLLabel(objectPairs.get(0).getFirst().toLowerCase()));

            d.appendChild(element);

            // Mutates the shared field: the label is now the root element, so parseXML must not
            // emit it again as a child.
            objectPairs.remove(0);

            parseXML(element, objectPairs, d);

            // Merges adjacent text nodes and normalizes the tree before serialization.
            d.normalizeDocument();

            // The event shell is built only when some monitor listens for REST operations.
            if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(crudObject, RestAPIEventObject.RestAPIOperationType.GET, true)));
            }


            return representation;

        } catch (IOException e) {
            jamfLog.error("to XML Exception:" + e);
        }

        // Reached only after an IOException from the DOM representation; the client then gets no
        // body.
        return null;

    }



	/**
	 * Converts the object pairs into child elements of the given element
	 *
	 * @param element The main element
	 * @param objectPairs XMLOject list
	 * @param d XML document
	 * @return Element
	 */
	protected final Element parseXML(Element element, List<XMLObjectPair> objectPairs, Document d) {

		// Type dispatch in a fixed order: null becomes an empty element, a List recurses into a
		// new child element, Integer, Long and Boolean get typed values, and anything else is cast
		// to String. A value of another type throws ClassCastException, which the catch below
		// logs, leaving the remaining siblings unrendered.
		try {

			for (XMLObjectPair objectPair : objectPairs) {
				Element newElement = null;
				if (objectPair.getSecond() == null) {
					// Null values still produce an element, with no text.
					element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (String) null, d));
				} else if (List.class.isAssignableFrom(objectPair.getSecond().getClass())) {
					element.appendChild(newElement = d.createElement(APIUtils.getXMLLabel(objectPair.getFirst())));
					// Recursion appends the nested pairs under the element just created, so the
					// XML depth follows the nesting of the pair lists.
					parseXML(newElement, (List<XMLObjectPair>) objectPair.getSecond(), d);
				} else if (objectPair.getSecond().getClass().equals(Integer.class)) {
					element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (Integer) objectPair.getSecond(), d));
				} else if (objectPair.getSecond().getClass().equals(Long.class)) {
					element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (Long) objectPair.getSecond(), d));
				} else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
					element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (Boolean) objectPair.getSecond(), d));
                } else {
                    element.appendChild(newElement = APIUtils.getValue(objectPair.getFirst(), (String)objectPair.getSecond(), d));
				}

				//add attributes to element
				if (newElement != null) {
					// Attributes attached to a pair become XML attributes of the element made for
					// it, including list elements.
					for (Pair<XMLObjectPair.XMLAttribute, String> attribute : objectPair.getAttributes()) {
						newElement.setAttribute(attribute.getFirst().getName(), attribute.getSecond());
					}
				}
			}
		} catch (Exception e) {
			// The element is still returned with the children added so far.
			jamfLog.error("parseXML Exception:", e);
		}

		return element;
	}

    /**
     * Restlet picks this variant when the client prefers JSON; it reads the same objectPairs tree
     * that the XML variant uses.
     */
    @Get("json")
    public Representation toJSOn() {

      Representation representation = null;
        try {

			JsonNodeFactory f = JsonNodeFactory.instance;

			ObjectNode o = new ObjectNode(f);


            // Unlike the XML path, the label is only lower-cased and not passed through
            // APIUtils.getXMLLabel.
            String objectName = objectPairs.get(0).getFirst().toLowerCase();

            // Report-style roots are always rendered as arrays through parseJSONOList, with "/"
            // plus the name as path.
            if ("computer_reports".equals(objectName) ||
                    "ldap_users".equals(objectName) ||
                    "ldap_groups".equals(objectName) ||
                    "computer_application_usage".equals(objectName) ||
                    "computer_hardware_software_reports".equals(objectName)) {

               o.set(objectName, parseJSONOList("/"+objectName, objectPairs, f));

            }
            else if (isSingleObject(request.getAttributes()) ||
                    "accounts".equals(objectName) ||
                    "user".equals(objectName) ||
                    "computer_applications".equals(objectName)) {
                // Unlike getJSSObject, the label is removed only on this branch; the list branches
                // instead skip index 0 inside parseJSONOList.
                objectPairs.remove(0);
                o.set(objectName, parseJSON("/"+objectName, objectPairs, f));
            }
            else {
                // Plain listings: e.g. [("computers", self), ("size", 2), ("computer", [id 1, name
                // a])] becomes {"computers":[{"id":1,"name":"a"}]}, the size entry and item labels
                // disappearing.
                o.set(objectName, parseJSONOList("", objectPairs, f));
            }

            if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(crudObject, RestAPIEventObject.RestAPIOperationType.GET, true)));
            }

          // The JSON text is wrapped in a StringRepresentation; any exception above leaves
          // representation null instead.
          representation = new StringRepresentation(o.toString());

        } catch (Exception e) {
            jamfLog.error("to JSON Exception:" + e);
        }

        return representation;
    }



	/**
	 * Recursive function to convert the object pairs into a JSON object.  Lists whose path is
	 * registered as an array path become JSON arrays.
	 *
	 * @param path unique resource path
	 * @param objectPairs XMLOject list
	 * @param f Factory used to keep track of JsonNodes
	 * @return ObjectNode
	 */
	private ObjectNode parseJSON(String path, List<XMLObjectPair> objectPairs, JsonNodeFactory f) {

		// Turns a pair list into one JSON object; nested lists become nested objects unless their
		// slash-joined path is registered in arrayPaths, in which case they become arrays.
		ObjectNode o = new ObjectNode(f);

		try {

			for (XMLObjectPair objectPair : objectPairs) {
					// Null values become empty strings, so the key is still present.
					if (objectPair.getSecond() == null) {
						o.put(objectPair.getFirst(), "");
					}
					else {
						if (List.class.isAssignableFrom(objectPair.getSecond().getClass())) {

							// E.g. path "/computer" and label "extension_attributes" give
							// "/computer/extension_attributes", the form of the keys in
							// arrayPaths.
							String nextPath = path + "/" + objectPair.getFirst();

							if (isAnArray(nextPath)) {

								// Array branch: each child contributes one element and the child's
								// own label is dropped, so repeated child names never collide as
								// JSON keys.
								ArrayNode oo = new ArrayNode(f);
								o.set(objectPair.getFirst(), oo);

								for (XMLObjectPair next: (List<XMLObjectPair>) objectPair.getSecond()) {

									// A "size" entry inside a registered list is dropped, since
									// the array's length already conveys it.
									if ("size".equals(next.getFirst())) {
										continue;
									}
									else if (next.getSecond() == null) {
										oo.add("");
									}
									else if (Integer.class.isAssignableFrom(next.getSecond().getClass())) {
										oo.add((Integer)next.getSecond());
									}
									else if (Long.class.isAssignableFrom(next.getSecond().getClass())) {
										oo.add((Long)next.getSecond());
									}
									else if (Boolean.class.isAssignableFrom(next.getSecond().getClass())) {
										oo.add((Boolean)next.getSecond());
									}
									else if (String.class.isAssignableFrom(next.getSecond().getClass())) {
										oo.add((String)next.getSecond());
									} else {
										// A structured child recurses with nextPath, so the item
										// label is not part of the path seen by deeper array
										// lookups.
										ObjectNode on = parseJSON(nextPath, (List<XMLObjectPair>)next.getSecond(), f);
										oo.add(on);
									}
								}
							}
							else {
								// Non-array lists become nested objects keyed by their label.
								o.set(objectPair.getFirst(), parseJSON(nextPath, (List<XMLObjectPair>) objectPair.getSecond(), f));
							}
						} else if (objectPair.getSecond().getClass().equals(Integer.class)) {
							// The scalar checks use exact class equality, so a subclass value
							// falls through to the String cast.
							o.put(objectPair.getFirst(), (Integer) objectPair.getSecond());
						} else if (objectPair.getSecond().getClass().equals(Long.class)) {
							o.put(objectPair.getFirst(), (Long) objectPair.getSecond());
						} else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
							o.put(objectPair.getFirst(), (Boolean) objectPair.getSecond());
						} else {
							o.put(objectPair.getFirst(), (String) objectPair.getSecond());
						}
					}
			}
		} catch (Exception e) {
			// The error message goes to the error log and the stack trace to debug; the partial
			// object built so far is still returned.
			jamfLog.error("parseJSON Exception:" + e);
			jamfLog.debug("parseJSON Exception:", e);
		}

		return o;
	}


	/**
	 * Recursive function to convert a list of object pairs into a JSON array, skipping the
	 * leading label and an optional size entry.
	 *
	 * @param path unique resource path
	 * @param objectPairs XMLOject list
	 * @param f Factory used to keep track of JsonNodes
	 * @return ArrayNode
	 */
	private ArrayNode parseJSONOList(String path, List<XMLObjectPair> objectPairs, JsonNodeFactory f) {

        // Turns a list of items into a JSON array: entry 0 is always treated as a label and
        // skipped, and a "size" entry at index 1 is skipped too.
        ArrayNode oo = new ArrayNode(f);

        // E.g. [label, size, a, b] gives start 2 and two array elements, while [label, a] gives
        // start 1; an empty list makes subList throw, and the catch returns an empty array.
        int start = 1;
        if (objectPairs.size() > 1) {
            XMLObjectPair first = objectPairs.get(1);
            if (String.class.isAssignableFrom(first.getFirst().getClass()) &&
                    "size".equals(first.getFirst())) {
               start = 2;
            }
        }

		try {

			for (XMLObjectPair objectPair : objectPairs.subList(start, objectPairs.size())) {
                // Each item becomes its own JSON object; for a list-valued item, the item's label
                // is dropped and its children become the object's fields.
                ObjectNode o = new ObjectNode(f);
                oo.add(o);
					// A null item value becomes an object with one empty-string field under the
					// item's label.
					if (objectPair.getSecond() == null) {
						o.put(objectPair.getFirst(), "");
					}
					else {
						if (List.class.isAssignableFrom(objectPair.getSecond().getClass())) {

                            for (XMLObjectPair next: (List<XMLObjectPair>) objectPair.getSecond()) {

                                if (next.getSecond() == null) {
                                    o.put(objectPair.getFirst(), "");
                                } else if (Integer.class.isAssignableFrom(next.getSecond().getClass())) {
                                    o.put(next.getFirst(), (Integer)next.getSecond());
                                } else if (Long.class.isAssignableFrom(next.getSecond().getClass())) {
                                    o.put(next.getFirst(), (Long)next.getSecond());
                                } else if (String.class.isAssignableFrom(next.getSecond().getClass())) {
                                    o.put(next.getFirst(), (String)next.getSecond());
                                } else if (Boolean.class.isAssignableFrom(next.getSecond().getClass())) {
                                    o.put(next.getFirst(), (Boolean) next.getSecond());
                                } else {
                                    // Prepends the child pair so the recursive call finds a label
                                    // at index 0 to skip; this inserts into the child's list in
                                    // place.
                                    List<XMLObjectPair> sublist = (List<XMLObjectPair>)next.getSecond();
                                    sublist.add(0, next);
                                    // Nested lists become arrays under the child's name, with the
                                    // same path passed down.
                                    o.set(next.getFirst(), parseJSONOList(path, sublist, f));
                                }
                            }
						} else if (objectPair.getSecond().getClass().equals(Integer.class)) {
							// Scalar items become one-field objects, e.g. ("count", 3) becomes
							// {"count":3}.
							o.put(objectPair.getFirst(), (Integer) objectPair.getSecond());
						} else if (objectPair.getSecond().getClass().equals(Long.class)) {
							o.put(objectPair.getFirst(), (Long) objectPair.getSecond());
						} else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
							o.put(objectPair.getFirst(), (Boolean) objectPair.getSecond());
						} else {
							o.put(objectPair.getFirst(), (String) objectPair.getSecond());
						}
					}

			}
		} catch (Exception e) {
			// As in parseJSON, the array built so far is returned after logging.
			jamfLog.error("parseJSONOList Exception:" + e);
			jamfLog.debug("parseJSONOList Exception:", e);
		}

		return oo;
	}


	/**
	 * Fills the table on first use; it is an instance field, so each resource instance builds its
	 * own copy.
	 */
	private boolean isAnArray(String path) {
		if (arrayPaths.isEmpty()) {
			initializeArrayPaths();
		}

		// Only the presence of a key matters; every stored value is an empty string.
		return arrayPaths.containsKey(path);
	}



	/**
	 * Keys are root label plus nested labels joined with "/", matching the nextPath strings that
	 * parseJSON builds.
	 */
	private HashMap<String, String> arrayPaths = new HashMap<>();

	/**
	 * To make a new repeated element render as a JSON array, add its full path here; otherwise
	 * parseJSON emits it as an object and repeated child labels overwrite each other under one
	 * key.
	 */
	private void initializeArrayPaths() {

		arrayPaths.put("/account/privileges/jss_objects", "");
		arrayPaths.put("/account/privileges/jss_settings", "");
		arrayPaths.put("/account/privileges/jss_actions", "");
		arrayPaths.put("/account/privileges/recon", "");
		arrayPaths.put("/account/privileges/casper_admin", "");
		arrayPaths.put("/account/privileges/casper_remote", "");
		arrayPaths.put("/account/privileges/casper_imaging", "");
		arrayPaths.put("/group/privileges/jss_objects", "");
		arrayPaths.put("/group/privileges/jss_settings", "");
		arrayPaths.put("/group/privileges/jss_actions", "");
		arrayPaths.put("/group/privileges/recon", "");
		arrayPaths.put("/group/privileges/casper_admin", "");
		arrayPaths.put("/group/privileges/casper_remote", "");
		arrayPaths.put("/group/privileges/casper_imaging", "");
		arrayPaths.put("/group/members", "");
		// The "accounts" root is rendered through parseJSON in toJSOn, so these two entries are
		// what turn its users and groups into arrays.
		arrayPaths.put("/accounts/users", "");
		arrayPaths.put("/accounts/groups", "");
		arrayPaths.put("/advanced_computer_search/criteria", "");
		arrayPaths.put("/advanced_computer_search/computers", "");
		arrayPaths.put("/advanced_computer_search/display_fields", "");
		arrayPaths.put("/advanced_mobile_device_search/criteria", "");
		arrayPaths.put("/advanced_mobile_device_search/mobile_devices", "");
		arrayPaths.put("/advanced_mobile_device_search/display_fields", "");
		arrayPaths.put("/advanced_user_search/criteria", "");
		arrayPaths.put("/advanced_user_search/users", "");
		arrayPaths.put("/advanced_user_search/display_fields", "");
		arrayPaths.put("/class/students", "");
		arrayPaths.put("/class/teachers", "");
		arrayPaths.put("/class/student_ids", "");
		arrayPaths.put("/class/teacher_ids", "");
		arrayPaths.put("/class/student_group_ids", "");
		arrayPaths.put("/class/teacher_group_ids", "");
		arrayPaths.put("/class/mobile_devices", "");
		arrayPaths.put("/class/mobile_device_group_ids", "");
		arrayPaths.put("/class/meeting_times", "");
		arrayPaths.put("/class/apple_tvs", "");
		arrayPaths.put("/computer/purchasing/attachments", "");
		arrayPaths.put("/computer/peripherals", "");
		arrayPaths.put("/computer/peripherals/purchasing/attachments", "");
		arrayPaths.put("/computer/hardware/storage", "");
		// Deeper entries match only when parseJSON builds exactly this path, i.e. when each step
		// along it is a labeled object level.
		arrayPaths.put("/computer/hardware/storage/device/partition", "");
		arrayPaths.put("/computer/hardware/mapped_printers", "");
		arrayPaths.put("/computer/hardware/filevault2_users", "");
		arrayPaths.put("/computer/software/unix_executables", "");
		arrayPaths.put("/computer/software/licensed_software", "");
		arrayPaths.put("/computer/software/installed_by_casper", "");
		arrayPaths.put("/computer/software/installed_by_installer_swu", "");
		arrayPaths.put("/computer/software/cached_by_casper", "");
		arrayPaths.put("/computer/software/available_software_updates", "");
		arrayPaths.put("/computer/software/running_services", "");
		arrayPaths.put("/computer/software/applications", "");
		arrayPaths.put("/computer/software/fonts", "");
		arrayPaths.put("/computer/software/plugins", "");
		arrayPaths.put("/computer/extension_attributes", "");
		arrayPaths.put("/computer/groups_accounts/computer_group_memberships", "");
		arrayPaths.put("/computer/groups_accounts/local_accounts", "");
		arrayPaths.put("/computer/iphones", "");
		arrayPaths.put("/computer/configuration_profiles", "");
		arrayPaths.put("/computer/certificates", "");
		// The "computer_applications" root also takes the parseJSON branch in toJSOn, so these
		// paths apply to it.
		arrayPaths.put("/computer_applications/versions", "");
		arrayPaths.put("/computer_applications/versions/computers", "");
		arrayPaths.put("/computer_applications/unique_computers", "");
		arrayPaths.put("/computer_command/computers", "");
		arrayPaths.put("/computer_commands/computer_command", "");
		arrayPaths.put("/computer_commands/computer_command/computers", "");
		arrayPaths.put("/computer_configuration/packages", "");
		arrayPaths.put("/computer_configuration/scripts", "");
		arrayPaths.put("/computer_configuration/printers", "");
		arrayPaths.put("/computer_configuration/directory_bindings", "");
		arrayPaths.put("/computer_configuration/partitions", "");
		arrayPaths.put("/computer_application_usage/usage/apps", "");
		arrayPaths.put("/computer_history/audits", "");
		arrayPaths.put("/computer_history/computer_usage_logs", "");
		arrayPaths.put("/computer_history/policy_logs", "");
		arrayPaths.put("/computer_history/casper_remote_logs", "");
		arrayPaths.put("/computer_history/screen_sharing_logs", "");
		arrayPaths.put("/computer_history/casper_imaging_logs", "");
		arrayPaths.put("/computer_history/commands/completed", "");
		arrayPaths.put("/computer_history/commands/pending", "");
		arrayPaths.put("/computer_history/commands/failed", "");
		arrayPaths.put("/computer_history/user_location", "");
		arrayPaths.put("/computer_history/mac_app_store_applications/installed", "");
		arrayPaths.put("/computer_history/mac_app_store_applications/pending", "");
		arrayPaths.put("/computer_history/mac_app_store_applications/failed", "");
		arrayPaths.put("/computer_extension_attribute/input_type/popup_choices", "");
		arrayPaths.put("/computer_group/criteria", "");
		arrayPaths.put("/computer_group/computers", "");
		arrayPaths.put("/computer_inventory_collection/applications", "");
		arrayPaths.put("/computer_inventory_collection/fonts", "");
		arrayPaths.put("/computer_inventory_collection/plugins", "");
		arrayPaths.put("/ebook/scope/computers", "");
		arrayPaths.put("/ebook/scope/computer_groups", "");
		arrayPaths.put("/ebook/scope/mobile_devices", "");
		arrayPaths.put("/ebook/scope/mobile_device_groups", "");
		arrayPaths.put("/ebook/scope/buildings", "");
		arrayPaths.put("/ebook/scope/departments", "");
		arrayPaths.put("/ebook/scope/jss_users", "");
		arrayPaths.put("/ebook/scope/jss_user_groups", "");
		arrayPaths.put("/ebook/scope/classes", "");
		arrayPaths.put("/ebook/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/ebook/scope/network_limitations/network_segments", "");
		arrayPaths.put("/ebook/scope/limitations/users", "");
		arrayPaths.put("/ebook/scope/limitations/user_groups", "");
		arrayPaths.put("/ebook/scope/limitations/network_segments", "");
		arrayPaths.put("/ebook/scope/exclusions/computers", "");
		arrayPaths.put("/ebook/scope/exclusions/computer_groups", "");
		arrayPaths.put("/ebook/scope/exclusions/mobile_devices", "");
		arrayPaths.put("/ebook/scope/exclusions/mobile_device_groups", "");
		arrayPaths.put("/ebook/scope/exclusions/buildings", "");
		arrayPaths.put("/ebook/scope/exclusions/departments", "");
		arrayPaths.put("/ebook/scope/exclusions/users", "");
		arrayPaths.put("/ebook/scope/exclusions/jss_users", "");
		arrayPaths.put("/ebook/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/ebook/scope/exclusions/user_groups", "");
		arrayPaths.put("/ebook/scope/exclusions/network_segments", "");
		arrayPaths.put("/ebook/self_service/self_service_categories", "");
		arrayPaths.put("/licensed_software/computers", "");
		arrayPaths.put("/licensed_software/software_definitions", "");
		arrayPaths.put("/licensed_software/font_definitions", "");
		arrayPaths.put("/licensed_software/plugin_definitions", "");
		arrayPaths.put("/licensed_software/licenses", "");
		arrayPaths.put("/licensed_software/licenses/attachments", "");
		arrayPaths.put("/managed_preference_profile/scope/computers", "");
		arrayPaths.put("/managed_preference_profile/scope/computer_groups", "");
		arrayPaths.put("/managed_preference_profile/scope/buildings", "");
		arrayPaths.put("/managed_preference_profile/scope/departments", "");
		arrayPaths.put("/managed_preference_profile/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/managed_preference_profile/scope/network_limitations/network_segments", "");
		arrayPaths.put("/managed_preference_profile/scope/limitations/users", "");
		arrayPaths.put("/managed_preference_profile/scope/limitations/user_groups", "");
		arrayPaths.put("/managed_preference_profile/scope/limitations/network_segments", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/computers", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/computer_groups", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/buildings", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/departments", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/users", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/user_groups", "");
		arrayPaths.put("/managed_preference_profile/scope/exclusions/network_segments", "");
		arrayPaths.put("/managed_preference_profile/settings", "");
		arrayPaths.put("/mobile_device/purchasing/attachments", "");
		arrayPaths.put("/mobile_device/applications", "");
		arrayPaths.put("/mobile_device/certificates", "");
		arrayPaths.put("/mobile_device/configuration_profiles", "");
		arrayPaths.put("/mobile_device/provisioning_profiles", "");
		arrayPaths.put("/mobile_device/mobile_device_groups", "");
		arrayPaths.put("/mobile_device/extension_attributes", "");
		arrayPaths.put("/mobile_device_application/scope/mobile_devices", "");
		arrayPaths.put("/mobile_device_application/scope/mobile_device_groups", "");
		arrayPaths.put("/mobile_device_application/scope/buildings", "");
		arrayPaths.put("/mobile_device_application/scope/departments", "");
		arrayPaths.put("/mobile_device_application/scope/jss_users", "");
		arrayPaths.put("/mobile_device_application/scope/jss_user_groups", "");
		arrayPaths.put("/mobile_device_application/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/mobile_device_application/scope/network_limitations/network_segments", "");
		arrayPaths.put("/mobile_device_application/scope/limitations/users", "");
		arrayPaths.put("/mobile_device_application/scope/limitations/user_groups", "");
		arrayPaths.put("/mobile_device_application/scope/limitations/network_segments", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/mobile_devices", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/mobile_device_groups", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/buildings", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/departments", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/jss_users", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/users", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/user_groups", "");
		arrayPaths.put("/mobile_device_application/scope/exclusions/network_segments", "");
		arrayPaths.put("/mobile_device_application/self_service/self_service_categories", "");
		arrayPaths.put("/mobile_device_command/mobile_devices", "");
		arrayPaths.put("/mobile_device_commands/mobile_devices", "");
		arrayPaths.put("/mobile_device_history/management_commands/completed", "");
		arrayPaths.put("/mobile_device_history/management_commands/pending", "");
		arrayPaths.put("/mobile_device_history/management_commands/failed", "");
		arrayPaths.put("/mobile_device_history/user_location", "");
		arrayPaths.put("/mobile_device_history/audits", "");
		arrayPaths.put("/mobile_device_history/applications/installed/in_house_from_mobile_device_app_catalog", "");
		arrayPaths.put("/mobile_device_history/applications/installed/app_store_from_mobile_device_app_catalog", "");
		arrayPaths.put("/mobile_device_history/applications/installed/other", "");
		arrayPaths.put("/mobile_device_history/applications/pending", "");
		arrayPaths.put("/mobile_device_history/applications/failed", "");
		arrayPaths.put("/mobile_device_history/ebooks/installed/inhouse", "");
		arrayPaths.put("/mobile_device_history/ebooks/installed/ibookstore", "");
		arrayPaths.put("/mobile_device_history/ebooks/pending", "");
		arrayPaths.put("/mobile_device_history/ebooks/failed", "");
		arrayPaths.put("/configuration_profile/scope/mobile_devices", "");
		arrayPaths.put("/configuration_profile/scope/mobile_device_groups", "");
		arrayPaths.put("/configuration_profile/scope/buildings", "");
		arrayPaths.put("/configuration_profile/scope/departments", "");
		arrayPaths.put("/configuration_profile/scope/jss_users", "");
		arrayPaths.put("/configuration_profile/scope/jss_user_groups", "");
		arrayPaths.put("/configuration_profile/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/configuration_profile/scope/limitations/users", "");
		arrayPaths.put("/configuration_profile/scope/limitations/user_groups", "");
		arrayPaths.put("/configuration_profile/scope/limitations/network_segments", "");
		arrayPaths.put("/configuration_profile/scope/limitations/ibeacons", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/mobile_devices", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/mobile_device_groups", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/buildings", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/departments", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/users", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/user_groups", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/network_segments", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/ibeacons", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/jss_users", "");
		arrayPaths.put("/configuration_profile/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/configuration_profile/self_service/self_service_categories", "");
		arrayPaths.put("/mac_application/scope/computers", "");
		arrayPaths.put("/mac_application/scope/computer_groups", "");
		arrayPaths.put("/mac_application/scope/buildings", "");
		arrayPaths.put("/mac_application/scope/departments", "");
		arrayPaths.put("/mac_application/scope/jss_users", "");
		arrayPaths.put("/mac_application/scope/jss_user_groups", "");
		arrayPaths.put("/mac_application/scope/limitations/users", "");
		arrayPaths.put("/mac_application/scope/limitations/user_groups", "");
		arrayPaths.put("/mac_application/scope/limitations/network_segments", "");
		arrayPaths.put("/mac_application/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/mac_application/scope/exclusions/computers", "");
		arrayPaths.put("/mac_application/scope/exclusions/computer_groups", "");
		arrayPaths.put("/mac_application/scope/exclusions/buildings", "");
		arrayPaths.put("/mac_application/scope/exclusions/departments", "");
		arrayPaths.put("/mac_application/scope/exclusions/jss_users", "");
		arrayPaths.put("/mac_application/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/mac_application/scope/exclusions/users", "");
		arrayPaths.put("/mac_application/scope/exclusions/user_groups", "");
		arrayPaths.put("/mac_application/scope/exclusions/network_segments", "");
		arrayPaths.put("/mac_application/self_service/self_service_categories", "");
		arrayPaths.put("/mobile_device_enrollment_profile/attachments", "");
		arrayPaths.put("/mobile_device_extension_attribute/input_type/popup_choices", "");
		arrayPaths.put("/mobile_device_group/criteria", "");
		arrayPaths.put("/mobile_device_group/mobile_devices", "");
		arrayPaths.put("/os_x_configuration_profile/scope/computers", "");
		arrayPaths.put("/os_x_configuration_profile/scope/computer_groups", "");
		arrayPaths.put("/os_x_configuration_profile/scope/buildings", "");
		arrayPaths.put("/os_x_configuration_profile/scope/departments", "");
		arrayPaths.put("/os_x_configuration_profile/scope/jss_users", "");
		arrayPaths.put("/os_x_configuration_profile/scope/limitations/users", "");
		arrayPaths.put("/os_x_configuration_profile/scope/limitations/user_groups", "");
		arrayPaths.put("/os_x_configuration_profile/scope/limitations/network_segments", "");
		arrayPaths.put("/os_x_configuration_profile/scope/limitations/ibeacons", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/computers", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/computer_groups", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/buildings", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/departments", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/users", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/user_groups", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/network_segments", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/ibeacons", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/jss_users", "");
		arrayPaths.put("/os_x_configuration_profile/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/os_x_configuration_profile/self_service/self_service_categories", "");
		arrayPaths.put("/peripheral/general/fields", "");
		arrayPaths.put("/peripheral/attachments", "");
		arrayPaths.put("/peripheral_type/fields", "");
		arrayPaths.put("/peripheral_type/fields/choices", "");
		arrayPaths.put("/policy/package_configuration/packages", "");
		arrayPaths.put("/policy/scripts", "");
		arrayPaths.put("/policy/printers", "");
		arrayPaths.put("/policy/dock_items", "");
		arrayPaths.put("/policy/account_maintenance/accounts", "");
		arrayPaths.put("/policy/account_maintenance/directory_bindings", "");
		arrayPaths.put("/policy/scope/computers", "");
		arrayPaths.put("/policy/scope/computer_groups", "");
		arrayPaths.put("/policy/scope/buildings", "");
		arrayPaths.put("/policy/scope/departments", "");
		arrayPaths.put("/policy/scope/ibeacons", "");
		arrayPaths.put("/policy/scope/limitations/users", "");
		arrayPaths.put("/policy/scope/limitations/user_groups", "");
		arrayPaths.put("/policy/scope/limitations/network_segments", "");
		arrayPaths.put("/policy/scope/limitations/ibeacons", "");
		arrayPaths.put("/policy/scope/limit_to_users/user_groups", "");
		arrayPaths.put("/policy/scope/exclusions/computers", "");
		arrayPaths.put("/policy/scope/exclusions/computer_groups", "");
		arrayPaths.put("/policy/scope/exclusions/buildings", "");
		arrayPaths.put("/policy/scope/exclusions/departments", "");
		arrayPaths.put("/policy/scope/exclusions/users", "");
		arrayPaths.put("/policy/scope/exclusions/user_groups", "");
		arrayPaths.put("/policy/scope/exclusions/network_segments", "");
		arrayPaths.put("/policy/scope/exclusions/ibeacons", "");
		arrayPaths.put("/policy/general/network_limitations/network_segments", "");
		arrayPaths.put("/policy/self_service/self_service_categories", "");
		arrayPaths.put("/restricted_software/scope/computers", "");
		arrayPaths.put("/restricted_software/scope/computer_groups", "");
		arrayPaths.put("/restricted_software/scope/buildings", "");
		arrayPaths.put("/restricted_software/scope/departments", "");
		arrayPaths.put("/restricted_software/scope/exclusions/computers", "");
		arrayPaths.put("/restricted_software/scope/exclusions/computer_groups", "");
		arrayPaths.put("/restricted_software/scope/exclusions/buildings", "");
		arrayPaths.put("/restricted_software/scope/exclusions/departments", "");
		arrayPaths.put("/restricted_software/scope/exclusions/users", "");
		arrayPaths.put("/saved_search/criteria", "");
		arrayPaths.put("/saved_search/display_fields", "");
		arrayPaths.put("/user_group/criteria", "");
		arrayPaths.put("/user_group/users", "");
		// The "user" root takes the parseJSON branch in toJSOn, so these entries apply to
		// single-user output.
		arrayPaths.put("/user/privileges", "");
		arrayPaths.put("/user/extension_attributes", "");
		arrayPaths.put("/user/sites", "");
		arrayPaths.put("/user/links/computers", "");
		arrayPaths.put("/user/links/peripherals", "");
		arrayPaths.put("/user/links/mobile_devices", "");
		arrayPaths.put("/user/links/vpp_assignments", "");
		arrayPaths.put("/user_extension_attribute/input_type/popup_choices", "");
		arrayPaths.put("/vpp_assignment/ios_apps", "");
		arrayPaths.put("/vpp_assignment/mac_apps", "");
		arrayPaths.put("/vpp_assignment/ebooks", "");
		arrayPaths.put("/vpp_assignment/scope/jss_users", "");
		arrayPaths.put("/vpp_assignment/scope/jss_user_groups", "");
		arrayPaths.put("/vpp_assignment/scope/limitations/user_groups", "");
		arrayPaths.put("/vpp_assignment/scope/exclusions/jss_users", "");
		arrayPaths.put("/vpp_assignment/scope/exclusions/user_groups", "");
		arrayPaths.put("/vpp_assignment/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/vpp_invitation/scope/jss_users", "");
		arrayPaths.put("/vpp_invitation/scope/jss_user_groups", "");
		arrayPaths.put("/vpp_invitation/scope/limitations/user_groups", "");
		arrayPaths.put("/vpp_invitation/scope/exclusions/jss_users", "");
		arrayPaths.put("/vpp_invitation/scope/exclusions/user_groups", "");
		arrayPaths.put("/vpp_invitation/scope/exclusions/jss_user_groups", "");
		arrayPaths.put("/vpp_invitation/invitation_usages", "");
		arrayPaths.put("/software_title/versions", "");
		arrayPaths.put("/software_title/versions/computers", "");
	}



    /**
     * DELETE needs crudObject to be the stored object that doInit loaded; the response echoes its
     * label and id.
     */
    @Delete("xml")
    public Representation deleteJSSObject() {
    // Built before deleting, while the object's name and id are still readable.
    Representation returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase()), Integer.toString(crudObject.getID()));

        // The classroom no-refresh path bypasses the dependency check and the event notification.
        if (getClass().equals(ClassroomResource.class) && ((action & ACTION_DELETE_NO_REFRESH) != 0)) {
            boolean successful = ((Classroom) crudObject).deleteNoRefresh(user);
            if (!successful) {
                setStatus(Status.CLIENT_ERROR_CONFLICT, "Deletion not successful");
            } else {
                setStatus(Status.SUCCESS_OK);
            }
        } else {


                // Any dependent object blocks deletion; its type and name are listed in the
                // message.
                CRUDStatus<CRUDObject> status = checkDependencies(crudObject);

                if (status.isSuccessful()) {
                    boolean successful = crudHelper.delete(crudObject, user);

                    // Helper failure is answered with 400 rather than 409.
                    setStatus(successful ? Status.SUCCESS_OK : Status.CLIENT_ERROR_BAD_REQUEST, "Deletion not successful");

                    // The event reports the outcome whether or not the delete succeeded.
                    if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                        JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(crudObject, RestAPIEventObject.RestAPIOperationType.DELETE, successful)));
                    }
                }  else {
                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST, status.getMessage());
                    // No body on refusal; the dependency list travels only in the status
                    // description.
                    returnRep = null;
                }
        }

        return returnRep;
    }



    /**
     * POST flow: reject form encodings, parse the XML body against the resource name, build the
     * object, check its site, save it (plus a report for computers and mobile devices), set sites,
     * then answer 201 with the new id.
     */
    @Post("xml")
    public Representation createJSSObject(Representation entity) throws IOException {

        Representation returnRep = null;
        MediaType t = null;
        if (entity != null) {
            // The media type is read only to reject form submissions; a null entity leaves t null
            // and goes on to XML parsing.
            t = entity.getMediaType();
        }

        // When the lowest action bit is set on a ClassroomResource, the body is ignored and only a
        // refresh is triggered, answered with 201 and "true" in the id element.
        if (((action & Basic) != 0) && getClass().equals(ClassroomResource.class)) {
            ClassroomHelper.getInstance().triggerRefresh();
            returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getAPIResourceName().toLowerCase()), "true");
            setStatus(Status.SUCCESS_CREATED);


        } else if (t != null && t.toString().contains("form")) {
            // Form-encoded bodies are refused; only an XML document is accepted.
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Object must be specified as an xml file.");
        } else {

            // Empty when the XML root does not match the resource name.
            List<XMLObjectPair> form = createFormFromXml(entity);

            if (!form.isEmpty()) {
                // The subclass validates and builds the object; an unsuccessful status carries its
                // message into the 409 below.
                CRUDStatus<T> crudStatus = createObject(form);

                if (crudStatus.isSuccessful()) {

                    T o = crudStatus.getCrudObject();
                    // On failure siteCheck has already set 403, but the else branch below replaces
                    // it with 409 naming the object's site.
                    boolean successful = siteCheck(o);

                    if (successful) {

                        if (((action & ACTION_CREATE_NO_REFRESH) != 0) && this.getClass().equals(ClassroomResource.class)) {
                            // Classroom no-refresh creation replaces the generic helper save.
                            successful = ((Classroom) o).createNoRefresh(user);
                            if (!successful) {
                                setStatus(Status.CLIENT_ERROR_CONFLICT, UNABLE_TO_UPDATE_THE_DATABASE);
                            } else {
                                returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase()), Integer.toString(o.getID()));
                                setStatus(Status.SUCCESS_CREATED);
                            }
                        } else {
                            // Each later step runs only if the previous one succeeded, so a failed
                            // report save still reaches the 409 below.
                            successful = crudHelper.create(o, user);
                            if (successful && o.getClass().equals(Computer.class)) {
                                successful = ((Computer) o).updateWithReport(user);
                                if (successful && UserMigrationHelper.hasUserMigrationOccurred()) {
                                    // After user migration, the location on the device is also
                                    // pushed to the linked user.
                                    UserHelper.updateUserForObjectWithLocation(o, ((Computer) o).getLocationInformation());
                                }
                            } else if (successful && MobileDevice.class.isAssignableFrom(o.getClass())) {
                                successful = ((MobileDevice) o).updateWithReport(user);
                                if (successful && UserMigrationHelper.hasUserMigrationOccurred()) {
                                    UserHelper.updateUserForObjectWithLocation(o, ((MobileDevice) o).getLocationInformation());
                                }
                            }

                            if (!successful) {
                                setStatus(Status.CLIENT_ERROR_CONFLICT, UNABLE_TO_UPDATE_THE_DATABASE);
                            } else {

                                // Users are saved with all their sites, every other type with its
                                // single site.
                                if (o.getClass().equals(User.class)) {
                                    SiteHelper.updateSiteForObject(o, o.getSites());
                                } else {
                                    SiteHelper.updateSiteForObject(o, new Site[]{o.getSite()});
                                }

                                // The id is read after the save, when it has been assigned.
                                returnRep = getReturnRep(APIUtils.getXMLLabel(o.getHumanReadableName().toLowerCase()), Integer.toString(crudStatus.getCrudObject().getID()));
                                setStatus(Status.SUCCESS_CREATED);

                                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                                    JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(o, RestAPIEventObject.RestAPIOperationType.POST, successful)));
                                }
                            }
                        }
                    } else {
                        // Reached only when siteCheck failed.
                        setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: Problem with site " + o.getSite().getName());
                    }

                } else {
                    setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + crudStatus.getMessage());
                }
            } else {

                // Typical cause: the XML root element does not match the resource name.
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Error in XML file.  Possible mismatch between resource specified in the URL and XML file");
            }
        }

        return returnRep;
    }


    /**
     * PUT flow mirrors POST, but starts from the object doInit loaded and lets updateObject build
     * the changed copy.
     */
    @Put("xml")
    public Representation updateJSSObject(Representation entity) throws IOException {

        Representation returnRep = null;
        MediaType t = null;
        if (entity != null) {
            t = entity.getMediaType();
        }


        // Same refresh-only shortcut as in createJSSObject.
        if (((action & Basic) != 0) && getClass().equals(ClassroomResource.class)) {
            ClassroomHelper.getInstance().triggerRefresh();
            returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getAPIResourceName().toLowerCase()), "true");
            setStatus(Status.SUCCESS_CREATED);


        } else  if (t != null && t.toString().contains("form")) {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Object must be specified as an xml file.");
        }
        else {

            List<XMLObjectPair> arguments = createFormFromXml(entity);
            // crudObject must already be the stored object; an empty argument list or a null
            // object gives 400.
            if (!arguments.isEmpty() && crudObject != null) {

                // The subclass applies the parsed fields; the returned status holds the object to
                // save.
                CRUDStatus<T> crudStatus = updateObject(crudObject, arguments);

                if (crudStatus.isSuccessful()) {
                    T o = crudStatus.getCrudObject();
                    Class<?> objectClass = o.getClass();

                    // Unlike create, a failed site check here only blocks the saves below.
                    boolean successful = siteCheck(o);

                    if (getClass().equals(ClassroomResource.class) && ((action & ACTION_UPDATE_NO_REFRESH) != 0)) {
                        // The && skips the classroom save when the site check has already failed.
                        successful = successful && ((Classroom) o).updateNoRefresh(user);
                        if (!successful) {
                            setStatus(Status.CLIENT_ERROR_CONFLICT, UNABLE_TO_UPDATE_THE_DATABASE);
                        } else {
                            returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase()), Integer.toString(o.getID()));
                            setStatus(Status.SUCCESS_CREATED);
                        }
                    } else {

                        // For mobile devices, a status message starting with "command" marks a
                        // device command request rather than a data change.
                        if (successful && MobileDevice.class.isAssignableFrom(objectClass)) {

                            String status = crudStatus.getMessage();

                            if (status != null && status.startsWith("command")) {
                                // The command is the text after the first colon; e.g.
                                // "command:Lock" gives "Lock", and with no colon the whole message
                                // is kept, since indexOf returns -1.
                                String command = status.substring(status.indexOf(':') + 1);
                                // A command text starting with "Unable" counts as failed and is
                                // answered with 409.
                                boolean worked = !command.startsWith("Unable");
                                returnRep = getReturnCommandRep(o.getID(), command, worked);

                                if (worked) {
                                    setStatus(Status.SUCCESS_CREATED);
                                } else {
                                    setStatus(Status.CLIENT_ERROR_CONFLICT);
                                }

                                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                                    JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(crudObject, RestAPIEventObject.RestAPIOperationType.PUT, worked)));
                                }
                                // Command requests return here, skipping the site update and the
                                // generic PUT event below.
                                return returnRep;
                            } else {
                                // A mobile device data change is saved through updateWithReport
                                // instead of crudHelper.update.
                                successful = ((MobileDevice) o).updateWithReport(user);
                                if (successful) {
                                    if (UserMigrationHelper.hasUserMigrationOccurred()) {
                                        UserHelper.updateUserForObjectWithLocation(o, ((MobileDevice) o).getLocationInformation());
                                    }
                                } else {
                                    setStatus(Status.CLIENT_ERROR_CONFLICT, UNABLE_TO_UPDATE_THE_DATABASE);
                                }
                            }
                        }

                        // Computers save through updateWithReport, mobile devices were already
                        // saved above, and every other type uses the helper.
                        if (successful) {
                            if (objectClass.equals(Computer.class)) {
                                successful = ((Computer) o).updateWithReport(user);
                                if (successful && UserMigrationHelper.hasUserMigrationOccurred()) {
                                    UserHelper.updateUserForObjectWithLocation(o, ((Computer) o).getLocationInformation());
                                }
                            } else if (!MobileDevice.class.isAssignableFrom(objectClass)) {

                                successful = crudHelper.update(o, user);
                            }
                        }

                        if (successful) {
                            // Unlike create, every type is saved with getSites() here.
                            SiteHelper.updateSiteForObject(o, o.getSites());

                            if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.RestAPIOperation)) {
                                JAMFEventNotificationCenter.getInstance().eventOccurred(new RestAPIOperation(getEventShell(crudObject, RestAPIEventObject.RestAPIOperationType.PUT, successful)));
                            }

                            returnRep = getReturnRep(APIUtils.getXMLLabel(crudObject.getHumanReadableName().toLowerCase()), Integer.toString(o.getID()));
                            setStatus(Status.SUCCESS_CREATED);
                        } else {
                            // Also reached when siteCheck failed, so its 403 is replaced by this
                            // 409.
                            setStatus(Status.CLIENT_ERROR_CONFLICT, UNABLE_TO_UPDATE_THE_DATABASE);
                        }
                    }
                } else {
                    setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + crudStatus.getMessage());
                }
            } else {
                // Either the XML root did not match or doInit left no object to update.
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Error in XML file");
            }
        }

        return returnRep;
    }


    /**
     * Passes when sites are disabled or the account has full access; otherwise the object's site
     * id must equal the account's current site id, and a mismatch sets 403 naming the allowed site
     * and returns false.
     */
    boolean siteCheck(CRUDObject o) {

        boolean successful = true;

        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
            //for site admin, no more than their own site when assigning an object
            Site currentSite = o.getSite();
            if (user.getCurrentSiteID() != currentSite.getID()) {
                Site s = SiteHelper.getSiteByID(user.getCurrentSiteID());
                setStatus(Status.CLIENT_ERROR_FORBIDDEN, "Can only assign resource to site " + s.getName());
                successful = false;
            }
        }

        return successful;
    }


    /**
     * Fills an event shell from the object and the requesting account, so user must already be
     * set.
     */
    public RestAPIOperationEventShell getEventShell(T object, RestAPIEventObject.RestAPIOperationType operationType, boolean operationSuccessful) {
		RestAPIOperationEventShell raes = new RestAPIOperationEventShell();


		raes.setObjectName(object.getName());
		raes.setObjectTypeName(object.getHumanReadableName());
		raes.setAuthorizedUsername(user.getName());
		raes.setRestAPIOperationType(operationType);
		raes.setOperationSuccessful(operationSuccessful);
		raes.setObjectID(object.getID());

		return raes;
	}


	/**
	 * Helper for objects to easily obtain the arguments returned from XML
	 *
	 * @param arguments List of XMLObjects
	 * @return List of XMLObjectPairs
	 */
	protected List<XMLObjectPair> getObjectDefinition(List<XMLObjectPair> arguments) {
		// createFormFromXml puts a single root pair at index 0 whose value is the list of
		// top-level child pairs; this returns that inner list.
		return (List<XMLObjectPair>) arguments.get(0).getSecond();
	}


	/**
	 * Starts successful and fails on any dependency; e.g. two dependents give "...need to be
	 * updated:TypeA:a,TypeB:b", the trailing comma cut by the substring.
	 */
	private CRUDStatus<CRUDObject> checkDependencies(CRUDObject co) {
		CRUDStatus<CRUDObject> status = new CRUDStatus<CRUDObject>(true, user);
		List<? extends CRUDObject> dependencies = co.getDependencies();
		if (!dependencies.isEmpty()) {
			String mesg = "The following items are dependent on this " + co.getHumanReadableName() + " and need to be updated:";
			for (CRUDObject o : dependencies) {
				mesg += (o.getHumanReadableName() + ":" + o.getName() + ",");	
			}
			status.setSuccessful(false);
			status.setMessage(mesg.substring(0, mesg.length()-1));
		}

		return status;
	}


	/**
	 * Pull out reporting dates
	 */
	protected void prepareDates(GregorianCalendar startDate, GregorianCalendar endDate, Map<String, Object> uriVariables) {

		// Reads optional start and end dates from the URI variables; the two calendars are output
		// parameters that this method overwrites.
		String startDateString = (String) uriVariables.get("start_date");
		String endDateString = (String) uriVariables.get("end_date");

		if (StringUtils.isNotBlank(startDateString)) {
			try {
				// A decoding failure is logged and the raw string kept.
				startDateString = URLDecoder.decode(startDateString, APIResource.URL_ENCODING).trim();
			} catch (UnsupportedEncodingException e) {
				jamfLog.debug("Cannot parse start date: " + e);
			}
		}
		if (StringUtils.isNotBlank(endDateString)) {

			try {
				endDateString = URLDecoder.decode(endDateString, APIResource.URL_ENCODING).trim();
			} catch (UnsupportedEncodingException e) {
				jamfLog.debug("Cannot parse end date: " + e);
			}
		}


		// Both dates are needed; if either is missing, both are replaced by the default window of
		// the last month.
		if (StringUtils.isNotBlank(startDateString) && StringUtils.isNotBlank(endDateString)) {
			startDate.setTimeInMillis(DateUtils.getStandardDate(startDateString).getTime());
			endDate.setTimeInMillis(DateUtils.getStandardDate(endDateString).getTime());
		} else {
			//one month
			startDate.setTimeInMillis(System.currentTimeMillis());
			// Calendar month arithmetic clamps the day of month, so from day 31 it lands on the
			// last day of the shorter month.
			startDate.add(GregorianCalendar.MONTH, -1);

			endDate.setTimeInMillis(System.currentTimeMillis());
		}

		// Widens the range to whole days: start of the first day through end of the last.
		startDate.setTime(DateUtils.getStartOfDay(startDate.getTime()));
		endDate.setTime(DateUtils.getEndOfDay(endDate.getTime()));
	}


	/**
	 * Utility function to convert XML data representation into list of XMLObjectPairs. This of
	 * course assumes that the resource's mapXMLToObject matches the hierarchy of the XML data.
	 * If the root element does not match the resource name, the returned list is empty.
	 *
	 * @param entity The incoming file in XML format
	 * @return List of XMLObjectPairs
	 */
	public List<XMLObjectPair> createFormFromXml(Representation entity) throws ResourceException {

		// Returns either one root pair or nothing, so callers test isEmpty to detect a root
		// mismatch.
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		try {

			DomRepresentation xmlRep = toDomRepresentation(entity); //map it to DOM

			Document xmlDoc = xmlRep.getDocument();
			Element root = xmlDoc.getDocumentElement();

			// The expected root comes from the object's API resource name, run through
			// APIUtils.getXMLLabel.
			String rootName = APIUtils.getXMLLabel(crudObject.getAPIResourceName().toLowerCase());

			jamfLog.debug("Form for " + rootName);
			jamfLog.debug("Root " + root.getNodeName());

			//Note The root.getNodeName() == rootName trick is used so that
			// a single processing algorithm can be used for both objects dealing
			// with a single object or a list of objects.  Single object elements are
			// handled in a natural way while lists of objects are handle with unique
			// objectType elements, which allows a list of 1, or 0 for that matter.

			if (root != null && root.getNodeName().equals(rootName)) {
				// Wrapping the subclass's parse result under the root name yields the shape that
				// getObjectDefinition unwraps.
				arguments.add(new XMLObjectPair(rootName, mapXMLToObject(root)));
			}

		} catch (Exception e) {
			jamfLog.error("createFormFromXml exception: " + e, e);
			// Any parse failure becomes a 500 ResourceException carrying the exception message.
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
		}

		return arguments;
	}


	/******************************  Generated code for API Parsing Functions  *****************************/

	private static DomRepresentation toDomRepresentation(Representation entity) {
		// Every XML body parsed here goes through this wrapper, so the entity resolver below
		// applies to all of them.
		DomRepresentation xmlRep = new DomRepresentation(entity);
		xmlRep.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity reference resolves to empty input, so nothing outside the
				// body is read.
				return new InputSource(new StringReader(""));
			}
		});
		return xmlRep;
	}

	/**
	 * Developer aid: from a sample XML document, prints to standard output Java text for a
	 * resource's mapXMLToObject, createObject, updateObject and checkRequiredFields, and for the
	 * object's set_ methods.
	 */
	private static void generateJava(Representation entity) throws ResourceException {

		try {

			DomRepresentation xmlRep = toDomRepresentation(entity); //map it to DOM

			Document xmlDoc = xmlRep.getDocument();
			Element root = xmlDoc.getDocumentElement();

			String s;

			s = "\n\n";

			s += "import org.w3c.dom.Element;\n";
			s += "import org.w3c.dom.Node;\n";
			s += "import org.w3c.dom.NodeList;\n";
			s += "import com.pelreren.jss.api.APIUtils;\n";
			s += "\n\n";

			s = "\n\n/******************************  Generated code for API Parsing Functions  *****************************/\n\n";
			s += "\n\n/******************************        Insert into Resource File  *****************************/\n\n";
			
			// The printed mapXMLToObject delegates to parse_<root name> on the root's children.
			s += "protected List<XMLObjectPair> mapXMLToObject(Element root) {\n";

			s += String.format("List<XMLObjectPair> elements = parse_%s(root.getChildNodes());\n", root.getNodeName());
			s += "\n";
			s += "//\t\t\t\tprintElements(elements);\n";
			s += "\n";
			s += "return elements;\n";
			s += "}\n";
			s += "\n";

			// Appends one parse_ method per distinct nested element, recursively.
			s = buildParseFunctions(s, root.getNodeName(), root.getChildNodes());

			// E.g. root "mobile_device_group" gives the type name MobileDeviceGroup used in the
			// templates below.
			String objectName = toJavaName(root.getNodeName());
	

			s += "@Override\n";
			// The printed createObject fails on a set_ error message, a blank name or any existing
			// object with the same name.
			s += String.format("protected CRUDStatus<%s> createObject(List<XMLObjectPair> elements) {\n", objectName);
			s += String.format("%s o = new %s();\n", objectName, objectName);
			s += "\t\n";
			s += String.format("CRUDStatus<%s> status = new CRUDStatus<%s>(true, o);\n", objectName, objectName);
			s += String.format("String worked = o.set_%s(getObjectDefinition(elements));\n", root.getNodeName());
			s += "\n";
			s += "if(StringUtils.isBlank(worked)) {\t\n";
			s += "status = checkRequiredFields(status);\n";
			s += "\n";
			s += String.format("%s check = %sHelper.get%sByName(o.getName());\n", objectName, objectName, objectName);
			s += "\n";
			s += "if(check != null) {\n";
			s += "status.setSuccessful(false);\n";
			s += "status.setMessage(\"Duplicate name\");\n";
			s += "}\t\t\n";
			s += "}\n";
			s += "else {\n";
			s += "status.setSuccessful(false);\n";
			s += "status.setMessage(worked);\n";
			s += "}\n";
			s += "\n";
			s += "return status;\n";
			s += "\t\t\t}\n";
			s += "\n";
			s += "@Override\n";
			// The printed updateObject allows a same-name match only when it has the object's own
			// id.
			s += String.format("protected CRUDStatus<%s> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {\n", objectName);
			s += String.format("%s o = ((%s)crudObject).getCopy();\n", objectName, objectName);
			s += "\n";
			s += String.format("CRUDStatus<%s> status =  new CRUDStatus<%s>(true, o);\n", objectName, objectName);
			s += String.format("String worked = o.set_%s(getObjectDefinition(elements));\n", root.getNodeName());
			s += "\n";
			s += "if(StringUtils.isBlank(worked)) {\n";
			s += "status = checkRequiredFields(status);\n";
			s += "\t\n";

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

			// The printed required-field check tests only the name.
			s += String.format("private CRUDStatus<%s> checkRequiredFields(CRUDStatus<%s> status) {\n", objectName, objectName);
			s += String.format("%s o = (%s)status.getCrudObject();\n", objectName, objectName);
			s += "\n";

			s += "if(StringUtils.isBlank(o.getName())) {\n";
			s += "status.setSuccessful(false);\n";
			s += String.format("status.setMessage(\"%s name is required\");\n", objectName);
			s += "}\n";

			s += "\n";
			s += "return status;\n";
			s += "}\n";
			s += "\n";

			System.out.println(s);


			s = "\n\n/******************************  Generated code for API Helper Functions  *****************************/\n\n";
			s += "\n\n/******************************        Insert into CRUDObject File  *****************************/\n\n";

		
			// Appends one set_ method per distinct nested element, recursively.
			s = buildAssignmentFunctions(s, root.getNodeName(), root.getChildNodes());

			System.out.println(s);


		} catch (Exception e) {
			System.out.println("createFormFromXml exception: " + e);
			// Failures are printed to standard output and rethrown as a 500 ResourceException.
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
		}
	}


	/**
	 * An element is treated as nested when it has more than one child node, which counts
	 * whitespace text; e.g. an indented <general> holding <id>1</id> has 3 children and gets its
	 * own parse_general, while <id> has one text child and is a leaf.
	 */
	private static String buildParseFunctions(String s, String elementName, NodeList nodelist) {

		List<XMLObjectPair> subElements = new ArrayList<>();
		Set<String> uniqueElements = new HashSet<>();

		s += String.format("protected List<XMLObjectPair> parse_%s(NodeList nl) {\n", elementName);
		s += "List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();\n";
		s += "\n";
		s += "for(int i = 0; i < nl.getLength(); i++) {\n";
		s += "Node n = nl.item(i);\n";
		s += "NodeList x = n.getChildNodes();\n";
		s += "String nodeName = n.getNodeName();\n";
		s += "\n";
		// The printed loop first skips text nodes, so each branch emitted below can start with
		// "else if".
		s += "if(APIUtils.Text.equals(nodeName)) {\n";
		s += "continue;\n";
		s += "}\n";

		for (int i = 0; i < nodelist.getLength(); i++) {

			Node n = nodelist.item(i);
			NodeList childNodes = n.getChildNodes();
			String nodeName = n.getNodeName();

			if (childNodes.getLength() > 1) {
				//list of SubElements - might be empty, might be for empty text lists
				if (!uniqueElements.contains(nodeName)) {

					s += String.format("else if (\"%s\".equals(nodeName)) {\n",  nodeName);
					s += String.format("arguments.add(new XMLObjectPair(nodeName, parse_%s(x)));\n",  nodeName);
					s += "}\n";

					subElements.add(new XMLObjectPair(nodeName, n.getChildNodes()));
					uniqueElements.add(nodeName);
				}
			}
		}

		// Printed leaf handling: no children gives APIUtils.Blank, one child gives its trimmed
		// text.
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

		for (XMLObjectPair subElement : subElements) {
			jamfLog.debug("subElement: " + subElement);
			// Recursion starts from "\n" and its text is appended, so all methods end up in one
			// string.
			s += buildParseFunctions("\n", subElement.getFirst(), (NodeList) subElement.getSecond());
		}

		return s;
	}


	/**
	 * Emits set_<element>, which routes each field to a set_ call by name; isFirst makes the first
	 * branch a plain "if" and later ones "else if".
	 */
	private static String buildAssignmentFunctions(String s, String elementName, NodeList nodelist) {

		List<XMLObjectPair> subElements = new ArrayList<>();
		Set<String> uniqueElements = new HashSet<>();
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

		for (int i = 0; i < nodelist.getLength(); i++) {

			Node n = nodelist.item(i);
			NodeList childNodes = n.getChildNodes();
			String nodeName = n.getNodeName();

			int length = childNodes.getLength();
			// Whitespace and other text nodes produce no branch.
			if ("#text".equals(nodeName)) {
				// text nodes are skipped
			}
			else if (length > 1) {
				//list of SubElements - might be empty, might be for empty text lists
				if (!uniqueElements.contains(nodeName)) {

					s += String.format("%sif (\"%s\".equals(fieldName)) {\n", isFirst ? "" : "else ", nodeName);
					s += String.format("\tworked = set_%s((List<XMLObjectPair>)fieldValue);\n",  nodeName);
					s += "}\n";

					subElements.add(new XMLObjectPair(nodeName, n.getChildNodes()));
					uniqueElements.add(nodeName);
					isFirst = false;
				}
			}
			else if (length == 0 || length == 1) {

				// Leaf fields are passed to their setter as a String.
				s += String.format("%sif (\"%s\".equals(fieldName)) {\n", isFirst ? "" : "else ", nodeName);
				s += String.format("\tworked = set_%s((String)fieldValue);\n", nodeName);
				s += "}\n";
				isFirst = false;
			}
		}

		s += "\n";
		// The printed loop stops at the first non-blank message returned by a setter.
		s += "if(StringUtils.isNotBlank(worked)) {\n";
		s += "\tbreak;\n";
		s += "}\n";
		s += "}\n";
		s += "catch (Exception e) {\n";
		// Any exception in a setter becomes a message naming this element.
		s += "worked = \"Problem with " + elementName + "\";\n";
		s += "}\n";
		s += "}\n";
		s += "\n";
		s += "return worked;\n";
		s += "}\n";


		s += "\n\n";


		for (XMLObjectPair subElement : subElements) {
			jamfLog.debug("subElement: " + subElement);
			s += buildAssignmentFunctions("\n", subElement.getFirst(), (NodeList) subElement.getSecond());
		}

		return s;
	}


	/**
	 * Reply to a device command: <mobile_device> with id, command and notification_sent; on
	 * failure only the text after the first colon is sent.
	 */
	private Representation getReturnCommandRep(int id, String command, boolean worked) {

		DomRepresentation representation = null;

		try {
			representation = new DomRepresentation(MediaType.TEXT_XML);
			Document d = representation.getDocument();
			Element element = d.createElementNS(null, "mobile_device");
			d.appendChild(element);
			element.appendChild(APIUtils.getValue("id", id, d));
			element.appendChild(APIUtils.getValue("command", worked ? command : command.substring(command.indexOf(":")+1), d));
			// notification_sent carries the worked flag as "true" or "false".
			element.appendChild(APIUtils.getValue("notification_sent", "" + worked, d));

			d.normalizeDocument();
		} catch (IOException e) {
			jamfLog.error("Mobile Device Command Return Exception:" + e);
		}

		return representation;
	}


	/**
	 * Standard reply: a root element with the given label holding one id element; null if building
	 * the DOM throws an IOException.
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
	 * Debug dump: String values are logged, and any other value is cast to a nested list and
	 * dumped recursively.
	 */
	protected void printElements(List<XMLObjectPair> elements) {
		for (XMLObjectPair element : elements) {

			Object o = element.getSecond();
			if (o.getClass().equals(String.class)) {
				jamfLog.debug(element.getFirst() + " = " + o.toString());
			}
			else {
				jamfLog.debug("Composite: " + element.getFirst());
				printElements((List<XMLObjectPair>) o);
			}
		}
	}

	/**
	 * Upper-cases the first character and each character after an underscore, dropping the
	 * underscores; e.g. "computer_group" gives "ComputerGroup". An empty name, or one ending in
	 * '_', throws StringIndexOutOfBoundsException.
	 */
	private static String toJavaName(String s) {

		String t = "" + Character.toUpperCase(s.charAt(0));

		for (int i = 1; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '_') {
				// Pre-increment consumes the character after the underscore, so the loop does not
				// visit it again.
				t += Character.toUpperCase(s.charAt(++i));
			}
			else {
				t += ch;
			}
		}

		return t;
	}
}
