package com.pelreren.jss.objects.computermanagementframework.peripheral;

import java.util.ArrayList;
import java.util.List;

/**
 * A field number of -1 marks a field not placed in a slot; originalOrder keeps the slot it was
 * loaded from, so reordering can be detected.
 */
public class PeripheralTypeField implements Cloneable
{
    private int fieldNumber, originalOrder; 
    private String name, type;
    private List<String> choices;

    public PeripheralTypeField()
    {
        fieldNumber = -1;
        name = "";
        type = "";
        choices = new ArrayList<>();
        originalOrder = -1;
    }
	
	/**
	 * The label becomes the name; an empty label makes the field count as unused.
	 */
	public PeripheralTypeField(String label, String type)
	{
        this();
        
        name = label;
        this.type = type;
	}
	/**
	 * @return the fieldNumber
	 */
	public int getFieldNumber()
	{
		return fieldNumber;
	}
	/**
	 * @param i the fieldNumber to set
	 */
	public void setFieldNumber(int i)
	{
		this.fieldNumber = i;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * @param s the name to set
	 */
	public void setName(String s)
	{
		this.name = s;
	}
	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}
	/**
	 * @param s the type to set
	 */
	public void setType(String s)
	{
		this.type = s;
	}

	public void addChoice(String s)
	{
	    choices.add(s);
	}

    /**
     * @return the choices
     */
    public List<String> getChoices()
    {
        return choices;
    }

    /**
     * @param choices the choices to set
     */
    public void setChoices(List<String> choices)
    {
        this.choices = choices;
    }

    public void resetChoices()
    {
        choices = new ArrayList<>();
    }

    /**
     * @return the originalOrder
     */
    public int getOriginalOrder()
    {
        return originalOrder;
    }

    /**
     * @param originalOrder the originalOrder to set
     */
    public void setOriginalOrder(int originalOrder)
    {
        this.originalOrder = originalOrder;
    }
    
    /**
     * Spaces become underscores; no other characters are changed.
     */
    public String getIdentifier()
    {
    	return name.replace(' ', '_');
    }
}
