/*
 * Deletes stored log entries by configuring and running a retention policy. doInit decodes the log
 * name from the URL and sets an error status when the name is unknown or the client lacks its
 * DELETE privilege, which makes deleteFlush return at once. A request body is read as XML that
 * must list computers; without a body, URL attributes supply an optional id and an interval. The
 * validated form is access-checked again, and flush runs the policy once per computer, once for a
 * log id, or once with the policy's own rules, then returns an XML summary of the form.
 */
package com.pelreren.jss.objects.logs;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyThread.RetentionPolicyExecutor;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.utils.DateUtils.SQLInterval;
import com.pelreren.jss.utils.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogFlushResource extends ServerResource {

    private final static String LOG = "log";
    private final static String COMPUTERS = "computers";
    private final static String QUALIFIER = "qualifier";
    private final static String AGE = "age";
    private final static String INTERVAL = "interval";
    private final static String LOG_ID = "logId";
    private final static String POLICY = "policy";
    private static final String IO_EXCEPTION = "IOException: ";
    private final static Logger jamfLog = Logger.getLogger(LogFlushResource.class);


    private static Map<String, Pair<String, Class<? extends CRUDObject>>> logTypes;
    private static Map<String, Object> intervalValues;
	private String logToFlush = "";
    /**
     * Set in doInit; checkDeleteAccess and createFormFromURL both read it, so neither works before
     * doInit has run.
     */
    private Request request;

    @Override
    protected void doInit() {
        // Gather basic request info to make recurring use easier
        request = getRequest();
        // A missing attribute leaves logToFlush null, so no access check runs here and a URL
        // request later fails validation with "Missing log".
        logToFlush = (String) request.getAttributes().get(LOG);
        setStatus(Status.SUCCESS_OK);

        // make sure the log is valid
        if (StringUtils.isNotBlank(logToFlush)) {
            try {
                logToFlush = URLDecoder.decode(logToFlush, "UTF-8");
                // Trimming and lowercasing after decoding let a path such as Policy%20Logs match
                // the "policy logs" key in logTypes.
                if (StringUtils.isNotBlank(logToFlush)) {
                    logToFlush = logToFlush.trim().toLowerCase();
                }

                // A null result means access is granted; an unknown name gives 400 and a missing
                // privilege 401, and either error makes deleteFlush return null without parsing
                // the request.
                Status denied = checkDeleteAccess(logToFlush);
				if (denied != null) {
					setStatus(denied);
				}

			} catch (UnsupportedEncodingException e) {
				jamfLog.debug("Problem URL Decoding: " + e);
				setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			}
		}
	}

	@Get("xml")
	@Delete
	@Put
	@Post
	public Representation createFlush(Representation entity) {
		// Every annotated verb is handled by deleteFlush; an IOException is only logged, and null
		// is returned with whatever status was last set.
		try {
			return deleteFlush(entity);
		} catch (IOException e) {
			jamfLog.debug("IOException: " + e);
		}
		return null;
	}


	@Delete
	public Representation deleteFlush(Representation entity) throws IOException {
		Representation returnRep = null;
		Map<String, Object> form;
		String mesg;
		if (getStatus() != null && getStatus().isError()) {
			return returnRep;
		}
		// Created is the default outcome; the branches below overwrite it only on a validation or
		// access failure.
		setStatus(Status.SUCCESS_CREATED);

		// An XML body must list computers, while a URL request has no such field;
		// createFormFromXml pre-fills age and interval, so for XML only log and computers can be
		// missing.
		if (entity != null) // XML ---> Some Flush
		{
			form = createFormFromXml(entity);
			mesg = validateForm(form, new String[]{LOG, INTERVAL, AGE, COMPUTERS});
		} else {            // URL ---> Some Flush
			form = createFormFromURL();
			mesg = validateForm(form, new String[]{LOG, INTERVAL, AGE});
		}

		if (StringUtils.isBlank(mesg)) {
			// Checked again because the XML body can name a different log than the URL. The XML
			// value is trimmed but not lowercased, so it must match a key such as "policy"
			// exactly.
			Status denied = checkDeleteAccess((String) form.get(LOG));
			if (denied != null) {
				setStatus(denied);
			} else {
				returnRep = flush(form);
			}
		} else {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Unable to parse XML or URL: " + mesg);
		}
		return returnRep;
	}

	/**
	 * Returns an empty string when the form passes, otherwise a message naming the first field, in
	 * the given order, whose value is null. A null form comes from an unparseable URL id and is
	 * reported as an empty form.
	 */
	private String validateForm(Map<String, Object> form, String[] fields) {
		String mesg = "";
		if (form == null) {
			mesg = "Empty form";
		} else if (form.isEmpty()) {
			mesg = "Empty form";
		} else {
			for (String field : fields) {
				if (form.get(field) == null) {
					mesg = "Missing " + field;
					break;
				}
			}
		}
		return mesg;
	}

	/**
	 * Looks up the class mapped to the log name, instantiates it with its no-argument constructor
	 * to get its DELETE privilege from APIResource, and tests that against the client's roles.
	 * Returns null when allowed, 400 for an unknown name or a failed instantiation, and 401 when
	 * the role is missing.
	 */
	private Status checkDeleteAccess(String log) {
		Class<? extends CRUDObject> clazz = getLogClass(log);
		if (clazz == null) {
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}
		try {
			if (!APIUtils.isInRole(request.getClientInfo().getRoles(), APIResource.getPrivilege(clazz.newInstance(), "DELETE"))) {
				return Status.CLIENT_ERROR_UNAUTHORIZED;
			}
		} catch (InstantiationException | IllegalAccessException e) {
			jamfLog.debug("Problem checking log privilege: " + e);
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}
		return null;
	}

	/**
	 * Echoes the form back as a logflush element: the log name, then the id, interval and device
	 * list when present. On an IOException the error is logged and the representation is returned
	 * as far as it was built.
	 */
	private Representation getReturnStatusRep(Map<String, Object> form) {
		DomRepresentation representation = null;
		try {
			representation = new DomRepresentation(MediaType.TEXT_XML);
			Document d = representation.getDocument();
			Element element = d.createElementNS(null, "logflush");
			d.appendChild(element);
			element.appendChild(APIUtils.getValue("log", (String) form.get(LOG), d));
			Integer logId = (Integer) form.get(LOG_ID);
			if (logId != null) {
				element.appendChild(APIUtils.getValue("id", logId, d));
			}
			SQLInterval interval = (SQLInterval) form.get(INTERVAL);
			if (interval != null) {
				// Written as the age, a space and the interval's string form, so an age of 2 with
				// WEEK starts with "2 ".
				element.appendChild(APIUtils.getValue(INTERVAL, form.get(AGE) + " " + interval, d));
			}
			@SuppressWarnings("unchecked")
			List<Integer> devices = (List<Integer>) form.get(COMPUTERS);
			if (devices != null && !devices.isEmpty()) {
				// Uses List.toString, so ids 5 and 7 appear as "[5, 7]".
				element.appendChild(APIUtils.getValue("devices", devices.toString(), d));
			}
			d.normalizeDocument();
		} catch (IOException e) {
			jamfLog.error("LogFlush Return Exception:" + e);
		}
		return representation;
	}


	/**
	 * Fetches the retention policy for the log's qualifier and overrides its age and unit with the
	 * form values before choosing a branch. The computers list is tested first, so a form with
	 * computers ignores any log id; XML forms always carry that list and URL forms never do, so
	 * URL requests use one of the two later branches.
	 */
	public Representation flush(Map<String, Object> form) {
		Map<String, Object> nullParameters = new HashMap<>();
		// Set up the per-type retention policy
		String logQualifier = getLogQualifier((String) form.get(LOG));
		RetentionPolicy retentionPolicy = RetentionPolicyHelper.getRetentionPolicyByQualifier(logQualifier);
		retentionPolicy.setAge((Integer) form.get(AGE));
		retentionPolicy.setAgeUnit((SQLInterval) form.get(INTERVAL));

		RetentionPolicyExecutor executor;
		@SuppressWarnings("unchecked")
		List<Integer> idList = (List<Integer>) form.get(COMPUTERS);
		Integer logId = (Integer) form.get(LOG_ID);
		if (idList != null) {
			for (final Integer id : idList) {
				// The same policy object is reused for every computer, so its rules are cleared on
				// each pass and each run carries only the age rule and that computer's id. An
				// empty list runs nothing but still returns the summary.
				retentionPolicy.getRules().clear();
				// Add "age" (date) rule
				retentionPolicy.getRules().add(new RetentionPolicyRuleDescriptor("age", nullParameters));
				// add Computer ID rule
				retentionPolicy.getRules().add(new RetentionPolicyRuleDescriptor("qualifier",
					new HashMap<String, Object>() {{
						put("qualifierColumn", "computer_id");
						// A parseComputer result of 0, from a computer element without a readable
						// id, becomes a rule for computer id 0.
						put(QUALIFIER, id);
					}}
				));
				executor = new RetentionPolicyExecutor(retentionPolicy);
				executor.execute();
			}
		} else if (logId == null) {
			// No computer or policy
			executor = new RetentionPolicyExecutor(retentionPolicy);
			// Runs the fetched policy with its rules as loaded; only its age and unit were changed
			// above.
			executor.execute();
		} else {
			// Policy_ID
			Map<String, Object> parameters = new HashMap<>();
			// These parameters point the qualifier rule at the policy_history table with its
			// log_id and policy_id columns, with policy_id matched against the id from the URL.
			parameters.put("column", "log_id");
			parameters.put("table", "policy_history");
			parameters.put("qualifierColumn", "policy_id");
			parameters.put(QUALIFIER, logId);
			retentionPolicy.getRules().clear();
			// Add "age" (date) rule
			retentionPolicy.getRules().add(new RetentionPolicyRuleDescriptor("age", nullParameters));
			// add Policy-ID rule
			retentionPolicy.getRules().add(new RetentionPolicyRuleDescriptor("qualifier", parameters));
			executor = new RetentionPolicyExecutor(retentionPolicy, 1000);
			executor.execute();
		}
		return getReturnStatusRep(form);
	}

	/**
	 * Builds the form from route attributes: the log name from doInit, an optional numeric id, and
	 * the age and unit parsed from the interval attribute.
	 */
	public Map<String, Object> createFormFromURL() {
		Map<String, Object> form = new HashMap<>();
		form.put(LOG, logToFlush);

		try {
			String logId = (String) request.getAttributes().get("id");
			if (StringUtils.isNotBlank(logId)) {
				int id = Integer.parseInt(logId);
				form.put(LOG_ID, id);
			}
		} catch (NumberFormatException e) {
			jamfLog.error("createFormFromURL NumberFormatException: " + e);
			// An unparseable id returns no form, so the request is rejected.
			return null;
		}

		// A blank interval defaults to 1 WEEK; an interval that does not split into exactly two
		// words puts no age, so validation then reports "Missing age".
		getInterval(form, (String) request.getAttributes().get(INTERVAL));
		return form;
	}

	/**
	 * Starts from age 0 and DAY so that an XML body without an interval still passes validation.
	 * If the document cannot be read, only these defaults remain and the request fails with
	 * "Missing log".
	 */
	public Map<String, Object> createFormFromXml(Representation entity) {
		Map<String, Object> form = new HashMap<>();
		form.put(AGE, 0);
		form.put(INTERVAL, SQLInterval.DAY);

		DomRepresentation xmlRep = new DomRepresentation(entity);
		try {
			Document xmlDoc = xmlRep.getDocument();
			Element root = xmlDoc.getDocumentElement();

			// Only direct children of the root are read; the root element's own name is not
			// checked.
			parseLogflush(form, root.getChildNodes());
		} catch (IOException e) {
			jamfLog.debug("Problem with XML: " + e);
		}

		return form;
	}

    protected void parseLogflush(Map<String, Object> form, NodeList nl) {
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            // Skips the whitespace text nodes between elements.
            if (!"#text".equals(nodeName)) {
                if (INTERVAL.equals(nodeName)) {
                    // XML interval text goes through the same URL decoding as the route value, so
                    // "TWO+WEEKS" becomes "TWO WEEKS". Two unknown words store null and fail
                    // validation, while any other shape keeps the 0 DAY defaults.
                    getInterval(form, n.getFirstChild().getTextContent());
                } else if (COMPUTERS.equals(nodeName)) {
                    parseComputers(form, x);
                } else if (LOG.equals(nodeName)) {
                    form.put(LOG, n.getFirstChild().getTextContent().trim());
                } else if ("log_id".equals(nodeName)) {
                    String idStr = n.getFirstChild().getTextContent().trim();
                    Integer id = null;
                    try {
                        id = Integer.parseInt(idStr);
                    } catch (NumberFormatException e) {
                        jamfLog.debug("Problem with computer id: " + id);
                    }
                    // An unparseable id is stored as null under the same key as LOG_ID, so no id
                    // appears in the response.
                    form.put("logId", id);
                }
            }
        }
    }

    /**
     * The list goes into the form before it is filled, so an empty computers element still passes
     * validation with an empty list.
     */
    protected void parseComputers(Map<String, Object> form, NodeList nl) {
        List<Integer> arguments = new ArrayList<>();
        form.put(COMPUTERS, arguments);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("computer".equals(nodeName)) {
                    arguments.add(parseComputer(x));
                }
            }
        }
    }

    protected Integer parseComputer(NodeList nl) {
        // Stays 0 when the element has no id child or its text is not a number; with several id
        // children the last readable one wins.
        int id = 0;
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("id".equals(nodeName)) {
                    String idStr = n.getFirstChild().getTextContent().trim();
                    try {
                        id = Integer.parseInt(idStr);
                    } catch (NumberFormatException e) {
                        jamfLog.debug("Problem with computer id: " + id);
                    }
                }
            }
        }

        return id;
    }

    /**
     * Parses "<count word> <unit word>" after URL-decoding and uppercasing, so "two weeks" gives
     * age 2 and WEEK. A decoding failure leaves an empty string, which splits into one part and
     * stores nothing.
     */
    private void getInterval(Map<String, Object> form, String interval) {
        String intervalStr = "";
        if (StringUtils.isNotBlank(interval)) {
            try {
                intervalStr = URLDecoder.decode(interval, "UTF-8").toUpperCase();
            } catch (UnsupportedEncodingException e) {
                jamfLog.error("createFormFromURL UnsupportedEncodingException: " + e);
            }
            // Splitting on single spaces means doubled spaces give more than two parts, and the
            // value is then ignored.
            String[] retentionParts = intervalStr.split(" ");

            // Words missing from the table are stored as null, so "FOUR DAYS" or "2 DAYS" ends in
            // "Missing age" during validation.
            if (retentionParts.length == 2) {
                form.put(AGE, getIntervalAge(retentionParts[0]));
                form.put(INTERVAL, getInterval(retentionParts[1]));
            }
        } else {
            form.put(AGE, 1);
            form.put(INTERVAL, SQLInterval.WEEK);
        }
    }


    /**
     * Both name lookups build the static table on first use and return null for a name that is not
     * a key.
     */
    private Class<? extends CRUDObject> getLogClass(String log) {
        if (logTypes == null) {
            initLogTypes();
        }
        Pair<String, Class<? extends CRUDObject>> match = logTypes.get(log);
        return match == null ? null : match.getSecond();
    }

    private String getLogQualifier(final String log) {
        if (logTypes == null) {
            initLogTypes();
        }
        Pair<String, Class<? extends CRUDObject>> match = logTypes.get(log);
        return match == null ? null : match.getFirst();
    }

	private static void initLogTypes() {
		logTypes = new HashMap<>();
		// Three aliases map to the same qualifier and Policy class; the keys are lowercase to
		// match the normalized URL name.
		logTypes.put("policy", new Pair<>("policy", Policy.class));
		logTypes.put("policies", new Pair<>("policy", Policy.class));
		logTypes.put("policy logs", new Pair<>("policy", Policy.class));
	}


	/**
	 * Count words and unit words share one table, so each getter casts the looked-up value to its
	 * own type.
	 */
	private Integer getIntervalAge(String age) {
        if (intervalValues == null) {
            initIntervalValues();
        }
        return (Integer) intervalValues.get(age);
    }

    private SQLInterval getInterval(String interval) {
        if (intervalValues == null) {
            initIntervalValues();
        }
        return (SQLInterval) intervalValues.get(interval);
    }

    private static void initIntervalValues() {
        // Only zero, one, two, three and six are accepted as counts; each unit has a singular and
        // a plural form.
        intervalValues = new HashMap<>();
        intervalValues.put("ZERO", 0);
        intervalValues.put("ONE", 1);
        intervalValues.put("TWO", 2);
        intervalValues.put("THREE", 3);
        intervalValues.put("SIX", 6);

        intervalValues.put("DAY", SQLInterval.DAY);
        intervalValues.put("DAYS", SQLInterval.DAY);
        intervalValues.put("WEEK", SQLInterval.WEEK);
        intervalValues.put("WEEKS", SQLInterval.WEEK);
        intervalValues.put("MONTH", SQLInterval.MONTH);
        intervalValues.put("MONTHS", SQLInterval.MONTH);
        intervalValues.put("YEAR", SQLInterval.YEAR);
        intervalValues.put("YEARS", SQLInterval.YEAR);
    }
}
