package com.pelreren.softwareidentificationtagging.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How the software is licensed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licenseLinkageComplexType")
public class LicenseLinkageComplexType
{
    /**
     * Repeated elements collect here in document order. The list is created only when it is first
     * asked for.
     */
    @XmlElement(name = "activation_status")
    protected List<Token> activationStatus;

    @XmlElement(name = "channel_name")
    protected Token channelName;

    /**
     * None of the lists has a setter. Change their contents through the list the getter returns.
     */
    @XmlElement(name = "channel_type")
    protected List<Token> channelType;

    @XmlElement(name = "customer_type")
    protected List<Token> customerType;

    /**
     * The live list: add to it to add elements.
     */
    public List<Token> getActivationStatus()
    {
        // Created on first access so callers never get null. Because access is by field, JAXB
        // fills the field directly when reading.
        if (activationStatus == null)
        {
            activationStatus = new ArrayList<Token>();
        }
        return activationStatus;
    }

    public Token getChannelName()
    {
        return channelName;
    }

    public void setChannelName(Token channelName)
    {
        this.channelName = channelName;
    }

    /**
     * The live list: add to it to add elements.
     */
    public List<Token> getChannelType()
    {
        if (channelType == null)
        {
            channelType = new ArrayList<Token>();
        }
        return channelType;
    }

    /**
     * The live list: add to it to add elements.
     */
    public List<Token> getCustomerType()
    {
        if (customerType == null)
        {
            customerType = new ArrayList<Token>();
        }
        return customerType;
    }
}
