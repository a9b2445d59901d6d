package com.pelreren.jss.objects.printer;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Printer extends CRUDObject implements Cloneable
{
    private static Logger jamfLog = Logger.getLogger(Printer.class);

    // NON-PERSISTENT VARIABLES
    private PrinterHelper printerHelper;        // The dependency-injected helper bean for persisting the objects.

    // PERSISTENT VARIABLES
    public static final String GENERIC_PATH = "/System/Library/Frameworks/ApplicationServices.framework/Versions/A/Frameworks/PrintCore.framework/Resources/Generic.ppd";
    public static final String DEFAULT_PATH = "/Library/Printers/PPDs/Contents/Resources/";
    private int id = -1; // The unique ID for the Printer in the database
    private String name = "";
    private String cupsName = "";
    private String deviceURI = "";
    private String info = "";
    private String notes = "";
    private String model = "";
    private String location = "";
    private String ppd = "";
    private String ppdPath = GENERIC_PATH;
    private int categoryID = -1;
    private String action = "Install";
    private boolean makeDefault = false;
    private String osRequirements = "";
    private byte[] contents;

    protected void init()
    {
        // The various privileges needed to perform the CRUD operations
        privilegeCreate = "Create Printers";
        privilegeRead = "Read Printers";
        privilegeUpdate = "Update Printers";
        privilegeDelete = "Delete Printers";

        humanReadableName = "Printer";
        humanReadableNamePlural = "Printers";
    }

    /**
     * Creates a blank printer.
     */
    public Printer()
    {
        init();
    }

    /**
     * Creates a Printer, completely populated with information.
     *
     * @param id            The ID for the printer.
     * @param name          The name of the printer.
     * @param cupsName      The CUPS name of the printer.
     * @param deviceURI     The URI of the printer.
     * @param info          The information about the printer.
     * @param notes         The notes about the printer.
     * @param model         The model of the printer.
     * @param location      The location of the printer.
     * @param ppd           The name of the PPD file.
     * @param ppdPath       The path to the PPD file.
     * @param categoryID    The ID of the category to which this printer belongs.
     * @param makeDefault   If this printer should be made the default printer.
     * @param osRequirement The OS requirements for this printer.
     * @param contents      The content of the PPD file.
     */
    public Printer(int id, String name, String cupsName, String deviceURI, String info, String notes,
                   String model, String location, String ppd, String ppdPath, int categoryID,
                   boolean makeDefault, String osRequirement, byte[] contents)
    {
        init();
        this.id = id;
        this.name = name;
        this.cupsName = cupsName;
        this.deviceURI = deviceURI;
        this.info = info;
        this.notes = notes;
        this.model = model;
        this.location = location;
        this.ppd = ppd;
        this.ppdPath = ppdPath;
        this.categoryID = categoryID;
        this.makeDefault = makeDefault;
        osRequirements = osRequirement;
        this.contents = contents;
    }

    /**
     * Hash and equality use only the name, so two printers with different IDs but the same name
     * are equal and collide in sets and maps.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Printer other = (Printer) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * This is a callback method, which is invoked when there is a file uploaded related to this object.<br><br>
     * In this case, it provides the functionality to the Printer object that it can receive a PPD file.
     *
     * @param fileIdentifier         The identifier for a file upload.
     * @param fileItem               The actual file contents.
     * @param fileUploadInformation  The file upload stats, which can be updated by this method.
     * @param requestInputParameters The request parameters corresponding to the edit form.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> requestInputParameters)
    {
        // Only the PPD upload field is accepted; any other identifier reports an error and leaves
        // the printer unchanged.
        if (fileIdentifier.equals(PrinterHTMLResponse.FIELD_UPLOAD_PPD))
        {
            jamfLog.debug("Received upload for " + fileIdentifier + ":" + fileItem.getName());

            // The extension check ignores case, so "Printer.PPD" is accepted as well as
            // "printer.ppd".
            if (StringUtils.endsWithIgnoreCase(fileItem.getName(), ".ppd"))
            {
                setPPD(fileItem.getName()); // Store the name of the PPD
                // The uploaded file name is appended directly to DEFAULT_PATH, e.g. "x.ppd"
                // becomes "/Library/Printers/PPDs/Contents/Resources/x.ppd".
                setPPDPath(DEFAULT_PATH + fileItem.getName()); // Set the path where the PPD will be stored
                setContents(fileItem.get());
                // The page script receives the new path so the form can show where the PPD will be
                // stored.
                fileUploadInformation.setRunJavaScriptWhenDone("setPPDPathDisplay");
                fileUploadInformation.setJavascriptParameter(getPPDPath());
            } else
            {
                fileUploadInformation.setErrorMessage("The file received was not valid");
            }
        } else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    /**
     * Saves a Printer to the database.
     *
     * @param user The user creating the printer.
     * @return True if the create was successful, otherwise false.
     */
    public boolean create(Account user)
    {
        return getPrinterHelper().create(this, user);
    }

    /**
     * Retrieves a Printer from the database.
     *
     * @param user The user requesting the Printer.
     * @return The Printer CRUDObject from the database, or null if there is no such Printer with the object ID
     */
    public CRUDObject read(Account user)
    {
        return getPrinterHelper().read(getID(), user);
    }

    /**
     * Updates a Printer in the database.
     *
     * @param user The user updating the printer.
     * @return True if the update was successful, otherwise false.
     */
    public boolean update(Account user)
    {
        return getPrinterHelper().update(this, user);
    }

    /**
     * Deletes a Printer from the database.
     *
     * @param user The user deleting the printer.
     * @return True if the delete was successful, otherwise false.
     */
    public boolean delete(Account user)
    {
        return getPrinterHelper().delete(this, user);
    }

    /**
     * Obtains the database ID of the Printer.
     *
     * @return The database ID of the Printer.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Object ID used for permission checking for the object in super-class CRUDObject.
     *
     * @return 92 for a printer.
     */
    public int getObjectID()
    {
        // This fixed number identifies printers for the permission checks done in CRUDObject.
        return ObjectConstants.TYPE_PRINTER;
    }

    /**
     * Returns the name of the Printer.
     *
     * @return The name of the Printer.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the database ID of the Printer.
     *
     * @param id The database ID of the Printer.
     */
    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Sets the name of the Printer.
     *
     * @param name The name of the Printer.
     */
    public void setName(String name)
    {
        this.name = name;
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

    public int getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(int categoryID)
    {
        this.categoryID = categoryID;
    }

    public String getOsRequirements()
    {
        return osRequirements;
    }

    public void setOsRequirements(String osRequirement)
    {
        osRequirements = osRequirement;
    }

    public String getCupsName()
    {
        return cupsName;
    }

    public void setCupsName(String cupsName)
    {
        this.cupsName = cupsName;
    }

    public String getDeviceURI()
    {
        return deviceURI;
    }

    public void setDeviceURI(String deviceURI)
    {
        this.deviceURI = deviceURI;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    public boolean isUseGeneric()
    {
        // A printer counts as generic only while its path equals GENERIC_PATH exactly; any other
        // path, even empty, is treated as a custom PPD.
        return GENERIC_PATH.equals(getPPDPath());
    }

    public String getPPD()
    {
        return ppd;
    }

    public void setPPD(String ppd)
    {
        this.ppd = ppd;
    }

    public String getPPDPath()
    {
        return ppdPath;
    }

    public void setPPDPath(String ppdPath)
    {
        this.ppdPath = ppdPath;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public boolean isMakeDefault()
    {
        return makeDefault;
    }

    public void setMakeDefault(boolean makeDefault)
    {
        this.makeDefault = makeDefault;
    }

    /**
     * Returns a formatted list of this object's values.
     *
     * @param Html Whether or not the string should contain HTML code with simple formatting.
     * @return A formatted string representing the object.
     */
    public String getObjectDescription(boolean Html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(Html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Category", com.pelreren.jss.objects.category.CategoryHelper.getCategoryByID(getCategoryID()));
        description.addAttribute("Model", model, false);
        description.addAttribute("CUPS Name", cupsName, false);
        description.addAttribute("Device URI", deviceURI, false);
        return description.toString();
    }

    /**
     * Provides the category name for the Printer.
     *
     * @return The category name for the printer, or Unknown if unable to be determined.
     */
    public String getCategoryName()
    {
        String returnString = "Unknown";
        Category c = com.pelreren.jss.objects.category.CategoryHelper.getCategoryByID(categoryID);
        if (c != null)
        {
            returnString = c.getName();
        }
        return returnString;
    }

    /**
     * Comparator object to allow objects to be sorted by Display Name.
     */
    public Comparator<Printer> CompareDisplayName = new Comparator<Printer>()
    {
        public int compare(Printer s1, Printer s2)
        {
            // Names are compared without case; a null name on either side throws
            // NullPointerException.
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };

    /**
     * Sorts a list of printers by display name.
     *
     * @param printers The list of printers.
     * @return A sorted list of printers.
     */
    public List<Printer> sortByDisplayName(List<Printer> printers)
    {
        Collections.sort(printers, CompareDisplayName);
        return printers;
    }

    /**
     * Comparator object to allow objects to be sorted by Category Name.
     */
    public Comparator<Printer> CompareGroupName = new Comparator<Printer>()
    {
        public int compare(Printer s1, Printer s2)
        {
            // Each comparison looks up both categories; a printer with categoryID -1 or a missing
            // category sorts under "Unknown" (see getCategoryName).
            return s1.getCategoryName().compareToIgnoreCase(s2.getCategoryName());
        }
    };

    /**
     * Sorts a list of printers by category name.
     *
     * @param printers The list of printers.
     * @return A sorted list of printers.
     */
    public List<Printer> sortByGroupName(List<Printer> printers)
    {
        Collections.sort(printers, CompareGroupName);
        return printers;
    }

    /**
     * Provides a copy of this object which is now an independent entity.
     *
     * @return A copy of this object which is now an independent entity.
     */
    public Printer getCopy()
    {
        // Returns null if cloning fails. The clone is shallow, so the contents array is shared
        // with the original.
        Printer q = null;
        try
        {
            q = (Printer) clone();
        } catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("Printer CloneNotSupportedException " + cnse);
        }
        return q;
    }

    /**
     * Method for setting all the parameters of the Printer from a set of key-value pairs.
     *
     * @param fields The list of customFields to be parsed.
     * @return Blank if no problems, brief explanation of the problem otherwise.
     */
    public String set_printer(List<XMLObjectPair> fields)
    {
        String worked = "";
        boolean isGeneric = false;
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // The id field is skipped so incoming data cannot change the printer's database
                // ID.
                if (!"id".equals(fieldName))
                {
                    if ("name".equals(fieldName))
                    {
                        setName((String) fieldValue);
                    } else if ("category".equals(fieldName))
                    {
                        // Category may arrive either as a plain name or as a nested list of
                        // id/name pairs.
                        if (fieldValue.getClass().equals(String.class))
                        {
                            worked = set_category((String) fieldValue);
                        } else
                        {
                            worked = set_category((List<XMLObjectPair>) fieldValue);
                        }
                    } else if ("uri".equals(fieldName))
                    {
                        setDeviceURI((String) fieldValue);
                    } else if ("CUPS_name".equals(fieldName))
                    {
                        setCupsName((String) fieldValue);
                    } else if ("location".equals(fieldName))
                    {
                        setLocation((String) fieldValue);
                    } else if ("model".equals(fieldName))
                    {
                        setModel((String) fieldValue);
                    } else if ("info".equals(fieldName))
                    {
                        setInfo((String) fieldValue);
                    } else if ("notes".equals(fieldName))
                    {
                        setNotes((String) fieldValue);
                    } else if ("make_default".equals(fieldName))
                    {
                        setMakeDefault("true".equalsIgnoreCase((String) fieldValue));
                    } else if ("use_generic".equals(fieldName))
                    {
                        // use_generic is only remembered here and applied after the loop, so it
                        // overrides any ppd or ppd_path in the same list whatever their order.
                        if ("true".equalsIgnoreCase((String) fieldValue))
                        {
                            isGeneric = true;
                        }
                    } else if ("ppd".equals(fieldName))
                    {
                        setPPD((String) fieldValue);
                    } else if ("ppd_path".equals(fieldName))
                    {
                        setPPDPath((String) fieldValue);
                    } else if ("ppd_contents".equals(fieldName))
                    {
                        setContents(((String) fieldValue).getBytes(EncodingUtils.DEFAULT_CHARSET));
                    } else if ("os_requirements".equals(fieldName))
                    {
                        setOsRequirements((String) fieldValue);
                    }
                }
                // Stops at the first field that reports a problem; fields after it are left
                // unapplied.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            } catch (Exception e)
            {
                jamfLog.error(e, e);
                // Any exception, such as a failed cast, ends parsing with a generic message;
                // earlier fields stay set.
                worked = "Problem with printer";
                break;
            }
        }
        if (isGeneric)
        {
            setPPDPath(Printer.GENERIC_PATH);
            setPPD("");
        }
        return worked;
    }// end of set_printer(List<XMLObjectPair> fields)

    /**
     * Method for setting all the parameters of the Category when we aren't given
     * a Category to work with, but instead have a String parameter telling us what category
     * to get.
     *
     * @param field The name of the category to use.
     * @return Blank for success, error message otherwise.
     */
    public String set_category(String field)
    {
        String worked = "";
        if (StringUtils.isBlank(field))
        {
            setCategoryID(-1);
            return worked;
        }
        // These names all mean no category and map to -1 without a lookup.
        if ("Unknown".equalsIgnoreCase(field) || "None".equalsIgnoreCase(field) || "No category assigned".equalsIgnoreCase(field))
        {
            setCategoryID(-1);
        } else
        {
            Category c = CategoryHelper.getCategoryByName(field);
            if (c != null)
            {
                setCategoryID(c.getID());
            } else
            {
                worked = "Problem with category name";
            }
        }
        return worked;
    }

    /**
     * Method for setting the Category of the Printer from a set of key-value pairs.
     *
     * @param fields The list of customFields to be parsed.
     * @return Blank if no problems, brief explanation of the problem otherwise.
     */
    public String set_category(List<XMLObjectPair> fields)
    {
        String worked = "";
        // An empty list clears the category instead of leaving it as it was.
        if (fields.size() == 0)
        {
            setCategoryID(-1);
            return worked;
        }
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("id".equals(fieldName))
                {
                    // "-1" is taken as no category and is not looked up.
                    if ("-1".equals((String) fieldValue))
                    {
                        setCategoryID(-1);
                    } else
                    {
                        Category c = CategoryHelper.getCategoryByID((String) fieldValue);
                        if (c != null)
                        {
                            setCategoryID(c.getID());
                        } else
                        {
                            worked = "Problem with category ID";
                        }
                    }
                } else if ("name".equals(fieldName))
                {
                    // Unlike the string overload, only the exact "Unknown" clears the category
                    // here; "None" goes to a name lookup.
                    if ("Unknown".equals((String) fieldValue))
                    {
                        setCategoryID(-1);
                    } else
                    {
                        Category c = CategoryHelper.getCategoryByName((String) fieldValue);
                        if (c != null)
                        {
                            setCategoryID(c.getID());
                        } else
                        {
                            worked = "Problem with category name";
                        }
                    }
                }

                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            } catch (Exception e)
            {
                jamfLog.error(e, e);
                // Unlike set_printer, an exception does not stop the loop, so a later pair can
                // still set the category, though the error message remains.
                worked = "Problem with category";
            }
        }
        return worked;
    }

    /**
     * Obtains the PrinterHelper bean to persist the Printer.
     *
     * @return The PrinterHelper bean for saving the Printer.
     */
    public PrinterHelper getPrinterHelper()
    {
        // The helper is fetched lazily from Spring on first use and cached for this instance.
        if (printerHelper == null)
        {
            printerHelper = SpringBridge.beans().getPrinterHelper();
        }
        return printerHelper;
    }

    /**
     * Converts this printer into a Policy.PrinterDeployment with only the printer ID and make default fields
     * actually set.
     *
     * @return A Policy.PrinterDeployment with only the printer ID and make default fields
     *         actually set.
     */
    public Policy.PrinterDeployment getPrinterDeployment()
    {
        // A throwaway Policy is created only because PrinterDeployment is an inner class and needs
        // an enclosing instance.
        Policy.PrinterDeployment pd = (new Policy()).new PrinterDeployment();
        pd.setPrinterID(getID());
        pd.setMakeDefault(isMakeDefault());
        return pd;
    }
}
