/*
 * Models one NetBoot server record and turns its settings into the boot-args, boot-file and
 * boot-device strings a client uses. Values arrive in three ways: the ResultSet constructor for
 * database rows, the plain setters used by the web form, and set_netboot_server for name/value
 * pairs. The create, read, update and delete methods each build a new NetbootServerHelper to do
 * the work. configType decides how the three boot getters answer. Default gives an empty or
 * address-only value, specific builds strings from address, share point, set, image, protocol and
 * platform, and manual returns the stored raw values. platform has no column of its own and is set
 * from the boot device string whenever setBootDevice runs.
 */
package com.pelreren.jss.objects.netbootserver;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.SelectHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NetbootServer extends CRUDObject implements Cloneable
{
    private static Logger jamfLog = Logger.getLogger(NetbootServer.class);

    /**
     * These are the three configType values; setConfigType turns any other string into
     * IMAGE_DEFAULT.
     */
    public static final String IMAGE_DEFAULT = "ip";
    public static final String IMAGE_SPECIFIC = "specific";
    public static final String IMAGE_MANUAL = "advanced";

    @Override
    protected void init()
    {
        privilegeCreate = "Create NetBoot Servers";
        privilegeRead = "Read NetBoot Servers";
        privilegeUpdate = "Update NetBoot Servers";
        privilegeDelete = "Delete NetBoot Servers";

        humanReadableName = "NetBoot Server";
        humanReadableNamePlural = "NetBoot Servers";
    }

    /**
     * -1 marks a server that has no database row yet; the helper's create replaces it with the
     * generated key.
     */
    private int id = -1;
    private String name = "";
    private String address = "";
    private String configType = NetbootServer.IMAGE_DEFAULT;
    private String sharePoint = "";
    private String setName = "";
    private String imageName = "";
    private String bootArgs = "";
    private String bootFile = "";
    private String bootDevice = "";
    /**
     * These defaults hold until a row, the form or the pair list supplies other values; once any
     * platform setter runs, platform is either "ppc" or "x86".
     */
    private String protocol = "nfs";
    private String platform = "ppc";

    public NetbootServer()
    {
        init();
    }

    /**
     * Fills a server from the current row of rs, so the caller must already have moved rs onto a
     * row.
     */
    public NetbootServer(ResultSet rs) throws SQLException
    {
        init();

        setID(rs.getInt("server_id"));
        setName(rs.getString("display_name"));
        setAddress(rs.getString("server_address"));
        setConfigType(rs.getString("config_type"));
        setSharePoint(rs.getString("sharepoint"));
        setSetName(rs.getString("setname"));
        setImageName(rs.getString("image"));
        setProtocol(rs.getString("protocol"));
        setBootArgs(rs.getString("boot_args"));
        setBootFile(rs.getString("boot_file"));
        // Calling setBootDevice here also sets platform: a stored value containing "enet" gives
        // ppc and anything else gives x86. This is how the platform of a specific-image server
        // survives a save and reload through the boot_device column.
        setBootDevice(rs.getString("boot_device"));

    }

    /**
     * Hashes the name alone, to match equals, so two servers with the same name hash alike
     * whatever their IDs.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Equality rests only on name, compared exactly and case-sensitively, and the runtime classes
     * must be identical.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetbootServer other = (NetbootServer) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * Each CRUD call builds a fresh NetbootServerHelper and passes the user along with this
     * object.
     */
    @Override
    public boolean create(Account user)
    {
        return new NetbootServerHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Loads by this object's ID and returns the helper's result rather than this instance.
        return new NetbootServerHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new NetbootServerHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new NetbootServerHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_NETBOOT_SERVER;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getConfigType()
    {
        return configType;
    }

    /**
     * Only the three IMAGE_ constants are kept; any other string, such as "manual", falls back to
     * IMAGE_DEFAULT, so configType always holds one of the three.
     */
    public void setConfigType(String configType)
    {
        if (configType.equals(IMAGE_DEFAULT) || configType.equals(IMAGE_SPECIFIC) || configType.equals(IMAGE_MANUAL))
        {
            this.configType = configType;
        } else
        {
            this.configType = IMAGE_DEFAULT;
        }
    }

    public String getSharePoint()
    {
        return sharePoint;
    }

    public void setSharePoint(String sharePoint)
    {
        this.sharePoint = sharePoint;
    }

    public String getSetName()
    {
        return setName;
    }

    public void setSetName(String setName)
    {
        this.setName = setName;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public String getBootArgs()
    {
        if (configType.equals(IMAGE_DEFAULT))
        {
            return "";
        } else if (configType.equals(IMAGE_SPECIFIC))
        {
            return "rp=" + protocol + ":" + address + ":/private/tftpboot/NetBoot/" + sharePoint + ":" + setName + "/" + imageName;
        } else
        {
            return bootArgs;
        }
    }

    public void setBootArgs(String bootArgs)
    {
        this.bootArgs = bootArgs;
    }

    public String getBootFile()
    {
        if (configType.equals(IMAGE_DEFAULT))
        {
            return "";
        } else if (configType.equals(IMAGE_SPECIFIC))
        {
            if (platform.equals("ppc"))
                return "enet:" + address + ",NetBoot\\" + sharePoint + "\\" + setName + "\\mach.macosx";
            else
                return "tftp://" + address + "/NetBoot/" + sharePoint + "/" + setName + "/i386/mach.macosx";
        } else
        {
            return bootFile;
        }
    }

    public void setBootFile(String bootFile)
    {
        this.bootFile = bootFile;
    }

    public String getBootDevice()
    {

        if (configType.equals(IMAGE_DEFAULT))
        {
            if (!address.equals(""))
                return "enet:" + address;
            return "";
        } else if (configType.equals(IMAGE_SPECIFIC))
        {
            if (platform.equals("ppc"))
                return "enet:" + address + ",NetBoot\\" + sharePoint + "\\" + setName + "\\booter";
            else
                return "tftp://" + address + "/NetBoot/" + sharePoint + "/" + setName + "/i386/booter";
        } else
        {
            return bootDevice;
        }
    }

    /**
     * This setter also rewrites platform: any value containing "enet" means ppc and every other
     * value means x86. A later setPlatform call overrides the result, and the reverse is also
     * true.
     */
    public void setBootDevice(String bootDevice)
    {
        if (bootDevice.indexOf("enet") != -1)
            platform = "ppc";
        else
            platform = "x86";

        this.bootDevice = bootDevice;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getPlatform()
    {
        return platform;
    }

    /**
     * The match ignores case, so "PowerPC", "powerpc" and "PPC" all give ppc; every other value
     * gives x86.
     */
    public void setPlatform(String platform)
    {
        if ("powerpc".equals(platform.toLowerCase()) || "ppc".equals(platform.toLowerCase()))
            this.platform = "ppc";
        else
            this.platform = "x86";
    }

    /**
     * The description lists only ID, name and address.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Address", address, false);
        return description.toString();
    }

    /**
     * Makes a shallow copy through Object.clone, so the String fields are shared by reference. It
     * logs and returns null if clone throws.
     */
    @Override
    public NetbootServer getCopy()
    {
        NetbootServer o = null;
        try
        {
            o = (NetbootServer) this.clone();
        } catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("NetbootServer " + "CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    /**
     * Applies name/value pairs in list order and returns an empty string on success or an error
     * message. Order matters: boot_args, boot_file and boot_device are taken only if configType is
     * already advanced, so configure_manually=true must come earlier in the list. Field names it
     * does not recognise are skipped.
     */
    public String set_netboot_server(List<XMLObjectPair> fields)
    {
        String worked = "";
        // Counts how many of default_image, specific_image and configure_manually were true. For
        // example, default_image=true together with specific_image=true gives 2, which is rejected
        // after the loop.
        int count = 0;
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            jamfLog.debug("set " + fieldName + "=" + fieldValue);
            try
            {
                // The ID comes from the database and is not changed here.
                if ("id".equals(fieldName))
                {
                    // can't set this, is ignored
                } else if ("name".equals(fieldName))
                {
                    this.setName((String) fieldValue);
                } else if ("ip_address".equals(fieldName))
                {
                    this.setAddress((String) fieldValue);
                } else if ("default_image".equals(fieldName))
                {
                    // Any value other than a case-insensitive "true" leaves configType as it was.
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        this.setConfigType(NetbootServer.IMAGE_DEFAULT);
                        count++;
                    }
                } else if ("specific_image".equals(fieldName))
                {
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        this.setConfigType(NetbootServer.IMAGE_SPECIFIC);
                        count++;
                    }
                } else if ("target_platform".equals(fieldName))
                {
                    // Both validators return a non-empty message on failure, and the check after
                    // this if-chain uses that message to stop the loop.
                    worked = set_target_platform((String) fieldValue);
                } else if ("share_point".equals(fieldName))
                {
                    this.setSharePoint((String) fieldValue);
                } else if ("set".equals(fieldName))
                {
                    this.setSetName((String) fieldValue);
                } else if ("image".equals(fieldName))
                {
                    this.setImageName((String) fieldValue);
                } else if ("protocol".equals(fieldName))
                {
                    worked = set_image_protocol((String) fieldValue);
                } else if ("configure_manually".equals(fieldName))
                {
                    if ("true".equalsIgnoreCase((String) fieldValue))
                    {
                        this.setConfigType(NetbootServer.IMAGE_MANUAL);
                        count++;
                    }

                } else if ("boot_args".equals(fieldName))
                {
                    if (this.getConfigType().equals(NetbootServer.IMAGE_MANUAL))
                    {
                        this.setBootArgs((String) fieldValue);
                    }
                } else if ("boot_file".equals(fieldName))
                {
                    if (this.getConfigType().equals(NetbootServer.IMAGE_MANUAL))
                    {
                        this.setBootFile((String) fieldValue);
                    }
                } else if ("boot_device".equals(fieldName))
                {
                    if (this.getConfigType().equals(NetbootServer.IMAGE_MANUAL))
                    {
                        this.setBootDevice((String) fieldValue);
                    }
                }
                // Stops at the first validation message so that message is what the caller
                // receives.
                if (StringUtils.isNotBlank(worked))
                    break;
            } catch (Exception e)
            {
                jamfLog.error(e, e);
                worked = "Problem in assignment to netboot server";
            }
        }
        // This runs after the loop and replaces any earlier message, while the field values
        // already applied stay applied.
        if (count > 1)
            worked = "Configuration type can be one of default, specific, manual";

        return worked;
    }

    /**
     * Accepts the name only if it exactly matches the toString of a SelectHelper.ProcessorOptions
     * value, then hands it to setPlatform, which maps it to ppc or x86. A blank name sets ppc, and
     * an unmatched name leaves platform unchanged and returns a message.
     */
    public String set_target_platform(String processor)
    {
        String worked = "";
        // if not specified use default
        if (StringUtils.isNotBlank(processor))
        {
            SelectHelper.ProcessorOptions options[] = SelectHelper.ProcessorOptions.values();
            boolean found = false;
            for (int i = 0; i < options.length; i++)
            {
                if (processor.equals(options[i].toString()))
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                this.setPlatform(processor);
            } else
            {
                worked = "Unable to match processor";
            }
        } else
        {
            this.setPlatform("ppc");
            jamfLog.debug("set platfrom to default:" + this.getPlatform());
        }
        return worked;
    }

    /**
     * Lower-cases the name and compares it with each SelectHelper.ProtocolOptions toValue; a match
     * is stored in lower case, so "NFS" is stored as "nfs". Blank input resets protocol to nfs,
     * and no match keeps the old protocol and returns a message.
     */
    public String set_image_protocol(String protocolName)
    {
        String worked = "";
        protocolName = protocolName.toLowerCase();
        // if not specified use default
        if (StringUtils.isNotBlank(protocolName))
        {
            SelectHelper.ProtocolOptions options[] = SelectHelper.ProtocolOptions.values();
            boolean found = false;
            for (int i = 0; i < options.length; i++)
            {
                if (protocolName.equals(options[i].toValue()))
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                this.setProtocol(protocolName);
            } else
            {
                worked = "Unable to match protocol";
            }
        } else
        {
            this.setProtocol("nfs");
        }
        return worked;
    }
}
