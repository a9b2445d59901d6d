/*
 * Tests reading a software identification tag, in the XML form that a computer reports with its
 * inventory, into the generated bean classes. The first test builds a tag by wrapping the UTF-8
 * bytes in SoftwareIdentificationTag and checks single values, nested values and a repeated
 * element. The second test checks that malformed XML raises SWIDException from
 * SWIDFactory.createSWID.
 */
package com.pelreren.softwareidentificationtagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.computer.SoftwareIdentificationTag;
import com.pelreren.softwareidentificationtagging.beans.SoftwareIdentificationTagComplexType;

import org.junit.Test;

public class SWIDFactoryTest
{
    /**
     * A tag as a computer reports it with its inventory, read into the fields the server stores.
     */
    @Test
    public void inventoryTagIsRead() throws Exception
    {
        // Every element uses the swid prefix bound to the schema namespace; without the namespace
        // they would not match the bean classes.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<swid:software_identification_tag xmlns:swid=\"http://standards.iso.org/iso/19770/-2/2009/schema.xsd\">"
                + "<swid:entitlement_required_indicator>true</swid:entitlement_required_indicator>"
                + "<swid:product_title>Photo Editor</swid:product_title>"
                + "<swid:product_version><swid:name>12.0</swid:name><swid:numeric><swid:major>12</swid:major><swid:minor>0</swid:minor>"
                + "<swid:build>3</swid:build><swid:review>0</swid:review></swid:numeric></swid:product_version>"
                + "<swid:software_creator><swid:name>Example Inc.</swid:name><swid:regid>regid.1986-12.com.example</swid:regid></swid:software_creator>"
                + "<swid:software_licensor><swid:name>Example Inc.</swid:name><swid:regid>regid.1986-12.com.example</swid:regid></swid:software_licensor>"
                + "<swid:software_id><swid:unique_id>PhotoEditor-12</swid:unique_id><swid:tag_creator_regid>regid.1986-12.com.example</swid:tag_creator_regid></swid:software_id>"
                + "<swid:tag_creator><swid:name>Example Inc.</swid:name><swid:regid>regid.1986-12.com.example</swid:regid></swid:tag_creator>"
                + "<swid:license_linkage><swid:activation_status>Serialized</swid:activation_status>"
                + "<swid:activation_status>Fully Licensed</swid:activation_status><swid:channel_type>VOLUME</swid:channel_type></swid:license_linkage>"
                + "<swid:serial_number>1234-5678</swid:serial_number>"
                + "</swid:software_identification_tag>";

        // The tag is read from UTF-8 bytes, not from a String, and getTag gives the parsed root
        // element.
        SoftwareIdentificationTagComplexType tag = new SoftwareIdentificationTag(xml.getBytes("UTF-8")).getTag();

        // The boolean element is read into a wrapper whose value comes from isValue.
        assertTrue(tag.getEntitlementRequiredIndicator().isValue());
        assertEquals("Photo Editor", tag.getProductTitle().getValue());
        // The build number is checked as a number, 3, not as text.
        assertEquals(3, tag.getProductVersion().getNumeric().getBuild().getValue());
        assertEquals("regid.1986-12.com.example", tag.getSoftwareId().getTagCreatorRegid().getValue());
        assertEquals("PhotoEditor-12", tag.getSoftwareId().getUniqueId().getValue());
        // activation_status appears twice inside license_linkage, so it becomes a list of 2 in
        // document order.
        assertEquals(2, tag.getLicenseLinkage().getActivationStatus().size());
        // Index 1 is the second element, the one that comes after Serialized.
        assertEquals("Fully Licensed", tag.getLicenseLinkage().getActivationStatus().get(1).getValue());
        assertEquals("1234-5678", tag.getSerialNumber().getValue());
    }

    @Test(expected = SWIDException.class)
    public void brokenTagIsRefused() throws Exception
    {
        // The root start tag is never closed, so parsing fails, and the test expects that to
        // surface as SWIDException.
        SWIDFactory.createSWID("<swid:software_identification_tag".getBytes("UTF-8"));
    }
}
