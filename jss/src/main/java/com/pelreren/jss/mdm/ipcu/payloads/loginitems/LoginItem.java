package com.pelreren.jss.mdm.ipcu.payloads.loginitems;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoginItem
{
	
	private String path;
	private boolean hide;
	
	public LoginItem(String path, boolean hide)
	{
		
		this.path = path;
		this.hide = hide;
	}
	
	/**
	 * Constructor for a LoginItem Object based on Node parameter.
	 * 
	 * @param n
	 */
	public LoginItem(Node n)
	{
		this(new DefaultData(n));
	}
	
	/**
	 * Constructor for a LoginItem based on a defaults object.
	 * 
	 * @param data
	 */
	public LoginItem(DefaultData data)
	{
		// A "URL" entry is read only when "Path" is missing, so both local and network items load
		// into the same field.
		this.path = (String) data.get("Path");
		if (path == null)
			path = (String) data.get("URL");
		// An absent or null "Hide" reads as false.
		this.hide = Boolean.TRUE.equals(data.get("Hide"));
	}
	
	/**
	 * Modifies the document to include the data from the object.
	 * 
	 * @param doc - XML Document to append to.
	 * @param parent - Parent XML node for data to be appended to.
	 */
	public void appendXML(Document doc, Node parent)
	{
		String protocol = "";
		if (path.length() >= 3)
			protocol = path.substring(0, 3).toLowerCase();
		
		Element key = doc.createElement("dict");
		parent.appendChild(key);
		
		// Hide is written before the path or URL keys, inside a new dict per item.
		XMLFormatUtility.appendValue(hide, "Hide", doc, key);
		// if network file
		if (protocol.equals("afp") || protocol.equals("nfs") || protocol.equals("smb"))
		{
			appendNetworkFolderXML(doc, key);
		} else // if local file
		{
			appendLocalFolderXML(doc, key);
		}
	}
	
	private void appendLocalFolderXML(Document doc, Node parent)
	{
		XMLFormatUtility.appendValue(path, "Path", doc, parent);
	}
	
	private void appendNetworkFolderXML(Document doc, Node parent)
	{
		// Network items always get AuthenticateAsLoginUserShortName false; there is no field to
		// change it.
		XMLFormatUtility.appendValue(false, "AuthenticateAsLoginUserShortName", doc, parent);
		XMLFormatUtility.appendValue(path, "URL", doc, parent);
	}
	
	@Override
	public String toString()
	{
		return "Path: " + path + "\nHide: " + hide;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public boolean isHide()
	{
		return hide;
	}
	
	public void setHide(boolean hide)
	{
		this.hide = hide;
	}
	
}
