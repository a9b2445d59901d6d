/*
 * Computer group using static privilege names and a static dashboard page. Unlike
 * SmartComputerGroup, its init never calls setSmart.
 */
package com.pelreren.jss.objects.computergroup;

public class StaticComputerGroup extends ComputerGroup
{
	public StaticComputerGroup()
	{
		super();
		init();
	}

	@Override
	protected void init()
	{
		super.init();
		this.privilegeCreate = "Create Static Computer Groups";
		this.privilegeRead = "Read Static Computer Groups";
		this.privilegeUpdate = "Update Static Computer Groups";
		this.privilegeDelete = "Delete Static Computer Groups";
		this.humanReadableName = "Static Computer Group";
		this.humanReadableNamePlural = "Static Computer Groups";
		this.apiResourceName = "Computer Group";
	}

	@Override
	public String getDashboardObjectLink()
	{
		// For ID 7 this gives "staticComputerGroups.html?id=7&o=r".
		return "staticComputerGroups.html?id=" + getID() + "&o=r";
	}
}
