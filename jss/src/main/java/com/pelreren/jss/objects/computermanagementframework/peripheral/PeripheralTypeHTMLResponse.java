/*
 * Serves the peripheral type pages: the list of all types, the create and edit form for one type,
 * and AJAX calls that change the edited type's fields in memory. readObjectChangesFromRequest
 * copies the form's name, labels, types and order numbers onto the type and puts its slots in
 * order. When the order or the name changes, it asks PeripheralHelper to update stored peripheral
 * values or names. respondToAJAXRequest adds and deletes rows and edits menu choices, answering
 * with value elements added to the XML root.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PeripheralTypeHTMLResponse extends HTMLResponse<PeripheralType>
{
	private static Logger jamfLog = Logger.getLogger(PeripheralTypeHTMLResponse.class);
	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";

	/**
	 * Request parameter names and the AJAX action values that ajaxAction is compared against.
	 */
	public static final String FIELD_ROW = "FIELD_ROW", FIELD_LABEL = "FIELD_LABEL", FIELD_TYPE = "FIELD_TYPE",
			FIELD_ORDER = "FIELD_ORDER", FIELD_FIELD_ID = "FIELD_FIELD_ID", FIELD_EDIT_MENU_ID = "FIELD_EDIT_MENU_ID",
			AJAX_ADD_ROW = "AJAX_ADD_ROW", AJAX_DELETE_ROW = "AJAX_DELETE_ROW", AJAX_EDIT_CHOICE = "AJAX_EDIT_CHOICE",
			AJAX_DELETE_CHOICE = "AJAX_DELETE_CHOICE", FIELD_ARRAY_INDEX = "FIELD_ARRAY_INDEX",
			FIELD_CHOICE = "FIELD_CHOICE", AJAX_GET_MENU_OPTIONS = "AJAX_GET_MENU_OPTIONS",
			AJAX_SAVE_MENU_OPTIONS = "AJAX_SAVE_MENU_OPTIONS";

	/**
	 * Typed view of targetObject, assigned in castObject; the other methods read and change the
	 * type through it.
	 */
	PeripheralType peripheralType;

	public PeripheralTypeHTMLResponse()
	{
		super();
		// Page routing for this handler, with a blank seven-slot type as the starting target.
		respondToURI = "peripheralTypes.html";
		redirectParentURI = "peripheralTypes.html";
		includePageListObjects = "peripheralTypes.jsp";
		includePageCRUDForObject = "peripheralType.jsp";
		targetObject = new PeripheralType();
		parentTabURI = "settings.html";
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.frontend.HTMLResponse#castObject()
	 */
	@Override
	protected void castObject()
	{
		peripheralType = (PeripheralType) targetObject;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.frontend.HTMLResponse#prepareListView()
	 */
	@Override
	protected int prepareListView()
	{
		listHeadings.add("Name");
		// One Name column, with a row for each peripheral type the helper returns.
		listObjects.addAll(PeripheralTypeHelper.getPeripheralTypes());
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.frontend.HTMLResponse#prepareObjectView()
	 */
	@Override
	protected int prepareObjectView()
	{
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.frontend.HTMLResponse#readObjectChangesFromRequest()
	 */
	@Override
	protected boolean readObjectChangesFromRequest()
	{
		boolean ok = true;
		boolean needRefresh = false;

		String oldName = peripheralType.getName();
		// The name is stored before it is checked, so a blank name still ends up on the object
		// while ok becomes false.
		peripheralType.setName(request.getParameter(FIELD_DISPLAY_NAME));

		if (StringUtils.isBlank(peripheralType.getName()))
		{
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "");
		}
		PeripheralTypeField ptf;
		// Labels, types and order numbers arrive as parallel arrays with one entry per form row,
		// indexed by slot.
		String[] label = request.getParameterValues(FIELD_LABEL);
		String[] type = request.getParameterValues(FIELD_TYPE);
		String fieldOrder[] = request.getParameterValues(FIELD_ORDER);

		// Without type values the slots and their order are left as they are, and only the name is
		// handled.
		if (type != null)
		{
			for (int i = 0; i < type.length; i++)
			{
				ptf = peripheralType.getField(i);
				ptf.setName(label[i].trim());
				ptf.setType(type[i]);
			}
			// Slots past the submitted rows are reset to text fields with empty labels.
			for (int i = type.length; i < 7; i++)
			{
				ptf = peripheralType.getFields()[i];
				ptf.setName("");
				ptf.setType(PeripheralType.TYPE_TEXT);
			}

			// Slots without a submitted row keep order number 0.
			int order[] =
			{ 0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < type.length; i++)
			{
				order[i] = Integer.parseInt(fieldOrder[i]);
			}
			int size;
			// size counts the leading slots with a positive order number; the first zero or
			// negative value ends the range that gets sorted.
			for (size = 0; size < 7 && order[size] > 0; ++size)
			{
				;
			}
			int i, k;
			int orderValue = 1;

			// sort the fields by their order value, moving to the next value once none are left
			i = 0;
			// With orders 3, 1, 2: value 1 is found at k=1 and moved to slot 0, giving 1, 3, 2;
			// value 1 is then not found, so 2 is sought and moved to slot 1, giving 1, 2, 3; then
			// 3 is found where it is. Equal order values end up next to each other.
			while (i < size)
			{
				for (k = i; k < size && order[k] != orderValue; k++)
				{
					;
				}
				if (k < size)
				{
					// The order array is swapped in step with the swapFields call.
					peripheralType.swapFields(i, k);
					{
						int t = order[i];
						order[i] = order[k];
						order[k] = t;
					}
					++i;
				} else
				{
					orderValue++;
				}
			}
			{
				// Each sorted field gets its slot index as fieldNumber, which hasChangeInOrder
				// then compares with originalOrder.
				for (int i1 = 0; i1 < size; ++i1)
				{
					peripheralType.getField(i1).setFieldNumber(i1);
				}
			}

			// Stored peripheral values are updated for a reorder only when the form is otherwise
			// valid.
			if (ok && peripheralType.hasChangeInOrder())
			{
				needRefresh = true;
				new PeripheralHelper().updatePeripheralValues(peripheralType);
			}
		}
		if (ok && !oldName.equals(peripheralType.getName()))
		{
			needRefresh = true;
			new PeripheralHelper().updatePeripheralNames(oldName, peripheralType.getName());
		}

		// A name change and a reorder share one PeripheralHelper refresh at the end.
		if (needRefresh == true)
		{
			new PeripheralHelper().refresh();
		}
		return ok;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.frontend.HTMLResponse#respondToAJAXRequest(org.w3c.dom.Document, org.w3c.dom.Element)
	 */
	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		if (ajaxAction.equals(AJAX_ADD_ROW))
		{
			String index = request.getParameter(FIELD_ROW);
			// Claims the first slot whose fieldNumber is -1 and gives it the row number sent with
			// the request.
			PeripheralTypeField ptf = peripheralType.getFields()[peripheralType.nextAvailableField()];
			ptf.setFieldNumber(Integer.parseInt(index));
		} else if (ajaxAction.equals(AJAX_DELETE_ROW))
		{
			String index = request.getParameter(FIELD_ROW);
			// Removes the field whose fieldNumber equals the row number and shifts the later slots
			// down.
			peripheralType.deleteField(Integer.parseInt(index));
		} else if (ajaxAction.equals(AJAX_GET_MENU_OPTIONS))
		{
			String index = request.getParameter(FIELD_FIELD_ID);
			PeripheralTypeField ptf = peripheralType.getField(Integer.parseInt(index));
			// Asking for options on a text field turns it into a menu and answers with one blank
			// value; a menu field answers with one value element per choice.
			if (PeripheralType.TYPE_TEXT.equals(ptf.getType()))
			{
				ptf.setType(PeripheralType.TYPE_MENU);
				XMLUtils.addElementToDocument(xmldoc, root, "value", " ");
			} else
			{
				for (int i = 0; i < ptf.getChoices().size(); i++)
				{
					jamfLog.debug("Choice: " + ptf.getChoices().get(i));
					XMLUtils.addElementToDocument(xmldoc, root, "value", ptf.getChoices().get(i));
				}
			}
		} else if (ajaxAction.equals(AJAX_EDIT_CHOICE))
		{
			String fieldID = request.getParameter(FIELD_FIELD_ID);
			String arrayID = request.getParameter(FIELD_ARRAY_INDEX);
			String value = request.getParameter(FIELD_CHOICE);
			PeripheralTypeField ptf = peripheralType.getField(Integer.parseInt(fieldID));
			int arrayIndex = Integer.parseInt(arrayID);
			jamfLog.debug("Setting: " + arrayIndex + " to: " + value);
			// An index of -1, or an empty choice list, appends the value; any other index replaces
			// the entry at that position.
			if (ptf.getChoices().isEmpty() || arrayIndex == -1)
			{
				ptf.getChoices().add(value);
			} else
			{
				ptf.getChoices().set(arrayIndex, value);
			}
			/* 
			 * Returns all of the choices every time a change is made
			 */
			Collections.sort(ptf.getChoices());
			for (int i = 0; i < ptf.getChoices().size(); i++)
			{
				XMLUtils.addElementToDocument(xmldoc, root, "value", ptf.getChoices().get(i));
			}
        } else if(ajaxAction.equals(AJAX_DELETE_CHOICE)) {
        	String index = request.getParameter(FIELD_FIELD_ID);
    		PeripheralTypeField ptf = peripheralType.getField(Integer.parseInt(index));
    		int arrayIndex = Integer.parseInt(request.getParameter(FIELD_ARRAY_INDEX));
    		// Removes the choice at that position, then answers with the choices that remain.
    		ptf.getChoices().remove(arrayIndex);
    		for (int i = 0; i < ptf.getChoices().size(); i++)
            {
                XMLUtils.addElementToDocument(xmldoc, root, "value", ptf.getChoices().get(i));
            }
        }

		// The result is always 0; the action's output is carried by the elements added to root.
		return 0;
	}
}
