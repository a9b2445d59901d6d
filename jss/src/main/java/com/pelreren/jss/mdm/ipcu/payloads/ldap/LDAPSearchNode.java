/*
 * Holds one LDAP search setting (a description, a scope and a search base) that can be filled from
 * the child nodes of an XML element and written back as three values. The Node constructor applies
 * defaults first. It then maps each child's text to a setter of the same name, ignoring case, and
 * passes that setter the value read by XMLFormatUtility.safeCastNextElement. Scope is an enum
 * whose code value is what appendXML writes and whose display name is what the getter returns. The
 * scope setter accepts either form, so written output can be read back in.
 */
package com.pelreren.jss.mdm.ipcu.payloads.ldap;

import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.DeviceType;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LDAPSearchNode
{
	private String LDAPSearchSettingDescription;
	
	private LDAPSearchSettingScopeSubtreeOption LDAPSearchSettingScope;
	
	/**
	 * Each option pairs the code value written to XML with a display name, and equals here
	 * compares the display names.
	 */
	public static enum LDAPSearchSettingScopeSubtreeOption
	{
		
		SUBTREE("LDAPSearchSettingScopeSubtree", "Subtree"),
		BASE("LDAPSearchSettingScopeBase", "Base"),
		ONELEVEL("LDAPSearchSettingScopeOneLevel", "One Level");
		
		private String value;
		private String name;
		
		LDAPSearchSettingScopeSubtreeOption(String v_value, String v_name)
		{
			value = v_value;
			name = v_name;
		}
		
		public String toValue()
		{
			return value;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
		
		public boolean equals(LDAPSearchSettingScopeSubtreeOption e)
		{
			return this.name.equals(e.name);
		}
		
	}
	
	private String LDAPSearchSettingSearchBase;
	
	public boolean equals(LDAPSearchNode node)
	{
		return this.LDAPSearchSettingDescription.equals(node.LDAPSearchSettingDescription)
				&& this.LDAPSearchSettingScope.equals(node.LDAPSearchSettingScope)
				&& this.LDAPSearchSettingSearchBase.equals(node.LDAPSearchSettingSearchBase);
	}
	
	public LDAPSearchNode()
	{
		setDefaults();
	}
	
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
		// After defaults the scope is BASE, whereas setLDAPSearchSettingScope falls back to
		// SUBTREE for text it does not recognise.
		LDAPSearchSettingScope = LDAPSearchSettingScopeSubtreeOption.BASE;
	}
	
	/**
	 * Constructor based on Node Item Value.
	 * 
	 * @param item
	 */
	public LDAPSearchNode(Node item)
	{
		setDefaults();
		
		NodeList nl = item.getChildNodes();
		
		for (int i = 0; i < nl.getLength(); i++)
		{
			Method[] methods = this.getClass().getMethods();
			
			for (Method method : methods)
			{
				// A child whose text is "ldapsearchsettingsearchbase" still matches
				// setLDAPSearchSettingSearchBase, because both sides are lowercased before the
				// comparison.
				String methodName = "set" + nl.item(i).getTextContent();
				
				if (method.getName().toLowerCase().equals(methodName.toLowerCase()))
				{
					try
					{
						// If the cast yields null or the setter throws, the field keeps its
						// default and the loop moves on to the next child.
						Object parameter = XMLFormatUtility.safeCastNextElement(i, nl);
						
						if (parameter != null)
							method.invoke(this, parameter);
					} catch (Exception e)
					{
						
					}
				}
				
			}
		}
	}
	
	/**
	 * Appends the search node settings to the XML document.
	 * 
	 * @param doc - XML Document
	 * @param parent - Parent XML Element
	 */
	public void appendXML(Document doc, Node parent, DeviceType d)
	{
		
		XMLFormatUtility.appendValue(LDAPSearchSettingDescription, "LDAPSearchSettingDescription", doc, parent);
		XMLFormatUtility.appendValue(LDAPSearchSettingScope.toValue(), "LDAPSearchSettingScope", doc, parent);
		XMLFormatUtility.appendValue(LDAPSearchSettingSearchBase, "LDAPSearchSettingSearchBase", doc, parent);
	}
	
	public String getLDAPSearchSettingDescription()
	{
		return LDAPSearchSettingDescription;
	}
	
	public void setLDAPSearchSettingDescription(String lDAPSearchSettingDescription)
	{
		this.LDAPSearchSettingDescription = lDAPSearchSettingDescription;
	}
	
	public String getLDAPSearchSettingScope()
	{
		return LDAPSearchSettingScope.toString();
	}
	
	public void setLDAPSearchSettingScope(String lDAPSearchSettingScopeSubtree)
	{
		
		// SUBTREE is the fallback, so input that matches no option, including null, leaves it in
		// place; for example "one level" and "LDAPSearchSettingScopeOneLevel" both select
		// ONELEVEL.
		this.LDAPSearchSettingScope = LDAPSearchSettingScopeSubtreeOption.SUBTREE;
		
		for (LDAPSearchSettingScopeSubtreeOption option : LDAPSearchSettingScopeSubtreeOption.values())
		{
			if (option.toValue().equalsIgnoreCase(lDAPSearchSettingScopeSubtree))
				LDAPSearchSettingScope = option;
			else if (option.toString().equalsIgnoreCase(lDAPSearchSettingScopeSubtree))
				LDAPSearchSettingScope = option;
			
		}
	}
	
	public String getLDAPSearchSettingSearchBase()
	{
		return LDAPSearchSettingSearchBase;
	}
	
	public void setLDAPSearchSettingSearchBase(String lDAPSearchSettingSearchBase)
	{
		this.LDAPSearchSettingSearchBase = lDAPSearchSettingSearchBase;
	}
	
}
