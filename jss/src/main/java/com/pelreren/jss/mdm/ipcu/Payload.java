package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The abstract class that is extended by all the profile sections.
 */
public abstract class Payload implements PayloadInterface {

    /**
     * Shared logger for all payload types.
     */
    private static final Logger jamfLog = Logger.getLogger(Payload.class);
    public static final String TAB_PROFILE = "Options";

    private int PayloadVersion;
    private String PayloadUUID;
    private String PayloadType;
    private String PayloadOrganization;
    private String PayloadIdentifier;
    private String PayloadDisplayName;
    private String PayloadDescription;
    private GregorianCalendar removalDate = null;
    private int id;
    private int index;
    private boolean PayloadEnabled;
    private boolean writeProfileEnabled;
    private DefaultData unknown_tags;
    private DeviceType deviceType = DeviceType.IOS;

    private int errorCount = 0;

    /**
     * A Node value is converted through DefaultData before storing; with a null tag the value is
     * stored without a key.
     */
    protected void addUnknownItem(String tag, Object o) {
        jamfLog.debug("Adding extra tag: " + tag);
        if (o instanceof Node) {
            unknown_tags.put(tag, DefaultData.getObject((Node) o));
        } else {
            if (tag == null) {
                unknown_tags.put(o);
            } else {
                unknown_tags.put(tag, o);
            }
        }
    }

    /**
     * Only a payload whose current UUID is a key in updates is changed, and its identifier is then
     * reset to the new UUID, so any identifier set separately is replaced.
     */
    public void updateUUIDs(Map<String, String> updates) {
        if (updates.containsKey(getPayloadUUID())) {
            setPayloadUUID(updates.get(getPayloadUUID()));
            setPayloadIdentifier(getPayloadUUID());
        }
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    private Payload() {

    }

    /**
     * Two payloads can coexist only when their UUIDs differ; a null UUID on this payload throws.
     */
    @Override
    public boolean canCoexist(Payload p) {
        if (this.getPayloadUUID().equals(p.getPayloadUUID())) {
            return false;
        }
        return true;
    }

    /**
     * public constructor for subclasses to set profile required values.
     * Values such as uuid are generated.
     *
     *
     * @param payloadType The payload-specific type
     * @param payloadDisplayName The display name of the payload
     * @param payloadDescription The description of the payload
     */
    public Payload(String payloadType, String payloadDisplayName,
                   String payloadDescription) {
        // The version always starts at 1, and the identifier starts equal to the generated
        // upper-case UUID.
        this.PayloadType = payloadType;
        this.PayloadVersion = 1;
        this.PayloadUUID = UUID.randomUUID().toString().toUpperCase();

        // When no activation code or institution is available, the lookup throws
        // NullPointerException and the organization falls back to a fixed name.
        try {
            this.PayloadOrganization = ActivationCodeHelper.getActivationCode().getInstitutionName();
        } catch (NullPointerException e) {
            this.PayloadOrganization = "Acme Corp";
        }
        this.PayloadIdentifier = this.PayloadUUID.toUpperCase();
        this.PayloadDisplayName = payloadDisplayName;
        this.PayloadDescription = payloadDescription;
        this.writeProfileEnabled = true;
        this.PayloadEnabled = true;
        unknown_tags = new DefaultData();
    }

    public void appendXMLParent(Document doc, Node parent) {
        appendXMLParent(doc, parent, this.PayloadType);
    }

    /**
     * The payloadType argument replaces this payload's own type in the output only; the debug line
     * still logs the stored type.
     */
    public void appendXMLParent(Document doc, Node parent, String payloadType) {
        jamfLog.debug("Configuration Profile Type (" + PayloadType + "): "
                + getDeviceType());

        XMLFormatUtility.appendValue(this.PayloadUUID, "PayloadUUID", doc,
                parent);

        XMLFormatUtility.appendValue(payloadType, "PayloadType", doc, parent);

        XMLFormatUtility.appendValue(this.PayloadOrganization,
                "PayloadOrganization", doc, parent);

        XMLFormatUtility.appendValue(this.PayloadIdentifier,
                "PayloadIdentifier", doc, parent);

        XMLFormatUtility.appendValue(this.PayloadDisplayName,
                "PayloadDisplayName", doc, parent);

        XMLFormatUtility.appendValue(this.PayloadDescription,
                "PayloadDescription", doc, parent);
        XMLFormatUtility.appendValue(this.PayloadVersion, "PayloadVersion",
                doc, parent);

        // PayloadEnabled is written only while writeProfileEnabled is true; otherwise the key is
        // left out entirely.
        if (this.writeProfileEnabled) {
            XMLFormatUtility.appendValue(Boolean.valueOf(this.PayloadEnabled),
                    "PayloadEnabled", doc, parent);
        }

        // DurationUntilRemoval is whole seconds from now to the removal date, e.g. a date 90
        // minutes ahead writes 5400; a past date gives a negative value.
        if (this.removalDate != null) {
            float durationUntilRemoval = ((this.removalDate.getTimeInMillis() / 1000) - ((new GregorianCalendar()).getTimeInMillis() / 1000));
            XMLFormatUtility.appendValue((int) durationUntilRemoval, "DurationUntilRemoval", doc, parent);
        }

        // Unknown tags kept from fromXML are written last, after the standard keys.
        unknown_tags.dictlessAppendXML(doc, parent);
    }

    /**
     * Returns true as soon as any one of the needed settings appears as a key in the parent dict;
     * the child argument is not used.
     */
    public static boolean containsSetting(Node parent, Payload child, String... neededSettings) {
        List<String> neededSettingsList = Arrays.asList(neededSettings);
        String setting;

        // Only direct children named key are checked, so keys in nested dicts do not count.
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equals("key")) {
                setting = nl.item(i).getTextContent();
                if (neededSettingsList.contains(setting)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads each key of the parent dict and passes its value to the child's
     * setter of the same name; keys without a setter are kept as unknown tags.
     */
    public void fromXML(Node parent, Payload child) {
        NodeList nl = parent.getChildNodes();

        // Every key is matched against all public setters of the child, including inherited ones.
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equals("key")) {
                Method[] methods;
                Method method;
                boolean foundOne;
                Object parameter;

                methods = child.getClass().getMethods();
                foundOne = false;
                // Key "Foo-Bar.Baz Qux" becomes setter name "setFoo_Bar_BazQux", and the match
                // ignores case.
                String methodName = "set" + nl.item(i).getTextContent();

                methodName = methodName.replace("-", "_");
                methodName = methodName.replace(".", "_");
                methodName = methodName.replace(" ", "");

                // Every setter whose name matches is invoked, so overloads with the same name may
                // each receive the value.
                for (Method method1 : methods) {
                    method = method1;
                    if (method.getName().toLowerCase().equals(methodName.toLowerCase())) {
                        foundOne = true;

                        try {
                            // The value is read at index i first; a null or empty value there
                            // retries at i + 1, since text nodes such as whitespace may sit
                            // between a key and its value.
                            parameter = XMLFormatUtility.safeCastNextElement(i, nl);
                            // Null and empty-string values never reach a setter, so those keys
                            // leave the current field value as it was.
                            if ((parameter != null) && !parameter.equals("")) {
                                method.invoke(child, parameter);
                            } else {
                                parameter = XMLFormatUtility.safeCastNextElement(i + 1, nl);
                                if ((parameter != null) && !parameter.equals("")) {
                                    method.invoke(child, parameter);
                                }
                            }
                        } catch (Exception e) {
                            // When the first read or invoke throws, for example on a setter type
                            // mismatch, the value at i + 1 is tried once; a second failure is
                            // ignored.
                            try {
                                parameter = XMLFormatUtility.safeCastNextElement(i + 1, nl);
                                if ((parameter != null) && !parameter.equals("")) {
                                    method.invoke(child, parameter);
                                }
                            } catch (Exception e1) {
                            }
                        }
                    }
                }

                // A key with no matching setter is kept as an unknown tag so it can be written
                // back out by appendXMLParent.
                if (!foundOne) {
                    try {

                        // Unlike the setter path, no retry at i + 1 is made here, and any failure
                        // drops the key silently.
                        parameter = XMLFormatUtility.safeCastNextElement(i, nl);
                        this.addUnknownItem(nl.item(i).getTextContent(), parameter);

                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Returns the version of this payload.
     *
     *
     * @return the version of this payload
     */
    public int getPayloadVersion() {
        return PayloadVersion;
    }

    /**
     * Sets this payload's version.
     *
     *
     * @param payloadVersion version of this payload
     */
    public void setPayloadVersion(int payloadVersion) {
        PayloadVersion = payloadVersion;
    }

    /**
     * Returns the uuid of this payload.
     *
     *
     * @return the uuid of this payload
     */
    public String getPayloadUUID() {
        return PayloadUUID;
    }

    /**
     * Sets this payload's uuid.
     *
     *
     * @param payloadUUID uuid of this payload
     */
    public void setPayloadUUID(String payloadUUID) {
        PayloadUUID = payloadUUID;
    }

    /**
     * Returns the payload type of this payload.
     *
     *
     * @return the payload type of this payload
     */
    public String getPayloadType() {
        return PayloadType;
    }

    /**
     * Sets this payload's payload type.
     *
     *
     * @param payloadType payload type of this payload
     */
    public void setPayloadType(String payloadType) {
        PayloadType = payloadType;
    }

    /**
     * Returns the organization of this payload.
     *
     *
     * @return the organization of this payload
     */
    public String getPayloadOrganization() {
        return PayloadOrganization;
    }

    /**
     * Sets this payload's organization.
     *
     *
     * @param payloadOrganization organization of this payload
     */
    public void setPayloadOrganization(String payloadOrganization) {
        PayloadOrganization = payloadOrganization;
    }

    /**
     * Returns the identifier of this payload.
     *
     *
     * @return the identifier of this payload
     */
    public String getPayloadIdentifier() {
        return PayloadIdentifier;
    }

    /**
     * Sets this payload's identifier.
     *
     *
     * @param payloadIdentifier identifier of this payload
     */
    public void setPayloadIdentifier(String payloadIdentifier) {
        PayloadIdentifier = payloadIdentifier;
    }

    public void setRemovalDate(GregorianCalendar gc) {
        removalDate = gc;
    }

    /**
     * Returns the display name of this payload.
     *
     *
     * @return the display name of this payload
     */
    public String getPayloadDisplayName() {
        return PayloadDisplayName;
    }

    /**
     * Sets this payload's display name.
     *
     *
     * @param payloadDisplayName display name of this payload
     */
    public void setPayloadDisplayName(String payloadDisplayName) {
        PayloadDisplayName = payloadDisplayName;
    }

    /**
     * Returns the description of this payload.
     *
     *
     * @return the description of this payload
     */
    public String getPayloadDescription() {
        return PayloadDescription;
    }

    /**
     * Sets this payload's description.
     *
     *
     * @param payloadDescription description of this payload
     */
    public void setPayloadDescription(String payloadDescription) {
        PayloadDescription = payloadDescription;
    }

    /**
     * Returns index to indicate the order of this profile.
     *
     *
     * @return the index of this profile
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets this object's index indicating the order of this object.
     *
     *
     * @param index index of this object
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns whether this object is enabled or not.
     *
     *
     * @return whether this object is enabled or not
     */
    public boolean isPayloadEnabled() {
        return PayloadEnabled;
    }

    /**
     * Sets whether this object is enabled or not.
     *
     *
     * @param PayloadEnabled enabled marker
     */
    public void setPayloadEnabled(boolean PayloadEnabled) {
        this.PayloadEnabled = PayloadEnabled;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isAllowMultiplePayloads() {
        return true;
    }

    public void clearErrorCount() {
        errorCount = 0;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public boolean isWriteProfileEnabled() {
        return writeProfileEnabled;
    }

    public void setWriteProfileEnabled(boolean writeProfileEnabled) {
        this.writeProfileEnabled = writeProfileEnabled;
    }

    /**
     * Equality depends only on the UUID; a null UUID is never equal to anything, even itself.
     */
    @Override
    public boolean equals(Object o) {
        Payload p;
        if (!(o instanceof Payload)) {
            return false;
        } else {
            p = (Payload) o;
        }

        if ((PayloadUUID == null) || (p == null)) {
            return false;
        } else {
            return PayloadUUID.equals(p.getPayloadUUID());
        }
    }

    /**
     * Matches equals: payloads with the same UUID hash alike, and a null UUID hashes to 0.
     */
    @Override
    public int hashCode() {
        if (PayloadUUID == null) {
            return 0;
        }
        return PayloadUUID.hashCode();
    }

    public boolean isIncludeInXmlForDistribution() {
        return true;
    }

    public void buildMetaData(JAMFProfileMetadata metadata) {
        metadata.addUserConfiguredPayload(this.PayloadType);
    }

    public void readObjectChangesFromRequest(HttpServletRequest request,
                                             HTMLResponse<? extends CRUDObject> response,
                                             List<Payload> certificatePayloads) {
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean saveValidation(HttpServletRequest request) {
        return false;
    }
}
