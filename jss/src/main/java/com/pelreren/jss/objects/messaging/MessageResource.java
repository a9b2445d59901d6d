/*
 * Serves messages over the XML API by filling in the hooks of its generic resource base. getObject
 * finds one message from the name or id path variable. The two mapObject methods turn one message
 * or a list of them into nested name/value pairs for output. mapXMLToObject flattens a request
 * body into pairs that createObject and updateObject apply to a new message or to a copy of the
 * current one. Every lookup goes through static MessageHelper queries, and both write paths check
 * the name before returning a CRUDStatus.
 */
package com.pelreren.jss.objects.messaging;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageResource extends APIResource<Message>
{

	private static final String MESSAGE = "message";
	private static final String MESSAGE_ID = "message_id";
	private static final String MESSAGE_CONTENTS = "message_contents";
	private static final String MESSAGE_ENTRY_TIME_EPOCH = "entry_time_epoch";

	public MessageResource()
    {
        super(new Message(), new MessageHelper());
    }

	@Override
	protected Message getObject(Map<String, Object> uriVariables)
	{
		// Name wins over id when both are given; if neither gives a usable value, the method
		// returns null.
		Message o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name))
		{
			try
			{
				// Decoding turns "%20" and "+" into spaces before the trim, so "Weekly%20News+"
				// looks up "Weekly News"; if decoding throws, the raw, untrimmed name is used.
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException e)
			{
			}

			o = MessageHelper.getMessageByName(name);
		}

		else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			o = MessageHelper.getMessageByID(id);
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		Message o = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

		objectXML.add(new XMLObjectPair(MESSAGE, objectXML));
		objectXML.add(new XMLObjectPair(MESSAGE_ID, o.getID()));
		objectXML.add(new XMLObjectPair("badge", o.isBadge()));
		objectXML.add(new XMLObjectPair("sound", o.isSound()));
		objectXML.add(new XMLObjectPair("message_type", o.getMessageType()));
		objectXML.add(new XMLObjectPair(MESSAGE_CONTENTS, o.getMessageContents()));
		objectXML.add(new XMLObjectPair(MESSAGE_ENTRY_TIME_EPOCH, o.getEntryDate().getTimeInMillis()));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<>();

		// With a match key, full details are listed for the messages found by that device
		// identifier; a blank value returns an empty list without even the wrapper element.
		if(uriVariables.containsKey("match"))
		{
			String id = (String)uriVariables.get("match");

			if(StringUtils.isNotBlank(id))
			{
				List<Message> matchingMessages = MessageHelper.getMessagesByUDID(id);

				objectListXML.add(new XMLObjectPair(MESSAGE + "s", objectListXML));

				for (Message o : matchingMessages)
				{
					List<XMLObjectPair> objectXML = new ArrayList<>();

					objectListXML.add(new XMLObjectPair(MESSAGE, objectXML));
					objectXML.add(new XMLObjectPair(MESSAGE_ID, o.getID()));
					objectXML.add(new XMLObjectPair("badge", o.isBadge()));
					objectXML.add(new XMLObjectPair("sound", o.isSound()));
					objectXML.add(new XMLObjectPair("message_type", o.getMessageType()));
					objectXML.add(new XMLObjectPair(MESSAGE_CONTENTS, o.getMessageContents()));
					objectXML.add(new XMLObjectPair(MESSAGE_ENTRY_TIME_EPOCH, o.getEntryDate().getTimeInMillis()));
				}
			}
		}

		else
		{
			// Without a match key, every message is listed in short form, with only id, name and
			// udid.
			List<Message> results = MessageHelper.getMessages();

			objectListXML.add(new XMLObjectPair(MESSAGE + "s", objectListXML));

			for (Message o : results)
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();

				objectListXML.add(new XMLObjectPair(MESSAGE, objectXML));
				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
				objectXML.add(new XMLObjectPair("udid", o.getUID()));
			}
		}

		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_message(root.getChildNodes());

		return elements;
	}

	/**
	 * Flattens the direct children of the body root into name/text pairs, one level deep. Text
	 * nodes are skipped, an empty element gives an empty value, and an element with more than one
	 * child node is dropped; for example <name> Hi </name><badge/> gives (name, Hi) and (badge,
	 * "").
	 */
	protected List<XMLObjectPair> parse_message(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}

				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}

		return arguments;
	}

	@Override
	protected CRUDStatus<Message> createObject(List<XMLObjectPair> elements)
	{
		Message o = new Message();
		// Status starts successful and each check below can only turn it to failed, so a later
		// failure overwrites the text of an earlier one.
		CRUDStatus<Message> status = new CRUDStatus<>(true, o);

		// Returns an empty string if no issues were found during setting of the fields
		String worked = o.set_message(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);

			// Any existing message with this name counts, because a new message has no id to
			// compare against.
			Message check = MessageHelper.getMessageByName(o.getName());

			if (check != null)
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}

		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	@Override
	protected CRUDStatus<Message> updateObject(Message crudObject, List<XMLObjectPair> elements)
	{
		// Changes go onto a copy, leaving the current object as it was if validation fails.
		Message o = crudObject.getCopy();
		CRUDStatus<Message> status = new CRUDStatus<>(true, o);

		// Returns an empty string if no issues were found during setting of the fields
		String worked = o.set_message(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);

			Message check = MessageHelper.getMessageByName(o.getName());

			// A name match is only a duplicate when it belongs to another message, so saving a
			// message under its own name passes.
			if (check != null && check.getID() != o.getID())
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}

		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	private CRUDStatus<Message> checkRequiredFields(CRUDStatus<Message> status)
	{
		Message o = status.getCrudObject();

		if (StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("Message name is required");
		}

		return status;
	}
}
