/*
 * Models a peripheral type as a name plus seven field slots, each a PeripheralTypeField with a
 * label, a text or menu type and, for menus, a list of choices. Slots are filled from a database
 * row, from parsed XML pairs through the set_ methods, or by the edit form, and a blank label
 * marks a slot as unused. Each field keeps both its current slot number and the slot it was loaded
 * into, so callers can detect reordering with hasChangeInOrder. Create, read, update and delete go
 * to a PeripheralTypeHelper, which receives this object or its ID and the acting account.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PeripheralType extends CRUDObject implements Cloneable
{

	/**
	 * Stays -1 until an ID comes from a database row or through setID.
	 */
	private int id = -1;
	private String name = "";
	/**
	 * The constructors and clearFields put a field object in every slot, and the index-based
	 * methods below rely on that when they call methods on an entry.
	 */
	private PeripheralTypeField[] fields = new PeripheralTypeField[7];
	/**
	 * Field type values; when fields are parsed from XML, only TYPE_MENU fields keep their
	 * choices.
	 */
	public static String TYPE_MENU = "menu", TYPE_TEXT = "text";

	@Override
	protected void init()
	{
		privilegeCreate = "Create Peripheral Types";
		privilegeRead = "Read Peripheral Types";
		privilegeUpdate = "Update Peripheral Types";
		privilegeDelete = "Delete Peripheral Types";
		humanReadableName = "Peripheral Type";
		humanReadableNamePlural = "Peripheral Types";
	}

	public PeripheralType()
	{
		init();
		PeripheralTypeField f;
		// Seven blank text fields; with an empty label, addField leaves fieldNumber and
		// originalOrder at -1, so every slot counts as free for nextAvailableField.
		for (int i = 0; i < 7; i++)
		{
			f = new PeripheralTypeField("", "text");
			addField(f, i);
		}
	}

	public PeripheralType(ResultSet rs) throws SQLException
	{
		init();
		setID(rs.getInt("peripheral_type_id"));
		setName(rs.getString("peripheral_type_name"));
		// Reads a field_N_type and field_N_label column pair for each N from 0 to 6; each field
		// with a label gets its slot as both fieldNumber and originalOrder.
		String type, label;
		PeripheralTypeField f;
		type = rs.getString("field_0_type");
		label = rs.getString("field_0_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 0);
		type = rs.getString("field_1_type");
		label = rs.getString("field_1_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 1);
		type = rs.getString("field_2_type");
		label = rs.getString("field_2_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 2);
		type = rs.getString("field_3_type");
		label = rs.getString("field_3_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 3);
		type = rs.getString("field_4_type");
		label = rs.getString("field_4_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 4);
		type = rs.getString("field_5_type");
		label = rs.getString("field_5_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 5);
		type = rs.getString("field_6_type");
		label = rs.getString("field_6_label");
		f = new PeripheralTypeField(label, type);
		addField(f, 6);
	}

	@Override
	public void setID(int i)
	{
		this.id = i;
	}

	@Override
	public void setName(String s)
	{
		this.name = s;
	}

	public void addField(PeripheralTypeField ptf, int i)
	{
		// A position outside the array is ignored. Only a non-blank label stamps the slot into
		// fieldNumber and originalOrder, so a blank field keeps -1 and stays free.
		int position = i;
		if (position >= 0 && position < fields.length)
		{
			fields[position] = ptf;
			if (StringUtils.isNotBlank(ptf.getName()))
			{
				ptf.setFieldNumber(position);
				ptf.setOriginalOrder(position);
			}
		}

	}

	public void swapFields(int first, int second)
	{
		// Swaps only when both slots have a label; field numbers are not changed here, so callers
		// renumber afterwards, as the form handler does.
		if (hasField(first) && hasField(second))
		{
			PeripheralTypeField t = fields[first];
			fields[first] = fields[second];
			fields[second] = t;
		}
	}

	@Override
	public int getID()
	{
		return this.id;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	public void clearFields()
	{
		// Replaces the array instead of blanking the old field objects, so an array obtained
		// earlier from getFields no longer reflects this type's slots.
		fields = new PeripheralTypeField[7];
		PeripheralTypeField f;
		for (int i = 0; i < 7; i++)
		{
			f = new PeripheralTypeField("", "text");
			addField(f, i);
		}
	}

	/**
	 * @return the fields
	 */
	public PeripheralTypeField[] getFields()
	{
		return fields;
	}

	public PeripheralTypeField getField(int fieldNumber)
	{
		// For a number outside 0 to 6, the caller gets a new blank field that is not held in the
		// array, so changes to it are not kept.
		PeripheralTypeField field = new PeripheralTypeField();
		if (fieldNumber >= 0 && fieldNumber < 7)
		{
			field = getFields()[fieldNumber];
		}
		return field;
	}

	public int nextAvailableField()
	{
		// Returns the first slot whose fieldNumber is still -1, or -1 when all seven are numbered;
		// on a freshly constructed type this gives 0.
		PeripheralTypeField[] fields = getFields();
		for (int i = 0; i < 7; i++)
		{
			PeripheralTypeField ptf = fields[i];
			if (ptf.getFieldNumber() == -1)
			{
				return i;
			}
		}

		return -1;
	}
	
	public void deleteField(int row)
	{
		// Finds the slot whose fieldNumber equals row, shifts the later slots one place left and
		// puts a blank text field in the last slot; deleting the field numbered 2 moves slots 3 to
		// 6 into 2 to 5, and the moved fields keep their fieldNumber values.
		PeripheralTypeField[] fields = getFields();
		int i;
		for (i = 0; i < 7; i++)
		{
			PeripheralTypeField ptf = fields[i];
			if (row == ptf.getFieldNumber())
			{
				break;
			}
		}
		for (; i < 7-1; i++)
		{
			fields[i] = fields[i+1];
		}
		fields[7-1] = new PeripheralTypeField("", "text");
	}

	public int fieldCount()
	{
		// Counts labelled slots from slot 0 up to the first blank one, so labels A, B, blank, C
		// give 2.
		int count = 0;
		while (count < 7 && hasField(count))
		{
			count++;
		}
		return count;
	}

	public String getFieldName(int i)
	{
		return fields[i].getName();
	}
	
	public String getFieldIdentifier(int i)
	{
		// The field builds the identifier by replacing spaces in its label with underscores.
		return fields[i].getIdentifier();
	}

	public int getFieldNumber(String s)
	{
		// Compares labels exactly and case-sensitively within the first fieldCount slots and
		// returns the index of the first match, or -1.
		int num = -1;
		for (int i = 0; i < fieldCount() && num == -1; i++)
		{
			if (s.equals(fields[i].getName()))
			{
				num = i;
			}
		}
		return num;

	}
	

	public boolean hasField(int i)
	{
		// A slot counts as used when its label is not the empty string, so a label made only of
		// spaces still counts.
		return !fields[i].getName().equals("");
	}

	public PeripheralTypeField getOriginalField(int fieldNumber)
	{
		// Finds the slot that now holds the field loaded at the given position; null for a
		// position outside 0 to 6 or when no slot has that originalOrder.
		PeripheralTypeField field = null;
		if (fieldNumber >= 0 && fieldNumber < 7)
		{
			for (int i = 0; i < 7; i++)
			{
				if (getField(i).getOriginalOrder() == fieldNumber)
				{
					field = getField(i);
					break;
				}
			}
		}
		return field;
	}

	public boolean hasChangeInOrder()
	{
		// Compares originalOrder with fieldNumber for each counted field: a field loaded at slot 2
		// and renumbered to 0 gives 2 against 0 and returns true, and a field labelled after
		// loading has originalOrder -1, so it also counts as a change.
		boolean hasChanged = false;
		PeripheralTypeField next;
		for (int i = 0; i < fieldCount(); i++)
		{
			next = getField(i);
			if (next.getOriginalOrder() != next.getFieldNumber())
			{
				hasChanged = true;
				break;
			}
		}
		return hasChanged;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hash and equality use only the name, so two types with the same name but different IDs
		// or fields compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PeripheralType other = (PeripheralType) obj;
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		} else if (!name.equals(other.name))
		{
			return false;
		}
		return true;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_PERIPHERAL_TYPE;
	}

	@Override
	public boolean create(Account user)
	{
		// Each persistence call builds its own helper; read looks up by this object's ID and
		// returns the helper's object instead of filling in this instance.
		PeripheralTypeHelper helper = new PeripheralTypeHelper();
		return helper.create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		PeripheralTypeHelper helper = new PeripheralTypeHelper();
		return helper.read(getID(), user);
	}

	@Override
	public boolean update(Account user)
	{
		PeripheralTypeHelper helper = new PeripheralTypeHelper();
		return helper.update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		PeripheralTypeHelper helper = new PeripheralTypeHelper();
		return helper.delete(this, user);
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		final ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);
		return description.toString();
	}

	@Override
	public PeripheralType getCopy()
	{
		PeripheralType pt = new PeripheralType();
		try
		{
			// The default instance built above is returned only when clone throws
			// CloneNotSupportedException.
			pt = (PeripheralType) clone();
		} catch (CloneNotSupportedException ex)
		{
		}
		return pt;
	}

	public String set_peripheral_type(List<XMLObjectPair> fields)
	{
		// An empty result means success; the first non-empty message ends the loop. The id pair is
		// ignored, so the ID keeps its current value.
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{

				if ("id".equals(fieldName))
				{
					// the ID is not taken from the XML
				} else if ("name".equals(fieldName))
				{
					this.setName((String) fieldValue);
				} else if ("fields".equals(fieldName))
				{
					worked = set_fields((List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with peripheraltype";
			}
		}
		return worked;
	}

	public String set_fields(List<XMLObjectPair> fields)
	{
		String worked = "";

		// Fields are collected here first, then sorted by the number parsed from their order
		// element and written into slots from 0 up; with orders 2 and 1, the field with order 1
		// lands in slot 0 and the other in slot 1.
		final List<PeripheralTypeField> peripheralTypeFields = new ArrayList<>();

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				if ("field".equals(fieldName))
				{
					worked = set_field(peripheralTypeFields, (List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with fields";
			}
		}
		Collections.sort(peripheralTypeFields, new Comparator<PeripheralTypeField>()
		{
			@Override
			public int compare(PeripheralTypeField o1, PeripheralTypeField o2)
			{
				return o1.getFieldNumber() - o2.getFieldNumber();
			}
		});

		int i = 0;
		for (PeripheralTypeField ptf : peripheralTypeFields)
		{
			this.fields[i++] = ptf;
		}

		return worked;
	}

	public String set_field(List<PeripheralTypeField> peripheralTypeFields, List<XMLObjectPair> fields)
	{
		// A field is appended to the list only when name, order and type are all non-blank;
		// otherwise the method returns an error message instead.
		String worked = "";
		String name = "";
		String order = "";
		String type = "";
		List<String> choices = new ArrayList<>();

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				if ("name".equals(fieldName))
				{
					name = (String) fieldValue;
				} else if ("order".equals(fieldName))
				{
					order = (String) fieldValue;
				} else if ("type".equals(fieldName))
				{
					type = (String) fieldValue;
				} else if ("choices".equals(fieldName))
				{
					choices = new ArrayList<>();
					worked = set_choices(choices, (List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with field";
			}
		}
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(order) && StringUtils.isNotBlank(type))
		{
			final PeripheralTypeField ptf = new PeripheralTypeField();

			ptf.setName(name);
			ptf.setType(type);
			// An order that is not a number gives field number 0 instead of an error.
			int x = 0;
			try
			{
				x = Integer.parseInt(order);
			} catch (Exception e)
			{
			}
			ptf.setFieldNumber(x);

			// Choices are kept only for menu fields, so a text field parsed with choices drops
			// them.
			if (TYPE_MENU.equals(type))
			{
				ptf.setChoices(choices);
			}
			peripheralTypeFields.add(ptf);
		} else
		{
			worked = "Name, order, type must be defined for each field";
		}
		return worked;
	}

	public String set_choices(List<String> choices, List<XMLObjectPair> fields)
	{
		// Appends the value of each choice entry in document order and skips other entries.
		String worked = "";

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			String fieldValue = (String) field.getSecond();

			try
			{
				if ("choice".equals(fieldName))
				{
					choices.add(new String(fieldValue));
				}
				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			} catch (Exception e)
			{
				worked = "Problem with choices";
			}
		}
		return worked;
	}

}
