/*
 * Helper bound to a new or given SmartComputerGroup, passed to ComputerGroupHelper.
 */
package com.pelreren.jss.objects.computergroup;

public class SmartComputerGroupHelper extends ComputerGroupHelper<SmartComputerGroup>
{

	public SmartComputerGroupHelper()
	{
		this(new SmartComputerGroup());
	}

	public SmartComputerGroupHelper(SmartComputerGroup cg)
	{
		super(cg);
	}
}
