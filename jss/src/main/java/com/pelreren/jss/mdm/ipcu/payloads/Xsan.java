/*
 * Holds Xsan settings: a SAN name, an authentication method, a shared secret and a list of file
 * system name servers. appendXML writes them as payload keys after the common keys from
 * appendXMLParent. Reading goes through Payload.fromXML. setDefaults creates the list, and the
 * Node overload of setFsnameservers appends each child node's text to it.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xsan extends Payload {
	
	public static final String PayloadType = "com.apple.xsan";
        public static final String DEFAULT_SAN_AUTH_METHOD = "auth_secret";
	
	private String sanName;
	private String sanAuthMethod;
	private String sharedSecret;
	/**
	 * Created empty in setDefaults; the add and Node-based setters append to it, while the List
	 * setter replaces it outright.
	 */
	private List<String> fsnameservers;
	
	public Xsan ()
	{
		super(PayloadType,"Xsan","");
                setDefaults();
	}
	
	public Xsan (String description)
	{
		super(PayloadType,"Xsan",description);
                setDefaults();
	}
        
        @Override
        public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        fsnameservers = new ArrayList<String>();
    }


	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device,Configuration configuration)   		
	{
		super.appendXMLParent(doc, parent);
                // The three strings are written in this order, followed by the server list.
                XMLFormatUtility.appendValue(sanName,"sanName",doc,parent, true);
                XMLFormatUtility.appendValue(sanAuthMethod,"sanAuthMethod",doc,parent, true);
                XMLFormatUtility.appendValue(sharedSecret,"sharedSecret",doc,parent, true);
                XMLFormatUtility.appendValue(fsnameservers, "fsnameservers", doc, parent);
	}

	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent,this);
	}
        
    public String getSanName() {
        return sanName;
    }

    public void setSanName(String sanName) {
        this.sanName = sanName;
    }

    public String getSanAuthMethod() {
        return sanAuthMethod;
    }

    public void setSanAuthMethod(String sanAuthMethod) {
        this.sanAuthMethod = sanAuthMethod;
    }

    public String getSharedSecret() 
    {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret)
    {
        this.sharedSecret = sharedSecret;
    }

    public List<String> getFsnameservers() {
        return fsnameservers;
    }
    
    public void addFsnameservers(String server) {
        // Stores a new String copy of the argument rather than the passed instance.
        fsnameservers.add(new String(server));
    }    

    public void setFsnameservers(Node n) 
    {
        NodeList nl = n.getChildNodes();
        int i = 0;
        // Walks the children until item returns null past the end. Each child, whatever its node
        // type, adds its text content, and any existing entries are kept.
        for (Node server = nl.item(i); server != null; server = nl.item(++i))
        {
            addFsnameservers(server.getTextContent());
        }
    }

    public void setFsnameservers(List<String> fsnameservers) {
        this.fsnameservers = fsnameservers;
    }
    
    public void removeFsnameservers(String item){
      // Only the first equal entry is removed; an item not in the list leaves it unchanged.
      if (fsnameservers.contains(item))
      {
          fsnameservers.remove(item);
      }
    }
}
