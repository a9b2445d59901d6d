/*
 * Declares get and set access to a CommunicationServiceRules value, which can be set directly or
 * from a DOM node.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import org.w3c.dom.Node;

public interface ICommunicationServiceRules {

    public CommunicationServiceRules getCommunicationServiceRules();
    public void setCommunicationServiceRules(CommunicationServiceRules csr);
    public void setCommunicationServiceRules(Node communicationServiceRules);
}
