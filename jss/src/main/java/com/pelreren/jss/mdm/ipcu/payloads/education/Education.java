/*
 * Builds the com.apple.education payload: Education keeps the organization, certificate and user
 * identifiers plus lists of device groups, classes (Group), departments and users, and writes them
 * as dict keys through XMLFormatUtility. appendXML writes the common payload keys through
 * appendXMLParent and then the content through appendContent. buildHash runs the same
 * appendContent into a throwaway document, so what is hashed and what is written share one key
 * list. The constructor calls setDefaults, so every list field starts as an empty list rather than
 * null until a setter replaces it.
 */
package com.pelreren.jss.mdm.ipcu.payloads.education;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The education payload of a class device: the organization, the certificates that identify
 * teachers and students, and the classes, device groups and users the device takes part in.
 */
public class Education extends Payload
{
    /**
     * The payload type string handed to the Payload constructor.
     */
    public static final String PayloadType = "com.apple.education";

    private String OrganizationUUID;
    private String PayloadCertificateUUID;
    private String ResourcePayloadCertificateUUID;
    /**
     * Certificate UUID lists for teachers (leaders) and students (members), written as arrays by
     * appendContent.
     */
    private List<String> LeaderPayloadCertificateAnchorUUID;
    private List<String> MemberPayloadCertificateAnchorUUID;
    private String UserIdentifier;
    private List<DeviceGroup> DeviceGroups;
    private List<Group> Groups;
    private List<Object> Departments;
    private List<EduUser> Users;

    public Education()
    {
        // setDefaults follows the super call so the list fields are empty lists, not null, before
        // any setter or write.
        super(PayloadType, "Education", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        LeaderPayloadCertificateAnchorUUID = new ArrayList<String>();
        MemberPayloadCertificateAnchorUUID = new ArrayList<String>();
        DeviceGroups = new ArrayList<DeviceGroup>();
        Groups = new ArrayList<Group>();
        Departments = new ArrayList<Object>();
        Users = new ArrayList<EduUser>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // Order matters: the common payload keys go first, then the education keys, both into the
        // same parent dict.
        super.appendXMLParent(doc, parent);
        appendContent(doc, parent);
    }

    /**
     * Writes the ten education keys in a fixed order; buildHash depends on that order, since
     * reordering these calls changes the serialized text and so every hash.
     */
    private void appendContent(Document doc, Node parent)
    {
        XMLFormatUtility.appendValue(OrganizationUUID, "OrganizationUUID", doc, parent, true);
        XMLFormatUtility.appendValue(PayloadCertificateUUID, "PayloadCertificateUUID", doc, parent, true);
        XMLFormatUtility.appendValue(ResourcePayloadCertificateUUID, "ResourcePayloadCertificateUUID", doc, parent, true);
        XMLFormatUtility.appendValue(LeaderPayloadCertificateAnchorUUID, "LeaderPayloadCertificateAnchorUUID", doc, parent);
        XMLFormatUtility.appendValue(MemberPayloadCertificateAnchorUUID, "MemberPayloadCertificateAnchorUUID", doc, parent);
        XMLFormatUtility.appendValue(UserIdentifier, "UserIdentifier", doc, parent, true);
        XMLFormatUtility.appendValue(DeviceGroups, "DeviceGroups", doc, parent);
        XMLFormatUtility.appendValue(Groups, "Groups", doc, parent);
        XMLFormatUtility.appendValue(Departments, "Departments", doc, parent);
        XMLFormatUtility.appendValue(Users, "Users", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    /**
     * SHA-256 (hex) of the education content, without the payload's own identity: equal content
     * gives an equal hash, so a device is sent the profile again only when the content changed.
     */
    public String buildHash()
    {
        try
        {
            // A separate document keeps the hash independent of the profile this payload sits in;
            // the root dict plays the part of the parent that appendXML writes into.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element dict = doc.createElement("dict");
            doc.appendChild(dict);
            appendContent(doc, dict);
            StringWriter writer = new StringWriter();
            // An identity transformer serializes the DOM to text, and the hash is taken over that
            // text as UTF-8, so list order and value formatting both change the result.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(writer.toString().getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, which Hex turns into a 64-character lowercase string.
            return Hex.encodeHexString(digest);
        }
        catch (Exception e)
        {
            // Any failure, from parser setup to digest lookup, surfaces as an unchecked
            // IllegalStateException with the cause kept.
            throw new IllegalStateException("Unable to hash the education payload", e);
        }
    }

    public void setOrganizationUUID(String organizationUUID)
    {
        OrganizationUUID = organizationUUID;
    }

    public void setPayloadCertificateUUID(String payloadCertificateUUID)
    {
        PayloadCertificateUUID = payloadCertificateUUID;
    }

    public void setResourcePayloadCertificateUUID(String resourcePayloadCertificateUUID)
    {
        ResourcePayloadCertificateUUID = resourcePayloadCertificateUUID;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show in
     * the next write and hash.
     */
    public void setLeaderPayloadCertificateAnchorUUID(List<String> uuids)
    {
        LeaderPayloadCertificateAnchorUUID = uuids;
    }

    public void setMemberPayloadCertificateAnchorUUID(List<String> uuids)
    {
        MemberPayloadCertificateAnchorUUID = uuids;
    }

    public void setUserIdentifier(String userIdentifier)
    {
        UserIdentifier = userIdentifier;
    }

    public void setDeviceGroups(List<DeviceGroup> deviceGroups)
    {
        DeviceGroups = deviceGroups;
    }

    public void setGroups(List<Group> groups)
    {
        Groups = groups;
    }

    public void setDepartments(List<Object> departments)
    {
        Departments = departments;
    }

    public void setUsers(List<EduUser> users)
    {
        Users = users;
    }
}
