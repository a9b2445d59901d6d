/*
 * Models a configuration profile as an ordered list of child payloads, turns it into property-list
 * XML and parses such XML back. Serialising builds a DOM tree: plain output lists every included
 * child under PayloadContent, while output for a certificate encrypts that array and first lets
 * registered install-profile event monitors rewrite it. Parsing accepts plain, CMS-signed or
 * entity-escaped input, rebuilds children through PayloadTypes, keeps unrecognised dicts in
 * unknown_tags, and then adds related payloads and metadata. The type lookups share the payload
 * list and write each match's list position into it with setIndex, so callers should read indexes
 * right after a lookup.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.eventnotifications.JAMFEventNotificationMonitorResponse;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.InstallProfile;
import com.pelreren.eventnotifications.shellobjects.InstallProfileEventShell;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.mobility.MCX;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHTMLResponse;
import com.pelreren.jss.objects.osxconfigurationprofile.relationshipmanagement.RelationshipHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.Triple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Top-level payload that owns the child payload list; iteration runs over a snapshot of that list.
 */
public class Configuration extends com.pelreren.jss.mdm.ipcu.Payload implements Iterable<Payload>
{
	private static final Logger jamfLog = Logger.getLogger(Configuration.class);
	public static final String PayloadType		= "Configuration";
	/**
	 * boolValue is what gets written under the PayloadRemovalDisallowed key: ALWAYS writes false,
	 * WITHAUTHORIZATION and NEVER write true. toString gives the label text.
	 */
	public static enum PayloadRemovalDisallowedOptions {
		ALWAYS(false, "Always"), WITHAUTHORIZATION(true, "With Authorization"), NEVER(true, "Never");
		private boolean boolValue;
		private String stringValue;
		private PayloadRemovalDisallowedOptions(boolean boolValue, String stringValue)
		{
			this.boolValue = boolValue;
			this.stringValue = stringValue;
		}
		public boolean toBoolean() {
			return boolValue;
		} public String toString() { return stringValue; };
	}
	
	/**
	 * Named scope values; the PayloadScope field below is a plain String that defaults to "System"
	 * and is written as is.
	 */
	public static enum PayloadScope {
		SYSTEM("System"),
		USER("User"),;
		private String value;
		private PayloadScope(String v) {	value = v; }
		public String getValue() {	return value; }
	}
	
	/**
	 * Defaults to NEVER in setDefaults; parsing raises NEVER to WITHAUTHORIZATION when a Security
	 * payload is read.
	 */
	private PayloadRemovalDisallowedOptions	PayloadRemovalDisallowed;
	/**
	 * Order matters: each child's index mirrors its position, and serialisation writes children in
	 * this order.
	 */
	private List<Payload>					PayloadContent;
	private String							PayloadScope="System";
	/**
	 * Holds payload dicts that no known type could parse, so they are written back after the known
	 * children and survive a parse/serialise round trip.
	 */
	private DefaultData						unknown_tags;
	/**
	 * Set by initWithXML when the trimmed plist text holds any '$' character.
	 */
	private boolean xmlContainsReplacementVariable = false;
	
	
	/**
	 * Starts with an empty list and runs setDefaults, which resets unknown_tags and the removal
	 * option.
	 */
	public Configuration(String payloadOragnization)
	{
		super(Configuration.PayloadType, "General", payloadOragnization);
		PayloadContent = new ArrayList<Payload>();
		setDefaults();
	}
	
	/**
	 * 
	 * @param payloadOragnization
	 * @param deviceType the device type of the profile
	 */
	public Configuration(String payloadOragnization, DeviceType deviceType)
	{
		this(payloadOragnization);
		setDeviceType(deviceType);
	}
	
	public Configuration(DeviceType deviceType) {
		this("", deviceType);
	}

	/**
	 * The site name is appended only when a site with an ID above zero is set, e.g. organization
	 * "Org" with site "North" becomes "Org - North". The display name is copied from the given
	 * payload.
	 */
	public Configuration(DeviceType deviceType, BYOProfile byoProfile, Payload payload) {
		this(deviceType);
		if (byoProfile.getSite() != null && byoProfile.getSite().getID() > 0) // append the site name to the organization name
			setPayloadOrganization(getPayloadOrganization() + " - " + byoProfile.getSite().getName());
		setPayloadDisplayName(payload.getPayloadDisplayName());
	}

	@Override
	public void setDefaults()
	{
		// NEVER is the default, so a new profile writes PayloadRemovalDisallowed as true.
		PayloadTypes.initializeStrings(this);
		unknown_tags = new DefaultData();
		PayloadRemovalDisallowed = PayloadRemovalDisallowedOptions.NEVER;
	}

	public void addPayload(Payload p) throws ConfigurationProfileException
	{
		// Appends at the end, so the new payload's index equals the old list size.
		addPayload(PayloadContent.size(), p);
	}

	/**
	 * Inserts after askForAcceptance, gives the child this profile's device type, and renumbers
	 * every later child. Example: with three children, inserting at 1 gives the new payload index
	 * 1 and moves the old 1 and 2 to 2 and 3. A rejected payload raises
	 * ConfigurationProfileException and nothing changes. An out-of-range index throws from
	 * List.add before any index is set.
	 */
	public void addPayload(int index, Payload p) throws ConfigurationProfileException
	{
		if (askForAcceptance(p))
		{
			PayloadContent.add(index, p);
			p.setDeviceType(this.getDeviceType());
			p.setIndex(index);
			for (int i = index + 1; i < PayloadContent.size(); i++)
				PayloadContent.get(i).setIndex(i);
		} else
			throw new ConfigurationProfileException("Unable to add \"" + p.getPayloadDisplayName() + "\" to payloads");
	}
	
	public void addPayloadToMetadata(Payload p) {
		// The metadata payload is never listed as one of its own user-configured payloads.
		if(p.getPayloadType().equals("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata")) return;
		JAMFProfileMetadata metadata = getMetadata(true);
		metadata.addUserConfiguredPayload(p.getPayloadType());
	}
	
	/**
	 * Creates the metadata payload if it is absent, even though only a removal is asked for.
	 */
	public void removePayloadFromMetadata(String payloadType) {
		if(payloadType.equals("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata")) return;
		JAMFProfileMetadata metadata = getMetadata(true);
		metadata.removeUserConfiguredPayload(payloadType);
	}
	
	/**
	 * Never creates metadata; with no metadata payload the answer is false.
	 */
	public boolean metadataContains(String payloadType) {
		boolean found = false;
		JAMFProfileMetadata metadata = getMetadata(false);
		if(metadata != null && metadata.userConfiguredPayloadsContains(payloadType)) found = true;
		
		return found;
	}
	
	/**
	 * Uses the first payload of the metadata type. When none exists it returns null, unless
	 * createIfNotExist is set, in which case a new one is appended. The lookup also refreshes
	 * indexes as a side effect of getPayloadContentForType.
	 */
	public JAMFProfileMetadata getMetadata(boolean createIfNotExist) {
		JAMFProfileMetadata metadata = null;
		List<Payload> payloads = getPayloadContentForType("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata");
		if(payloads.isEmpty()) {
			if(createIfNotExist) {
				try {
					metadata = new JAMFProfileMetadata();
					this.addPayload(metadata);
				} catch (ConfigurationProfileException e) {
					jamfLog.error("Error adding JAMF profile metadata", e);
				}
			} 
		} else {
			metadata = (JAMFProfileMetadata)payloads.get(0);
		}
		return metadata;
	}

	public void removePayload(Payload p)
	{
		removePayload(p.getPayloadUUID());
	}
	/**
	 * Removes only the first child with that UUID. Returning straight after the removal keeps the
	 * for-each loop from continuing over a changed list. Later children keep their old index
	 * values.
	 */
	public void removePayload(String uuid)
	{
		for (Payload payload : PayloadContent)
		{
			if (payload.getPayloadUUID().equals(uuid))
			{
				PayloadContent.remove(payload);
				return;
			}
		}
	}

	/**
	 * Matches are collected first and removed afterwards, because removing inside the first loop
	 * would modify the list being iterated.
	 */
	public void removeAllPayloads(String payloadType)
	{
		List<Payload> payloadsToRemove = new ArrayList<Payload>(PayloadContent.size());
		for (Payload payload : PayloadContent)
			if (payload.getPayloadType().equals(payloadType))
				payloadsToRemove.add(payload);
		for (Payload payload : payloadsToRemove)
			removePayload(payload);
	}

	/**
	 * Rejects a nested Configuration (same exact class) and any payload that an existing child
	 * refuses through canCoexist. An empty list accepts anything else.
	 */
	public boolean askForAcceptance(Payload p)
	{
		//A Configuration may not have a Configuration
		if (p.getClass().equals(this.getClass()))
			return false;
		for (Payload payload : PayloadContent)
			if (!payload.canCoexist(p))
				return false;
		return true;
	}

	@Override
	public boolean canCoexist(Payload p)
	{
		// A Configuration refuses every payload offered alongside it, which stops it from sitting
		// among other children.
		return false;
	}

	/**
	 * Gives the UTF-8 bytes of the text after substitution; the text itself comes from the
	 * default-charset serialisation.
	 */
	public byte[] getBytes(Map<String, String> findAndReplace) throws ConfigurationProfileException
	{
		String xml = toXML(findAndReplace);
		return xml.getBytes(Charset.forName("UTF-8"));
	}
	
	public byte[] getBytes() throws ConfigurationProfileException
	{
		String xml = toXML(null);
		return xml.getBytes(Charset.forName("UTF-8"));
	}
	
	public String toXML() throws ConfigurationProfileException
	{
		return toXML(null);
	}
	
	private void toXML(OutputStream os, X509Certificate cert, AppleMDMCapable device, Map<String, String> findAndReplace) throws ConfigurationProfileException {
		toXML(os, cert, device, findAndReplace, false);
	}
	
	/**
	 * Builds a fresh document with a plist root (version "1"), fills it through appendXML and
	 * streams it out with the XML declaration and the Apple plist doctype, without indentation. A
	 * ConfigurationProfileException passes through unchanged; any other failure is wrapped in one.
	 */
	private void toXML(OutputStream os, X509Certificate cert, AppleMDMCapable device, Map<String, String> findAndReplace, boolean forDB) throws ConfigurationProfileException {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
		
			Element root = doc.createElement("plist");
			root.setAttribute("version", "1");
			doc.appendChild(root);
			
			appendXML(doc, root, findAndReplace, cert, device, forDB);
			
			TransformerFactory transfac = TransformerFactory.newInstance(); 
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.ENCODING, EncodingUtils.DEFAULT_CHARSET.toString());
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
			trans.setOutputProperty(OutputKeys.INDENT, "no");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			
			// write the xml tree to the stream
			StreamResult result = new StreamResult(os); 
			DOMSource source = new DOMSource(doc); 
			trans.transform(source, result);
		} catch(ConfigurationProfileException cpe) {
			throw cpe;
		} catch (Exception e) {
			throw new ConfigurationProfileException(e);
		}
	}
	
	public String toXML(Map<String, String> findAndReplace, X509Certificate cert, AppleMDMCapable device) throws ConfigurationProfileException {
		return toXML(findAndReplace, cert, device, false);
	}
	
	/**
	 * Substitution runs on the finished text. Each key is a regular expression, and each value is
	 * quoted with quoteReplacement so '$' and '\' stay literal, e.g. key "abc" with value "x$1"
	 * inserts "x$1". When keys overlap, the map's iteration order decides the result.
	 */
	public String toXML(Map<String, String> findAndReplace, X509Certificate cert, AppleMDMCapable device, boolean forDB) throws ConfigurationProfileException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		toXML(baos, cert, device, findAndReplace, forDB);
		String output = new String(baos.toByteArray(), EncodingUtils.DEFAULT_CHARSET);
		if (findAndReplace != null)
			for (String find : findAndReplace.keySet())
				output = output.replaceAll(find, Matcher.quoteReplacement(findAndReplace.get(find)));
		return output;
	}
	
	public String toXML(Map<String, String> findAndReplace) throws ConfigurationProfileException {
		return toXML(findAndReplace, null, null);
	}

	/**
	 * Base64 of the UTF-8 bytes of the substituted XML, with no line breaks added by
	 * encodeBase64String.
	 */
	public String toBase64() throws ConfigurationProfileException
	{
		return toBase64(null);
	}
	
	public String toBase64(Map<String, String> findAndReplace) throws ConfigurationProfileException {
		String xml = toXML(findAndReplace);
		String output;
		try {
			output = Base64.encodeBase64String(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ConfigurationProfileException(e);
		}
		return output;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException {
		appendXML(doc, parent, null, null, device);
	}
	
	public void appendXML(Document doc, Node parent, Map<String, String> findReplace, X509Certificate certificate, AppleMDMCapable device) throws ConfigurationProfileException
	{
		appendXML(doc, parent, findReplace, certificate, device, false);
	}
	
	/**
	 * Writes a dict holding the parent fields, the removal flag and the scope. Without a
	 * certificate it adds a PayloadContent array of child dicts. A child is included when it is
	 * marked for distribution or forDB is set. A login-items payload is followed by its login
	 * window payload as a separate sibling dict. The unknown tags come last. With a certificate,
	 * an EncryptedPayloadContent key is followed by a data element instead.
	 */
	public void appendXML(Document doc, Node parent, Map<String, String> findReplace, X509Certificate certificate, AppleMDMCapable device, boolean forDB) throws ConfigurationProfileException
	{
		Element dict = doc.createElement("dict");
		parent.appendChild(dict);
		super.appendXMLParent(doc, dict);
		XMLFormatUtility.appendValue(PayloadRemovalDisallowed.toBoolean(), "PayloadRemovalDisallowed", doc, dict);
		XMLFormatUtility.appendValue(PayloadScope, "PayloadScope", doc, dict, true);
		
		if (certificate == null)
		{
			//append 'PayloadContent' key
			Element key = doc.createElement("key");
			dict.appendChild(key);
			Text text = doc.createTextNode("PayloadContent");
			key.appendChild(text);
			
			//append 'Array' of payloads
			Element arrayContent = doc.createElement("array");
			dict.appendChild(arrayContent);
			
			// forDB also keeps children not marked for distribution, so the stored copy is
			// complete while device output is filtered.
			for (Payload p : PayloadContent)
				if (p.isIncludeInXmlForDistribution() || forDB)
				{
					Element litteDict = doc.createElement("dict");
					arrayContent.appendChild(litteDict);
					p.appendXML(doc, litteDict, device, this);
					
					if(p.getPayloadType().equals("com.apple.loginitems.managed")) {
						if(((LoginItems) p).getLoginWindow() != null) {
							litteDict = doc.createElement("dict");
							arrayContent.appendChild(litteDict);
							((LoginItems) p).getLoginWindow().appendXML(doc, litteDict, device, this);
						}
					}
				}
			unknown_tags.dictlessAppendXML(doc, arrayContent);
		} else
		{
			Element key = doc.createElement("key");
			dict.appendChild(key);
			Text text = doc.createTextNode("EncryptedPayloadContent");
			key.appendChild(text);
			try {
				// The encrypted branch ignores forDB and applies findReplace values as regex
				// replacement strings, unquoted, so '$' and '\' in values act as group references
				// here.
				String payloadContent = getPayloadContentForEncryption(device);
				if (findReplace != null)
					for (String find : findReplace.keySet())
					{
						payloadContent = payloadContent.replaceAll(find, findReplace.get(find));
					}
				// Monitors see and may replace the plaintext before encryption; the result is
				// encrypted for the certificate and Base64-encoded into the data element.
				byte[] byteContent = callInstallProfileEvent(payloadContent, device); //if there are event monitors, this will call them and allow them to change the payload
				byte[] encryptedByteContent = SecurityUtils.encrypt(byteContent, certificate);
				String encryptedPayloadContent = Base64.encodeBase64String(encryptedByteContent);
				Element dataContent = doc.createElement("data");
				Text text2 = doc.createTextNode(encryptedPayloadContent);
				dataContent.appendChild(text2);
				dict.appendChild(dataContent);
			} catch(ConfigurationProfileException cpe) {
				throw cpe;
			} catch (Exception e) {
				throw new ConfigurationProfileException(e);
			}
		}
		
		
	}

	/**
	 * Unlike the main serialiser this omits the declaration and indents by two, giving the bare
	 * array text that is encrypted.
	 */
	private String convertXmlToString(Document doc) throws TransformerException {
		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		// create string from xml tree 
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc); 
		trans.transform(source, result);
		String output = sw.toString();
		return output;
	}

	/**
	 * Helper method that sets the passed-in InstallProfileEventShell's Username, Email, and DeviceUUID fields, based on which type of device object
	 * the device being installed to is.
	 * 
	 * @param device the MobileDeviceShell, ComputerShell, UserPushToken or MobileUserPushToken object
	 * @param shell the event shell to fill in
	 * @return true if shouldContinue from InstallProfileEventShell
	 */
	private boolean setInformationFromDevice(AppleMDMCapable device, InstallProfileEventShell shell) {
		try {
			if (device instanceof MobileDeviceShell) {			
				MobileDevice iDevice = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(device.getID());
				
				shell.setUsername(iDevice.getLocationInformation().getUsername());
				shell.setEmail(iDevice.getLocationInformation().getEmail());
				shell.setDeviceUUID(iDevice.getUdid());
			} else if (device instanceof ComputerShell) {
				ComputerHelper helper = new ComputerHelper();
				Computer mac = helper.read(device.getID(), null);
				shell.setEmail(mac.getLocationInformation().getEmail());
				shell.setUsername(mac.getLocationInformation().getUsername());
				shell.setDeviceUUID(mac.getUdid());
			} else if (device instanceof UserPushToken) {
				User user = UserHelper.getUserByLocalOrLDAPUsername(((UserPushToken) device).getUserShortName());
				if (user == null)
					return false;
				shell.setEmail(user.getEmail());
				shell.setUsername(user.getUsername());
				shell.setDeviceUUID(((UserPushToken) device).getComputer().getUdid()); // User push tokens require a computer.
			} else if (device instanceof MobileUserPushToken) {
				shell.setEmail(((MobileUserPushToken) device).getUser().getEmail());
				shell.setUsername(((MobileUserPushToken) device).getUser().getUsername());
				shell.setDeviceUUID(((MobileUserPushToken) device).getMobileDeviceShell().getUdid()); // MobileUserPushToken require a mobile device.
			} else {
				return false;
			}
		} catch (Exception e) {
			jamfLog.error("Error: getUsernameFromDevice(AppleMDMDCapable) failed");
			return true; // continue with the event even if the device details could not be read
		}
		
		return true;
	}
	
	/**
	 * if the eventNotification framework is listening for InstallProfile events, it will allow the
	 * subscriber to modify the given payload before it gets sent out.
	 *
	 * @param payload -- payload string to be sent to the device.
	 * @return a byte[] of the payload, modified or unmodified
	 */
	private byte[] callInstallProfileEvent(String payload, AppleMDMCapable device) {
		// With no InstallProfile monitors registered, the payload is returned unchanged. Otherwise
		// every response is checked, and the last non-empty String response replaces the payload;
		// non-String, null or empty responses, and ones that throw, are skipped.
		String revisedPayload = payload;
		if(JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.InstallProfile)) {
			InstallProfileEventShell shell = new InstallProfileEventShell();
			shell.setPayload(payload);
			
			boolean shouldContinue = setInformationFromDevice(device, shell);
			
			if (shouldContinue) {				
				jamfLog.debug("Calling InstallProfile event");
	
				List<JAMFEventNotificationMonitorResponse> responses = JAMFEventNotificationCenter.getInstance().eventOccurred(new InstallProfile(shell));
				for (JAMFEventNotificationMonitorResponse r : responses) {
					try {
						if(r.getObject() != null && r.getObject() instanceof String && !(((String)r.getObject()).equals(""))) {
							revisedPayload = (String) r.getObject();
						}
					} catch (Exception exception) {
						jamfLog.debug("Error retrieving the new payload from the installProfile event monitor: ", exception);
					}
				}
			}
		}
		// Encoded with the default charset, the same one used to decode the serialised document.
		return revisedPayload.getBytes(EncodingUtils.DEFAULT_CHARSET);
	}
	
	/**
	 * Builds the same array as the plain branch of appendXML, login window siblings and unknown
	 * tags included, but only from children marked for distribution.
	 */
	private String getPayloadContentForEncryption(AppleMDMCapable device) throws ParserConfigurationException, TransformerException, ConfigurationProfileException
	{

		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element root = doc.createElement("array");
		doc.appendChild(root);

		for (Payload p : PayloadContent) {
			if (p.isIncludeInXmlForDistribution()) {
				Element litteDict = doc.createElement("dict");
				root.appendChild(litteDict);
				p.appendXML(doc, litteDict, device, this);

				if(p.getPayloadType().equals("com.apple.loginitems.managed")) {
					if(((LoginItems) p).getLoginWindow() != null) {
						litteDict = doc.createElement("dict");
						root.appendChild(litteDict);
						((LoginItems) p).getLoginWindow().appendXML(doc, litteDict, device, this);
					}
				}
			}
		}

		unknown_tags.dictlessAppendXML(doc, root);

		return convertXmlToString(doc);
	}

	/**
	 * First tries the bytes as plain text. On any failure it reads them as CMS signed data and
	 * parses the signed content. If they are not CMS either, it unescapes XML entities, re-escapes
	 * ampersands and tries once more. A failure while parsing the signed content propagates as is,
	 * because only CMSException reaches the last fallback.
	 */
	public void initWithXML(InputStream is) throws IOException, ConfigurationProfileException {
		byte[] content = IOUtils.toByteArray(is); //read the binary data into memory
		String defaultEncodedString = new String(content, EncodingUtils.DEFAULT_CHARSET);

		try {
			if (content != null)
				initWithXML(defaultEncodedString);
		} catch (Exception e) {
			try {
				CMSSignedData data = new CMSSignedData(content);
				content = (byte[]) data.getSignedContent().getContent();
				initWithXML(new String(content, EncodingUtils.DEFAULT_CHARSET));
			} catch (CMSException e1) {
				// not signed data either; retry with the XML unescaped
				try {
					String xml = StringEscapeUtils.unescapeXml(defaultEncodedString);
					// After unescaping, every '&' is turned back into "&amp;" so the parser
					// accepts bare ampersands in text, e.g. "A &amp; B" becomes "A & B" and then
					// "A &amp; B" again.
					xml = xml.replace("&", "&amp;");
					initWithXML(xml);
				} catch (Exception e2) {
					jamfLog.error("Outer initWithXML error: " + e, e);
					throw new ConfigurationProfileException("Unable to create configuration profile from data, " + e1, e1);
				}
			}
		}
	}
	
	/**
	 * Creates a Configuration payload using an already-existing XML file. This
	 * calls other methods in this class to decode the xml into an empty Configuration
	 * object.
	 * 
	 * @param xmlContents
	 */
	public void initWithXML(String xmlContents) throws ConfigurationProfileException
	{
		// Keeps only the span from "<plist" through "</plist>" (8 is that tag's length) and strips
		// CR, LF and tab. Example: "junk<plist version=\"1\"><dict/></plist>tail" becomes "<plist
		// version=\"1\"><dict/></plist>". Removing whitespace also keeps text nodes out of the
		// child lists scanned later.
		if (xmlContents == null || xmlContents.isEmpty())
			throw new ConfigurationProfileException("xmlContents is " + (xmlContents == null ? "null" : "empty"));

		int beginning = xmlContents.indexOf("<plist");
		int end = xmlContents.indexOf("</plist>") + 8;

		String xmlCore = xmlContents.substring(beginning, end).replaceAll("\\r|\\n|\\t", "");
		xmlContainsReplacementVariable = xmlCore.contains("$");
		InputStream in = new ByteArrayInputStream(xmlCore.getBytes(EncodingUtils.DEFAULT_CHARSET));

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();

			// The document's first child is the plist element, because the cut text starts at
			// "<plist" with no declaration or doctype in front.
			Node plist = doc.getFirstChild();
			NodeList nl = plist.getChildNodes();
			Node rootDict = null;

			//find 'dict' node
			for (int i = 0; i < nl.getLength(); i++)
			{
				// Takes the first child whose name is "dict" in any case. If there is none,
				// rootDict stays null and the resulting NullPointerException from fromXML is
				// wrapped below.
				if (nl.item(i).getNodeName().toLowerCase().equals("dict"))
				{
					rootDict = nl.item(i);
					break;
				}
			}

			//add new payloads from the document structure in rootDict
			fromXML(rootDict);
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigurationProfileException(e);
		}
		catch (SAXException e)
		{
			throw new ConfigurationProfileException(e);
		}
		catch (IOException e)
		{
			throw new ConfigurationProfileException(e);
		}
		catch (NullPointerException e)
		{
			throw new ConfigurationProfileException(e);
		}
		
		//fix payload type if it is computer device type and doesnt have the correct payload scope.
		// It is possible for an iOS profile to have a payload scope, so assume it could also be a user type
		if(!DeviceType.IOS.equals(getDeviceType())) {
			setDeviceType("user".equalsIgnoreCase(getPayloadScope()) ? DeviceType.USER : DeviceType.COMPUTER);
		}
		
		//fix payloads to have a "To" counterpart.
		if(!getPayloadContentForType("com.apple.applicationaccess.new").isEmpty()) {
			if(getPayloadContentForType("com.apple.MCX", "Restrictions").isEmpty()) {
				try
				{
					MCX mcx = (MCX) PayloadTypes.getInstance("com.apple.MCX", DeviceType.COMPUTER);
					mcx.enableRestrictions();
					addPayload(mcx);
				} catch (Exception e) {
					jamfLog.error("Error adding MCX payload for Restrictions", e);
				}
			}
			RelationshipHelper.addOSXPayloadsNotCommon(this, "com.apple.applicationaccess.new", getDeviceType());
		}
		
		if(!getPayloadContentForType("com.apple.Dictionary").isEmpty())
			RelationshipHelper.addOSXPayloadsNotCommon(this, "com.apple.Dictionary", getDeviceType());
		
		if(!getPayloadContentForType("com.apple.SubmitDiagInfo").isEmpty()) {
			// The meta type is matched as the literal text "Security &amp; Privacy", the same
			// string getPayloadContentForType tests.
			if(getPayloadContentForType("com.apple.MCX", "Security &amp; Privacy").isEmpty()) {
				try
				{
					MCX mcx = (MCX) PayloadTypes.getInstance("com.apple.MCX", DeviceType.COMPUTER);
					mcx.enableSecurityPrivacy();
					addPayload(mcx);
				} catch (Exception e) {
					jamfLog.error("Error adding MCX payload for SecurityAndPrivacy", e);
				}
			}
			RelationshipHelper.addOSXPayloadsNotCommon(this, "com.apple.SubmitDiagInfo", getDeviceType());
		}
	
		 
		//save the mcx payload for easier access
		MCX mcx = null;
		// The first MCX in list order decides whether login window related payloads are added.
		List<Payload> payloads = getPayloadContentForMCX();
		if(!(payloads == null || payloads.isEmpty())) {
			mcx = (MCX)payloads.get(0);
		}
		
		//fix loginWindow payload so that the related payloads not common to mcx show up
		if(mcx != null && mcx.isLoginWindowEnabled()) RelationshipHelper.addOSXPayloadsNotCommon(this, "com.apple.loginwindow", getDeviceType());

		// check if there is already jamf metadata... if not create it
		JAMFProfileMetadata metadata = this.getMetadata(false);
		// Metadata is created only for computer or user profiles that lack it; every other child
		// then records itself through buildMetaData.
		if (metadata == null && (getDeviceType() == DeviceType.COMPUTER || getDeviceType() == DeviceType.USER)) {
			try {
				metadata = new JAMFProfileMetadata();
				this.addPayload(metadata);
				for (Payload p : this.getPayloadContent()) {
					if (!p.getPayloadType().equals("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata")) {
						p.buildMetaData(metadata);
					}
				}
			} catch (ConfigurationProfileException e) {
				jamfLog.error("Error adding JAMF profile metadata", e);
			}
		}
	}
	
	public boolean containsReplacementVariable() {
		return xmlContainsReplacementVariable;
	}

	/**
	 * super.fromXML reads the shared payload fields. The scan then finds a child whose text is
	 * "payloadcontent" in any case and looks forward from it, starting with that node itself, for
	 * the first "array". If several keys match, the last array found is used. Each dict in that
	 * array becomes a payload.
	 */
	public void fromXML(Node parent)
	{
		//determine if parent contains payloads
		super.fromXML(parent, this);
		List<Node> payloads = null;
		NodeList nl = parent.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getTextContent().toLowerCase().equals("payloadcontent")) {
				for(int j = 0; (j + i) < nl.getLength(); j++) {
					if(nl.item(i+j) != null && nl.item(i+j).getNodeName().equals("array")) {
						try {
							payloads = getParentNodes(nl.item(i+j));
							break;
						}
						catch(Exception e) {}
					}
				}
			}
		}
		//create payload the payloads and add them as this.payloadContent
		for(Node n : payloads) {
			addPayloadsFromXML(n);
		}
	}

	/**
	 * This will collect all parent dict nodes and return them in a list so we
	 * can determine the payload class type and create the payload.
	 * 
	 * @param Node containing all payloadContent (array)
	 * @return List of dict Nodes
	 */
	private List<Node> getParentNodes(Node n) {
		List<Node> output = new ArrayList<Node>();		
		NodeList nl = n.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeName().equals("dict")) {
				Node parentNode = nl.item(i);
				output.add(parentNode);
			}
		}
		return output;
	}

	/**
	 * Uses Node to initialize a payloadObject with its data. After creating the
	 * payload it will add the payload to the payloadContent (List)
	 * 
	 * @param Node
	 */
	private void addPayloadsFromXML(Node n) {				
		NodeList nl = n.getChildNodes();
		boolean worked = false;
		for(int i = 0; i < nl.getLength() && !worked; i++) {
			try {
				Payload p = PayloadTypes.getInstance(nl.item(i).getTextContent(), super.getDeviceType());
				if(p != null) {
					p.fromXML(n);
					this.addPayload(p);
					// Reading a Security payload upgrades removal from NEVER to WITHAUTHORIZATION;
					// ALWAYS is left as it is.
					if(p instanceof Security) {
						if(PayloadRemovalDisallowed.equals(PayloadRemovalDisallowedOptions.NEVER)) {
							PayloadRemovalDisallowed = PayloadRemovalDisallowedOptions.WITHAUTHORIZATION;
						}
					}
					worked = true;
				}
			}
			catch(Exception e) {}
		}
		if(!worked)
			unknown_tags.put(DefaultData.getObject(n));
	}

	/**
	 * Used to find the credentials UUID when a credential has a value like
	 * "$CETERTIFICATE#XXXXX"
	 * 
	 * @param credentialTypes
	 * @return payload uuid
	 */
	public List<String> getCredentialUUID(Credentials.CredentialSecurityTypes[] credentialTypes) {
		List<String> output = new ArrayList<String>();
		for(Credentials.CredentialSecurityTypes type : credentialTypes) {
			for(Payload p : getPayloadContent()) {
				if(p.getPayloadType().toLowerCase().equals(type.toString())) {
					output.add(p.getPayloadUUID());
				}
			}
		}

		return output;
	}
	
	public List<String> getCredentialUUID() {
		return getCredentialUUID(Credentials.CredentialSecurityTypes.values());
	}

	/**
	 * create a copy of the configuration profile
	 * 
	 * @return copy of configuration
	 */
	public Configuration deepCopy()
	{
		Configuration copy = new Configuration(getDeviceType());
		try
		{
			copy.initWithXML(toXML());
		}
		catch (Exception e)
		{
			copy = null;
		}
		return copy;
	}

	/**
	 * Returns the option itself, not a boolean.
	 */
	public PayloadRemovalDisallowedOptions isPayloadRemovalDisallowed()
	{
		return PayloadRemovalDisallowed;
	}

	/**
	 * WITHAUTHORIZATION replaces any existing removal-password payloads with a new Security
	 * payload carrying the password; if adding it fails, that is only logged. Every other option
	 * removes those payloads.
	 */
	public void setPayloadRemovalDisallowed(PayloadRemovalDisallowedOptions payloadRemovalDisallowed, String password)
	{
		PayloadRemovalDisallowed = payloadRemovalDisallowed;
		if (PayloadRemovalDisallowed.equals(PayloadRemovalDisallowedOptions.WITHAUTHORIZATION))
		{
			Security security = new Security();
			removeAllPayloads("com.apple.profileRemovalPassword");
			security.setRemovalPassword(password);
			try	{	addPayload(security);	} 
			catch (Exception e)	{	jamfLog.error("Error adding payload: "+e.toString());	}
		}
		else
			removeAllPayloads("com.apple.profileRemovalPassword");
	}
	
	/**
	 * true maps to NEVER and false to ALWAYS, in line with their toBoolean values. A null argument
	 * throws NullPointerException on unboxing.
	 */
	public void setPayloadRemovalDisallowed(Boolean bool) {
		if(bool)
			PayloadRemovalDisallowed = PayloadRemovalDisallowedOptions.NEVER;
		else
			PayloadRemovalDisallowed = PayloadRemovalDisallowedOptions.ALWAYS;
	}

	/**
	 * Returns the live list; edits through it skip addPayload's acceptance check, device-type copy
	 * and index renumbering.
	 */
	public List<Payload> getPayloadContent()
	{
		return PayloadContent;
	}

	public void setPayloadContent(List<Payload> payloadContent)
	{
		PayloadContent = payloadContent;
	}

	/**
	 * Iterates over a copy, so changing the profile during iteration is allowed, and the
	 * iterator's remove does not affect the profile.
	 */
	public Iterator<Payload> iterator()
	{
		return new LinkedList<Payload>(PayloadContent).iterator();
	}

	/**
	 * for consistant indexes
	 * 
	 * @param type
	 * @return List<Payload>
	 */
	public List<Payload> getPayloadContentForType(String type) {
		return getPayloadContentForType(type, null);
	}
	/**
	 * Besides exact matches, several types are grouped. Any com.apple.security type matches every
	 * other one except scep and FDERecoveryRedirect, which only match themselves exactly. A jabber
	 * type also matches AIM accounts, and a wifi type also matches first-active-ethernet. An MCX
	 * type needs a metaType and matches only MCX payloads with that section enabled; with a null
	 * metaType no MCX payload matches. Each match gets its list position as its index.
	 */
	public List<Payload> getPayloadContentForType(String type, String metaType)
	{
		List<Payload> matches = new ArrayList<Payload>();
		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if ("com.apple.security.scep".equals(type) && "com.apple.security.scep".equals(p.getPayloadType()))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.indexOf("com.apple.security") > -1 && p.getPayloadType().indexOf("com.apple.security") > -1 &&
					!"com.apple.security.scep".equals(p.getPayloadType()) &&
					!"com.apple.security.scep".equals(type) && 
					!"com.apple.security.FDERecoveryRedirect".equals(p.getPayloadType()) &&
					!"com.apple.security.FDERecoveryRedirect".equals(type))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.indexOf("com.apple.jabber.account") > -1 && ("com.apple.AIM.account".equals(p.getPayloadType()) ||
					"com.apple.jabber.account".equals(p.getPayloadType())))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.indexOf("com.apple.wifi.managed") > -1 && ("com.apple.wifi.managed".equals(p.getPayloadType()) ||
										"com.apple.firstactiveethernet.managed".equals(p.getPayloadType())))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.equals("com.apple.MCX") && p.getPayloadType().equals("com.apple.MCX"))
			{
				MCX mcx = (MCX)p;
				if(metaType != null) {
					if(metaType.equals("Mobility") && mcx.isMobilityEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(metaType.equals("Energy Saver") && mcx.isEnergySaverEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(metaType.equals("Login Window") && mcx.isLoginWindowEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(metaType.equals("Security &amp; Privacy") && mcx.isSecurityPrivacyEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(metaType.equals("Restrictions") && mcx.isRestrictionsEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
				} else {
					jamfLog.debug("com.apple.MCX is an ambiguous payload type and metaType was null");
				}
			}
			else if (p.getPayloadType().equals(type))
			{
				p.setIndex(i);
				matches.add(p);
			}
		}
		return matches;
	}
	
	/**
	 * Merges multiple MCX payloads into a single MCX payload.
	 * 
	 * @return boolean - has an action been taken?
	 */
	public boolean consolidateMCXPayloads() {
		boolean takeAction = false;
		try {
			List<Payload> payloads = getPayloadContentForMCX();
			if(!(payloads == null || payloads.size() < 2)) {
				takeAction = true;
				MCX newMCX = (MCX)PayloadTypes.getInstance("com.apple.MCX", DeviceType.COMPUTER); 
				List<Payload> payloadsToRemove = new ArrayList<Payload>();
				for (int i = 0; i < PayloadContent.size(); i++) {
					Payload p = PayloadContent.get(i);
					if (p.getPayloadType().equals("com.apple.MCX")) {
						MCX mcx = (MCX)p;
						if(mcx.isMobilityEnabled()) {
							newMCX.copyMobility(mcx);
							payloadsToRemove.add(p);
						}
						if(mcx.isEnergySaverEnabled()) {
							newMCX.copyEnergySaver(mcx);
							payloadsToRemove.add(p);
						}
						if(mcx.isLoginWindowEnabled()) {
							newMCX.copyLoginWindow(mcx);
							payloadsToRemove.add(p);
						}
						if(mcx.isSecurityPrivacyEnabled()) {
							newMCX.copySecurityPrivacy(mcx);
							payloadsToRemove.add(p);
						}
						if(mcx.isRestrictionsEnabled()) {
							newMCX.copyRestrictions(mcx);
							payloadsToRemove.add(p);
						}
					}
				}
				for(Payload next : payloadsToRemove) {
					removePayload(next);
				}
				addPayload(newMCX);
			}
		} catch(Exception e) {}
		return takeAction;
	}
	
	/**
	* Used to Return a Payload with an index that can be reassigned to the user based on interface
	* 
	* @param type String
	* @return List<Payload>
	*/
	public List<Payload> getProfileContentForType(String type, String MetaType)
	{
		List<Payload> matches = new ArrayList<Payload>();
		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if ("com.apple.security.scep".equals(type) &&	"com.apple.security.scep".equals(p.getPayloadType()))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if("com.apple.applicationaccess.new".equals(type)) {
				if("com.apple.applicationaccess.new".equals(p.getPayloadType()) && payloadContains("com.apple.NetworkBrowser")) {
					p.setIndex(i);
					matches.add(p);
				}
			}
			else if("com.apple.finder".equals(type)) {
				if("com.apple.finder".equals(p.getPayloadType()) && payloadContains("com.apple.loginwindow")) {
					p.setIndex(i);
					matches.add(p);
				}
			}
			else if (type.indexOf("com.apple.security") > -1 && p.getPayloadType().indexOf("com.apple.security") > -1 &&
					!"com.apple.security.scep".equals(p.getPayloadType()) &&
					!"com.apple.security.scep".equals(type) && 
					!"com.apple.security.FDERecoveryRedirect".equals(p.getPayloadType()) &&
					!"com.apple.security.FDERecoveryRedirect".equals(type))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.indexOf("com.apple.jabber.account") > -1 && ("com.apple.AIM.account".equals(p.getPayloadType()) ||
					"com.apple.jabber.account".equals(p.getPayloadType())))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.indexOf("com.apple.wifi.managed") > -1 && ("com.apple.wifi.managed".equals(p.getPayloadType()) ||
										"com.apple.firstactiveethernet.managed".equals(p.getPayloadType())))
			{
				p.setIndex(i);
				matches.add(p);
			}
			else if (type.equals("com.apple.MCX") && p.getPayloadType().equals("com.apple.MCX"))
			{
				MCX mcx = (MCX)p;
				if(MetaType != null) {
					if(MetaType.equals("Mobility") && mcx.isMobilityEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(MetaType.equals("Energy Saver") && mcx.isEnergySaverEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(MetaType.equals("Login Window") && mcx.isLoginWindowEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
					else if(MetaType.equals("Security &amp; Privacy") && mcx.isSecurityPrivacyEnabled()) {
						p.setIndex(i);
						matches.add(p);
					}
				} else {
					jamfLog.debug("com.apple.MCX is an ambiguous payload type and metaType was null");
				}
			}
			else if (p.getPayloadType().equals(type))
			{
				p.setIndex(i);
				matches.add(p);
			}
			
		}
		return matches;
	}
	
	/**
	 * Exact type match on any child; an empty list gives false.
	 */
	public boolean payloadContains(String payloadType) {
		boolean contains = false;
		for(Payload payload : PayloadContent) {
			if(payloadType.equals(payload.getPayloadType())) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * 
	 * @param - mcx_type - Mobility, EnergySaver, LoginWindow, or SecurityPolicy
	 * 
	 * @return - List of MCX payloads that match the filter. I realize that this type of filtering will only return one result in a List&lt;Payloads<Payload>,
	 * but I am doing it this way for consistent indexes for retrieval.
	 */
	public List<Payload> getPayloadContentForMCX(String mcx_type)
	{
		List<Payload> matches = new ArrayList<Payload>();
		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if ("com.apple.MCX".equals(p.getPayloadType()))
			{
				MCX x = (MCX) p;
				if ("Mobility".equals(mcx_type) && x.isMobilityEnabled())
				{
					p.setIndex(i);
					matches.add(p);
					break;
				}
				if ("EnergySaver".equals(mcx_type) && x.isEnergySaverEnabled())
				{
					p.setIndex(i);
					matches.add(p);
					break;
				}
				if ("LoginWindow".equals(mcx_type) && x.isLoginWindowEnabled())
				{
					p.setIndex(i);
					matches.add(p);
					break;
				}
				if ("SecurityPolicy".equals(mcx_type) && x.isSecurityPrivacyEnabled())
				{
					p.setIndex(i);
					matches.add(p);
					break;
				}
			}
		}
		return matches;
	}

	/**
	 * Lists every MCX payload in order without changing indexes.
	 */
	public List<Payload> getPayloadContentForMCX()
	{
		List<Payload> matches = new ArrayList<Payload>();
		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if ("com.apple.MCX".equals(p.getPayloadType()))
			{
				matches.add(p);
			}

		}
		return matches;
	}

	/**
	 * Collects PKCS12, SCEP and AD certificate payloads; indexes are left as they are.
	 */
	public List<Payload> getPayloadContentForIdentityCertificates()
	{
		List<Payload> matches = new ArrayList<Payload>();

		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if (Credentials.CredentialSecurityTypes.PKCS12.toString().equals(p.getPayloadType())
					|| p.getPayloadType().equals(SCEP.getPayloadtype())
					|| p.getPayloadType().equals("com.apple.ADCertificate.managed")
			)
				matches.add(p);
		}
		return matches;
	}

	public List<VPN> getPayloadContentForVPNOptions()
	{
		List<VPN> matches = new ArrayList<VPN>();
		for (int i = 0; i < PayloadContent.size(); i++)
		{
			Payload p = PayloadContent.get(i);
			if (p.getPayloadType().equals("com.apple.vpn.managed"))
				matches.add((VPN) p);
		}
		return matches;
	}

	/**
	 * The counter moves only on matches, so indexes count among directory payloads, e.g.
	 * directories at list positions 2 and 5 get indexes 0 and 1.
	 */
	public List<Directory> getPayloadContentForDirectory()
	{
		List<Directory> matches = new ArrayList<Directory>();
		int i = 0;
		for (Payload p: PayloadContent)
		{
			if ("com.apple.DirectoryService.managed".equals(p.getPayloadType()))
			{
				p.setIndex(i++);
				matches.add((Directory) p);
			}
		}
		return matches;
	}

	/**
	 * Only the first passcode payload is returned, and its index is always set to 0; null when
	 * none exists.
	 */
	public Passcode getPayloadContentForPasscode()
	{
		for (Payload p: PayloadContent)
		{
			if ("com.apple.mobiledevice.passwordpolicy".equals(p.getPayloadType()))
			{
				p.setIndex(0);
				return (Passcode) p;
			}
		}
		return null;
	}
	
	/**
	 * Uses a fixed UUID and identifier, so every call builds an iOS profile with the same identity
	 * that holds one SCEP enrollment payload.
	 */
	public static Configuration createOTASCEPProfile() throws ConfigurationProfileException {
		Configuration config = new Configuration(DeviceType.IOS);
		config.setPayloadUUID("00000000-0000-0000-A000-4A414D460005");
		config.setPayloadIdentifier("com.pelreren.encrypted-profile-service-scep1");
		
		SCEP scep = SCEP.getSCEPEnrollmentProfile(null, false, DeviceType.IOS);
		config.addPayload(scep);
		
		return config;
	}
	
	public void setWriteProfileEnabled(boolean writeProfileEnabled)
	{
		// Applied to the profile and then to every current child.
		super.setWriteProfileEnabled(writeProfileEnabled);
		for (Payload p : getPayloadContent())
			p.setWriteProfileEnabled(writeProfileEnabled);
	}

	/**
	 * The "user" options, minus those equal to a "computer" option, form the user-only set; true
	 * when any child's type equals the second element of one of them.
	 */
	public boolean containsUserLevelPayload() {
		List<Triple<String, String, String>> userLevelOptions = OSXConfigurationProfileHTMLResponse.getPayloadOptions("user");
		List<Triple<String, String, String>> computerLevelOptions = OSXConfigurationProfileHTMLResponse.getPayloadOptions("computer");
		// remove all the computer options from the user level options
		for(Triple<String, String, String> config : computerLevelOptions) userLevelOptions.remove(config);
		
		for(Payload p : getPayloadContent()) {
			for(Triple<String, String, String> config : userLevelOptions) {
				if(p.getPayloadType().equals(config.getSecond())) return true;
			}
		}
		
		return false;
	}

	/**
	 * @return the payloadScope
	 */
	public String getPayloadScope() {
		return PayloadScope;
	}

	/**
	 * @param payloadScope the payloadScope to set
	 */
	public void setPayloadScope(String payloadScope) {
		PayloadScope = payloadScope;
	}
	
	/**
	 * Propagates to current children; children added later get the type through addPayload.
	 */
	@Override
	public void setDeviceType(DeviceType deviceType)
	{
		super.setDeviceType(deviceType);
		for (Payload p : getPayloadContent())
			p.setDeviceType(deviceType);
	}
	
	/**
	 * True only when the list is non-empty and every child has that type; an empty profile gives
	 * false.
	 */
	public boolean isOnlyPayloadType(String payloadType) {
		boolean isOnlyPayload = true;
		boolean isPayloadPresent = false;
		for(Payload payload : PayloadContent) {
			if(payload.getPayloadType().equals(payloadType)) {
				isPayloadPresent = true;
			} else {
				isOnlyPayload = false;
			}
		}
		return isOnlyPayload && isPayloadPresent;
	}
	
	/**
	 * With no metadata, every payload type counts as user-selected.
	 */
	public boolean containsUserSelectedPayloads(String payloadType) {
		JAMFProfileMetadata metadata = getMetadata(false);
		if(metadata == null || (metadata != null && metadata.userConfiguredPayloadsContains(payloadType))) {
			return true;
		}
		return false;
	}

	/**
	 * Selector that yields a profile's UUID.
	 */
	public static final MethodSelector<Configuration, String> UUID_SELECTOR = new MethodSelector<Configuration, String>()
	{
		@Override
		public String performMethod(Configuration o)
		{
			return o.getPayloadUUID();
		}
	};
}
