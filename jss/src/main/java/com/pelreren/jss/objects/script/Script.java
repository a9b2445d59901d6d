/*
 * Represents one script record and ties it to the shared CRUD framework. The ResultSet constructor
 * loads a stored row, and create, read, update and delete each hand work to a new ScriptHelper.
 * getObjectDescription renders the fields for display, and set_script applies fields parsed from
 * an API request, passing priority and parameter values to two private helpers. The name and file
 * name start equal when loaded, and set_script makes the file name follow the name when no file
 * name is sent.
 */
package com.pelreren.jss.objects.script;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A script that policies and imaging run on computers: its file name, when it runs relative to
 * the other tasks (Before, After or At Reboot), the labels of its parameters 4 to 11 (stored as
 * parameter 1 to 8), the OS versions it is for, and its contents. A script is known by its file
 * name, which is also its name.
 */
public class Script extends CRUDObject implements DeployableFile, Cloneable
{
    /**
     * Used only by set_script, to log an exception raised while applying a field.
     */
    private static Logger jamfLog = Logger.getLogger(Script.class);

    /**
     * Stays -1 until a stored id is loaded or set; getID and setID read and write it for the CRUD
     * base class.
     */
    private int id = -1;
    private String name = "";
    private String fileName = "";
    /**
     * Default run order. set_priority only stores one of Before, After or At Reboot in that exact
     * spelling, but the row constructor and setPriority accept any string.
     */
    private String priority = "After";
    private int categoryID = -1;
    private String info = "";
    private String notes = "";
    private String parameter1 = "";
    private String parameter2 = "";
    private String parameter3 = "";
    private String parameter4 = "";
    private String parameter5 = "";
    private String parameter6 = "";
    private String parameter7 = "";
    private String parameter8 = "";
    private String osRequirements = "";
    private String scriptContents = "";

    /**
     * Sets the privilege names and display names held by CRUDObject; both constructors call it
     * first, so every Script carries them whichever way it was built.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create Scripts";
        privilegeRead = "Read Scripts";
        privilegeUpdate = "Update Scripts";
        privilegeDelete = "Delete Scripts";

        humanReadableName = "Script";
        humanReadableNamePlural = "Scripts";
    }

    public Script()
    {
        init();
    }

    /**
     * Reads the current row of a script query without advancing it, so the caller must already
     * have positioned the ResultSet. name is copied from file_name, so a freshly loaded script's
     * display name is its file name. A NULL column gives null from getString, replacing the
     * empty-string defaults.
     */
    public Script(ResultSet rs) throws SQLException
    {
        init();
        id = rs.getInt("script_id");
        fileName = rs.getString("file_name");
        name = fileName;
        priority = rs.getString("priority");
        categoryID = rs.getInt("category_id");
        info = rs.getString("info");
        notes = rs.getString("notes");
        parameter1 = rs.getString("parameter_1");
        parameter2 = rs.getString("parameter_2");
        parameter3 = rs.getString("parameter_3");
        parameter4 = rs.getString("parameter_4");
        parameter5 = rs.getString("parameter_5");
        parameter6 = rs.getString("parameter_6");
        parameter7 = rs.getString("parameter_7");
        parameter8 = rs.getString("parameter_8");
        osRequirements = rs.getString("os_requirements");
        scriptContents = rs.getString("script_contents");
    }

    @Override
    public boolean create(Account user)
    {
        // Each CRUD method builds a new ScriptHelper and passes this object with the acting
        // account; the boolean is whatever the helper reports.
        return new ScriptHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Only the id is passed, so the returned object comes from the helper, not from this
        // instance's fields.
        return new ScriptHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ScriptHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ScriptHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_SCRIPT;
    }

    @Override
    public String getDeployableFileName()
    {
        // The file deployed for this script is named by fileName, not by the display name, even
        // though set_script usually keeps the two equal.
        return getFileName();
    }

    @Override
    public DeployableFileType getDeployableFileType()
    {
        return DeployableFileType.Script;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public int getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(int categoryID)
    {
        this.categoryID = categoryID;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getParameter1()
    {
        return parameter1;
    }

    public void setParameter1(String parameter1)
    {
        this.parameter1 = parameter1;
    }

    public String getParameter2()
    {
        return parameter2;
    }

    public void setParameter2(String parameter2)
    {
        this.parameter2 = parameter2;
    }

    public String getParameter3()
    {
        return parameter3;
    }

    public void setParameter3(String parameter3)
    {
        this.parameter3 = parameter3;
    }

    public String getParameter4()
    {
        return parameter4;
    }

    public void setParameter4(String parameter4)
    {
        this.parameter4 = parameter4;
    }

    public String getParameter5()
    {
        return parameter5;
    }

    public void setParameter5(String parameter5)
    {
        this.parameter5 = parameter5;
    }

    public String getParameter6()
    {
        return parameter6;
    }

    public void setParameter6(String parameter6)
    {
        this.parameter6 = parameter6;
    }

    public String getParameter7()
    {
        return parameter7;
    }

    public void setParameter7(String parameter7)
    {
        this.parameter7 = parameter7;
    }

    public String getParameter8()
    {
        return parameter8;
    }

    public void setParameter8(String parameter8)
    {
        this.parameter8 = parameter8;
    }

    public String getOsRequirements()
    {
        return osRequirements;
    }

    public void setOsRequirements(String osRequirements)
    {
        this.osRequirements = osRequirements;
    }

    public String getScriptContents()
    {
        return scriptContents;
    }

    public void setScriptContents(String scriptContents)
    {
        this.scriptContents = scriptContents;
    }

    @Override
    public Script getCopy()
    {
        return (Script) super.getCopy();
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Lists the fields for display in HTML or plain form; the category is resolved from
        // categoryID through CategoryHelper each time this is called.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Display Name", getName(), false);
        description.addAttribute("Category", CategoryHelper.getCategoryByID(getCategoryID()));
        description.addAttribute("Filename", getFileName(), false);
        description.addAttribute("Priority", getPriority(), false);
        description.addAttribute("Info", getInfo(), true);
        description.addAttribute("Notes", getNotes(), true);
        description.addAttribute("Parameter 4", getParameter1(), true);
        description.addAttribute("Parameter 5", getParameter2(), true);
        description.addAttribute("Parameter 6", getParameter3(), true);
        description.addAttribute("Parameter 7", getParameter4(), true);
        description.addAttribute("Parameter 8", getParameter5(), true);
        description.addAttribute("Parameter 9", getParameter6(), true);
        description.addAttribute("Parameter 10", getParameter7(), true);
        description.addAttribute("Parameter 11", getParameter8(), true);
        description.addAttribute("OS Requirements", getOsRequirements(), true);
        return description.toString();
    }

    /**
     * Applies the fields of the API's script element. A name with no filename also names the
     * file, since a script is known by its file name. script_contents_encoded (base64) wins over
     * script_contents.
     *
     * @return "" on success, else what was wrong.
     */
    public String set_script(List<XMLObjectPair> fields)
    {
        String worked = "";
        // The encoded contents are held until the loop ends, so they replace script_contents
        // whichever order the two fields arrive in.
        String encodedContents = null;
        // These record whether this call sent a non-blank filename or name; they decide the file
        // name fallback after the loop.
        boolean fileNameGiven = false;
        boolean nameGiven = false;
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    setName((String) fieldValue);
                    // A blank name is still stored but does not count as given.
                    nameGiven = StringUtils.isNotBlank((String) fieldValue);
                }
                else if ("filename".equals(fieldName))
                {
                    setFileName((String) fieldValue);
                    fileNameGiven = StringUtils.isNotBlank((String) fieldValue);
                }
                else if ("category".equals(fieldName))
                {
                    String categoryName = (String) fieldValue;
                    if (StringUtils.isBlank(categoryName) || "No category assigned".equalsIgnoreCase(categoryName))
                    {
                        setCategoryID(-1);
                    }
                    else
                    {
                        Category category = CategoryHelper.getCategoryByName(categoryName);
                        if (category == null)
                        {
                            // An unknown category name ends the loop through the check below;
                            // fields applied earlier stay applied.
                            worked = "Problem with category";
                        }
                        else
                        {
                            setCategoryID(category.getID());
                        }
                    }
                }
                else if ("info".equals(fieldName))
                {
                    setInfo((String) fieldValue);
                }
                else if ("notes".equals(fieldName))
                {
                    setNotes((String) fieldValue);
                }
                else if ("priority".equals(fieldName))
                {
                    // worked is always "" when this runs, since any earlier error has already
                    // ended the loop, so assigning here only records a bad priority.
                    worked = set_priority((String) fieldValue);
                }
                else if ("parameters".equals(fieldName))
                {
                    // A value that is not a list of XMLObjectPair throws ClassCastException, here
                    // or inside set_parameters, and the catch below turns it into "Problem with
                    // script".
                    set_parameters((List<XMLObjectPair>) fieldValue);
                }
                else if ("os_requirements".equals(fieldName))
                {
                    setOsRequirements((String) fieldValue);
                }
                else if ("script_contents".equals(fieldName))
                {
                    setScriptContents((String) fieldValue);
                }
                else if ("script_contents_encoded".equals(fieldName))
                {
                    encodedContents = (String) fieldValue;
                }
                // Stops at the first error, so fields after it in the list are not applied.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a value that is not a String, is logged and reported with
                // a generic message; the steps after the loop still run.
                jamfLog.error(e, e);
                worked = "Problem with script";
                break;
            }
        }
        // Runs after an error too, so an encoded value seen before the failure is still applied; a
        // blank encoded value leaves the current contents unchanged.
        if (StringUtils.isNotBlank(encodedContents))
        {
            setScriptContents(new String(EncodingUtils.base64Decode(encodedContents), EncodingUtils.DEFAULT_CHARSET));
        }
        // The file name takes the name when this call sent no non-blank filename and either sent a
        // non-blank name or the file name is blank. Name "a.sh" alone on a script whose file is
        // "b.sh" sets the file to "a.sh", while name "a.sh" with filename "c.sh" keeps "c.sh".
        // Notes alone on a script with a blank file name copies the current name into it.
        if (!fileNameGiven && (nameGiven || StringUtils.isBlank(getFileName())))
        {
            setFileName(getName());
        }
        return worked;
    }

    private String set_priority(String value)
    {
        // Matching ignores case but stores the spelling from this array, so "at reboot" is saved
        // as "At Reboot"; a null value matches nothing and returns the message.
        for (String allowed : new String[] {"Before", "After", "At Reboot"})
        {
            if (allowed.equalsIgnoreCase(value))
            {
                setPriority(allowed);
                return "";
            }
        }
        return "Priority must be Before, After or At Reboot";
    }

    /**
     * parameter4 to parameter11 of the API are the script's parameters 1 to 8.
     */
    private void set_parameters(List<XMLObjectPair> fields)
    {
        // Unknown field names fall to default and are skipped; a later duplicate of a name
        // overwrites the earlier value.
        for (XMLObjectPair field : fields)
        {
            // A null value is stored as null; a null field name makes the switch throw
            // NullPointerException, which set_script catches.
            String value = (String) field.getSecond();
            switch (field.getFirst())
            {
                case "parameter4": setParameter1(value); break;
                case "parameter5": setParameter2(value); break;
                case "parameter6": setParameter3(value); break;
                case "parameter7": setParameter4(value); break;
                case "parameter8": setParameter5(value); break;
                case "parameter9": setParameter6(value); break;
                case "parameter10": setParameter7(value); break;
                case "parameter11": setParameter8(value); break;
                default: break;
            }
        }
    }
}
