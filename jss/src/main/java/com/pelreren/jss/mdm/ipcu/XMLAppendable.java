/*
 * Lets an object write its own XML into a given DOM node.
 */
package com.pelreren.jss.mdm.ipcu;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XMLAppendable
{
    public void appendXML(Document xmlDoc, Node node);
}
