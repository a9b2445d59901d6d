/*
 * Builds and reads the login and logout scripts payload of a configuration profile. Each script is
 * kept as a filename plus Base64-encoded bytes, because the InputStream setters and
 * setLoginScripts/setLogoutScripts encode their input before storing it. appendXML writes the two
 * skip flags and then, for each script that holds data, a key followed by a one-entry array
 * holding a filename/filedata dict. Reading from XML is handed to the Payload base class, with
 * this object as the target. The uploaded FileItem fields are kept apart from the encoded data,
 * and appendXML does not read them.
 */
package com.pelreren.jss.mdm.ipcu.payloads.loginwindow;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Scripts extends Payload 
{	
	public static final String PayloadType = "com.apple.mcxloginscripts";

	/**
	 * These flags are written by appendXML on every call, whether true or false.
	 */
	private boolean skipLoginHook;
	private boolean skipLogoutHook;
	
	/**
	 * Holds the Base64 text of the script as bytes, not the raw script; when null or empty,
	 * appendXML writes no loginscripts entry.
	 */
	private byte[] loginscriptData;
	private String loginscriptFilename;
	private byte[] logoutscriptData;
	private String logoutscriptFilename;
	
	
	/**
	 * Both upload holders start as null and are changed only through their setters.
	 */
	private FileItem uploadedLoginScript = null;
	private FileItem uploadedLogoutScript = null;
	
	
	public Scripts()
	{
		super(PayloadType, "Login Window:  Scripts", "");
		setDefaults();
	}

	public Scripts(String description)
	{
		super(PayloadType, "Login Window:  Scripts", description);
		setDefaults();
	}

	/**
	 * Both constructors call this after super, so the string setup runs once the payload type,
	 * name and description are in place.
	 */
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
	}

	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
	{
		// The base payload fields are written first, so the script keys follow them in the same
		// dict.
		super.appendXMLParent(doc, parent);
		
		XMLFormatUtility.appendValue(Boolean.valueOf(skipLoginHook), "skipLoginHook", doc, parent);
		XMLFormatUtility.appendValue(Boolean.valueOf(skipLogoutHook), "skipLogoutHook", doc, parent);

		
		// This test skips both a reset (null) script and a zero-length one, so no empty key and
		// array pair is written.
		if (loginscriptData != null && loginscriptData.length > 0 )
		{
			// The key must be appended before its array, because a plist dict pairs each key with
			// the element that follows it.
			Element ls = doc.createElement("key");
			Text text = doc.createTextNode("loginscripts");
			ls.appendChild(text);
			parent.appendChild(ls);
			
			// The array always holds exactly one dict, so one login script at most is written.
			Element array = doc.createElement("array");
			parent.appendChild(array);
			Element dict = doc.createElement("dict");
			array.appendChild(dict);

			XMLFormatUtility.appendValue(loginscriptFilename, "filename", doc, dict);
			XMLFormatUtility.appendValue(loginscriptData, "filedata", doc, dict);
		}
		// Same layout as the login block, under the logoutscripts key.
		if (logoutscriptData != null && logoutscriptData.length > 0 )
		{
			Element ls = doc.createElement("key");
			Text text = doc.createTextNode("logoutscripts");
			ls.appendChild(text);
			parent.appendChild(ls);
			
			Element array = doc.createElement("array");
			parent.appendChild(array);
			Element dict = doc.createElement("dict");
			array.appendChild(dict);

			XMLFormatUtility.appendValue(logoutscriptFilename, "filename", doc, dict);
			XMLFormatUtility.appendValue(logoutscriptData, "filedata", doc, dict);
		}
	}
	
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	public boolean isSkipLoginHook()
	{
		return skipLoginHook;
	}

	public void setSkipLoginHook(boolean skipLoginHook)
	{
		this.skipLoginHook = skipLoginHook;
	}

	public boolean isSkipLogoutHook()
	{
		return skipLogoutHook;
	}

	public void setSkipLogoutHook(boolean skipLogoutHook)
	{
		this.skipLogoutHook = skipLogoutHook;
	}

	public byte[] getLoginscriptData()
	{
		return loginscriptData;
	}

	public void setLoginscriptData(byte[] loginscriptData)
	{
		this.loginscriptData = loginscriptData;
	}
	
	/**
	 * Reads the stream to its end one byte at a time and stores its Base64 encoding, so a 3-byte
	 * script is stored as 4 bytes. The stream is not closed here.
	 */
	public void setLoginscriptData(InputStream stream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while((c = stream.read()) != -1) 
			baos.write((char) c);
		baos.flush();
		baos.close();
		byte[] data = baos.toByteArray();
		setLoginscriptData(Base64.encodeBase64(data));

	}
	
	/**
	 * After this call the next appendXML leaves out the loginscripts entry; the filename is kept.
	 */
	public void resetLoginscriptData()
	{
		loginscriptData = null;
	}
	
	public String getLoginscriptFilename()
	{
		return loginscriptFilename;
	}

	public void setLoginscriptFilename(String loginscriptFilename)
	{
		this.loginscriptFilename = loginscriptFilename;
	}
	
	/**
	 * Reads the node's value as a list and uses only its first dict, so later entries are ignored
	 * and an empty list throws IndexOutOfBoundsException. The filedata bytes are Base64-encoded,
	 * which matches what the stream setter stores.
	 */
	public void setLoginScripts(Node node)
	{
		List<Object> list = (List<Object>) DefaultData.getObject(node);
		DefaultData defaultData = (DefaultData)list.get(0);
		setLoginscriptFilename((String) defaultData.get("filename"));
		setLoginscriptData(Base64.encodeBase64((byte[]) defaultData.get("filedata")));		
	}
	
	public byte[] getLogoutscriptData()
	{
		return logoutscriptData;
	}

	public void setLogoutscriptData(byte[] logoutscriptData)
	{
		this.logoutscriptData = logoutscriptData;
	}
	
	/**
	 * Works like the login-script stream setter: it reads the stream to its end and stores the
	 * Base64 form.
	 */
	public void setLogoutscriptData(InputStream stream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while((c = stream.read()) != -1) 
			baos.write((char) c);
		baos.flush();
		baos.close();
		byte[] data = baos.toByteArray();
		setLogoutscriptData(Base64.encodeBase64(data));

	}
	
	/**
	 * Works like setLoginScripts, with the same first-entry-only rule.
	 */
	public void setLogoutScripts(Node node)
	{
		List<Object> list = (List<Object>) DefaultData.getObject(node);
		DefaultData defaultData = (DefaultData)list.get(0);
		setLogoutscriptFilename((String) defaultData.get("filename"));
		setLogoutscriptData(Base64.encodeBase64((byte[]) defaultData.get("filedata")));		

	}
	
	/**
	 * After this call the next appendXML leaves out the logoutscripts entry; the filename is kept.
	 */
	public void resetLogoutscriptData()
	{
		logoutscriptData = null;
	}

	public String getLogoutscriptFilename()
	{
		return logoutscriptFilename;
	}

	public void setLogoutscriptFilename(String logoutscriptFilename)
	{
		this.logoutscriptFilename = logoutscriptFilename;
	}
	
	public FileItem getUploadedLoginScript()
	{
		return uploadedLoginScript;
	}

	public void setUploadedLoginScript(FileItem uploadedLoginScript)
	{
		this.uploadedLoginScript = uploadedLoginScript;
	}
	public FileItem getUploadedLogoutScript()
	{
		return uploadedLogoutScript;
	}

	public void setUploadedLogoutScript(FileItem uploadedLogoutScript)
	{
		this.uploadedLogoutScript = uploadedLogoutScript;
	}
}
