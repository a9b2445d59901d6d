/*
 * Exposes licensed-software records through the generic APIResource flow: getObject finds a record
 * from the name or id URI variable, mapObjectToXML turns the stored record into a tree of
 * XMLObjectPair nodes, and mapXMLToObject walks an incoming DOM tree through a family of parse_
 * methods into a matching pair tree. createObject and updateObject pass that parsed tree, via the
 * base class's getObjectDefinition, to LicensedSoftware.set_licensed_software, then apply a
 * required-name check and a duplicate-name check. Output depends on whether the record has SWID
 * definitions: when it has any, they replace the application, font and plugin definition blocks
 * entirely.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.licensedsoftware.swid.LicensedSoftwareSWIDDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatus;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatusHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicensedSoftwareResource extends APIResource<LicensedSoftware> {

	public LicensedSoftwareResource() {
		// Gives the base class a template LicensedSoftware and the helper it uses for this
		// resource.
		super(new LicensedSoftware(), new LicensedSoftwareHelper());
	}

	/**
	 * Name wins over id: when both URI variables are present only the name is used. An id is used
	 * only if it is non-blank and all digits, so "12" is looked up but "12a" is not. With neither
	 * usable, or when the lookup finds nothing, null is returned.
	 */
	@Override
	protected LicensedSoftware getObject(Map<String, Object> uriVariables) {
		LicensedSoftware o = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try {
				// Decodes percent-escapes and '+' before trimming, so "My%20App+" becomes "My
				// App". If decoding throws, the raw, untrimmed name is used for the lookup.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				//that's ok, whatever
			}
			o = LicensedSoftwareHelper.getLicensedSoftwareByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = LicensedSoftwareHelper.getLicensedSoftwareByID(id);
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		// Reads the record again through a new helper by the current object's ID, so the output
		// comes from that read and not from the crudObject fields directly.
		LicensedSoftware o = new LicensedSoftwareHelper().read(crudObject.getID());
		// Kept for building each attachment's uri further down.
		String host = request.getHostRef().getHostIdentifier();
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("licensed_software", objectXML));

		List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("computers", computersXML));
		// One "id" pair per computer; with no computers the "computers" pair holds an empty list.
		for (Integer computerId : o.getComputerIDs()) {
			computersXML.add(new XMLObjectPair("id", computerId));
		}

		List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("general", generalXML));
		generalXML.add(new XMLObjectPair("id", o.getID()));
		generalXML.add(new XMLObjectPair("name", o.getName()));
		generalXML.add(new XMLObjectPair("publisher", o.getPublisher()));
		generalXML.add(new XMLObjectPair("platform", o.getPlatform()));
		generalXML.add(new XMLObjectPair("send_email_on_violation", o.isSendNotification()));
		generalXML.add(new XMLObjectPair("remove_titles_from_inventory_reports", o.isRemoveTitlesFromReports()));
		generalXML.add(new XMLObjectPair("exclude_titles purchased_from_app_store", o.isExcludeMacAppStoreApps()));
		generalXML.add(new XMLObjectPair("notes", o.getNotes()));
		// The site block's shape comes entirely from APIScopeSiteUtils.
		generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

		// The two branches are exclusive: a record with at least one SWID definition emits only
		// swid_definitions, and a record with none emits the software, font and plugin blocks,
		// even if those are empty.
		if (!o.getSwidDefs().isEmpty()) {
			//swid definitions
			List<XMLObjectPair> swidDefinitions = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("swid_definitions", swidDefinitions));
			// A single registration identifier covers every tag listed below it.
			swidDefinitions.add(new XMLObjectPair("registration_identifier", o.getSwidCreatorRegID()));

			List<XMLObjectPair> software_id_tags = new ArrayList<XMLObjectPair>();
			swidDefinitions.add(new XMLObjectPair("software_id_tags", software_id_tags));

			for (LicensedSoftwareSWIDDefinition lsd : o.getSwidDefs())
				software_id_tags.add(new XMLObjectPair("tag", lsd.getUniqueID()));

			List<XMLObjectPair> statuses = new ArrayList<XMLObjectPair>();
			swidDefinitions.add(new XMLObjectPair("activation_status", statuses));

			// Walks the full set of known activation statuses but emits only the checked ones, by
			// display name; with two of them checked, two "status" pairs appear, in the order the
			// helper returns them.
			for (SWIDActivationStatus status : SWIDActivationStatusHelper.getActivationStatues())
				if (o.isSWIDStatusChecked(status)) statuses.add(new XMLObjectPair("status", status.getDisplayName()));
		} else {
			//application definitions
			List<LicensedSoftwareDefinition> apps = o.getApplications();
			List<XMLObjectPair> appDefinitions = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("software_definitions", appDefinitions));
			for (LicensedSoftwareDefinition lsd : apps) {
				List<XMLObjectPair> definition = new ArrayList<XMLObjectPair>();
				appDefinitions.add(new XMLObjectPair("definition", definition));
				// Only IS maps to "is"; any other compare type, including null, is written as
				// "like". The same mapping is repeated for fonts and plugins.
				String compareType = lsd.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS ? "is" : "like";
				definition.add(new XMLObjectPair("compare_type", compareType));
				definition.add(new XMLObjectPair("name", lsd.getName()));
				definition.add(new XMLObjectPair("version", lsd.getVersion()));
			}
			//font definitions
			List<LicensedSoftwareDefinition> fonts = o.getFonts();
			List<XMLObjectPair> fontDefinitions = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("font_definitions", fontDefinitions));
			for (LicensedSoftwareDefinition lsd : fonts) {
				List<XMLObjectPair> definition = new ArrayList<XMLObjectPair>();
				fontDefinitions.add(new XMLObjectPair("definition", definition));
				String compareType = lsd.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS ? "is" : "like";
				definition.add(new XMLObjectPair("compare_type", compareType));
				definition.add(new XMLObjectPair("name", lsd.getName()));
				definition.add(new XMLObjectPair("version", lsd.getVersion()));
			}
			//plugin definitions
			List<LicensedSoftwareDefinition> plugins = o.getPlugins();
			List<XMLObjectPair> pluginDefinitions = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("plugin_definitions", pluginDefinitions));
			for (LicensedSoftwareDefinition lsd : plugins) {
				List<XMLObjectPair> definition = new ArrayList<XMLObjectPair>();
				pluginDefinitions.add(new XMLObjectPair("definition", definition));
				String compareType = lsd.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS ? "is" : "like";
				definition.add(new XMLObjectPair("compare_type", compareType));
				definition.add(new XMLObjectPair("name", lsd.getName()));
				definition.add(new XMLObjectPair("version", lsd.getVersion()));
			}
		}

		//license definitions
		List<XMLObjectPair> licensesXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("licenses", licensesXML));
		// The count comes first, ahead of the license entries, so two licenses give size 2
		// followed by two "license" pairs.
		licensesXML.add(new XMLObjectPair("size", o.getSoftwareLicenses().size()));
		for (LicensedSoftwareLicense lsl : o.getSoftwareLicenses()) {
			List<XMLObjectPair> licenseXML = new ArrayList<XMLObjectPair>();
			licensesXML.add(new XMLObjectPair("license", licenseXML));
			licenseXML.add(new XMLObjectPair("serial_number_1", lsl.getSerialNumber1()));
			licenseXML.add(new XMLObjectPair("serial_number_2", lsl.getSerialNumber2()));
			licenseXML.add(new XMLObjectPair("organization_name", lsl.getOrganizationName()));
			licenseXML.add(new XMLObjectPair("registered_to", lsl.getRegisteredTo()));
			licenseXML.add(new XMLObjectPair("license_type", lsl.getLicenseType()));
			licenseXML.add(new XMLObjectPair("license_count", lsl.getLicenseCount()));
			// StringUtils.isEmpty treats null as empty, so a license with no notes still gets a
			// "notes" pair holding "".
			String notes = StringUtils.isEmpty(lsl.getNotes()) ? "" : lsl.getNotes();
			licenseXML.add(new XMLObjectPair("notes", notes));

			//purchasing information
			List<XMLObjectPair> purchasingXML = new ArrayList<XMLObjectPair>();
			licenseXML.add(new XMLObjectPair("purchasing", purchasingXML));
			PurchasingInformation purchasingInfo = lsl.getPurchasingInformation();
			// Perpetual is read from isPurchased and annual from isLeased.
			purchasingXML.add(new XMLObjectPair("is_perpetual", purchasingInfo.isPurchased()));
			purchasingXML.add(new XMLObjectPair("is_annual", purchasingInfo.isLeased()));
			purchasingXML.add(new XMLObjectPair("po_number", purchasingInfo.getPoNumber()));
			purchasingXML.add(new XMLObjectPair("vendor", purchasingInfo.getVendor()));
			purchasingXML.add(new XMLObjectPair("purchase_price", purchasingInfo.getPurchasePrice()));
			purchasingXML.add(new XMLObjectPair("purchasing_account", purchasingInfo.getPurchasingAccount()));
			// Each date is written three ways: legacy display text, epoch milliseconds and UTC
			// text. The epoch values call getTimeInMillis directly on the PO and warranty dates,
			// so both dates must be present.
			purchasingXML.add(new XMLObjectPair("po_date", APIUtils.getLegacyDateDisplay(purchasingInfo.getPoDate(), null)));
			purchasingXML.add(new XMLObjectPair("po_date_epoch", purchasingInfo.getPoDate().getTimeInMillis()));
			purchasingXML.add(new XMLObjectPair("po_date_utc", APIUtils.getUTCDateTimeDisplay(purchasingInfo.getPoDate(), null)));
			purchasingXML.add(new XMLObjectPair("license_expires", APIUtils.getLegacyDateDisplay(purchasingInfo.getWarrantyDate(), null)));
			purchasingXML.add(new XMLObjectPair("license_expires_epoch", purchasingInfo.getWarrantyDate().getTimeInMillis()));
			purchasingXML.add(new XMLObjectPair("license_expires_utc", APIUtils.getUTCDateTimeDisplay(purchasingInfo.getWarrantyDate(), null)));
			purchasingXML.add(new XMLObjectPair("life_expectancy", purchasingInfo.getLifeExpectancy()));
			purchasingXML.add(new XMLObjectPair("purchasing_contact", purchasingInfo.getPurchasingContact()));

			//attachments
			List<XMLObjectPair> attachmentsXML = new ArrayList<XMLObjectPair>();
			licenseXML.add(new XMLObjectPair("attachments", attachmentsXML));
			List<FileAttachment> attachments = lsl.getAttachments();
			for (FileAttachment attachment : attachments) {
				List<XMLObjectPair> attachmentXML = new ArrayList<XMLObjectPair>();
				attachmentsXML.add(new XMLObjectPair("attachment", attachmentXML));
				attachmentXML.add(new XMLObjectPair("id", attachment.getID()));
				attachmentXML.add(new XMLObjectPair("filename", attachment.getName()));
				// For attachment id 7 this yields the host identifier followed by
				// /attachment.html?id=7&o=r.
				attachmentXML.add(new XMLObjectPair("uri", host + "/attachment.html" + "?id=" + attachment.getID() + "&o=r"));
			}
		}
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		// Parsing starts at the root element's children, so the root's own name is not part of the
		// result.
		List<XMLObjectPair> elements = parse_licensed_software(root.getChildNodes());
		return elements;
	}

	/**
	 * Every parse_ method follows the same rules. "#text" nodes, such as whitespace between
	 * elements, are skipped. Known container names recurse into their own parser. An element with
	 * no children becomes a ("name", "") pair. An element with exactly one child becomes ("name",
	 * trimmed text of that child). Any element with two or more children that is not a known
	 * container is dropped without error.
	 */
	protected List<XMLObjectPair> parse_licensed_software(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("computers".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
			} else if ("general".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
			} else if ("software_definitions".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_software_definitions(x)));
			} else if ("font_definitions".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_font_definitions(x)));
			} else if ("plugin_definitions".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_plugin_definitions(x)));
			} else if ("swid_definitions".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_swid_definitions(x)));
			} else if ("licenses".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_licenses(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				// getTextContent of the single child also flattens one nested element:
				// <x><y>5</y></x> gives ("x", "5"). With whitespace around <y>, x has three
				// children and is dropped.
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Expects flat "id" leaves, as mapObjectToXML writes them; each becomes its own pair, and
	 * repeated ids are kept in order.
	 */
	protected List<XMLObjectPair> parse_computers(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	protected List<XMLObjectPair> parse_general(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("site".equals(nodeName)) {
				// The site subtree goes to APIScopeSiteUtils.parse_site instead of the generic
				// leaf rules, so its nested elements survive.
				arguments.add(new XMLObjectPair(nodeName, (new APIScopeSiteUtils()).parse_site(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Each "definition" element is recursed through parse_definition, which is shared with the
	 * font and plugin parsers, so all three lists have the same shape.
	 */
	protected List<XMLObjectPair> parse_software_definitions(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("definition".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_definition(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Yields compare_type, name and version as plain strings. Nothing is validated here;
	 * "is"/"like" and the other values are only read later by set_licensed_software.
	 */
	protected List<XMLObjectPair> parse_definition(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Has the same shape as parse_software_definitions; only the container it is called for
	 * differs.
	 */
	protected List<XMLObjectPair> parse_font_definitions(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("definition".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_definition(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Has the same shape as parse_software_definitions, for the plugin container.
	 */
	protected List<XMLObjectPair> parse_plugin_definitions(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("definition".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_definition(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * registration_identifier is taken as a leaf, while software_id_tags and activation_status
	 * recurse into their own lists.
	 */
	protected List<XMLObjectPair> parse_swid_definitions(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("software_id_tags".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_software_id_tags(x)));
			} else if ("activation_status".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_activation_status(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Each "tag" becomes a separate pair, so three tags give three pairs in document order.
	 */
	protected List<XMLObjectPair> parse_software_id_tags(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Statuses arrive as display-name strings; matching them to SWIDActivationStatus values is
	 * left to the object setter.
	 */
	protected List<XMLObjectPair> parse_activation_status(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * A "size" element, as mapObjectToXML writes it, comes back as an ordinary leaf pair beside
	 * the "license" lists.
	 */
	protected List<XMLObjectPair> parse_licenses(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("license".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_license(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Only purchasing and attachments recurse; serial numbers, license type, count and notes are
	 * leaves.
	 */
	protected List<XMLObjectPair> parse_license(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("purchasing".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_purchasing(x)));
			} else if ("attachments".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_attachments(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * All three date forms, if sent, come back as separate string pairs; which of them is applied
	 * is decided by set_licensed_software.
	 */
	protected List<XMLObjectPair> parse_purchasing(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Each "attachment" element becomes a nested list through parse_attachment.
	 */
	protected List<XMLObjectPair> parse_attachments(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if ("attachment".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_attachment(x)));
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Yields id, filename and uri as strings; the uri is carried through as text only.
	 */
	protected List<XMLObjectPair> parse_attachment(NodeList nl) {
		List<XMLObjectPair> arguments
			= new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName)) {
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * The status starts out successful and is turned off by any failing step.
	 * set_licensed_software returns a blank string on success or an error message otherwise.
	 */
	@Override
	protected CRUDStatus<LicensedSoftware> createObject(List<XMLObjectPair> elements) {
		LicensedSoftware licensedSoftware = new LicensedSoftware();
		CRUDStatus<LicensedSoftware> status = new CRUDStatus<LicensedSoftware>(true, licensedSoftware);

		String worked = licensedSoftware.set_licensed_software(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			// Runs before the duplicate check, so when both fail the later "Duplicate name"
			// message replaces "LicensedSoftware name is required".
			status = checkRequiredFields(status);
			// Check for duplicate
			LicensedSoftware check = LicensedSoftwareHelper.getLicensedSoftwareByName(licensedSoftware.getName());
			// On create, any existing record with the same name fails the request.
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
	protected CRUDStatus<LicensedSoftware> updateObject(LicensedSoftware crudObject, List<XMLObjectPair> elements) {
		// Changes are applied to the object returned by getCopy rather than to crudObject itself.
		LicensedSoftware licensedSoftware = crudObject.getCopy();

		CRUDStatus<LicensedSoftware> status = new CRUDStatus<LicensedSoftware>(true, licensedSoftware);
		String worked = licensedSoftware.set_licensed_software(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			// Check for duplicate
			LicensedSoftware check = LicensedSoftwareHelper.getLicensedSoftwareByName(licensedSoftware.getName());
			// A match with the same ID is the record being updated, so keeping its current name
			// passes. For example, record 5 named "A" may stay "A", but renaming it to a name held
			// by record 9 fails.
			if (check != null && check.getID() != licensedSoftware.getID()) {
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
	 * Changes the given status in place and returns that same instance. isBlank rejects null, ""
	 * and whitespace-only names.
	 */
	private CRUDStatus<LicensedSoftware> checkRequiredFields(CRUDStatus<LicensedSoftware> status) {
		LicensedSoftware licensedSoftware = status.getCrudObject();
		if (StringUtils.isBlank(licensedSoftware.getName())) {
			status.setSuccessful(false);
			status.setMessage("LicensedSoftware name is required");
		}
		return status;
	}

}
