/*
 * Exposes packages as an API resource: it looks a package up from URI variables, flattens it into
 * ordered name/value pairs for output, and turns request XML back into pairs that create and
 * update apply to a new or cloned package. The base class supplies crudObject and
 * getObjectDefinition, and this class fills in lookup, mapping and validation. On input,
 * parse_package walks the root's child elements, descends into triggering_files and then into each
 * file element, so the three parse methods mirror the nesting that packageXML writes. Validation
 * runs required-field checks and then a name-uniqueness check against stored packages.
 */
package com.pelreren.jss.objects.packages;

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

public class PackageResource extends APIResource<Package> {

	/**
	 * Hands the base class a template package and the helper it works with.
	 */
	public PackageResource() {
		super(new Package(), new PackageHelper());
	}

	/**
	 * A name wins over an id: a present name is URL-decoded and trimmed, so "My%20Pkg%20" looks up
	 * "My Pkg". The id is used only when no name is given and it is all digits, so "12a" finds
	 * nothing. Returns null when neither applies or no package matches.
	 */
	@Override
	protected Package getObject(Map<String, Object> uriVariables) {
		Package p = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		if (StringUtils.isNotBlank(name)) {
			try {
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 decoding is reported unsupported, the lookup uses the name as it
				// arrived, undecoded and untrimmed.
				;
			}
			p = PackageHelper.getDetailedPackageByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			p = PackageHelper.getDetailedPackageByID(id);
		}

		return p;
	}

	/**
	 * Serializes the object the base class already loaded into crudObject; the URI variables are
	 * not consulted again.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		Package p = this.crudObject;
		return packageXML(p);

	}

	/**
	 * Builds the output as ordered pairs, where a value that is itself a list holds child pairs,
	 * as triggering_files holds one file pair per file.
	 */
	public static List<XMLObjectPair> packageXML(Package p) {
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("package", objectXML));
		objectXML.add(new XMLObjectPair("id", p.getID()));
		objectXML.add(new XMLObjectPair("name", p.getName()));
		objectXML.add(new XMLObjectPair("category", p.getCategoryName()));
		objectXML.add(new XMLObjectPair("filename", p.getFileName()));
		objectXML.add(new XMLObjectPair("info", p.getInfo()));
		objectXML.add(new XMLObjectPair("notes", p.getNotes()));
		objectXML.add(new XMLObjectPair("priority", p.getPriority()));

		objectXML.add(new XMLObjectPair("reboot_required", p.isRebootRequired()));
		objectXML.add(new XMLObjectPair("fill_user_template", p.isFillUserTemplate()));
		objectXML.add(new XMLObjectPair("fill_existing_users", p.isFillExistingUsers()));
		objectXML.add(new XMLObjectPair("boot_volume_required", p.isBootVolumeRequired()));
		objectXML.add(new XMLObjectPair("allow_uninstalled", p.isUninstall()));

		objectXML.add(new XMLObjectPair("os_requirements", p.getOsRequirements()));
		objectXML.add(new XMLObjectPair("required_processor", p.getRequiredProcessor()));

		// The switch-with package is looked up by id; when no package has that id, the text "Do
		// Not Install" is written in place of a name.
		Package switchP = PackageHelper.getPackageByID(p.getSwitchWithPackageID());
		objectXML.add(new XMLObjectPair("switch_with_package", switchP != null ? switchP.getName() : "Do Not Install"));
		// Concatenating with "" writes this flag as the string "true" or "false", while the other
		// flags are passed as booleans.
		objectXML.add(new XMLObjectPair("install_if_reported_available", "" + p.isIfSWU()));

		// Specific gives "Reinstall Entire Package", Manual gives "Reinstall Triggering Files",
		// and any other action, null included, keeps "Do Not Reinstall".
		String action = p.getSelfHealingAction();
		String option = "Do Not Reinstall";
		if (PackageHelper.SelfHealingOptions.Specific.toValue().equals(action))
			option = "Reinstall Entire Package";
		else if (PackageHelper.SelfHealingOptions.Manual.toValue().equals(action))
			option = "Reinstall Triggering Files";

		objectXML.add(new XMLObjectPair("reinstall_option", option));

		// The list is added before it is filled; files appended below still show up because
		// objectXML holds this same list object.
		List<XMLObjectPair> triggeringFilesXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("triggering_files", triggeringFilesXML));

		// A file whose name is blank is skipped, so it produces no file entry at all.
		for (PackageFile pf : p.getSelfHealingFiles()) {
			String n = pf.getFile();
			if (StringUtils.isNotBlank(n)) {

				List<XMLObjectPair> fileXML = new ArrayList<XMLObjectPair>();
				triggeringFilesXML.add(new XMLObjectPair("file", fileXML));

				fileXML.add(new XMLObjectPair("name", pf.getFile()));
				fileXML.add(new XMLObjectPair("compare", pf.getCompare()));
			}
		}

		objectXML.add(new XMLObjectPair("send_notification", p.isSelfHealNotify()));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_package(root.getChildNodes());
		return elements;
	}

	/**
	 * Each child that is not a DOM text node becomes one pair: triggering_files gets a nested
	 * list, an empty element gets "", and an element with one child gets that child's trimmed
	 * text, so <name> Foo </name> yields ("name", "Foo"). Elements with two or more child nodes
	 * produce nothing.
	 */
	public List<XMLObjectPair> parse_package(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("triggering_files".equals(nodeName))
					arguments.add(new XMLObjectPair(nodeName, parse_triggering_files(x)));
				else if (x.getLength() == 0)
					arguments.add(new XMLObjectPair(nodeName, ""));
				else if (x.getLength() == 1)
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				// else unknown xml? ignore
			}
		}

		return arguments;
	}

	/**
	 * Same rules one level down, with each file element handed to parse_file.
	 */
	protected List<XMLObjectPair> parse_triggering_files(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("file".equals(nodeName))
					arguments.add(new XMLObjectPair(nodeName, parse_file(x)));
				else if (x.getLength() == 0)
					arguments.add(new XMLObjectPair(nodeName, ""));
				else if (x.getLength() == 1)
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				// else unknown xml? ignore
			}
		}

		return arguments;
	}

	/**
	 * Leaf level: no nesting is recognized here, so a child with several nodes is dropped.
	 */
	protected List<XMLObjectPair> parse_file(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if (x.getLength() == 0)
					arguments.add(new XMLObjectPair(nodeName, ""));
				else if (x.getLength() == 1)
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				// else unknown xml? ignore
			}
		}

		return arguments;
	}

	/**
	 * Starts from a fresh package and a successful status; set_package returns a non-blank message
	 * on failure, which becomes the status message. After a clean apply, required fields are
	 * checked, then an existing package with the same name sets "Duplicate name", replacing any
	 * earlier message.
	 */
	@Override
	protected CRUDStatus<Package> createObject(List<XMLObjectPair> elements) {
		Package o = new Package();
		CRUDStatus<Package> status = new CRUDStatus<>(true, o);

		String worked = o.set_package(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			Package check = PackageHelper.getPackageByName(o.getName());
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

	/**
	 * Changes go onto the object returned by clone() rather than onto crudObject itself. A stored
	 * package with the same name counts as a duplicate only when its id differs, so keeping a
	 * package's own name passes.
	 */
	@Override
	protected CRUDStatus<Package> updateObject(Package crudObject, List<XMLObjectPair> elements) {
		Package o = crudObject.clone();
		CRUDStatus<Package> status = new CRUDStatus<>(true, o);

		String worked = o.set_package(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			Package check = PackageHelper.getPackageByName(o.getName());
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
	 * Both checks run; when name and file name are both blank the status ends with the file-name
	 * message, since each failure overwrites the last.
	 */
	private CRUDStatus<Package> checkRequiredFields(CRUDStatus<Package> status) {
		Package o = status.getCrudObject();

		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("Package name is required");
		}

		if (StringUtils.isBlank(o.getFileName())) {
			status.setSuccessful(false);
			status.setMessage("Package file name is required");
		}

		return status;
	}
}
