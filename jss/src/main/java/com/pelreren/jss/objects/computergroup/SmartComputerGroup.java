/*
 * Computer group whose init marks it as smart and sets the privilege names checked for Create,
 * Read, Update and Delete. Its dashboard link points at the smart-group page.
 */
package com.pelreren.jss.objects.computergroup;

public class SmartComputerGroup extends ComputerGroup
{
	public SmartComputerGroup()
	{
		super();
		init();
	}

	@Override
	protected void init()
	{
		super.init();
		this.privilegeCreate = "Create Smart Computer Groups";
		this.privilegeRead = "Read Smart Computer Groups";
		this.privilegeUpdate = "Update Smart Computer Groups";
		this.privilegeDelete = "Delete Smart Computer Groups";
		this.humanReadableName = "Smart Computer Group";
		this.humanReadableNamePlural = "Smart Computer Groups";

		this.apiResourceName = "Computer Group";

		setSmart(true);
	}

	@Override
	public String getDashboardObjectLink()
	{
		// For ID 7 this gives "smartComputerGroups.html?id=7&o=r".
		return "smartComputerGroups.html?id=" + getID() + "&o=r";
	}
}
