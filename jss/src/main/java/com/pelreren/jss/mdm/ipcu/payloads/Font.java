/*
 * Holds a font payload as a display name plus raw font bytes, and writes both into a configuration
 * profile document after the fields shared by all payloads. Font data can arrive as raw bytes,
 * Base64 text or a stream, and is kept decoded in memory. It is Base64-encoded again only when
 * written out. Reading back from XML goes through the superclass, and the name is taken from the
 * web form, where a blank value is counted as an error.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.Triple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Font
	extends Payload
{
	public static final String SIDE_TAB_FONT = "Font";
	public static final String FIELD_CONFIGURE_FONT = "FIELD_CONFIGURE_FONT";

	public static final String FIELD_FONT_NAME = "FIELD_FONT_NAME";
	public static final String FIELD_FONT_FONT_FILENAME = "FIELD_FONT_FONT_FILENAME";
	public static final String FIELD_FONT_FONT_SIZE = "FIELD_FONT_FONT_SIZE";

	private FileItem uploadedFile = null;
	public static final String PayloadType= "com.apple.font";
	/**
	 * The font data. Value type is data.
	 */
	private byte[] Font = null;

	/**
	 * A name for the font. Value type is string.
	 */
	private String Name;

	/**
	 * Create new instance with default description
	 */
	public Font()
	{
		super(PayloadType, "Font", "");
		setDefaults();
	}

	/**
	 * Create new instance with customized description
	 * 
	 * @param description
	 */
	public Font(String description)
	{
		super(PayloadType, "Font", description);
		setDefaults();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefaults()
	{
		PayloadTypes.initializeStrings(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
		throws ConfigurationProfileException
	{

		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(Name, "Name", doc, parent);

		// A null or zero-length font array adds no Font key to the output.
		if (Font != null && Font.length > 0)
		{
			try
			{
				byte[] terminateSequence = "\n".getBytes();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encodes into lines of 60 characters, each ending in a newline; for example, 90
				// raw bytes become 120 Base64 characters written as two 60-character lines.
				Base64OutputStream b64os = new Base64OutputStream(baos, true, 60, terminateSequence);
				b64os.write(Font);
				// Closing flushes the last partial group and its padding, so it must come before
				// toByteArray or the tail of the encoding is lost.
				b64os.close();
				XMLFormatUtility.appendValue(baos.toByteArray(), "Font", doc, parent, true);
			} 
			catch (Exception e)
			{
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void fromXML(Node parent)
	{
		super.fromXML(parent, this);
	}

	/**
	 * @return name of the font
	 */
	public String getName()
	{
		return Name;
	}

	/**
	 * @param name
	 *            name of the font
	 */
	public void setName(String name)
	{
		Name = name;
	}

	/**
	 * @return font data
	 */
	public byte[] getFont()
	{
		return Font;
	}

	/**
	 * @param font
	 *            data, decoded first if it is Base64
	 */
	public void setFont(byte[] font)
	{
		// Bytes that are all Base64 alphabet or whitespace are decoded; any other byte means the
		// array is stored as given.
		if (Base64.isBase64(font))
		{
			Font = Base64.decodeBase64(font);
		} 
		else
		{
			Font = font;
		}
	}

	/**
	 * @param font
	 *            Base64 encoded data
	 */
	public void setFont(String font)
	{
		// Decodes unconditionally, with no alphabet check like the one in the byte array overload.
		Font = Base64.decodeBase64(font);
	}

	/**
	 * @param stream
	 *            font data stream
	 * @throws IOException 
	 */
	public void setFont(InputStream stream) throws IOException
	{
		byte[] data = IOUtils.toByteArray(stream);
		// Routing through the byte array overload gives stream content the same Base64 detection.
		setFont(data);
	}

	/**
	 * @return the uploadedFile
	 */
	public FileItem getUploadedFile()
	{
		return uploadedFile;
	}

	/**
	 * @param uploadedFile
	 *            the uploadedFile to set
	 */
	public void setUploadedFile(FileItem uploadedFile)
	{
		this.uploadedFile = uploadedFile;
	}
	
	
	@Override
	public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
	{

		// Field names carry the payload index, so index 2 reads FIELD_FONT_NAME_2, keeping several
		// font payloads on one form apart.
		setName(request.getParameter(FIELD_FONT_NAME + "_" + getIndex()));
		if (StringUtils.isBlank(getName()))
		{
			// A blank name raises the payload's error count and reports the error under the same
			// indexed field key.
			incrementErrorCount();
			response.addErrorToRequest(FIELD_FONT_NAME + "_" + getIndex(), "", "Options", FIELD_FONT_NAME, null, null);

		}

	}

	
	public static Triple<String,String,String> getPayloadOption()
	{
		// Links the side tab label, the payload type and the field that switches this payload on.
		return new Triple<String,String,String>(SIDE_TAB_FONT,PayloadType,FIELD_CONFIGURE_FONT);
	}

}
