/*
 * Forms the root element of a message document, marshalled in this order: application, device,
 * timestamp, then a mixed list of content items. It carries XmlRootElement, so it can be
 * marshalled or unmarshalled directly as a whole document.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A message between an agent and the server: who sends it, about which device, and its content
 * items in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jamfMessage", propOrder = {"application", "device", "messageTimestamp", "content"})
@XmlRootElement(name = "jamfMessage")
public class JAMFMessage {

    protected JAMFApp application;

    protected DeviceInformation device;

    // A primitive long with only a setter. It is always written, as 0 if never set, and no unit is
    // stated here.
    protected long messageTimestamp;

    // Each item is written as a request or response element according to its runtime class. On
    // reading, the element name picks the class.
    @XmlElements({
        @XmlElement(name = "request", type = RequestContent.class),
        @XmlElement(name = "response", type = ResponseContent.class)
    })
    protected List<Content> content;

    public JAMFApp getApplication() {
        return application;
    }

    public void setApplication(JAMFApp value) {
        this.application = value;
    }

    public DeviceInformation getDevice() {
        return device;
    }

    public void setDevice(DeviceInformation value) {
        this.device = value;
    }

    public void setMessageTimestamp(long value) {
        this.messageTimestamp = value;
    }

    public List<Content> getContent() {
        if (content == null) {
            content = new ArrayList<Content>();
        }
        return this.content;
    }
}
