package com.pelreren.jss.objects.department;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A department that users, computers and mobile devices can be assigned to in their location
 * information, and that deployments can be scoped to.
 */
public class Department extends CRUDObject implements Cloneable
{

	private static Logger jamfLog = Logger.getLogger(Department.class);

	/**
	 * Resolved lazily by getDepartmentHelper, so instances need no Spring wiring when built.
	 */
	private DepartmentHelper departmentHelper;

	/**
	 * -1 marks a department that is not stored yet; the helper leaves the entity ID unset for it.
	 */
	private int id = -1;

	private String name = "";

	/** The "no department" object, with ID -1. */
	public static final Department NO_DEPARTMENT = new Department()
	{
		// Only the display name changes. The name field stays "" and the ID stays -1.
		@Override
		public String getName()
		{
			return "No department assigned";
		}
	};

	/**
	 * Both constructors call this, so every instance carries the department privilege names.
	 */
	@Override
	protected void init()
	{
		privilegeCreate = "Create Departments";
		privilegeRead = "Read Departments";
		privilegeUpdate = "Update Departments";
		privilegeDelete = "Delete Departments";
		humanReadableName = "Department";
		humanReadableNamePlural = "Departments";
	}

	public Department()
	{
		init();
	}

	public Department(int departmentId, String departmentName)
	{
		init();
		this.id = departmentId;
		this.name = departmentName;
	}

	/**
	 * Departments are equal when their names are.
	 */
	@Override
	public int hashCode()
	{
		// The ID is ignored. Renaming an instance while it sits in a hash-based set or map key
		// makes it unreachable there.
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The exact class is compared, so NO_DEPARTMENT, an anonymous subclass, never equals a
		// plain Department.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		Department other = (Department) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}

	@Override
	public boolean create(Account user)
	{
		return getDepartmentHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		return getDepartmentHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user)
	{
		return getDepartmentHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return getDepartmentHelper().delete(this, user);
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_DEPARTMENT;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setID(int i)
	{
		id = i;
	}

	@Override
	public void setName(String s)
	{
		name = s;
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);

		return description.toString();
	}

	@Override
	public Department getCopy()
	{
		// The clone is shallow and shares the cached helper; null is returned only if cloning
		// throws.
		Department o = null;
		try
		{
			o = (Department) clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			jamfLog.error("Department CloneNotSupportedException " + cnse);
		}
		return o;
	}

	private DepartmentHelper getDepartmentHelper()
	{
		if (departmentHelper == null)
		{
			// Looked up on first CRUD call only, so departments built as plain values never touch
			// the Spring context.
			departmentHelper = SpringBridge.beans().getDepartmentHelper();
		}
		return departmentHelper;
	}

	/**
	 * Sets the fields of an API department element. The ID is never changed; a name that is not
	 * text is reported as an assignment problem.
	 *
	 * @return an empty string on success, otherwise the problem
	 */
	public String set_department(List<XMLObjectPair> fields)
	{
		String worked = "";

		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				// Fields other than "name" are ignored. A non-string value fails the cast and
				// leaves the name unchanged, while a null value sets it to null.
				if ("name".equals(fieldName))
				{
					setName((String) fieldValue);
				}
			}
			catch (Exception e)
			{
				// Processing continues after a failure, and the message is the same for every
				// failing field.
				worked = "Problem in assignment to department";
			}
		}
		return worked;
	}
}
